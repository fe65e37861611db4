/*
 * Implements both sides of a QR-code login handshake as request-scoped controller methods backed
 * by the QR code service. A browser polls qrLoginQuery. A mobile client first sends order SCAN,
 * which inserts a record with status 0. It then calls qrLoginConfirm, which checks the caller's
 * token, sets the record to status 1 and stores the login id as its token. The browser's LOGIN
 * order then fetches the status-1 record, marks it 2 and gets the code back. The status number on
 * the shared QrCode row is the only state linking these calls, so they have to arrive in that
 * order.
 */
package com.quaralia.basic.authentication;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.authenticator.factory.ContextBeanFactory;
import com.quaralia.authenticator.handler.checktoken.CheckTokenType;
import com.quaralia.authenticator.module.OAuthCheckTokenInfo;
import com.quaralia.authenticator.params.OAuth2ParamsHandler;
import com.quaralia.authenticator.utils.OAuth2Client;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.security.EpointSecurity;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.lessee.LesseeContextManager;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.mobile.F922MobileService4EpointOASecurity.ValiDate;
import com.quaralia.frame.service.organ.user.api.IUserService;
import com.quaralia.frame.service.organ.user.entity.FrameUser;
import com.quaralia.frame.service.qrcode.api.IQrCodeService;
import com.quaralia.frame.service.qrcode.entity.QrCode;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.shiro.web.util.WebUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 二维码操作类
 */
@RestController("qrloginaction")
@Scope("request")
public class QrLoginAction extends BaseController
{
	@Autowired
	private IUserService		userService;

	@Autowired
	private IQrCodeService		qrCodeService;

	/**
	 * Obtained once per instance in the constructor and used only to build the check-token request
	 * for 32-character access tokens.
	 */
	private OAuth2ParamsHandler	paramsHandler			= null;

	private static final String	QUERY					= "query";

	private static final String	SCAN					= "scan";

	private static final String	LOGIN					= "login";

	public QrLoginAction() {
		paramsHandler = ContextBeanFactory.getInstance().getSSOParamsHandler();
	}

	@Override
	public void pageLoad() {

	}

	/**
	 * 二维码登录流程处理：SCAN、QUERY、LOGIN
	 */
	public String qrLoginQuery() {
		String order = getRequestParameter("order");
		String code = getRequestParameter("code");
		//需要解码
		code = EpointSecurity.decodeUrl(code);
		// For SCAN only, a code containing '=' is reduced to the text between the first and second
		// '=', so "k=abc" becomes "abc".
		if (SCAN.equals(order) && code.contains("=")) {
			String[] strs = code.split("=");
			code = strs[1];
		}
		JSONObject retjson = new JSONObject();

		if (order != null && QUERY.equals(order)) {
			String time = getRequestParameter("time");
			// The timeout is in seconds and defaults to 60 when unset; a value of 0 turns expiry
			// off, because invalid then always stays false.
			String timeout = ConfigUtil.getFrameConfigPropertiesPrior("qrcode_timeout");
			if (timeout == null || timeout.isEmpty()) {
				timeout = "60";
			}

			boolean invalid = false;
			// invalid is computed and reported only when the client sends the code's creation
			// time; without it the code is never treated as expired.
			if (StringUtil.isNotBlank(time)) {
				Date createTime = EpointDateUtil.convertString2Date(time, "yyyy-MM-dd HH:mm:ss");
				Date currentTime = EpointDateUtil.convertString2Date(EpointDateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"),
						"yyyy-MM-dd HH:mm:ss");
				// Example: created at 10:00:00 and checked at 10:01:05 gives 65000 ms, which is 65
				// s; that exceeds the default 60, so invalid is true and scanned is forced to
				// false.
				Long diff = currentTime.getTime() - createTime.getTime();
				Integer thousand = 1000;
				invalid = Integer.parseInt(timeout) != 0 && diff / thousand > Integer.parseInt(timeout);
				retjson.put("invalid", invalid);
			}

			if (!invalid) {
				// Looked up with status 0, the value a SCAN order inserts, so scanned turns true
				// once the mobile side has scanned this code.
				QrCode qrCode = qrCodeService.getQrCode(code, 0);
				retjson.put("scanned", qrCode != null);
			}
			else {
				retjson.put("scanned", false);
			}
		}
		else if (order != null && SCAN.equals(order)) {
			// SCAN returns an empty JSON object; the new row starts with status 0 and a blank
			// token, which qrLoginConfirm later fills in.
			QrCode qrcode = new QrCode();
			qrcode.setRowGuid(UUID.randomUUID().toString());
			qrcode.setCode(code);
			qrcode.setToken("");
			qrcode.setStatus(0);
			qrcode.setScanTime(new Date());
			qrCodeService.insertQrCode(qrcode);
		}
		else if (order != null && LOGIN.equals(order)) {
			retjson.put("invalid", false);
			retjson.put("scanned", false);
			// Looked up with status 1, the value qrLoginConfirm sets; the code is added to the
			// reply only when this lookup finds a record, which is then set to status 2.
			QrCode qrCode = qrCodeService.getQrCode(code, 1);
			if (qrCode != null) {
				qrCode.setStatus(2);
				qrCodeService.updateQrCode(qrCode);
				retjson.put("code", qrCode.getCode());
			}
		}
		// A missing or unknown order falls through all branches and returns an empty JSON object.
		return retjson.toJSONString();
	}

