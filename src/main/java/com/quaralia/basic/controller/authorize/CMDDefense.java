/*
 * Rejects a page command that names a public method of BaseController, unless that method carries
 * IgnoreCMDDefense or the action's own class declares a method of the same name. A static block
 * builds the forbidden-name set once, at class load. After view restore, defense checks each
 * request's command against that set. It returns an error message to block the command, or null to
 * let it through.
 */
package com.quaralia.basic.controller.authorize;

import com.quaralia.basic.authentication.UserSession;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.annotation.scan.Authorize;
import com.quaralia.core.dto.Phase;
import com.quaralia.core.dto.RequestContext;
import com.quaralia.core.utils.log.LogUtil;
import com.quaralia.core.utils.string.StringUtil;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

/**
 * 对页面命令进行校验，如果传入的命令是基础类方法并且没有加 IgnoreCMDDefense，且功能类未声明同名方法，则禁止调用
 */
@Authorize
public class CMDDefense implements IAuthorize {

    protected final static transient Logger log = LogUtil.getSLF4JLog(CMDDefense.class);

    /** 禁止前端直接调用的基础类方法 */
    private static final Set<String> prohibitedMethods = new HashSet<>();

    /** 初始化 基础类 禁止调用的方法 */
    static {
        // 获取 BaseController基础方法
        for (Method item : BaseController.class.getMethods()) {
            // getMethods also returns inherited public methods, such as those of Object, so their
            // names are forbidden too unless annotated.
            if (!item.isAnnotationPresent(IgnoreCMDDefense.class)) {
                prohibitedMethods.add(item.getName());
            }
        }
    }

    @Override
    public String defense(RequestContext requestContext, UserSession userSession, Object action, String pageUrl) {

        String cmd = requestContext.getCmd();
        if (StringUtil.isNotBlank(cmd) && prohibitedMethods.contains(cmd)) {
            //判断 传入的方法名重载方法也是前端可调用的 如果是则不处理
            boolean override = false;
            // Only methods declared directly on the action's class count, and they are compared
            // ignoring case, while the set lookup above is case-sensitive; e.g. a forbidden cmd
            // "save" passes if the action declares "Save".
            for (Method item : action.getClass().getDeclaredMethods()) {
                if (item.getName().equalsIgnoreCase(cmd)) {
                    override = true;
                    break;
                }
            }

            if (!override) {
                return "方法：" + cmd + "禁止被前端直接调用，请确认相关操作的合法性！";
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public Phase getPhase() {
        return Phase.RESTOREVIEW_AFTER;
    }

}
