/*
 * Serves the data behind an address-book card view as a request-scoped Spring controller. pageLoad
 * tells the page whether the current user holds the administrator or address-book manager role.
 * getData reads a JSON query and pages people either from an organisation unit or from an
 * address-book group, building one JSON card per person. delete removes entries from a group.
 * getOuName, getUserMobile and hasPicture fill in each card's department name, masked or shown
 * mobile number and photo flag.
 */
package com.quaralia.basic.controller.communication.address.inner;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.soa.SOAService;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.frame.service.metadata.systemparameters.api.IUserConfigServiceInternal;
import com.quaralia.frame.service.metadata.systemparameters.entity.FrameUserConfig;
import com.quaralia.frame.service.organ.addressbook.api.IFrameMyAddressBookServiceInternal;
import com.quaralia.frame.service.organ.addressbook.api.IFrameMyAddressGroupServiceInternal;
import com.quaralia.frame.service.organ.addressbook.entity.FrameMyAddressBook;
import com.quaralia.frame.service.organ.addressbook.entity.FrameMyAddressGroup;
import com.quaralia.frame.service.organ.job.api.IJobService;
import com.quaralia.frame.service.organ.job.entity.FrameJob;
import com.quaralia.frame.service.organ.ou.api.IOuService;
import com.quaralia.frame.service.organ.ou.entity.FrameOu;
import com.quaralia.frame.service.organ.role.api.IRoleServiceInternal;
import com.quaralia.frame.service.organ.user.api.IUserService;
import com.quaralia.frame.service.organ.user.entity.FrameUser;
import com.quaralia.frame.service.organ.user.entity.FrameUserExtendInfo;
import com.quaralia.frame.service.organ.user.entity.ViewFrameUser;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * Request scope gives each HTTP request its own instance, so canManager, pageSize and pageIndex
 * carry state only within one request.
 */
@RestController("framecardaction")
@Scope("request")
public class CardAction extends BaseController
{
    /**
     * Pages the members of an address-book group and deletes entries from a group.
     */
    @Autowired
    private IFrameMyAddressBookServiceInternal frameMyAddressBookService;

    /**
     * 用户Service
     */
    @Autowired
    private IUserService userService;

    /**
     * 职位Service
     */
    @Autowired
    private IJobService jobService;

    /**
     * Resolves department names in getOuName.
     */
    @Autowired
    private IOuService ouService;

    /**
     * Used only by pageLoad to check the current user's roles.
     */
    @Autowired
    private IRoleServiceInternal roleService;

    /**
     * Picks the default public or private group when getData receives no guid request parameter.
     */
    @Autowired
    private IFrameMyAddressGroupServiceInternal frameMyAddressGroupService;

    /**
     * 用户配置项功能service
     */
    @Autowired
    private IUserConfigServiceInternal userConfigService;

    /**
     * getData overwrites this and pageIndex from the query before building the row offset, so
     * these defaults only hold before that call.
     */
    protected int pageSize = 15;

    protected int pageIndex = 0;

    /**
     * Only ever set to true, never reset, so one matching role is enough.
     */
    boolean canManager = false;

