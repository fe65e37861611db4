/*
 * Finds the download rule whose verifyto JSON equals the given JSON once both are parsed, so key
 * order and whitespace do not matter. The input is parsed once, then every rule row is read and
 * its verifyto parsed in turn, and the first equal rule is returned.
 */
package com.quaralia.frame.service.attach.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.frame.service.attach.api.IFrameAttachrightconfigService;
import com.quaralia.frame.service.attach.entity.FrameAttachrightconfig;

import org.springframework.stereotype.Service;

/**
 * 附件下载权限规则服务
 */
@Service
public class FrameAttachrightconfigServiceImpl implements IFrameAttachrightconfigService
{
    @Override
    public FrameAttachrightconfig getFrameAttachrightconfigByVerifyto(String verifytoJson)
    {
        JSONObject wanted = parse(verifytoJson);
        // Null, unparsable or empty input matches no rule.
        if (wanted == null || wanted.isEmpty()) {
            return null;
        }
        for (FrameAttachrightconfig config : CommonDao.getInstance().findList(
                "select * from frame_attachrightconfig", FrameAttachrightconfig.class)) {
            if (wanted.equals(parse(config.getVerifyto()))) {
                return config;
            }
        }
        return null;
    }

    /**
     * Any parse failure yields null, so a rule with malformed verifyto is skipped rather than
     * ending the scan.
     */
    private static JSONObject parse(String json)
    {
        try {
            return json == null ? null : JSON.parseObject(json);
        }
        catch (RuntimeException e) {
            return null;
        }
    }
}
