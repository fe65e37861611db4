/*
 * Contract for reading tenants: all tenants, one by key, and a filtered count with a matching
 * filtered page.
 */
package com.quaralia.frame.service.metadata.saas.tenant.api;

import com.quaralia.frame.service.metadata.saas.tenant.entity.FrameTenant;

import java.util.List;

/**
 * 租户（树）
 */
public interface ITenantService
{
    /**
     * Lists every tenant with no filter.
     */
    List<FrameTenant> getAllFrameTenantList();

    /**
     * Loads one tenant by its rowguid key.
     */
    FrameTenant getFrameTenantByGuid(String rowguid);

    /**
     * 名称模糊、状态精确匹配的租户数，空条件不过滤
     */
    int getFrameTenantCount(String tenantName, String status);

    /**
     * 同条件的租户，pageSize 小于等于 0 不分页
     */
    List<FrameTenant> getFrameTenantListPageData(String tenantName, String status, int first, int pageSize,
            String sortField, String sortOrder);
}
