/*
 * Blocks page requests that the logged-in user may not open by throwing NoAuthException instead of
 * passing them down the chain. For an authenticated user, a path that matches no configured
 * open-page prefix is looked up in the module table inside a data-source transaction. The matching
 * module's referer whitelist is checked, then the user's module permission, and the user's visit
 * count for that module is recorded. Paths with no matching module are allowed or denied by the
 * ui_whitelist_enable switch. A granted request with a matched module can still be refused by a
 * class named in the CustomModuleRightInterImpl setting.
 */
package com.quaralia.basic.filter;

import com.quaralia.authenticator.identity.Authenticator;
import com.quaralia.basic.authentication.UserSession;
import com.quaralia.core.EpointFrameDsManager;
import com.quaralia.core.exception.security.NoAuthException;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.reflect.ReflectUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.core.utils.web.WebUtil;
import com.quaralia.frame.service.metadata.systemparameters.api.IConfigService;
import com.quaralia.frame.service.metadata.systemparameters.api.IConfigServiceInternal;
import com.quaralia.frame.service.ui.uiset.module.api.IModuleServiceInternal;
import com.quaralia.frame.service.ui.uiset.module.entity.FrameModule;
import com.quaralia.frame.service.ui.uiset.module.entity.FrameModuleFrequency;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.net.util.SubnetUtils;

/**
 * 模块访问权限过滤器
 */
