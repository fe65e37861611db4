/*
 * Checks service method rights against frame_service and frame_service_method, and parses service
 * tags. A method right is resolved by finding the method rows for a service and method name and
 * asking FrameRightUtil.isGranted about each one.
 */
package com.quaralia.frame.service.ui.frameservcie.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.frame.service.ui.frameservcie.api.IServiceServiceInternal;
import com.quaralia.frame.service.ui.frameservcie.entity.FrameService;
import com.quaralia.frame.service.ui.impl.FrameRightUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * 服务权限：方法行（frame_service_method）按 Frame_Right 授权，管理员全部允许
 */
@Service
public class ServiceServiceImpl implements IServiceServiceInternal
{
    @Override
    public List<FrameService> listServiceByName(String serviceName)
    {
        return CommonDao.getInstance().findList("select * from frame_service where servicename = ?", FrameService.class,
                serviceName);
    }

    @Override
    public boolean checkMethodExistByServiceGuid(String serviceGuid, String methodName)
    {
        // Tests existence only: any count above zero means at least one method row matches.
        return CommonDao.getInstance().queryInt(
                "select count(*) from frame_service_method where serviceguid = ? and methodname = ?", serviceGuid,
                methodName) > 0;
    }

    @Override
    public boolean getServiceMethodHasRight(boolean isAdmin, boolean isOuAdmin, String baseOuGuid, String ouGuid,
            String userGuid, List<String> roleGuids, String serviceGuid, String methodName)
    {
        // Admins pass before any query runs.
        if (isAdmin) {
            return true;
        }
        // Several rows may share a service and method name; the first granted row wins, and no
        // rows at all gives false.
        for (String methodGuid : CommonDao.getInstance().findList(
                "select rowguid from frame_service_method where serviceguid = ? and methodname = ?", String.class,
                serviceGuid, methodName)) {
            if (FrameRightUtil.isGranted(methodGuid, userGuid, ouGuid, baseOuGuid, roleGuids)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Map<String, String> getTagMap(String serviceTag)
    {
        Map<String, String> map = new LinkedHashMap<>();
        if (serviceTag != null) {
            // Items split on ';' and blanks are skipped; only the first ':' separates key from
            // value, so "k:v; x;a:b:c" gives {k=v, x="", a="b:c"}. LinkedHashMap keeps tag order,
            // a repeated key keeps its last value, and null gives an empty map.
            for (String item : serviceTag.split(";")) {
                if (item.isBlank()) {
                    continue;
                }
                int i = item.indexOf(':');
                map.put(i < 0 ? item.trim() : item.substring(0, i).trim(), i < 0 ? "" : item.substring(i + 1).trim());
            }
        }
        return map;
    }
}
