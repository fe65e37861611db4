/*
 * Backs a request-scoped page that edits one message channel: pageLoad loads the channel named by
 * the "guid" request parameter into dataBean, the page binds its fields and dropdowns through the
 * getters, and save validates the bean and writes it back. The dropdown lists are built lazily and
 * cached for the request. getSelectFieldModel reads dataBean, so it relies on pageLoad having run
 * first. Its field choices come from reflecting the public getters of FrameUser or
 * FrameUserExtendInfo, matching the table chosen as the channel's initial user source.
 */
package com.quaralia.basic.message.channel;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.controller.RightRelation;
import com.quaralia.core.annotation.scan.RemindChanneImpl;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.core.utils.web.SpringScan;
import com.quaralia.frame.service.message.MessageLogCode;
import com.quaralia.frame.service.message.remind.api.IMessagesChannelService;
import com.quaralia.frame.service.message.remind.entity.MessagesChannel;
import com.quaralia.frame.service.organ.user.entity.FrameUser;
import com.quaralia.frame.service.organ.user.entity.FrameUserExtendInfo;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("messageschanneleditaction")
@Scope("request")
@RightRelation(MessagesChannelListAction.class)
public class MessagesChannelEditAction extends BaseController
{
    @Autowired
    private IMessagesChannelService messagesChannelService;

    private List<SelectItem> selectModel;

    private List<SelectItem> selectUserTableModel;

    private List<SelectItem> selectFieldModel;

    private List<SelectItem> selectChannelImpl;

    private MessagesChannel dataBean = null;

    @Override
    public void pageLoad() {
        String guid = getRequestParameter("guid");
        // Falls back to an empty channel when no channel matches the guid, so the page binds to a
        // blank channel instead of null.
        dataBean = messagesChannelService.getChannelByGuid(guid);
        if (dataBean == null) {
            dataBean = new MessagesChannel();
        }
    }

    public void save() {

        // 校验
        if (messagesChannelService.isExistChannelID(dataBean.getChannelID(), dataBean.getRowGuid())) {
            addCallbackParam("msg", "渠道编号已存在");
            return;
        }

        if (messagesChannelService.isExistChannelName(dataBean.getChannelName(), dataBean.getRowGuid())) {
            addCallbackParam("msg", "渠道名称已存在");
            return;
        }

        // The API URL and the implementation class may not both be set; the message says the URL
        // would then go unused.
        if (StringUtil.isNotBlank(dataBean.getChannelAPIUrl())
                && StringUtil.isNotBlank(dataBean.getChannelImpClass())) {
            addCallbackParam("msg", "渠道处理实现类和渠道发送接口地址不能同时设置，否则渠道发送接口地址无法使用。");
            return;
        }

        // Defaults for values the form may leave empty: order 0, and table-back code 1, which the
        // list page labels as supported by default. The list page calls intValue on that code, so
        // it must not be stored as null.
        if (dataBean.getOrderNumber() == null) {
            dataBean.setOrderNumber(0);
        }
        if (dataBean.getIsEnableTableBack() == null) {
            dataBean.setIsEnableTableBack(1);
        }
        // Always an update rather than an insert, followed by a system log entry that carries the
        // saved bean and then the success callback params.
        messagesChannelService.update(dataBean);
        insertSystemLog("修改", MessageLogCode.getInstance().getSubSystemType(), dataBean);
        addCallbackParam("msg", "修改成功！");
        addCallbackParam("success", "success");

    }

    /**
     * @return the dataBean
     */
    public MessagesChannel getDataBean() {
        return dataBean;
    }

    /**
     * @param dataBean
     *            the dataBean to set
     */
    public void setDataBean(MessagesChannel dataBean) {
        this.dataBean = dataBean;
    }

    /**
     * Codes 0, 1 and 2 for the table-back setting, in the same order the list page labels them:
     * not supported, supported, conditionally supported.
     */
    public List<SelectItem> getSelectModel() {
        if (selectModel == null) {
            selectModel = new ArrayList<SelectItem>();
            selectModel.add(new SelectItem(0, "不支持"));
            selectModel.add(new SelectItem(1, "支持"));
            selectModel.add(new SelectItem(2, "有条件支持"));
        }
        return selectModel;
    }

