/*
 * Decrypts encrypted remote-call inputs and checks that the identity carried inside them matches
 * the current user and action. String method parameters and datagrid select keys starting with
 * "paramsEnc" are decrypted, their loginId and actionName collected into sets, and
 * ServiceParamsDefense.validate judges those sets against the session and action. Decrypted values
 * are put back into the request unless the result reports an identity mismatch, and any non-blank
 * result ends in SecurityInterceptException.
 */
package com.quaralia.basic.controller.authorize;

import com.quaralia.basic.authentication.UserSession;
import com.quaralia.basic.controller.SecurityDefenseLogCode;
import com.quaralia.core.annotation.scan.Authorize;
import com.quaralia.core.dto.Component;
import com.quaralia.core.dto.Phase;
import com.quaralia.core.dto.RequestContext;
import com.quaralia.core.dto.component.DataGrid;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.exception.enums.SecurityDefenseCodeEnum;
import com.quaralia.core.exception.security.SecurityInterceptException;
import com.quaralia.core.utils.security.crypto.ParamEncryptUtil;
import com.quaralia.core.utils.string.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * @Description: 远程接口方法参数安全防护
 * 
 */
@Authorize
public class MethodParamsDefense implements IAuthorize {

    @Override
    public String defense(RequestContext requestContext, UserSession userSession, Object action, String pageUrl) {

        String rtnValue = "";
        Set<String> loginIdSet = new HashSet<>();
        Set<String> actionSet = new HashSet<>();
        Object[] methodObj = requestContext.getMethodParams();
        // Same array as methodObj, so decrypted content replaces the encrypted strings in place
        // during the loop, before validation runs.
        Object[] decryptMethodObj = methodObj;
        if (methodObj != null) {
            int mSize = methodObj.length;
            for (int i = 0; i < mSize; i++) {
                Object paramObj = methodObj[i];
                if (paramObj != null && paramObj instanceof String) {
                    String param = paramObj.toString();
                    if (StringUtil.isNotBlank(param) && param.startsWith("paramsEnc")) {
                        Map<String, String> decryptMap = ParamEncryptUtil.decryptAll(param);
                        // The sets keep each distinct login ID and action name across all
                        // encrypted inputs, so several inputs from one identity count once.
                        loginIdSet.add(decryptMap.get("loginId"));
                        actionSet.add(decryptMap.get("actionName"));
                        decryptMethodObj[i] = decryptMap.get("content");
                    }
                }
            }
        }

        List<DataGridModel> modelList = new ArrayList<>();
        List<List<String>> keyList = new ArrayList<>();
        for (Component item : requestContext.getComponents()) {
            if ("datagrid".equalsIgnoreCase(item.getType())) {
                DataGridModel model = ((DataGrid) item).getDataGridModel(requestContext);
                List<String> keys = model.getSelectKeys();
                if (keys != null && !keys.isEmpty()) {
                    List<String> newKeys = new ArrayList<>();
                    for (String key : keys) {
                        // Decryption proceeds while keys carry the prefix; the first key without
                        // it makes this grid keep its original key list.
                        if (!key.startsWith("paramsEnc")) {
                            newKeys = keys;
                            break;
                        }
                        Map<String, String> decryptMap = ParamEncryptUtil.decryptAll(key);
                        loginIdSet.add(decryptMap.get("loginId"));
                        actionSet.add(decryptMap.get("actionName"));
                        newKeys.add(decryptMap.get("content"));
                    }
                    // modelList and keyList grow together, so position i pairs each grid model
                    // with its replacement keys.
                    modelList.add(model);
                    keyList.add(newKeys);
                }
            }
        }
        rtnValue = new ServiceParamsDefense().validate(loginIdSet, actionSet, userSession, action);

        // Method parameters and select keys are installed only when the validation message lacks
        // the identity-mismatch text.
        if (!rtnValue.contains("身份信息不符合")) {
            requestContext.setMethodParams(decryptMethodObj);
            int i = 0;
            for (DataGridModel model : modelList) {
                model.setSelectKeys(keyList.get(i));
                i++;
            }
        }
        // A non-blank message is wrapped into the E100019 message and thrown, so the method
        // returns only when the message is blank.
        if (StringUtil.isNotBlank(rtnValue)) {
            throw new SecurityInterceptException(SecurityDefenseCodeEnum.ESD100009,
                    SecurityDefenseLogCode.getInstance().getMsg("E100019", new Object[] { rtnValue }));
        }
        return rtnValue;
    }

    @Override
    public Phase getPhase() {
        return Phase.INVOKEAPPLICATION_BEFORE;
    }

}
