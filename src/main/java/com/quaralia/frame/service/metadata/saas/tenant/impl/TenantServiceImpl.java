/*
 * Reads frame_tenant through CommonDao. The count and the page both build their where clause with
 * the shared where helper, which appends bind values to a fresh list. The count therefore matches
 * the page list for the same name and status.
 */
package com.quaralia.frame.service.metadata.saas.tenant.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.frame.service.metadata.saas.tenant.api.ITenantService;
import com.quaralia.frame.service.metadata.saas.tenant.entity.FrameTenant;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 租户（树）服务
 */
@Service
public class TenantServiceImpl implements ITenantService
{
    @Override
    public List<FrameTenant> getAllFrameTenantList()
    {
        return CommonDao.getInstance().findList("select * from frame_tenant order by tenantname", FrameTenant.class);
    }

    @Override
    public FrameTenant getFrameTenantByGuid(String rowguid)
    {
        return CommonDao.getInstance().find(FrameTenant.class, rowguid);
    }

    @Override
    public int getFrameTenantCount(String tenantName, String status)
    {
        List<Object> args = new ArrayList<>();
        // Java evaluates the SQL argument, which calls where, before args.toArray(), so the array
        // already holds the bind values.
        return CommonDao.getInstance().queryInt("select count(*) from frame_tenant" + where(tenantName, status, args),
                args.toArray());
    }

    @Override
    public List<FrameTenant> getFrameTenantListPageData(String tenantName, String status, int first, int pageSize,
            String sortField, String sortOrder)
    {
        List<Object> args = new ArrayList<>();
        String sql = "select * from frame_tenant" + where(tenantName, status, args);
        // A negative first becomes 0. A null sortField falls back to tenantname. Sort direction
        // and page size are passed to findPageList as given.
        return CommonDao.getInstance().findPageList(sql, FrameTenant.class, Math.max(first, 0), pageSize,
                sortField == null ? "tenantname" : sortField, sortOrder, args.toArray());
    }

    /**
     * Appends one condition and one arg per non-empty filter, in placeholder order. For example,
     * "ab" and "10" give " where 1=1 and tenantname like ? and status = ?" with args "%ab%" and
     * "10".
     */
    private static String where(String tenantName, String status, List<Object> args)
    {
        String where = " where 1=1";
        if (tenantName != null && !tenantName.isEmpty()) {
            where += " and tenantname like ?";
            args.add("%" + tenantName + "%");
        }
        if (status != null && !status.isEmpty()) {
            where += " and status = ?";
            args.add(status);
        }
        return where;
    }
}