    /**
     * These two table names are the only values that getSelectFieldModel and the list page's
     * importFrameUser recognise, and both compare them case-insensitively.
     */
    public List<SelectItem> getSelectUserTableModel() {
        if (selectUserTableModel == null) {
            selectUserTableModel = new ArrayList<SelectItem>();
            selectUserTableModel.add(new SelectItem("frameuser", "frameuser表"));
            selectUserTableModel.add(new SelectItem("frameuserextendinfo", "frameuserextendinfo表"));

        }
        return selectUserTableModel;
    }

    /**
     * @return the selectFieldModel
     */
    public List<SelectItem> getSelectFieldModel() {
        // Built once per request. It starts as a lone "EMPTY" option. When the channel's initial
        // user table is one of the two known tables, it is replaced by that entity's reflected
        // getter names, which also begin with "EMPTY". Needs dataBean set, since getInitUserTable
        // is called without a null check.
        if (selectFieldModel == null) {
            selectFieldModel = new ArrayList<SelectItem>();
            // Choosing "EMPTY" makes importFrameUser on the list page register every user with no
            // channel data instead of reading a field.
            selectFieldModel.add(new SelectItem("EMPTY", "EMPTY"));
            if (dataBean.getInitUserTable() != null) {
                if ("frameuser".equalsIgnoreCase(dataBean.getInitUserTable())) {
                    selectFieldModel = reflectMethodNamesByEntityName(FrameUser.class);
                }
                else if ("frameuserextendinfo".equalsIgnoreCase(dataBean.getInitUserTable())) {
                    selectFieldModel = reflectMethodNamesByEntityName(FrameUserExtendInfo.class);
                }
            }

        }
        return selectFieldModel;
    }

    public List<SelectItem> getSelectChannelImpl() {
        if (selectChannelImpl == null) {
            selectChannelImpl = new ArrayList<SelectItem>();
            // A blank first entry lets the page leave the implementation class unset, which keeps
            // save's URL-or-class rule satisfiable.
            selectChannelImpl.add(new SelectItem("", ""));
            // Class names that SpringScan returns for RemindChanneImpl. Each name serves as both
            // value and label, and a null or empty result leaves only the blank entry.
            List<String> cacheCls = SpringScan.getFitCls(RemindChanneImpl.class);
            if (cacheCls != null && !cacheCls.isEmpty()) {
                for (String clString : cacheCls) {
                    selectChannelImpl.add(new SelectItem(clString, clString));
                }
            }
        }
        return selectChannelImpl;
    }

    /**
     * 反射public的get方法，返回去掉get前缀并转小写的字段名
     * 
     * @param cls
     * @return
     */
    public List<SelectItem> reflectMethodNamesByEntityName(Class cls) {

        List<SelectItem> methodList = new ArrayList<SelectItem>();
        Class objName = cls;
        // getDeclaredMethods covers only methods declared on cls itself, not inherited ones, and
        // returns them in no particular order, so the option order is not fixed.
        Method[] m = objName.getDeclaredMethods();
        List<String> realMethodList = new ArrayList<String>();
        methodList.add(new SelectItem("EMPTY", "EMPTY"));
        for (Method method : m) {
            if (Modifier.isPublic(method.getModifiers())) {
                if (realMethodList.contains(method.getName())) {
                    continue;
                }
                String methodName = method.getName();
                // Only getter names survive: "get" is cut off and the rest lower-cased, so
                // getDisplayName becomes "displayname". Setters and other non-"get" methods are
                // dropped.
                if (methodName.startsWith("get")) {
                    methodName = StringUtil.toLowerCase(methodName.substring(3));
                    methodList.add(new SelectItem(methodName, methodName));
                    realMethodList.add(methodName);
                }
            }
        }

        return methodList;
    }
}
