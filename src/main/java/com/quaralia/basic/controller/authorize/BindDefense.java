/*
 * Detects tampered bind attributes by checking that each posted input component's bind value is
 * one the page declares. The whole check is skipped when the switch is "0", when the action is in
 * the configured skip list, when the action bean carries IgnoreBindCheck, when there are no
 * components, or when any component's type is outside defaultItemType. The page's bind set is
 * built once per request and cached in the "cacheResolve" request attribute. Each bind string is
 * parsed into values that checkBind looks up in that set, throwing ComBindTamperedException when a
 * value is missing.
 */
package com.quaralia.basic.controller.authorize;

import com.quaralia.basic.authentication.UserSession;
import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.controller.SecurityDefenseLogCode;
import com.quaralia.core.annotation.scan.Authorize;
import com.quaralia.core.dto.Component;
import com.quaralia.core.dto.IgnoreBindCheck;
import com.quaralia.core.dto.Phase;
import com.quaralia.core.dto.RequestContext;
import com.quaralia.core.dto.View;
import com.quaralia.core.exception.security.ComBindTamperedException;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.regex.ValidatePageUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.metadata.systemparameters.api.IConfigService;
import com.quaralia.frame.spring.util.SpringContextUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Bind属性安全性验证防御
 */
@Authorize
public class BindDefense implements IAuthorize
{

    /**
     * 需要校验Bind的组件类型
     */
    private static Set<String> defaultItemType;

    static
    {
        // Only these component types are validated; a request containing any other type skips
        // validation entirely.
        String[] typeSet = new String[] {"checkbox", "textbox", "textarea", "datepicker", "daterangepicker",
                "combobox", "checkboxlist", "radiobuttonlist", "webeditor", "datagrid", "pagertree", "treegrid-non-nested",
                "tree", "treeselect-non-nested", "filtertree-non-nested", "tabstreeselect", "treelistselect", "tree-non-nested", "password" };
        defaultItemType = new HashSet<String>(Arrays.asList(typeSet));
    }

