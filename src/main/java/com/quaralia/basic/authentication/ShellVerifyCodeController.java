/*
 * Provides two POST endpoints for SMS verification codes, keyed by a caller-chosen verifyId. send
 * refuses a repeat request for the same mobile while the earlier session entry is still unexpired.
 * Otherwise it generates a code, stores mobile, code and expiry in the session under
 * smsverifycode_<verifyId>, and hands delivery to an IShortMessage implementation. check delegates
 * the comparison to that same implementation, and both endpoints reply through
 * buildResponseEntity. The implementation class name is resolved lazily into a static field shared
 * by all requests.
 */
package com.quaralia.basic.authentication;

import com.alibaba.fastjson.JSON;
import com.quaralia.authenticator.asutils.CommonUtils;
import com.quaralia.authenticator.asutils.SSOConfigEnvironment;
import com.quaralia.authenticator.mgt.IShortMessage;
import com.quaralia.core.annotation.scan.SendShortMessageOutClass;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.reflect.ReflectUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.core.utils.web.SpringScan;
import com.quaralia.core.utils.web.WebUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * shell发送短信验证码
 */
@RestController
@RequestMapping(value = "/shellverifycode")
public class ShellVerifyCodeController
{

	/**
	 * Static and cached: once it is non-blank it is never resolved again, so later scan results or
	 * config changes do not affect it for the life of the class.
	 */
	protected static String messageOutClass = "";

	/**
	 * 发送短信验证码
	 * 
	 * @param req
	 * @param resp
	 * @return ResponseEntity<Object>
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	@RequestMapping(value = "/send", method = { RequestMethod.POST })
	public Object send(HttpServletRequest req, HttpServletResponse resp)
			throws Exception
	{
		String alert = "";
		String mobile = WebUtil.getRequestParameterStr(req, "mobile");
		String verifyId = WebUtil.getRequestParameterStr(req, "verifyId");
		HttpSession session = req.getSession(true);
		// The earlier entry for this verifyId blocks a new send only when it belongs to the same
		// mobile and compareDateOnDay returns a positive value for its expiry against now; a
		// different mobile, or an entry that has expired, lets the send go ahead.
		Map<String, Object> mapHis = (Map<String, Object>) session
				.getAttribute("smsverifycode_" + verifyId);
		if (mapHis != null
				&& EpointDateUtil.compareDateOnDay(
						(Date) mapHis.get("expiredTime"), new Date()) > 0
				&& mapHis.get("mobile").equals(mobile))
		{
			alert = "短信验证码获取过于频繁，请稍后再试！";
		}
		if (StringUtil.isBlank(alert))
		{
			alert = sendSmsVerifyCode(mobile, verifyId);
		}
		return buildResponseEntity(alert, "发送短信验证码成功！");
	}

	/**
	 * 未取得短信发送实现类时，取扫描到的第一个实现类，没有则取配置
	 */
	private static void resolveMessageOutClass()
	{
		// The first class found by the scan that carries SendShortMessageOutClass is used; the
		// configured SEND_SHORTMESSAGE_OUT_CLASS is used only if the scan yields nothing.
		if (StringUtil.isBlank(messageOutClass))
		{
			List<String> cacheCls = SpringScan
					.getFitCls(SendShortMessageOutClass.class);
			if (cacheCls != null && !cacheCls.isEmpty())
			{
				messageOutClass = String.valueOf(cacheCls.get(0));
			}
			if (StringUtil.isBlank(messageOutClass))
			{
				messageOutClass = SSOConfigEnvironment.SEND_SHORTMESSAGE_OUT_CLASS;
			}
		}
	}

