package com.quaralia.search.inteligentsearch.restful.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.dao.CommonDao;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

/**
 * 全文检索替身（J272）：按关键字找到本系统的模块，带链接字段与总数
 */
class InteligentSearchRestNewSdkTest
{
    @Test
    void findsAModuleByAWord()
    {
        CommonDao.getInstance().execute("merge into frame_module (moduleguid, modulecode, modulename, moduleurl) key"
                + " (moduleguid) values ('mod-j272', 'J272', 'J272检索模块', 'frame/j272')");
        String answer = new InteligentSearchRestNewSdk().getFullTextDataNew("http://localhost:8080/fts", "", "0", "10",
                null, null, "J272检索", null, null, null, "", "module", new HashMap<>(), null, 0, null, null, null,
                null, null, null, null, 0, null, false, true, "linkurl");
        JSONObject result = JSON.parseObject(answer).getJSONObject("result");
        assertEquals(1, result.getIntValue("totalcount"));
        assertEquals("frame/j272", result.getJSONArray("records").getJSONObject(0).getString("linkurl"));
    }
}