    @Override
    public void pageLoad() {
        // The first element of each row is a role guid, compared below against the two role guids
        // looked up by name.
        List<Object[]> list = roleService.getRoleGuidAndRoleNameByUserGuid(userSession.getUserGuid());
        String addressManagerGuid = roleService.getRoleGuidByRoleName("通讯录管理");
        String adminGuid = roleService.getRoleGuidByRoleName("adminGroup");
        // There is no break, so every role is checked; any single match grants management rights.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i)[0].equals(adminGuid) || list.get(i)[0].equals(addressManagerGuid)) {
                canManager = true;
            }
        }
        // Sends the flag and the user guid to the page as callback parameters.
        addCallbackParam("canManager", canManager);
        addCallbackParam("userGuid", userSession.getUserGuid());
    }

    /**
     * 
     * 功能描述：通过GUID绑定Grid <br>
     * 
     * @param query
     */
    public void getData(String query) {
        // 返回的json
        String group = "";
        // 将查询json解析为节点对象
        Node queryNode = JsonHandler.ConvertFromJson(query);
        // 分组类型
        String grouptype = queryNode.get("grouptype");
        // The row offset is pageIndex * pageSize; for example, pageindex 2 with pagesize 15 starts
        // at row 30.
        pageSize = queryNode.getint("pagesize");
        pageIndex = queryNode.getint("pageindex");
        String groupguid = queryNode.get("groupguid");
        String type = queryNode.get("type");
        String key = queryNode.get("key");
        // A type of "0" uses key as a display-name filter and "1" uses it as a mobile filter; any
        // other type leaves both null, so no keyword filter is applied.
        String searchdisplayname = null;
        // 搜索条件：type为0按显示名称，为1按手机号
        String txtmobile = null;
        if (StringUtil.isNotBlank(type) && "0".equals(type)) {
            searchdisplayname = key;
        }
        if (StringUtil.isNotBlank(type) && "1".equals(type)) {
            txtmobile = key;
        }
        Node groupNode = new Node();

        // Collects each card's JSON, joined by commas, to be wrapped as an array at the end.
        StringBuffer allchildnode = new StringBuffer();
        // 单位
        if ("1".equals(grouptype)) {
            PageData<ViewFrameUser> userPageData;
            // A blank guid or "f9root" (in any case) passes a null unit guid, so the search is not
            // limited to one unit.
            if (StringUtils.isNoneBlank(groupguid) && !"f9root".equalsIgnoreCase(groupguid)) {
                userPageData = userService.paginatorUserViewByOuGuid(groupguid, searchdisplayname, null, null,
                        txtmobile, null, pageIndex * pageSize, pageSize, null, null, true, false);
            }
            else {
                userPageData = userService.paginatorUserViewByOuGuid(null, searchdisplayname, null, null, txtmobile,
                        null, pageIndex * pageSize, pageSize, null, null, true, false);
            }

            List<ViewFrameUser> pageData = userPageData.getList();
            for (int i = 0; i < pageData.size(); i++) {
                Node node = new Node();
                node.AddChildNode("guid", pageData.get(i).getUserGuid());
                node.AddChildNode("userguid", pageData.get(i).getUserGuid());
                node.AddChildNode("displayname", pageData.get(i).getDisplayName());
                node.AddChildNode("state", "在位");
                node.AddChildNode("ouname", pageData.get(i).getOuname());
                // The user's title holds a job guid, which is resolved to a job name; an unknown
                // job or a blank name gives an empty title.
                FrameJob job = jobService.getDetail(pageData.get(i).getTitle());
                if (job != null && StringUtils.isNoneBlank(job.getJobName())) {
                    node.AddChildNode("title", job.getJobName());
                }
                else {
                    node.AddChildNode("title", "");
                }
                // A present mobile goes through getUserMobile, which may mask it; a blank one
                // shows the "not filled in" text.
                if (StringUtil.isNotBlank(pageData.get(i).getMobile())) {
                    node.AddChildNode("usermobile",
                            getUserMobile(pageData.get(i).getUserGuid(), pageData.get(i).getMobile()));
                }
                else {
                    node.AddChildNode("usermobile", "未填写");
                }

                if (StringUtil.isNotBlank(pageData.get(i).getTelephoneOffice())) {
                    node.AddChildNode("telephoneoffice", pageData.get(i).getTelephoneOffice());
                }
                else {
                    node.AddChildNode("telephoneoffice", "未填写");
                }
                node.AddChildNode("shortmobile", pageData.get(i).getShortMobile());
                if (StringUtil.isNotBlank(pageData.get(i).getCarnum())) {
                    node.AddChildNode("carNum", pageData.get(i).getCarnum());
                }
                else {
                    node.AddChildNode("carNum", "未填写");
                }
                // gender is always "1"; isman comes from the stored sex instead, and any value
                // other than "女", including null, counts as male.
                node.AddChildNode("gender", "1");
                FrameUser frameUser = userService.getUserByUserField("userguid", pageData.get(i).getUserGuid());
                node.AddChildNode("isman", !"女".equals(frameUser.getSex()));
                node.AddChildNode("haspic", hasPicture(pageData.get(i).getUserGuid()));
                node.AddChildNode("sex", pageData.get(i).getSex());
                // The first card gets no leading comma, so the result reads "a,b,c".
                if (i == 0) {
                    allchildnode.append(JsonHandler.ConvertToJson(node, true));
                }
                else {
                    allchildnode.append("," + JsonHandler.ConvertToJson(node, true));
                }
            }

        }
        // 通讯录
        else {
            List<FrameMyAddressBook> pageData;
            // With a guid request parameter, the query's groupguid is paged; otherwise the first
            // public group of the user's base unit (group=2) or the first private group of the
            // user is used.
            if (StringUtil.isNotBlank(getRequestParameter("guid"))) {
                pageData = frameMyAddressBookService.bindGrid(groupguid, searchdisplayname, pageIndex * pageSize,
                        pageSize, userSession.getUserGuid(), txtmobile, null);
            }
            else {
                List<FrameMyAddressGroup> list = null;
                if ("2".equals(getRequestParameter("group"))) {
                    list = frameMyAddressGroupService.select_AllPublic(userSession.getBaseOUGuid());
                } else {
                    list = frameMyAddressGroupService.select_AllPrivate(userSession.getUserGuid());
                }

                // If there is no group, the page is an empty list rather than a call with a
                // missing guid.
                pageData = (list == null || list.isEmpty()) ? new ArrayList<FrameMyAddressBook>()
                        : frameMyAddressBookService.bindGrid(list.get(0).getGroupGuid(), searchdisplayname,
                        pageIndex * pageSize, pageSize, userSession.getUserGuid(), txtmobile, null);
            }
            for (int i = 0; i < pageData.size(); i++) {
                // A missing extend-info record is replaced by one with empty short mobile and car
                // number, so the getters below return blank values.
                FrameUserExtendInfo frameUserExtendInfo = userService
                        .getUserExtendInfoByUserGuid(pageData.get(i).getObjectGuid());
                FrameUser frameUser = userService.getUserByUserField("userguid", pageData.get(i).getObjectGuid());
                if (frameUserExtendInfo == null) {
                    frameUserExtendInfo = new FrameUserExtendInfo();
                    frameUserExtendInfo.setShortMobile("");
                    frameUserExtendInfo.setCarnum("");
                }
                Node node = new Node();

                // If the user record is not found, the node stays empty but is still appended,
                // keeping the same number of items as the page.
                if (frameUser != null) {
                    node.AddChildNode("guid", pageData.get(i).getObjectGuid());
                    node.AddChildNode("userguid", pageData.get(i).getObjectGuid());
                    node.AddChildNode("displayname", pageData.get(i).getObjectName());
                    node.AddChildNode("state", "在位");
                    node.AddChildNode("ouname",
                            getOuName(pageData.get(i).getObjectGuid(), pageData.get(i).getObjectType()));

                    // A set title whose job is not found adds no title key at all; only a blank
                    // title adds an empty one.
                    if (StringUtil.isNotBlank(frameUser.getTitle())) {
                        FrameJob job = jobService.getDetail(frameUser.getTitle());
                        if (job != null) {
                            node.AddChildNode("title", job.getJobName());
                        }
                    }
                    else {
                        node.AddChildNode("title", "");
                    }
                    node.AddChildNode("usermobile",
                            getUserMobile(pageData.get(i).getObjectGuid(), frameUser.getMobile()));
                    node.AddChildNode("telephoneoffice", frameUser.getTelephoneOffice());
                    node.AddChildNode("shortmobile", frameUserExtendInfo.getShortMobile());
                    node.AddChildNode("carNum", frameUserExtendInfo.getCarnum());
                    node.AddChildNode("gender", "1");
                    node.AddChildNode("sex", frameUser.getSex());
                    node.AddChildNode("isman", !"女".equals(frameUser.getSex()));
                    node.AddChildNode("haspic", hasPicture(pageData.get(i).getObjectGuid()));
                }
                if (i == 0) {
                    allchildnode.append(JsonHandler.ConvertToJson(node, true));
                }
                else {
                    allchildnode.append("," + JsonHandler.ConvertToJson(node, true));
                }
            }
        }

        // Wraps the comma-joined cards in brackets to form array text under "data", then
        // serialises the whole node as the callback value.
        groupNode.AddChildNode("data", "[" + allchildnode + "]");
        // 转换为json
        group = JsonHandler.ConvertToJson(groupNode, true);
        addCallbackParam("group", group);
    }

    /**
     * ids is a comma-separated list of object guids, each removed from groupguid in turn; blank
     * ids deletes nothing and sends no message.
     */
    public void delete(String ids, String groupguid) {
        if (StringUtil.isNotBlank(ids)) {
            String select[] = ids.split(",");
            for (String objectGuid : select) {
                frameMyAddressBookService.deleteAddressBook(objectGuid, groupguid);
            }
            addCallbackParam("msg", "删除成功！");
        }
    }

    /**
     * ObjectType selects how ObjGuid is read (user, job or unit). A name is returned on success
     * and a red HTML warning text when the user, job or department is missing, so callers always
     * get a displayable string.
     */
    public String getOuName(String ObjGuid, String ObjectType) {
        String OuGuid;
        // The type match ignores case, so "User" and "USER" take this path too.
        if ("user".equalsIgnoreCase(ObjectType)) {
            // A user with no unit guid is treated as deleted, the same as a user that is not
            // found.
            FrameUser user = userService.getUserByUserField("userGuid", ObjGuid);
            if (user != null) {
                OuGuid = user.getOuGuid();
                if (StringUtil.isBlank(OuGuid)) {
                    return "<font color='red'>此用户已被删除</font>";
                }
                else {
                    FrameOu ou = ouService.getOuByOuGuid(OuGuid);
                    if (ou != null) {
                        return ou.getOuname();
                    }
                    else {
                        return "<font color='red'>此部门已被删除</font>";
                    }
                }
            }
            else {
                return "<font color='red'>此用户已被删除</font>";
            }

        }
        else if ("job".equalsIgnoreCase(ObjectType)) {
            // Job guids may carry a "(J)" marker, which is stripped before the lookup; a missing
            // job leaves OuGuid null and yields the deleted-job warning.
            FrameJob job = jobService.getDetail(ObjGuid.replace("(J)", ""));
            OuGuid = null;
            if (job != null) {
                OuGuid = job.getOuGuid();
            }
            if (StringUtil.isBlank(OuGuid)) {
                return "<font color='red'>此职位已被删除</font>";
            }
            else {
                FrameOu ou = ouService.getOuByOuGuid(OuGuid);
                if (ou != null) {
                    return ou.getOuname();
                }
                else {
                    return "<font color='red'>此部门已被删除</font>";
                }
            }
        }
        else {
            // Any type other than user or job treats the guid as a unit guid.
            FrameOu dou = ouService.getOuByOuGuid(ObjGuid);
            if (dou == null) {
                return "<font color='red'>此部门已被删除</font>";
            }
            else {
                return dou.getOuname();
            }
        }
    }

    /**
     * 根据用户配置或系统配置决定手机号是否公开显示，不公开时返回掩码
     * @param userGuid
     * @param mobile
     */
    public String getUserMobile(String userGuid, String mobile) {
        // A blank mobile skips every lookup and returns the empty string.
        String returnValue = "";
        if (StringUtil.isNotBlank(mobile)) {
            // The user's own PublicShowMobile setting takes priority over the system default.
            FrameUserConfig userConfig = userConfigService.getConfigValueDetail(userGuid, "PublicShowMobile");
            if (userConfig == null) {// 如果没有查到则以系统配置为准
                // With no user setting, a system property of "1" makes numbers private by default.
                // For example, with no setting and the property "1", the result is eleven
                // asterisks.
                if ("1".equals(ConfigUtil.getFrameConfigPropertiesPrior("usermanage_user_mobile_defaultprivate"))) {
                    returnValue = "***********";
                }
                else {
                    returnValue = mobile;
                }
            }
            else {
                // Only a stored value of "1" shows the number; any other value masks it.
                if ("1".equals(userConfig.getConfigValue())) {// 公开
                    returnValue = mobile;
                }
                else {
                    returnValue = "***********";
                }
            }
        }
        return returnValue;
    }

    /**
     * 是否有人员照片
     * 
     */
    public Boolean hasPicture(String userguid) {
        byte[] photo = null;
        // With SOA enabled, the photo comes from the plain extend-info lookup; otherwise a lookup
        // that loads the picture content is used.
        if (SOAService.isEnableSOA()) {
            FrameUserExtendInfo userInfo = userService.getUserExtendInfoByUserGuid(userguid);
            if (userInfo != null) {
                photo = userInfo.getPicContent();
            }
            if (photo != null) {
            	int length = photo.length;
            }
        }
        else {
            FrameUserExtendInfo userInfo = userService.getUserExtendInfoWithPicContent(userguid);
            if(userInfo!=null && userInfo.getPicContent()!=null) {
            	photo = userInfo.getPicContent();
            }
        }
        // A null photo and a zero-length one both count as no picture.
        if (photo == null || photo.length == 0) {
            return false;
        }
        else {
            return true;
        }
    }
}