	/**
	 * 发送短信验证码
	 * 
	 * @param mobile
	 *            手机号
	 * @param verifyId
	 *            验证标识
	 * @return 提示信息
	 */
	public static String sendSmsVerifyCode(String mobile, String verifyId)
	{
		String alert = "";
		resolveMessageOutClass();
		if (StringUtil.isNotBlank(messageOutClass)) {
			String code = CommonUtils.getVerificationCode();
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("mobile", mobile);
			map.put("verifyCode", code);
			Calendar c = Calendar.getInstance();
			c.setTime(new Date());
			// The session entry expires after twice the configured timeout in seconds, so
			// smsverificationcode_timeout=60 gives an expiry 120 s from now. A non-numeric setting
			// makes parseInt throw NumberFormatException.
			c.add(Calendar.SECOND, Integer.parseInt(
					ConfigUtil.getFrameConfigPropertiesPrior("smsverificationcode_timeout")) * 2);
			Date expiredTime = c.getTime();
			map.put("expiredTime", expiredTime);
			// The entry is stored before delivery is attempted, so even if sending throws, the
			// entry stays and the repeat check in send still applies to it.
			WebUtil.setSessionAttribute(WebUtil.getSession(), "smsverifycode_" + verifyId, map);
			IShortMessage objByClassName = (IShortMessage) ReflectUtil
					.getObjByClassName(messageOutClass);
			objByClassName.sendShortMessageForgetPwd(mobile, code, expiredTime);
		} else
		{
			alert = "未找到手机验证码发送实现类，短信验证码发送失败";
		}
		return alert;
	}

	/**
	 * 封装返回值
	 * 
	 * @param failuerAlert
	 *            错误提示语
	 * @param successAlert
	 *            成功提示语
	 * @return
	 */
	public static ResponseEntity<Object> buildResponseEntity(String failuerAlert, String successAlert)
	{
		Map<String, Object> statusMap = new HashMap<>();
		// A non-blank failure text takes priority and gives code "0" under key text; otherwise the
		// reply is code "1" under key msg. The HTTP status is always 200, and the body is the JSON
		// string {"status":{...}}.
		if (StringUtil.isNotBlank(failuerAlert))
		{
			statusMap.put("code", "0");
			statusMap.put("text", failuerAlert);
		} else
		{
			statusMap.put("code", "1");
			statusMap.put("msg", successAlert);
		}

		Map<String, Object> result = new HashMap<>();
		result.put("status", statusMap);
		return new ResponseEntity<Object>(JSON.toJSONString(result), HttpStatus.valueOf(200));
	}

	/**
	 * 校验短信验证码
	 * 
	 * @param req
	 * @param resp
	 * @return ResponseEntity<Object>
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	@RequestMapping(value = "/check", method = RequestMethod.POST)
	public Object check(HttpServletRequest req, HttpServletResponse resp)
			throws Exception
	{
		String alert = "";
		String mobile = WebUtil.getRequestParameterStr(req, "mobile");
		String verifyId = WebUtil.getRequestParameterStr(req, "verifyId");
		String verifyCode = WebUtil.getRequestParameterStr(req, "verifyCode");
		HttpSession session = WebUtil.getSession(req);
		Map<String, Object> mapHis = (Map<String, Object>) session
				.getAttribute("smsverifycode_" + verifyId);
		// When the request leaves out mobile, the mobile saved by send for this verifyId is used
		// instead.
		String sessionMobile = mapHis != null ? (String) mapHis.get("mobile") : "";
		if(StringUtil.isBlank(mobile) && StringUtil.isNotBlank(sessionMobile)) {
			mobile = sessionMobile;
		}
		if(StringUtil.isBlank(verifyCode)) {
			alert ="验证码不能为空！";
		}
		if (StringUtil.isBlank(alert)) {
			// The verdict is whatever the implementation returns, and a blank return is reported
			// as success; this method never compares verifyCode or expiredTime from the session
			// itself.
			resolveMessageOutClass();
			IShortMessage objByClassName = StringUtil.isBlank(messageOutClass) ? null
					: (IShortMessage) ReflectUtil.getObjByClassName(messageOutClass);
			if (objByClassName == null) {
				alert = "未找到手机验证码发送实现类，短信验证码校验失败";
			} else {
				alert = objByClassName.checkShortMessageForgetPwd(mobile, verifyCode);
			}
		}
		return buildResponseEntity(alert, "短信验证码校验通过！");
	}
}
