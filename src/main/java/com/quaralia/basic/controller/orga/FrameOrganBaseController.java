/*
 * Abstract controller base that adds ownership checks on top of the inherited authorization. The
 * checks cover the org unit, user, role, module codes, module guids and portal named in request
 * parameters, and test each against the session's base org unit. authorize runs the chain only
 * when an isSub parameter is sent. getValidateValue runs the validators in a fixed order and
 * returns the first non-blank message; a blank result means access is allowed. defense writes one
 * button-level debug log line for ButtonLog handlers unless the action is excluded by
 * configuration.
 */
package com.quaralia.basic.controller.orga;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.controller.authorize.ButtonLog;
import com.quaralia.basic.controller.authorize.IAuthorize;
import com.quaralia.core.dto.RequestContext;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.log.LogUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.organ.ou.api.IOuServiceInternal;
import com.quaralia.frame.service.organ.ou.entity.FrameOu;
import com.quaralia.frame.service.organ.role.api.IRoleServiceInternal;
import com.quaralia.frame.service.organ.role.entity.FrameRole;
import com.quaralia.frame.service.organ.user.api.IUserServiceInternal;
import com.quaralia.frame.service.organ.user.entity.FrameUser;
import com.quaralia.frame.service.ui.portal.api.IFramePortalService;
import com.quaralia.frame.service.ui.portal.entity.FramePortal;
import com.quaralia.frame.service.ui.uiset.module.entity.FrameModule;
import com.quaralia.frame.service.ui.uiset.module.entity.FrameModuleAuthOu;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class FrameOrganBaseController extends BaseController
{
    /**
         * 按钮级日志
         */
    protected final static transient Logger buttonlog = LogUtil
            .getSLF4JLog("com.quaralia.frame.util.ButtonLog");
    /**
     * Used both to resolve an org unit's base org unit and to list the session base org unit's
     * dependent and related units.
     */
    @Autowired
    private IOuServiceInternal ouservice;

    @Autowired
    private IUserServiceInternal userService;
    
    @Autowired
    private IRoleServiceInternal roleService;
    
    @Autowired
    private IFramePortalService portalService;
    
    /**
     * Every validator returns this text to deny and an empty string to allow, so callers test with
     * isBlank rather than null.
     */
    public static final String NO_AUTH_MSG = "抱歉，您无权限访问此功能";
    
    // 管理员权限提示信息
    /**
     * 三员管理模式提示：
     */
    public static final String NO_SYSTEMADMINAUTH_MSG = "当前系统启用了三员管理模式，无法进行此操作，请登录配置管理员进行处理！";
    /**
     * 三员管理模式提示：
     */
    public static final String NO_SECURITYADMINAUTH_MSG = "当前系统启用了三员管理模式，无法进行此操作，请登录安全管理员进行处理！";
    /**
     * 重置用户密码提示：
     */
    public static final String NO_RESETPASSWORD_MSG = "当前系统启用了三员管理模式，无法重置三元管理角色用户明码信息，请在三元管理页重置密码！";

    @Override
    public String authorize(String cmd) {
        // A non-blank result from the parent is a denial and is returned unchanged. The extra
        // checks run only after the parent allows and the request carries a non-blank isSub.
        String result = super.authorize(cmd);
        if(StringUtil.isBlank(result)){
            String isSub=getRequestParameter("isSub");
            if(StringUtil.isNotBlank(isSub)){
                return getValidateValue();
            }
        }
        return result;
    }
    
    public String getValidateValue(){
        String rtnValue = "";
        // Read once and shared by the org-unit and user checks: "0" forbids any base org unit but
        // the session's own, while any other value, including blank, also allows the session's
        // child units.
        String canOperateChildBaseOu = ConfigUtil.getFrameConfigPropertiesPrior("usermanage_baseou_operatechild");
        // 账号所属机构校验
        rtnValue = validateOu(canOperateChildBaseOu);
        // 账号guid校验
        if (StringUtil.isBlank(rtnValue)) {
            // Each later check runs only while every earlier one returned blank, so the first
            // denial wins and the remaining service lookups are skipped.
            rtnValue = validateUser(canOperateChildBaseOu);
        }
        if (StringUtil.isBlank(rtnValue)) {
            rtnValue = validateRole();
        }
        // 模块户看校验
        if (StringUtil.isBlank(rtnValue)) {
            rtnValue = validateModuleCode();
        }
        // 模块权限校验
        if (StringUtil.isBlank(rtnValue)) {
            rtnValue = validateModuleGuids();
        }
        if (StringUtil.isBlank(rtnValue)) {
            rtnValue = validatePortalGuid();
        }
        return rtnValue;
    }
    
    /**
     * 检查是否可以操作该baseou
     * 
     * @param canOperateChildBaseOu
     *            作用域
     * @param baseouGuid
     * @return
     */
    private String validateChildBaseOu(String canOperateChildBaseOu, String baseouGuid) {
        // Precondition: baseouGuid must be non-null, since equals is called on it. Example: the
        // session base is A and scope is "1"; a target base B that appears among A's children
        // gives "", while scope "0" with the same B gives NO_AUTH_MSG.
        String rtnValue = "";
        // 如果不是本机构
        if (!baseouGuid.equals(userSession.getBaseOUGuid())) {
            if (!"0".equals(canOperateChildBaseOu)) {
                // 判断是否是本机构的下级机构
                if (!checkIsChildOu(baseouGuid)) {
                    rtnValue = NO_AUTH_MSG;
                }
            }
            else {
                // 作用域为0时，不能操作子机构数据
                rtnValue = NO_AUTH_MSG;
            }
        }
        return rtnValue;
    }
    
    
    /**
     * 组织guid校验
     */
    private String validateOu(String canOperateChildBaseOu) {
        String rtnValue = "";
        // Both the lower-case and camel-case parameter spellings are accepted, with the lower-case
        // one taking precedence.
        String ouguid = getRequestParameter("ouguid");
        if(StringUtil.isBlank(ouguid)){
             ouguid = getRequestParameter("ouGuid");
        }
        if (StringUtil.isNotBlank(ouguid)) {
            FrameOu ou = ouservice.getOuByOuField("ouguid", ouguid);
            // An unknown or blank org unit guid passes, because only an existing unit can be
            // tested against the base org unit rule.
            if (ou != null) {
                // 检查是否可以操作该baseou
                rtnValue = validateChildBaseOu(canOperateChildBaseOu, ou.getBaseOuguid());
            }
        }
        return rtnValue;
    }

    /**
     * 账号guid校验
     */
    private String validateUser(String canOperateChildBaseOu) {
        String rtnValue = "";
        String userguid = getRequestParameter("userguid");
        if (StringUtil.isBlank(userguid)) {
            userguid = getRequestParameter("userGuid");
        }
        if (StringUtil.isNotBlank(userguid)) {
            FrameUser user = userService.getUserByUserField("userguid", userguid);
            if (user != null) {
                // 查询用户机构
                FrameOu ou = ouservice.getOuByOuField("ouguid", user.getOuGuid());
                if (ou != null) {
                    // 检查是否可以操作该baseou
                    rtnValue = validateChildBaseOu(canOperateChildBaseOu, ou.getBaseOuguid());
                    // 该用户不是主机构用户
                    if (StringUtil.isNotBlank(rtnValue)) {
                        // 查询与登录用户相同BaseGuid组织;
                        List<FrameOu> ouList = ouservice.listOUByGuid(userSession.getBaseOUGuid(), 4);
                        // 查询该账号的辅助组织GUIDList
                        Set<String> secOuGuids = userService.listSecondOUGuidByUserGuid(userguid);
                        // A null or empty secondary-unit set leaves the denial from the base org
                        // unit check in place.
                        if (secOuGuids != null && !secOuGuids.isEmpty()) {
                            for (FrameOu frameOu : ouList) {
                                if (secOuGuids.contains(frameOu.getOuguid())) {
                                    rtnValue = "";
                                    break;
                                }
                            }
                        }
                    }

                }
            }
        }
        return rtnValue;
    }
    /**
     * 角色guid校验
     */
    private String validateRole(){
        String rtnValue = "";
        String roleGuid = getRequestParameter("roleguid");
        if (StringUtil.isBlank(roleGuid)) {
            roleGuid = getRequestParameter("roleGuid");
        }
        if (StringUtil.isNotBlank(roleGuid)) {
            FrameRole role = roleService.getRoleByRoleField("roleGuid", roleGuid);
            if (role != null) {
                //基层版角色没有belongOuGuid的校验
                String belongOuGuid = role.getBelongOuGuid();
                // A role whose belongOuGuid equals the session base passes at once. A blank or
                // foreign belongOuGuid passes only if the session base appears among the org units
                // returned for the role.
                if((StringUtil.isNotBlank(belongOuGuid)&&!belongOuGuid.equals(userSession.getBaseOUGuid())) || StringUtil.isBlank(belongOuGuid)){
                    List<String> ouGuidList = roleService.getRole4OuGuidList(roleGuid);

                    // Copying into a set tolerates a null list, which then leads to denial.
                    Set<String> ouGuidSet = new HashSet<String>();
                    // 查询人员自身主辅组织下绑定的角色
                    if (ouGuidList != null) {
                        ouGuidSet.addAll(ouGuidList);
                    }
                    if (!ouGuidSet.contains(userSession.getBaseOUGuid())) {
                        rtnValue = NO_AUTH_MSG;
                    }
                }
            }
        }
        return rtnValue;
    }
    
    /**
     * 模块户看校验
     */
    private String validateModuleCode(){
        String rtnValue = "";
        //单独设置模块code是否校验户看信息
        String moduleCode = getRequestParameter("moduleCode");
        if(StringUtil.isNotBlank(moduleCode)){
            // Deny by default: an unknown module code stays denied, and only a module whose
            // moduleType equals the session's base org unit guid clears it.
            rtnValue = NO_AUTH_MSG;
            FrameModule module=moduleService.getModuleByCode(moduleCode);
            if(module!=null){
                if(module.getModuleType().equals(userSession.getBaseOUGuid())){
                    rtnValue="";
                }
            }
        }
        return rtnValue;
    }
    
    /**
     * 模块权限校验
     */
    protected String validateModuleGuid(){
        String rtnValue = "";
        //单独设置模块guid是否校验权限信息
        String moduleGuid = getRequestParameter("moduleGuid");
        rtnValue = validateOneModuleGuid(moduleGuid);
        return rtnValue;
    }

    
    /**
     * 模块权限校验
     */
    private String validateOneModuleGuid(String moduleGuid){
        String rtnValue = "";
        // A blank guid or a module that is not found passes.
        if(StringUtil.isNotBlank(moduleGuid)){
            FrameModule module=moduleService.getModuleByGuid(moduleGuid);
            if(module!=null){
                // A "public" module needs an authorized-org-unit record for the session base. Any
                // other module must carry the session base guid as its moduleType.
                if("public".equals(module.getModuleType())){
                    List<FrameModuleAuthOu> lstFrameModuleAuthOu = moduleService.getModuleAuthOu(moduleGuid, userSession.getBaseOUGuid());
                    if(lstFrameModuleAuthOu == null || lstFrameModuleAuthOu.isEmpty()){
                        rtnValue = NO_AUTH_MSG;
                    }
                }else{
                    if(!module.getModuleType().equals(userSession.getBaseOUGuid())){
                        rtnValue = NO_AUTH_MSG;
                    }
                }
            }
        }
        return rtnValue;
    }

    
    /**
     * 模块权限校验
     */
    private String validateModuleGuids(){
        String rtnValue = "";
        //单独设置模块guid是否校验权限信息
        String moduleGuids = getRequestParameter("moduleGuids");
        if(StringUtil.isNotBlank(moduleGuids)){
            // Example: "a;;b" checks a, then the empty segment, which passes as blank, then b. The
            // loop stops at the first denial, so later guids are not looked up.
            String[] moduleGuidArray = moduleGuids.split(";");
            if(moduleGuidArray != null && moduleGuidArray.length > 0){
                for(String moduleGuid : moduleGuidArray){
                    String tValue = validateOneModuleGuid(moduleGuid);
                    if(StringUtil.isNotBlank(tValue)){
                        rtnValue = tValue;
                        break;
                    }
                }
            }
        }
        return rtnValue;
    }
    
    /**
     * 门户户看校验
     */
    private String validatePortalGuid(){
        String rtnValue = "";
        //单独设置门户guid是否校验户看
        String portalguid = getRequestParameter("portalguid");
        if(StringUtil.isNotBlank(portalguid)){
            FramePortal ft=portalService.getFramePortalByGuid(portalguid);
            
            // A missing portal is denied, a portal with a blank base org unit passes for everyone,
            // and any other portal must match the session base.
            if(ft == null || (StringUtil.isNotBlank(ft.getBaseOuGuid()) && !ft.getBaseOuGuid().equals(userSession.getBaseOUGuid()))){
                rtnValue = NO_AUTH_MSG;
            }
        }
        return rtnValue;
    }
    /**
     * 获得BaseAuthorizeValue。
     */
    public String getBaseAuthorizeValue(String cmd){
        // Calls the parent's authorize directly, so subclasses can skip this class's isSub gate
        // while reusing the base check.
        return super.authorize(cmd);
    }
    
    /**
     * 判断是否是子机构
     * 
     * @param ouguid
     * @return
     */
    private boolean checkIsChildOu(String ouguid){
        // Lists the dependent units under the session base using the arguments "" and 2 as given,
        // then searches them linearly for the guid.
        List<FrameOu> childOuList = ouservice.listDependOuByParentGuid(userSession.getBaseOUGuid(), "", 2);
        boolean isChild = false;
        for(FrameOu frameOu : childOuList){
            if(frameOu.getOuguid().equals(ouguid)){
                isChild = true;
                break;
            }
        }
        return isChild;
    }
    
    /**
     * 
     * 方法描述：（是否获得授权）<br>
     */
    @Override
    public String defense(IAuthorize handler, RequestContext requestContext, String pageUrl)
    {
        // A ButtonLog handler always receives the fixed token, whether or not anything is logged;
        // any other handler gets null.
        if (handler instanceof ButtonLog) {
            // The exclusion lists and the message are built only when debug output is enabled for
            // the button logger.
            if (buttonlog.isDebugEnabled()) {
                // 排除不需要按钮级日志记录的方法
                List<String> openActions = new ArrayList<>();
                // The configured open-action list is copied into a new list, so removing and
                // adding entries does not alter the list returned by ConfigUtil.
                openActions.addAll(ConfigUtil.getOpenActions());
                // 排除不需要权限验证的接口
                openActions.removeAll(ConfigUtil.getNoNeedAuthActions());
                List<String> noNeedButtonAction = new ArrayList<>();
                String noNeedButtonLogActions = ConfigUtil.getFrameConfigPropertiesPrior("log_buttion_exclude");
                if (StringUtil.isNotBlank(noNeedButtonLogActions)) {
                    for (String item : noNeedButtonLogActions.split(";")) {
                        noNeedButtonAction.add(item);
                    }
                }
                // 排除不需要按钮级日志记录的方法
                openActions.addAll(noNeedButtonAction);
                // The skip set is the open actions, minus the actions that need no authorization,
                // plus the ";"-separated log_buttion_exclude entries. An action is logged only if
                // it is not in this set.
                if (!openActions.contains(requestContext.getActionName())) {

                    StringBuffer sb = new StringBuffer(100);
                    sb.append("用户");
                    // The name label is written only for a non-blank display name. The parameter
                    // and commondto labels are appended with no value after them.
                    if (StringUtil.isNotBlank(userSession.getDisplayName())) {
                        sb.append("姓名：");
                        sb.append(userSession.getDisplayName());
                    }
                    sb.append(" guid：");
                    sb.append(userSession.getUserGuid());
                    sb.append(" 操作地址：");
                    sb.append(requestContext.getReq().getRequestURL());
                    sb.append(" 操作方法：");
                    sb.append(requestContext.getCmd());
                    // 需要自己写
                    sb.append(" 参数值：");
                    sb.append(" IP地址：");
                    sb.append(userSession.getIp());
                    sb.append(" MAC地址：");
                    sb.append(userSession.getMac());
                    sb.append(" commondto：");

                    buttonlog.debug(sb.toString());
                }
            }
            return "epoint_personalized_epoint";
        }
        else {
            return null;
        }
    }
}
