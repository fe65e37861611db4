/*
 * Shows, in a paged grid, the messages handled under one commission setting, and deletes selected
 * ones. pageLoad reads the commission guid from the request and passes back the lead user and
 * department. The grid model's fetch then filters the message center by that commission's handle.
 * Because both the fetch and deleteSelect use the stored commission guid, pageLoad must run first
 * in the same request.
 */
package com.quaralia.basic.controller.sysconf.commission;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.message.api.IMessagesCenterService;
import com.quaralia.frame.service.message.commission.api.ICommisssionSetServiceInternal;
import com.quaralia.frame.service.message.entity.MessagesCenter;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

@RestController("commissionhandlelistaction")
@Scope("request")

public class CommissionHandleListAction extends BaseController
{

    /**
     * Built on the first getDataGridData call and reused for the rest of this request-scoped
     * instance.
     */
    private DataGridModel<MessagesCenter> model;

    @Autowired
    private ICommisssionSetServiceInternal commisssionSetService;

    @Autowired
    private IMessagesCenterService messagesCenterService;

    private String commissionGuid;

    @Override
    public void pageLoad() {
        commissionGuid = getRequestParameter("commissionGuid");
        String leadguid = getRequestParameter("leadGuid");
        // When no lead user is passed, the logged-in user is treated as the lead user.
        if (StringUtil.isBlank(leadguid)) {
            leadguid = userSession.getUserGuid();
        }
        addCallbackParam("leadGuid", leadguid);
        addCallbackParam("ouGuid", getRequestParameter("ouGuid"));
    }

    public DataGridModel<MessagesCenter> getDataGridData() {
        if (model == null) {
            model = new DataGridModel<MessagesCenter>() {
                @Override
                public List<MessagesCenter> fetchData(int first, int pageSize, String sortField,
                    String sortOrder) {
                    // The total is recounted on every fetch with the same handle filter as the
                    // page query, so the row count and the page rows stay consistent.
                    int count = messagesCenterService.getTotalCount(null,
                        commisssionSetService.getHandle(commissionGuid));
                    setRowCount(count);
                    String sort = null;
                    // A sort field that is not a plain identifier is dropped and the query runs
                    // unsorted. The order is normalised so that only "desc" (any case, trimmed)
                    // sorts descending; for example " DESC " gives desc, and "up" or blank gives
                    // asc.
                    if (StringUtil.isNotBlank(sortField) && isColumnName(sortField)) {
                        String order = "desc".equalsIgnoreCase(StringUtil.isBlank(sortOrder) ? "" : sortOrder.trim())
                            ? "desc" : "asc";
                        sort = new StringBuilder(" order by ").append(sortField).append(" ").append(order)
                            .toString();
                    }
                    List<MessagesCenter> resultList = messagesCenterService.queryForList(null, sort,
                        commisssionSetService.getHandle(commissionGuid), first, pageSize);
                    // Each row gets a derived "topic" value built from its item guid, title and
                    // handle URL, so the grid can show it as a column.
                    for (MessagesCenter m : resultList) {
                        String topic = IMessagesCenterService
                            .getTopic(m.getMessageItemGuid(), m.getTitle(), m.getHandleUrl(), null);
                        m.put("topic", topic);
                    }
                    return resultList;
                }
            };
        }
        return model;
    }

    private static boolean isColumnName(String name) {
        // Accepts names that start with a letter or underscore and then use only letters, digits,
        // underscores and dots. For example, "t.createdate" passes, while "name desc" or "1x"
        // fail.
        return name.matches("[A-Za-z_][A-Za-z0-9_.]*");
    }

    public void deleteSelect(String ids) {
        // Ids are comma separated and each one is checked on its own. A missing entry does not
        // stop the rest from being deleted. Once any id is missing, the reply keeps the not-found
        // message even if other ids were deleted.
        String[] indexes = ids.split(",");
        String mag = "删除成功";
        for (String index : indexes) {

            boolean existsMessage = commisssionSetService.isExistsMessage(commissionGuid, index);
            if (!existsMessage) {
                mag = "代理不存在";
                continue;

            }

            commisssionSetService.delectMessageItemGuidBycommissionGuid(commissionGuid, index);
        }
        addCallbackParam("msg", l(mag));
    }

}
