/*
 * Rejects submitted component values that contain any configured SQL keyword fragment. When input
 * checking is on and the request URL is not on the skip list, defense turns each typed component's
 * data into a string (grid data and tree query fields as JSON, other components by value) and
 * passes it with a type_id key to validate, which throws SecurityInterceptException on the first
 * match. Keys in the static skipInputKey list are never checked.
 */
package com.quaralia.basic.controller.authorize;

import com.quaralia.basic.authentication.UserSession;
import com.quaralia.basic.controller.SecurityDefenseLogCode;
import com.quaralia.core.annotation.scan.Authorize;
import com.quaralia.core.dto.Component;
import com.quaralia.core.dto.Phase;
import com.quaralia.core.dto.RequestContext;
import com.quaralia.core.dto.component.Tree;
import com.quaralia.core.dto.query.Q_DataGrid;
import com.quaralia.core.dto.query.Q_Tree;
import com.quaralia.core.exception.enums.SecurityDefenseCodeEnum;
import com.quaralia.core.exception.security.SecurityInterceptException;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.security.util.InitConfigFile;
import com.quaralia.frame.security.util.SecurityStringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description: 输入框安全防护
 * 
 */
@Authorize
public class InputBoxDefense implements IAuthorize {
	/**
	 * Public and mutable, so other code can add keys; entries take the form componentType_id and
	 * start from defaultSkipInputKey.
	 */
	public static final List<String> skipInputKey = new ArrayList<>();

	public static final String defaultSkipInputKey[] = { "webeditor_ewebeditor" };

	static {
		if (SecurityStringUtil.isNotBlank(defaultSkipInputKey)) {
			for (String key : defaultSkipInputKey) {
				skipInputKey.add(key);
			}
		}
	}

	@Override
	public String defense(RequestContext requestContext, UserSession userSession, Object action, String pageUrl) {
		String result = null;

		if ("1".equals(InitConfigFile.isCheckInputBox)) {

			// Lowercased before the skip-list lookup, so skip URLs are matched against the
			// lower-case form of the request URL.
			String url = StringUtil.toLowerCase(requestContext.getReq().getRequestURL().toString());
			if (!SecurityStringUtil.isIncludeUrl(InitConfigFile._inputBox_SkipURLList, url)) {

				for (Component item : requestContext.getComponents()) {
					String componentType = item.getType();
					// Example: a component of type webeditor with id ewebeditor yields
					// webeditor_ewebeditor, which the default skip list exempts.
					String key = componentType + "_" + item.getId();
					// Components with a blank type are never examined.
					if (StringUtil.isNotBlank(componentType)) {
						switch (componentType) {
						case "datagrid":
						case "pagertree-non-nested":
						case "treegrid-non-nested":
							Q_DataGrid query = (Q_DataGrid) item.getQuery();
							List<Map<String, Object>> data = query.getData();
							if (data != null && !data.isEmpty()) {
								result = validate(key, JsonUtil.listToJson(data));
							}
							break;
						case "treeselect-non-nested":
						case "treelistselect":
						case "tabstreeselect":
						case "tree-non-nested":
						case "filtertree":
						case "filtertree-non-nested":
							Tree grid = (Tree) item;
							Q_Tree query2 = (Q_Tree) grid.getQuery();
							// Only non-blank tree query fields are gathered; an empty map means
							// nothing is validated for that tree.
							Map<String, Object> data2 = new HashMap<>();
							if (StringUtil.isNotBlank(query2.getSearch_condition())) {
								data2.put("search_condition", query2.getSearch_condition());
							}

							if (StringUtil.isNotBlank(query2.getText())) {
								data2.put("text", query2.getText());
							}
							if (StringUtil.isNotBlank(query2.getValue())) {
								data2.put("value", query2.getValue());
							}
							if (query2.getNode() != null && !query2.getNode().isEmpty()) {
								data2.put("node", query2.getNode());
							}

							if (!data2.isEmpty()) {
								result = validate(key, JsonUtil.objectToJson(data2));
							}
							break;
						default:
							result = validate(key, item.getValue());
							break;
						}
					}
				}
				return result;
			}
		}
		return result;
	}

	private String validate(String key, Object val) {
		// validate returns only null; a match is reported solely by the exception, so defense
		// returns null whenever it completes.
		if (!(SecurityStringUtil.isExists(skipInputKey, key)) && StringUtil.isNotBlank(val)) {
			String value = val.toString();
			if (InitConfigFile._inputBox_SqlIndataList != null) {
				for (String InputBox_SqlIndatas : InitConfigFile._inputBox_SqlIndataList) {
					// The value is lowercased before the substring test; the first list entry
					// found ends the request, with the key, value and matching entry in the
					// message.
					if (StringUtil.toLowerCase(value).indexOf(InputBox_SqlIndatas) >= 0) {
						throw new SecurityInterceptException(SecurityDefenseCodeEnum.ESD100008,
								SecurityDefenseLogCode.getInstance().getMsg("E100010",
										new Object[] { key, value, InputBox_SqlIndatas }));
					}
				}
			}
		}
		return null;
	}

	@Override
	public Phase getPhase() {
		return Phase.RESTOREVIEW_AFTER;
	}
}
