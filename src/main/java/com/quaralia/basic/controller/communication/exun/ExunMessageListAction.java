/*
 * Backs a request-scoped message-list page. pageLoad stores the exunsessionid request parameter.
 * The grid model from getDataGridData then counts and fetches messages through IEXunMessageService
 * for the current user, using that session id and the date, content, sender and receiver filters
 * held in the fields. File messages are rewritten into download links before they are returned.
 * getTreeData supplies a lazily loaded multi-select tree, and delete removes messages by a
 * comma-separated list of guids. The grid reads the fields only when it fetches, so pageLoad and
 * any filter setters must run before fetchData for their values to apply.
 */
package com.quaralia.basic.controller.communication.exun;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.basic.controller.authorize.IAuthorize;
import com.quaralia.basic.controller.authorize.ReplayAttackDefense;
import com.quaralia.basic.faces.tree.EpointTreeHandler9;
import com.quaralia.basic.faces.tree.LazyTreeModal9;
import com.quaralia.core.dto.RequestContext;
import com.quaralia.core.dto.base.TreeNode;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.TreeModel;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.frame.service.im.api.IEXunMessageService;
import com.quaralia.frame.service.im.entity.EXunMessage;

import java.util.Date;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@Scope("request")
@RestController("exunmessagelist")
public class ExunMessageListAction extends BaseController {
    /**
     * Set by pageLoad and read on each grid fetch, so it stays null if pageLoad has not run.
     */
    private String sessionid;

    private DataGridModel<EXunMessage> model;

    private TreeModel treeModel;

    /**
     * Looked up from the container once per instance; with request scope that is once per request.
     */
    protected IEXunMessageService eXunMessageService = ContainerFactory.getContainInfo().getComponent(
            IEXunMessageService.class);

    /**
     * 开始日期
     */
    private Date dateFrom;

    /**
     * 结束日期
     */
    private Date dateTo;

    /**
     * 查询内容
     */
    private String content;

    /**
     * 查询接收人
     */
    private String toUserDisplayName;

    /**
     * 查询发送人
     */
    private String fromUserDisplayName;

    @Override
    public void pageLoad() {
        this.sessionid = this.getRequestParameter("exunsessionid");
    }

    @Override
    public String defense(IAuthorize handler, RequestContext requestContext, String pageUrl) {
        String excludeType = null;
        if (handler instanceof ReplayAttackDefense) {
            excludeType += "epoint_personalized_epoint";
        }
        return excludeType;
    }

    /**
     * Creates the grid model on the first call and returns that same instance on later calls to
     * this request-scoped controller.
     */
    public DataGridModel<EXunMessage> getDataGridData() {
        if (model == null) {
            model = new DataGridModel<EXunMessage>() {
                @Override
                public List<EXunMessage> fetchData(int first, int pageSize, String sortField, String sortOrder) {
                    // Chooses the separator for the attachGuid parameter: with DOWNLOADURL
                    // "down?x=1" the link gets "down?x=1&attachGuid=...", and with "down" it gets
                    // "down?attachGuid=...".
                    boolean flag = ConfigUtil.DOWNLOADURL.indexOf('?') >= 0;
                    // The total row count uses the same filters as the page query, so the pager's
                    // total matches the rows shown.
                    int count = eXunMessageService.getMessageCountBySessionid(sessionid,
                            userSession.getUserGuid(), dateFrom, dateTo, fromUserDisplayName,
                            toUserDisplayName, content);
                    this.setRowCount(count);
                    List<EXunMessage> resultList = eXunMessageService.getMessageBySessionid(sessionid,
                            userSession.getUserGuid(), dateFrom, dateTo, fromUserDisplayName,
                            toUserDisplayName, content, first, pageSize, getRequestURL().replace(getRequestURI(), ""));
                    // Only messages of type "file" are changed: their content becomes the text of
                    // a link that opens the download in a new window, with a path that starts five
                    // levels up.
                    for (EXunMessage message : resultList) {
                        if ("file".equals(message.getType())) {
                            message.setContent("<a style='color:blue;' target='_blank' href='../../../../../"
                                    + ConfigUtil.DOWNLOADURL + (flag ? "&" : "?") + "attachGuid="
                                    + message.getAttachguid() + "'>"
                                    + message.getContent() + "</a>");
                        }
                    }
                    return resultList;
                }
            };
        }
        return model;
    }

    public TreeModel getTreeData() {
        if (treeModel == null) {
            treeModel = new TreeModel() {

                @Override
                public List<TreeNode> fetch(TreeNode treeNode) {
                    // A new tree model is built on every fetch, so nothing is cached between node
                    // expansions.
                    LazyTreeModal9 treeModal = new LazyTreeModal9(new EpointTreeHandler9(12));
                    treeModal.setRootName("在线人员");
                    treeModal.setTreeType("puremulti");
                    treeModal.setLoadSubTableLast(true);
                    return treeModal.fetch(treeNode);
                }
            };
        }
        return treeModel;
    }

    public void delete(String ids) {
        // String.split drops trailing empty pieces, so "a,b," deletes two guids, while "a,,b" also
        // passes an empty guid to the service.
        String[] guids = ids.split(",");
        for (String guid : guids) {
            eXunMessageService.deleteMessageByGuid(guid);
        }
        // The success message is added after the loop whatever the number of guids given.
        addCallbackParam("msg", l("删除成功"));
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(Date dateFrom) {
        this.dateFrom = dateFrom;
    }

    public Date getDateTo() {
        return dateTo;
    }

    public void setDateTo(Date dateTo) {
        this.dateTo = dateTo;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getToUserDisplayName() {
        return toUserDisplayName;
    }

    public void setToUserDisplayName(String toUserDisplayName) {
        this.toUserDisplayName = toUserDisplayName;
    }

    public String getFromUserDisplayName() {
        return fromUserDisplayName;
    }

    public void setFromUserDisplayName(String fromUserDisplayName) {
        this.fromUserDisplayName = fromUserDisplayName;
    }

}
