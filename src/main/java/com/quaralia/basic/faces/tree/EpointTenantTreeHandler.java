/*
 * Supplies tenant data to a two-level tree through the SimpleFetchHandler9 callbacks. At level 1,
 * a blank object guid (the root) loads every tenant. At level 2, a guid loads just that tenant. A
 * non-blank search condition goes to the service's paged tenant query. changeDBListToTreeDataList
 * turns the FrameTenant results into TreeData nodes keyed by row guid and titled with the tenant
 * name. Every method reaches the tenant service through getFrameTenantService, which looks it up
 * once and caches it in a field.
 */
package com.quaralia.basic.faces.tree;

import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.metadata.saas.tenant.api.ITenantService;
import com.quaralia.frame.service.metadata.saas.tenant.entity.FrameTenant;

import java.util.ArrayList;
import java.util.List;

public class EpointTenantTreeHandler implements SimpleFetchHandler9
{
    /**
     * Stays null until the first getFrameTenantService call and is reused after that.
     */
    private ITenantService tenantService = null;
    
    @SuppressWarnings("rawtypes")
    @Override
    public List fetchData(int level, TreeData data) {
        // Starts empty, so the result is an empty list for any level other than 1 or 2, for level
        // 1 with a guid, and for level 2 with no guid or an unknown one.
        List rtnData = new ArrayList();
        if (1 == level) {
            if (StringUtil.isBlank(data.getObjectGuid())) {
                rtnData = getFrameTenantService().getAllFrameTenantList();
            }
        }
        else if (2 == level) {
            if (StringUtil.isNotBlank(data.getObjectGuid())) {
                FrameTenant tenant = getFrameTenantService().getFrameTenantByGuid(data.getObjectGuid());
                if (tenant != null) {
                    rtnData.add(tenant);
                }
            }
        }
        return rtnData;
    }
    
    @Override
    public int fetchChildCount(TreeData data) {
        // Only the root (blank guid) reports children, so a tenant node reports 0 and does not
        // expand.
        if (StringUtil.isBlank(data.getObjectGuid())) {
            return getFrameTenantService().getFrameTenantCount(null, null);
        }
        return 0;
    }
    
    @SuppressWarnings("rawtypes")
    @Override
    public List search(String condition) {
        if (StringUtil.isNotBlank(condition)) {
            return getFrameTenantService().getFrameTenantListPageData(condition, null, 0, -1, null, null);
        }
        // A blank condition returns null, not an empty list, so callers must handle null.
        return null;
    }
    
    @Override
    public List<TreeData> changeDBListToTreeDataList(List<?> list) {
        List<TreeData> rtnList = new ArrayList<TreeData>();
        // Null or empty input gives an empty list. Otherwise every element must be a FrameTenant,
        // or the cast fails inside the loop.
        if (list != null && list.size() > 0) {
            @SuppressWarnings("unchecked")
            List<FrameTenant> navList = (List<FrameTenant>) list;
            for (FrameTenant nav : navList) {
                TreeData td = new TreeData();
                td.setObjectGuid(nav.getRowguid());
                td.setTitle(nav.getTenantname());
                rtnList.add(td);
            }
        }
        return rtnList;
    }
    
    /**
     * 获取frameTenantService服务
     */
    public ITenantService getFrameTenantService() {
        // Looked up lazily from the container on the first call, then cached for later calls on
        // this handler.
        if (tenantService == null) {
            tenantService = (ITenantService) ContainerFactory.getContainInfo()
                    .getComponent(ITenantService.class);
        }
        return tenantService;
    }
}
