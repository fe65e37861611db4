/*
 * Exposes read-only monitoring endpoints under /systemmonitor. Each endpoint asks the user service
 * or the login-log service for one count and returns it as a JSON string. All endpoints share one
 * pattern: status "1" with a success description by default, and on any exception they log the
 * error and switch to status "2", a failure description and result "-1". getJsonResult builds the
 * three-key map every response uses. The online account, online person and total online endpoints
 * call the same service method, so they report the same number.
 */
package com.quaralia.basic.controller.systemmonitor;

import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.log.LogUtil;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.frame.service.organ.user.api.IUserServiceInternal;
import com.quaralia.frame.service.organ.user.entity.FrameUser;
import com.quaralia.frame.service.sso.loginlog.api.ILoginLogService;
import com.quaralia.frame.service.sso.loginlog.entity.FrameLoginLog;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 系统监控相关的接口类
 */
@RestController
@RequestMapping("/systemmonitor")
public class SystemMonitorAction{
	
	/**
     * Logger
     */
    private static Logger log = LogUtil.getSLF4JLog(SystemMonitorAction.class);
    
    /**
     * Used by the three online-count endpoints and the registered-user count.
     */
    @Autowired
    protected IUserServiceInternal userService;
    
    /**
     * Used only by the daily visits endpoint.
     */
    @Autowired
    protected ILoginLogService loginLogService;
	
	/**
	 * 获取系统在线账号数，实时返回系统中在线的账号数
	 * @return JSON格式返回结果
	 */
	@RequestMapping("/onlineusercount")
    public String getOnlineUserCount(){
		// Unlike the other endpoints, result starts as an empty string, but it is overwritten on
		// both success and failure.
		String status="1";
		String description="成功";
		String result = "";
		try{
			int onlineUserCount = userService.getFrameOnlineUserCount();
			// For example, 42 online accounts gives result "42".
			result = String.valueOf(onlineUserCount);
		}catch(Exception exception){
			log.error("获取系统在线账号数异常", exception);
			status ="2";
			description = "获取系统在线账号数失败";
			result = "-1";
		}
		return getJsonResult(status, description, result);
	}
	
	/**
	 * 获取系统在线人数，实时返回系统中在线的人数
	 * @return JSON格式返回结果
	 */
	@RequestMapping("/onlinepersoncount")
    public String getOnlinePersonCount(){
		String status="1";
		String description="成功";
		String result = "0";
		try{
			int onlineUserCount = userService.getFrameOnlineUserCount();
			result = String.valueOf(onlineUserCount);
		}catch(Exception exception){
			log.error("获取系统在线人数异常", exception);
			status ="2";
			description = "获取系统在线人数失败";
			result = "-1";
		}
		return getJsonResult(status, description, result);
	}
	
	/**
	 * 获取系统在线人数
	 * @return JSON格式返回结果
	 */
	@RequestMapping("/totalonlineperson")
    public String getTotalOnlineCount(){
		String status="1";
		String description="成功";
		String result = "0";
		try{
			int onlineUserCount = userService.getFrameOnlineUserCount();
			result = String.valueOf(onlineUserCount);
		}catch(Exception exception){
			log.error("获取系统在线人数异常", exception);
			status ="2";
			description = "获取系统在线人数失败";
			result = "-1";
		}
		return getJsonResult(status, description, result);
	}
	
	/**
	 * 获取系统当前注册用户数，实时返回当前系统中的注册用户数
	 * @return JSON格式返回结果
	 */
	@RequestMapping("/registerusercount")
    public String getRegisterUserCount(){
		String status="1";
		String description="成功";
		String result = "0";
		try{
			// Counts registered users by loading the full user list and taking its size.
			List<FrameUser> listAllUser = userService.listAllUser();
			result = String.valueOf(listAllUser.size());
		}catch(Exception exception){
			log.error("获取系统当前注册用户数异常", exception);
			status ="2";
			description = "获取系统当前注册用户数失败";
			result = "-1";
		}
		return getJsonResult(status, description, result);
	}
	
	/**
	 * 获取系统当日访问量，实时返回系统当日访问的总次数
	 * @return JSON格式返回结果
	 */
	@RequestMapping("/daliyvisitscount")
    public String getDaliyVisitsCount(){
		String status="1";
		String description="成功";
		String result = "0";
		try{
			// Filters the login log with "1" as the third argument and a window from the start to
			// the end of today; only the total row count of the returned page data is used.
			PageData<FrameLoginLog> pageData = loginLogService.findLoginLog("", "", "1", EpointDateUtil.getBeginOfDate(new Date()), EpointDateUtil.getEndOfDate(new Date()), "", 0, 0, "", "");
			result = String.valueOf(pageData.getRowCount());
		}catch(Exception exception){
			log.error("获取系统当日访问量异常", exception);
			status ="2";
			description = "获取系统当日访问量失败";
			result = "-1";
		}
		return getJsonResult(status, description, result);
	}
	
	
	/**
	 * Example: a failure yields a JSON object with epointSysStatus "2", the failure description
	 * and result "-1"; all three values are strings.
	 */
	private static String getJsonResult(String status, String description, String result){
		Map<String, String> map = new HashMap<String, String>();
		map.put("epointSysStatus", status);
		map.put("description", description);
		map.put("result", result);
		return JsonUtil.objectToJson(map);
	}
}