    @Override
    public String defense(RequestContext requestContext, UserSession userSession, Object action, String pageUrl)
    {
        BaseController controller = (BaseController) action;
        IConfigService configService = controller.getConfigService();
        String enableResolveCheck = configService.getFrameConfigPropertiesPrior("security_resolvepage_enable");
        // 1.验证是否开启
        if ("0".equals(enableResolveCheck)
                || getSkipActionSet(controller.getConfigService()).contains(requestContext.getActionName()))
        {
            return null;
        }
        // 2.若注解为免验证Bind，则跳过
        boolean ignore = false;
        // The bean is fetched by action name and unwrapped from a cglib proxy, so IgnoreBindCheck
        // is read from the target's own class rather than the proxy class.
        Object actionClazz = ContainerFactory.getContainInfo().getComponent(requestContext.getActionName());
        // 若为cglib代理则取其原始对象
        actionClazz = SpringContextUtil.getCglibTarget(actionClazz);
        if (actionClazz != null)
        {
            IgnoreBindCheck ignoreBindCheck = actionClazz.getClass().getAnnotation(IgnoreBindCheck.class);
            if (ignoreBindCheck != null)
            {
                ignore = true;
            }
        }
        if (ignore)
        {
            return null;
        }
        List<Component> comList = requestContext.getComponents();
        if (comList == null || comList.isEmpty())
        {
            return null;
        }
        // Reuses a bind set that an earlier call already stored on this request, avoiding a second
        // ValidatePageUtil lookup.
        Object obj = requestContext.getReq().getAttribute("cacheResolve");
        Set<String> bindSet = null;
        if (obj == null)
        {
            // 在请求中缓存全部绑定信息
            bindSet = ValidatePageUtil.getBindSet(pageUrl, requestContext.getActionName());
            // A null result becomes an empty set, and checkBind treats an empty set as "nothing to
            // check".
            if (bindSet == null)
            {
                bindSet = new HashSet<String>();
            }
            requestContext.getReq().setAttribute("cacheResolve", bindSet);
            if (log.isDebugEnabled() && bindSet.isEmpty())
            {
                log.debug(SecurityDefenseLogCode.getInstance().getMsg("E100006",
                        new Object[] {requestContext.getActionName() }));
            }
        }
        else
        {
            bindSet = (Set<String>) obj;
        }
        // 3.判断自定义组件，若存在自定义组件，开放所有权限
        boolean isSkipAction = false;
        // Example: components [textbox, mycustom] leave the loop with isSkipAction true, so no
        // bind is checked for the request.
        for (Component com : requestContext.getComponents())
        {
            if (defaultItemType.contains(com.getType()))
            {
                continue;
            }
            isSkipAction = true;
            break;
        }
        if (isSkipAction)
        {
            return null;
        }
        for (Component com : requestContext.getComponents())
        {
            if (StringUtil.isBlank(com.getBind()))
            {
                continue;
            }
            // Types in View.outputSet are skipped because they are output components.
            if (View.outputSet.contains(com.getType()))
            {
                // 只验证前端输入组件
                continue;
            }
            if (!defaultItemType.contains(com.getType()))
            {
                continue;
            }
            String[] binds = null;
            // "text:name,value:code" yields two items, while a plain "name" becomes the single
            // item "value:name".
            if (com.getBind().indexOf(',') >= 0)
            {
                // 自定义多Bind
                binds = com.getBind().trim().split(",");
            }
            else
            {
                // 只有一个Bind属性使用,值类型
                binds = new String[] {"value:" + com.getBind().trim() };
            }
            // 验证Bind是否存在于页面绑定集合中
            if (binds != null)
            {
                for (String bindItem : binds)
                {
                    // Items without a colon are ignored. For example, in "a,value:b" only "b" is
                    // checked.
                    if (bindItem.indexOf(':') != -1)
                    {
                        // The limit -1 keeps trailing empty strings, so "value:" checks "" against
                        // the set. For "a:b:c" the value checked is "b".
                        String[] textValue = bindItem.trim().split(":", -1);
                        String bindValue = StringUtil.isNotBlank(textValue[1]) ? textValue[1].trim() : textValue[1];
                        checkBind(requestContext, bindValue, com, bindSet);
                    }
                }
            }
        }
        return null;
    }

    @Override
    public Phase getPhase()
    {
        return Phase.RESTOREVIEW_AFTER; // 执行位置 注意具体的执行位置会导致无法获取相应的数据
    }

    // bind判断
    public void checkBind(RequestContext context, String bind, Component com1, Set<String> bindSet)
    {
        // An empty bind set means the page declared no binds, and every bind is accepted.
        if (bindSet.isEmpty())
        {
            return;
        }
        if (!bindSet.contains(bind))
        {
            throw new ComBindTamperedException(SecurityDefenseLogCode.getInstance().getMsg("E100007",
                    new Object[] {context.getActionName(), com1.getId(), bind, JsonUtil.objectToJson(bindSet) }));
        }
    }

    /**
     * Builds a new set on every call from the semicolon-separated config value and drops blank
     * entries. For example, "a;;b" gives {a, b}.
     */
    public Set<String> getSkipActionSet(IConfigService configService)
    {
        // 跳过action名称
        Set<String> skipActionSet = new HashSet<String>();
        String skipResolveActionNameStr = configService.getFrameConfigPropertiesPrior("security_resolvepage_skipactionname");
        if (StringUtil.isNotBlank(skipResolveActionNameStr))
        {
            String[] skipActions = skipResolveActionNameStr.split(";");
            for (String actionName : skipActions)
            {
                if (StringUtil.isNotBlank(actionName))
                {
                    skipActionSet.add(actionName);
                }
            }
        }
        return skipActionSet;
    }

}
