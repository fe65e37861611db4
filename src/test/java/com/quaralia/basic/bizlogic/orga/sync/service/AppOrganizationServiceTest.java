/*
 * Calls AppOrganizationService directly, with no web layer, and follows one department through
 * insert, update and delete as getAllIncrement reports them for app key app-j397. ous returns only
 * the FrameOu part of the answer after asserting status "1", and its flag says whether that read
 * moves the snapshot.
 */
package com.quaralia.basic.bizlogic.orga.sync.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

/**
 * 组织同步接口的增量数据：快照之后只给出新增、修改、删除的部门
 */
class AppOrganizationServiceTest
{
    private final AppOrganizationService service = new AppOrganizationService();

    private JSONObject ous(String appKey, boolean move)
    {
        // The flag is the seventh argument; the five "0" values and the empty last string are
        // passed as they stand.
        JSONObject answer = JSON.parseObject(service.getAllIncrement(appKey, "0", "0", "0", "0", "0", move, ""));
        assertEquals("1", answer.getString("status"));
        return answer.getJSONObject("result").getJSONObject("FrameOu");
    }

    @Test
    void incrementsSinceTheSnapshot()
    {
        // The first read for the key lists existing departments such as ou-root as inserts and
        // moves the snapshot, so the second read finds none.
        assertTrue(ous("app-j397", true).getJSONArray("insert").toJSONString().contains("ou-root"));
        assertEquals("[]", ous("app-j397", true).getJSONArray("insert").toJSONString());

        service.insertFrameOU("{\"ouguid\":\"ou-j397\",\"ouname\":\"同步部\",\"parentouguid\":\"ou-root\"}", null);
        // Read without moving, so the snapshot is moved explicitly next; the later rename then
        // shows under update rather than insert.
        assertEquals("同步部", ous("app-j397", false).getJSONArray("insert").getJSONObject(0).getString("ouname"));
        assertEquals("1", JSON.parseObject(service.updateIncrementSnapShot("app-j397", "")).getString("status"));
        service.updateFrameOU("{\"ouguid\":\"ou-j397\",\"ouname\":\"同步二部\"}", null);
        assertEquals("同步二部", ous("app-j397", true).getJSONArray("update").getJSONObject(0).getString("ouname"));

        service.deleteOUByOUGuid("ou-j397");
        JSONObject changes = ous("app-j397", true);
        assertEquals("ou-j397", changes.getJSONArray("delete").getJSONObject(0).getString("ouguid"));
        // A deleted department shows under delete only, with no leftover update.
        assertEquals(0, changes.getJSONArray("update").size());
    }
}
