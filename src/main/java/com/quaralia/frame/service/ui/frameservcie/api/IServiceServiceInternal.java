/*
 * Declares the lookups that decide whether a user may call a method of a registered service, plus
 * parsing of a service's tag string; ServiceServiceImpl implements them.
 */
package com.quaralia.frame.service.ui.frameservcie.api;

import com.quaralia.frame.service.ui.frameservcie.entity.FrameService;

import java.util.List;
import java.util.Map;

/**
 * 服务（action）及其方法的权限：frame_service、frame_service_method
 */
public interface IServiceServiceInternal
{
    List<FrameService> listServiceByName(String serviceName);

    boolean checkMethodExistByServiceGuid(String serviceGuid, String methodName);

    boolean getServiceMethodHasRight(boolean isAdmin, boolean isOuAdmin, String baseOuGuid, String ouGuid,
            String userGuid, List<String> roleGuids, String serviceGuid, String methodName);

    /** "k:v;k2:v2" -> map */
    Map<String, String> getTagMap(String serviceTag);
}