	@Override
	public String authorize(String cmd) {
		return null;
	}

	/**
	 * 二维码登录确认
	 * 
	 * @return
	 */
	public String qrLoginConfirm() {
		Map<String, Object> map = this.getRequestParameterMap();
		String receiveData = (String) map.get("data");

		JSONObject retjson = new JSONObject();
		JSONObject returnInfo = new JSONObject();
		JSONObject businessInfo = new JSONObject();

		// statusCode stays "1" on success. Each failure sets it to "0", with statusType "False"
		// for a rejected request or "Error" for an exception, and text holds the message, UTF-8
		// URL-encoded for rejections.
		String statusCode = "1";
		String text = "";
		String statusType = "";
		String lesseeSysName = "";
		try {
			// 2.获得AccessToken
			String token = this.getAccessToken(receiveData);
			if (null == token || "".equals(token.trim())) {
				statusType = "False";
				statusCode = "0";
				text = "token不能为空";
				text = URLEncoder.encode(text, "utf-8");
			}
			else {
				// 3.1校验AccessToken是否有效及获取用户userGuid
				FrameUser user = null;
				// A 32-character token is checked as an OAuth2 access token and identifies the
				// user by login id; a token of any other length goes through
				// ValiDate.validateToken, which yields a user guid.
				if (token.length() == 32) {// aceessToken
					// 验证token
					OAuthCheckTokenInfo info = OAuth2Client.checkToken(paramsHandler.buildCheckTokenParams(
							WebUtils.toHttp(request).getRequestURL().toString(), token,
							paramsHandler.resolveCheckTokenPath(request), CheckTokenType.SERVER));
					if (StringUtil.isBlank(info.getLoginid())) {
						statusType = "False";
						statusCode = "0";
						text = "token失效或已过期";
						text = URLEncoder.encode(text, "utf-8");
					}
					else {
						// 多租户
						if (ConfigUtil.isOpenTenantMode()) {
							if (StringUtil.isNotBlank(info.getLesseeSysName())) {
								LesseeContextManager.initContextWithoutWeb(info.getLesseeSysName());
								lesseeSysName = info.getLesseeSysName();
							}

						}
						user = userService.getUserByUserField("loginid", info.getLoginid());
					}
				}
				else {
					String userGuid = ValiDate.validateToken(token);
					if (null == userGuid || "".equals(userGuid.trim())) {
						statusType = "False";
						statusCode = "0";
						text = "token失效或已过期";
						text = URLEncoder.encode(text, "utf-8");
					}
					else {
						user = userService.getUserByUserField("userguid", userGuid);
					}
				}

				// 3.2校验查询到的用户是否正常
				if (StringUtil.isBlank(text)) {
					if (null == user) {
						statusType = "False";
						statusCode = "0";
						text = "用户不存在";
						text = URLEncoder.encode(text, "utf-8");

					}
					else {
						String loginid = user.getLoginId();
						if (user.getIsEnabled() != null && user.getIsEnabled() == 0) {
							statusType = "False";
							statusCode = "0";
							text = "当前用户已被禁用";
							text = URLEncoder.encode(text, "utf-8");

						}
						else {
							// 4.解析入参
							Map<String, Object> KeyMap = this.getRequestMap(receiveData);
							Object codeObject = KeyMap == null ? null : KeyMap.get("code");
							codeObject = codeObject == null ? null : EpointSecurity.decodeUrl(codeObject.toString()); // 解码code
							if (codeObject != null && codeObject.toString().contains("=")) {// 另一种二维码生成格式的处理，拆分为实际的二维码串
								Object[] strs = codeObject.toString().split("=");
								codeObject = strs[1];
							}
							// 5.1参数校验
							Boolean pass = codeObject != null && "".equals(codeObject.toString().trim());

							// 5.2
							if ((codeObject != null) && !pass) {

								String code = codeObject.toString();
								// When the code still holds a '?', that '?' and the five
								// characters after it are dropped along with everything before
								// them, so "ab?12345cd" becomes "cd".
								if (code.contains("?")) {
									code = code.substring(code.indexOf("?") + 6);
								}
								QrCode qrCode = qrCodeService.getQrCodeByCode(code);
								if (qrCode == null) {
									statusType = "False";
									statusCode = "0";
									text = "二维码无效或已过期";
									text = URLEncoder.encode(text, "utf-8");
								}
								else {
									// 设置为登录确认
									qrCode.setStatus(1);
									// 多租户 token添加租户标识
									if (StringUtil.isNotBlank(lesseeSysName)) {
										loginid = loginid + "@" + lesseeSysName;
									}
									qrCode.setToken(loginid);
									qrCodeService.updateQrCode(qrCode);
								}
							}
							else {
								statusType = "False";
								statusCode = "0";
								text = "code不能为空";
								text = URLEncoder.encode(text, "utf-8");
							}
						}

					}
				}
			}
		}
		catch (Exception e) {
			// The exception message is returned without URL encoding, unlike the other failure
			// texts.
			e.printStackTrace();
			statusCode = "0";
			statusType = "Error";
			text = e.getLocalizedMessage();
		}

		// 返回结果
		String status = "0";
		String error = "Error";
		String falseflag = "False";
		// A rejection puts code 0 and the message in BusinessInfo and code 1 in ReturnInfo, an
		// exception does the reverse, and success puts code 1 in both.
		if (status.equals(statusCode)) {

			if (error.equals(statusType)) {
				returnInfo.put("Code", statusCode);
				returnInfo.put("Description", text);
				retjson.put("ReturnInfo", returnInfo);
				businessInfo.put("Code", "1");
				businessInfo.put("Description", "");
				retjson.put("BusinessInfo", businessInfo);
			}
			else if (falseflag.equals(statusType)) {
				businessInfo.put("Code", statusCode);
				businessInfo.put("Description", text);
				retjson.put("BusinessInfo", businessInfo);
				returnInfo.put("Code", "1");
				returnInfo.put("Description", "");
				retjson.put("ReturnInfo", returnInfo);
			}
		}
		else {
			businessInfo.put("Code", "1");
			businessInfo.put("Description", "");
			retjson.put("BusinessInfo", businessInfo);

			returnInfo.put("Code", "1");
			returnInfo.put("Description", "");
			retjson.put("ReturnInfo", returnInfo);
		}

		retjson.put("UserArea", "");

		return retjson.toJSONString();
	}