public class ModulePermissionFilter implements Filter
{

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        String url = WebUtil.getRequestURI(req);
        // The path is tested as a page with a leading slash added, while the open-page prefixes
        // and the module lookup below use it as getRequestURI returned it; blank paths and
        // non-page requests skip every check.
        if (StringUtil.isNotBlank(url) && WebUtil.isPageRequest("/" + url))
        {
            // Starts as denied, and a branch below must set it true for the request to get
            // through.
            boolean hasRight = false;
// 判断是否已经登陆
            boolean logined = Authenticator.isAuthenticated(req);
            // Stays null unless a module row matches; only then do the whitelist, visit count and
            // custom right check have a module to work on.
            FrameModule module = null;
            if (logined)
            {
                // Open pages are plain prefix matches on the path; the first hit grants access and
                // skips the module table, so module stays null.
                List<String> openPages = ConfigUtil.getOpenPages();
                for (String skipurl : openPages)
                {
                    if (url.startsWith(skipurl))
                    {
                        hasRight = true;
                        break;
                    }
                }

                if (!hasRight)
                {
                    IModuleServiceInternal moduleService = (IModuleServiceInternal) ContainerFactory.getContainInfo()
                            .getComponent(IModuleServiceInternal.class);
                    boolean exist = false;

                    try
                    {
                        // The module lookups, permission query and visit-count write share this
                        // transaction, which is committed at the end of the try, rolled back on
                        // any exception and closed in every case.
                        EpointFrameDsManager.begin(req);
                        // Several modules may share a path; the loop keeps the first one whose URL
                        // parameters, if it has any, all match the request.
                        List<FrameModule> frameModuleList = moduleService.listFrameModuleByUrl(url);
                        if (frameModuleList != null && !frameModuleList.isEmpty())
                        {
                            for (FrameModule frameModule : frameModuleList)
                            {
                                exist = true;
                                module = frameModule;

// 模块的url可能带？ 所以增加对参数的同时验证相等
                                String frameModuleUrl = frameModule.getModuleUrl();
                                // A module URL without a query string matches on its path alone
                                // and ends the search at once.
                                if (frameModuleUrl.indexOf('?') != -1)
                                {
                                    String urlParamStr = frameModuleUrl.substring(frameModuleUrl.indexOf('?') + 1);
                                    Map<String, String> moduleParams = StringUtil.url2Map(urlParamStr);
                                    boolean paramsEqual = true;
                                    for (Map.Entry<String, String> item : moduleParams.entrySet())
                                    {
                                        // Each module parameter must appear in the request with
                                        // the same raw value, or with a value that equals the
                                        // module value ignoring case once it is URL-encoded in
                                        // UTF-8; for example a module value a%2Fb matches a
                                        // request value a/b, because encoding a/b gives a%2Fb.
                                        String urlParamValue = WebUtil.getRequestParameterStr(req,
                                                item.getKey());
                                        String urlParamEncodeValue = urlParamValue;
                                        if (StringUtil.isNotBlank(urlParamValue))
                                        {
                                            // Only non-blank values are encoded, so a blank
                                            // request value is compared as it is.
                                            urlParamEncodeValue = URLEncoder.encode(urlParamValue, "utf-8");
                                        }
                                        String moduleParamValue = item.getValue();
// 请求中缺少模块要求的参数，或参数值匹配失败
                                        if (StringUtil.isBlank(urlParamValue) && StringUtil.isNotBlank(moduleParamValue)
                                                || (!moduleParamValue.equals(urlParamValue)
                                                        && !moduleParamValue.equalsIgnoreCase(urlParamEncodeValue)))
                                        {
                                            paramsEqual = false;
                                            break;
                                        }
                                    }
                                    // A module whose parameters fail is dropped; if no later row
                                    // matches, exist ends false and the path is handled as having
                                    // no module row.
                                    if (!paramsEqual)
                                    {
                                        exist = false;
                                        module = null;
                                        continue;
                                    }

                                }
                                // Reached for the first matching module, so later rows with the
                                // same path are ignored.
                                break;
                            }
                        }
// 有可能模块表中没有
                        if (exist)
                        {
// 模块设置了访问白名单
                            if (module != null && StringUtil.isNotBlank(module.getWhitelist()))
                            {
                                // A whitelist overrides the earlier result, and access now depends
                                // only on the referer host matching one of the comma-separated
                                // entries.
                                boolean whitelistResult = false;
                                hasRight = false;
                                String referer = req.getHeader("referer");
                                String[] whitelists = module.getWhitelist().split(",");
// 从referer中取来源主机
                                String originIp = referer.replace("http://", "").replace("https://", "");
                                if (originIp.contains("/"))
                                {
                                    originIp = originIp.substring(0, originIp.indexOf('/'));
                                }
                                if (originIp.contains(":"))
                                {
                                    originIp = originIp.substring(0, originIp.indexOf(':'));
                                }
                                for (String whiteItem : whitelists)
                                {
                                    if (whiteItem.contains("/"))
                                    {
                                        SubnetUtils utils = new SubnetUtils(whiteItem);
                                        // With the inclusive count, the network and broadcast
                                        // addresses themselves count as in range.
                                        utils.setInclusiveHostCount(true);

                                        try
                                        {
                                            if (utils.getInfo().isInRange(originIp))
                                            {
                                                whitelistResult = true;
                                                break;
                                            }
                                        }
                                        catch (IllegalArgumentException e)
                                        {
                                            // 来源主机不是IP地址，不在该网段内
                                        }
                                    }
                                    else
                                    {
                                        if (whiteItem.equals(originIp))
                                        {
                                            whitelistResult = true;
                                            break;
                                        }
                                    }
                                }
                                // If no entry matched, access stays denied.
                                hasRight = whitelistResult;
                            }
                            else
                            {
                                // Without a whitelist, the module entry alone grants access at
                                // this stage, pending the permission query below.
                                hasRight = true;
                            }

// 继续判断权限
                            if (hasRight)
                            {
                                UserSession userSession = UserSession.getInstance();
                                IConfigServiceInternal configService = (IConfigServiceInternal) ContainerFactory
                                        .getContainInfo().getComponent(IConfigServiceInternal.class);
                                // Only the value 1 turns on three-manager mode for the permission
                                // query; any other value, null included, leaves it off.
                                String threeManagerStatus = configService.getFrameConfigValue("ThreeManagerStatus");
                                boolean isThreeManageMode = false;
                                if ("1".equals(threeManagerStatus))
                                {
                                    isThreeManageMode = true;
                                }
                                // The query gets the user's admin flags, organisation GUIDs, user
                                // GUID and roles, plus the path with a fixed suffix appended; any
                                // result above zero grants access.
                                int userPermissionUrl = moduleService.getModuleUrlHasRight(userSession.isAdmin(),
                                        userSession.isOuAdmin(), userSession.getBaseOUGuid(), userSession.getOuGuid(),
                                        userSession.getUserGuid(), userSession.getUserRoleList(), url + "_gtig_epoint_",
                                        isThreeManageMode);
                                hasRight = userPermissionUrl > 0;
                                String userGuid = UserSession.getInstance().getUserGuid();
                                // The visit count runs whether or not the permission query just
                                // granted access, as long as the whitelist step passed.
                                if (module != null)
                                {
                                    // Keeps one frequency row per module and user: an existing row
                                    // is incremented and saved, otherwise a new row with a random
                                    // GUID starts at 1.
                                    FrameModuleFrequency moduleFrequency = moduleService
                                            .getModuleFrequencyByGuid(module.getModuleGuid(), userGuid);
                                    if (moduleFrequency != null)
                                    {
                                        moduleFrequency.setCount(moduleFrequency.getCount() + 1);
                                        moduleService.updateModuleFrequency(moduleFrequency.getRowGuid(),
                                                moduleFrequency.getCount());
                                    }
                                    else
                                    {
                                        FrameModuleFrequency frequency = new FrameModuleFrequency();
                                        frequency.setRowGuid(UUID.randomUUID().toString());
                                        frequency.setUserGuid(userGuid);
                                        frequency.setModuleGuid(module.getModuleGuid());
                                        frequency.setCount(1);
                                        moduleService.insertModuleFrequency(frequency);
                                    }
                                }
                            }
                        }
                        else// 如果模块表中没有数据，按白名单开关决定是否放行
                        {
                            // With no module row, a switch value of 1 denies the path, and
                            // anything else, an unset value included, allows it.
                            IConfigService configService = (IConfigService) ContainerFactory.getContainInfo()
                                    .getComponent(IConfigService.class);
                            String enableWhiteList = configService.getFrameConfigValue("ui_whitelist_enable");
                            if ("1".equals(enableWhiteList))
                            {
                                hasRight = false;
                            }
                            else
                            {
                                hasRight = true;
                            }
                        }
                        EpointFrameDsManager.commit();
                    }
                    catch (Exception ex)
                    {
                        // The exception is printed and not rethrown, so the request goes on with
                        // whatever hasRight held when the failure happened.
                        ex.printStackTrace();
                        EpointFrameDsManager.rollback();
                    }
                    finally
                    {
                        EpointFrameDsManager.close();
                    }
                }
            }
            else
            {
                // Unauthenticated requests are not checked by this filter and continue down the
                // chain.
                hasRight = true;
            }

// 验证完权限后，如果权限验证成功会验证自定义权限情况
            if (hasRight)
            {
                String customModuleRightInterImpl = ConfigUtil.getConfigValue("CustomModuleRightInterImpl");
                // Runs only when the setting names a class and a module matched, so open pages and
                // paths without a module row skip it.
                if (StringUtil.isNotBlank(customModuleRightInterImpl) && module != null)
                {
                    try
                    {
                        // The named class's checkModuleHasRight is called by reflection with the
                        // module, and its boolean result replaces the earlier grant.
                        hasRight = (boolean) ReflectUtil.invokeMethodHasParame(customModuleRightInterImpl,
                                "checkModuleHasRight", new Object[] { module });
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        // Any failure in the reflective call or the cast denies access.
                        hasRight = false;
                    }
                }
            }

// 抛出权限不足异常
            if (!hasRight)
            {
                // Throwing here keeps a denied request from ever reaching chain.doFilter.
                NoAuthException exception = new NoAuthException("URL：" + url + "</br>没有该地址权限！");
                throw exception;
            }
        }
        // Reached by blank paths, non-page requests and every granted request.
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }

}
