/*
 * Builds one user's detail card for an address-list page from the request parameters userGuid and
 * ouGuid. pageLoad loads the user record, its extended info and its home department, and merges
 * them into one ViewFrameUser map under lowercased keys. It then strips login and credential
 * fields and adds a viewer-dependent mobile, a bracketed department name, a department-specific
 * office phone and a joined summary string. The mail-link setting is parsed and attached, and the
 * finished item goes back to the page as the callback parameter "item".
 */
package com.quaralia.basic.controller.communication.addresslist;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.organ.ou.api.IOuService;
import com.quaralia.frame.service.organ.ou.entity.FrameOu;
import com.quaralia.frame.service.organ.user.api.IUserServiceInternal;
import com.quaralia.frame.service.organ.user.entity.FrameUser;
import com.quaralia.frame.service.organ.user.entity.FrameUserExtendInfo;
import com.quaralia.frame.service.organ.user.entity.FrameUserSecondOU;
import com.quaralia.frame.service.organ.user.entity.ViewFrameUser;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("innercondetailaction")
@Scope("request")
public class InnerConDetailAction extends BaseController
{
    /**
     * Merged user view sent to the page; stays null when userGuid is blank or no user matches it.
     */
    protected ViewFrameUser item;

    protected String userGuid;

    /**
     * Department chosen on the calling page; used only to pick which secondary-department phone
     * replaces the office phone.
     */
    protected String ouGuid;
    /**
     * 用户
     */
    @Autowired
    protected IUserServiceInternal userService;
    /**
     * 部门
     */
    @Autowired
    protected IOuService ouService;

    @Override
    public void pageLoad() {
        userGuid = getRequestParameter("userGuid");
        ouGuid = getRequestParameter("ouGuid");
        // A blank userGuid, or a guid with no matching user, ends the request without adding any
        // callback parameter.
        if (StringUtil.isNotBlank(userGuid)) {
            FrameUser frameuser = userService.getUserByUserField("userGuid", userGuid);
            if (frameuser == null) {
                return;
            }
            FrameUserExtendInfo userextend = userService.getUserExtendInfoByUserGuid(userGuid);
            item = new ViewFrameUser();
            // A null allowUseEmail on the user record is shown as 1.
            item.setAllowUseEmail((frameuser.getAllowUseEmail() == null) ? 1 : frameuser.getAllowUseEmail().intValue());

            if (userextend != null) {
                for (Map.Entry<String, Object> entry : userextend.entrySet()) {
                    item.put(StringUtil.toLowerCase(entry.getKey()), entry.getValue());
                }
            }
            // Department fields come from the user's own primary department, not from the ouGuid
            // request parameter.
            FrameOu ou = ouService.getOuByOuGuid(frameuser.getOuGuid());
            if (ou != null) {
                item.setOuname(ou.getOuname());
                item.setOushortName(ou.getOushortName());
                item.setParentOuguid(ou.getParentOuguid());
            }
            // Copied after the extended info, so where both records lowercase to the same key, the
            // user record's value is the one kept.
            for (Map.Entry<String, Object> entry : frameuser.entrySet()) {
                item.put(StringUtil.toLowerCase(entry.getKey()), entry.getValue());
            }
            // Computed here, while mobile is still on item, because the mobile key is removed
            // further down; the result depends on the viewer's guid and admin flag passed in.
            String userMobile = userService.getUserMobile(item.getUserGuid(), item.getMobile(),
                    userSession.getUserGuid(), userSession.isAdmin());
            // 清空用户的登录凭证及密码等信息
            item.remove("epassguid");
            item.remove("epasspwd");
            item.remove("epassrnd");
            item.remove("epassserial");
            item.remove("loginid");
            item.remove("password");
            item.remove("usbkey");
            // 用户姓名下面的信息
            item.remove("telephoneoffice");// 此处放兼职信息的电话，否则需要先移除
            item.remove("mobile");

            item.remove("shortmobile");
            // Replaces the plain department name with its bracketed form, e.g. "Finance" becomes
            // "[Finance]", or "" when the user has no department.
            item.put("ouname", getOuName(item));
            item.put("usermobile", userMobile);
            List<FrameUserSecondOU> secondOuList = userService.listFrameUserSecondOU(item.getUserGuid());
            // Each secondary department equal to ouGuid sets the office phone, so if several
            // match, the last one in the list wins; with no match, the office phone removed above
            // is not restored.
            for (FrameUserSecondOU secondOU : secondOuList) {
                if (secondOU.getOuGuid().equals(ouGuid)) {
                    item.setTelephoneOffice(secondOU.getTel());
                }
            }
            // Joins labelled fields into one text stored under showtitle; a null value appears as
            // the text "null", since StringBuilder.append writes null that way.
            StringBuilder showTitleBuilder = new StringBuilder(100);
            showTitleBuilder.append(item.getDisplayName());
            showTitleBuilder.append("所在部门：");
            showTitleBuilder.append(item.getOuname());
            showTitleBuilder.append("NTX分机号：");
            showTitleBuilder.append(item.getNtxExtnumber());
            showTitleBuilder.append("家庭电话：");
            showTitleBuilder.append(item.getTelephoneHome());
            showTitleBuilder.append("QQ号码：");
            showTitleBuilder.append(item.getQqnumber());
            showTitleBuilder.append("地址：");
            showTitleBuilder.append(item.getPostalAddress());
            showTitleBuilder.append("车牌：");
            showTitleBuilder.append(item.getCarnum());
            showTitleBuilder.append("职务：");
            showTitleBuilder.append(item.getTitle());
            showTitleBuilder.append("邮编：");
            showTitleBuilder.append(item.getPostalCode());
            showTitleBuilder.append("Email：");
            showTitleBuilder.append(item.getEmail());
            item.put("showtitle", showTitleBuilder.toString());
            String sendMailAddress = configService.getFrameConfigValue("SendMailAddress");
            String openType = "div";
            // When the setting is blank, neither sendmailaddress nor opentype is put on item.
            if (StringUtil.isNotBlank(sendMailAddress)) {
                if (sendMailAddress.indexOf(';') != -1) {
                    // Limit -1 keeps a trailing empty piece, so "addr;" yields ["addr", ""] and
                    // setting[1] always exists. "addr;tab" gives address "addr" and open type
                    // "tab", while "addr;" or plain "addr" keeps the default "div".
                    String[] setting = sendMailAddress.split(";", -1);
                    sendMailAddress = setting[0];
                    if (!setting[1].isEmpty()) {
                        openType = setting[1];
                    }
                }
                item.put("sendmailaddress", sendMailAddress);
                item.put("opentype", openType);
            }
            addCallbackParam("item", item);
        }
    }

    /**
     * 获取用户所在部门名称，用方括号括起，无部门时返回空串
     */
    public String getOuName(ViewFrameUser user) {
        // Whitespace-only names count as blank here and also give an empty string.
        String OuName = user.getOuname();
        if (StringUtil.isNotBlank(OuName)) {
            OuName = new StringBuilder("[").append(OuName).append("]").toString();
        }
        else {
            OuName = "";
        }
        return OuName;
    }

    public String getUserGuid() {
        return userGuid;
    }

    public void setUserGuid(String userGuid) {
        this.userGuid = userGuid;
    }

    public ViewFrameUser getItem() {
        return item;
    }

    public void setItem(ViewFrameUser item) {
        this.item = item;
    }

    public String getOuGuid() {
        return ouGuid;
    }

    public void setOuGuid(String ouGuid) {
        this.ouGuid = ouGuid;
    }
}