	/**
	 * 解析入参data，提取出token
	 * 
	 * @param receiveData
	 *            请求入参
	 * @return token
	 */
	private String getAccessToken(String receiveData) {
		// Returns "" if decoding or parsing throws, and null if data has no ValidateData key; the
		// caller treats both as a missing token.
		String token = "";
		try {

			receiveData = URLDecoder.decode(receiveData, "utf-8");
			String equalto = "=";
			// A single trailing '=' is stripped before parsing, so "{...}=" is parsed as "{...}".
			if (receiveData.endsWith(equalto)) {
				receiveData = receiveData.substring(0, receiveData.length() - 1);
			}
			JSONObject json = JSONObject.parseObject(receiveData);
			token = json.getString("ValidateData");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return token;
	}

	/**
	 * 解析入参，转换为Map类型数据
	 * 
	 * @param receiveData
	 *            请求入参
	 * @return Map类型参数值
	 */
	private Map<String, Object> getRequestMap(String receiveData) {
		// Stays an empty map when data parses to nothing or decoding throws; it can become null
		// when the JSON lacks "paras", which is why the caller checks for null.
		Map<String, Object> paramMap = new HashMap<String, Object>();
		try {
			receiveData = URLDecoder.decode(receiveData, "utf-8");
			String equalto = "=";
			if (receiveData.endsWith(equalto)) {
				receiveData = receiveData.substring(0, receiveData.length() - 1);
			}
			JSONObject json = JSONObject.parseObject(receiveData);
			if (json == null) {
				return paramMap;
			}
			String params = json.getString("paras");
			paramMap = JSON.parseObject(params, Map.class);

		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return paramMap;
	}

}
