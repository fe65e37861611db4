/*
 * Adds a single-department lookup by a named field.
 */
package com.quaralia.frame.service.organ.ou.api;

import com.quaralia.frame.service.organ.ou.entity.FrameOu;

/**
 * 部门内部服务
 */
public interface IOuServiceInternal extends IOuService
{
    FrameOu getOuByOuField(String fieldName, String fieldValue);
}
