/*
 * Checks the behavior that other code relies on in the core utilities: StringUtil's blank rules,
 * ConfigUtil's lookup order, Record JSON round trips, MemoryUtil expiry and groups, and
 * EpointDateUtil's month steps and formats. The config and memory tests touch shared state. The
 * config test therefore restores its properties in finally, and the memory keys carry a coreutils_
 * prefix.
 */
package com.quaralia.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.date.EpointDateUtil;
import com.quaralia.core.utils.json.JsonUtil;
import com.quaralia.core.utils.memory.MemoryUtil;
import com.quaralia.core.utils.string.StringUtil;

class CoreUtilsTest
{
    /** defense() 的跳过标记以 null + 标记拼成，结果文本 "null" 必须算空 */
    @Test
    void isBlankCountsTheTextNull()
    {
        assertTrue(StringUtil.isBlank(null));
        assertTrue(StringUtil.isBlank("  "));
        assertTrue(StringUtil.isBlank("null"));
        // A non-string 0 is not blank, and null + "" is the text null, which isNotBlank rejects.
        assertFalse(StringUtil.isBlank(0));
        assertFalse(StringUtil.isNotBlank(null + ""));
    }

    @Test
    void configReadsTheFileAndASystemPropertyWins()
    {
        // 300 comes from the framework config file; while a system property of the same name is
        // set, both lookups answer its 60 instead.
        assertEquals("300", ConfigUtil.getFrameConfigPropertiesPrior("smsverificationcode_timeout"));
        assertEquals(".html", ConfigUtil.getPageSuffix());
        System.setProperty("smsverificationcode_timeout", "60");
        System.setProperty("isEnableCluster", "true");
        try {
            assertEquals("60", ConfigUtil.getFrameConfigPropertiesPrior("smsverificationcode_timeout"));
            assertEquals("60", ConfigUtil.getConfigValue("smsverificationcode_timeout"));
            assertTrue(ConfigUtil.isEnableCluster());
        }
        finally {
            // Cleared in finally so a failing assertion does not leave the timeout at 60 or
            // clustering on for later tests.
            System.clearProperty("smsverificationcode_timeout");
            System.clearProperty("isEnableCluster");
        }
        // Clustering is read again on each call, because it is back to false once the property is
        // cleared.
        assertFalse(ConfigUtil.isEnableCluster());
        assertTrue(ConfigUtil.getOpenActions() != null && ConfigUtil.getQueryMethodStart() != null);
    }

    @Test
    void recordsSurviveAJsonRoundTrip()
    {
        Record a = new Record();
        // Keys set as RowGuid and orderNum come back readable as rowguid and ORDERNUM after the
        // round trip, and the number comes back as an Integer.
        a.set("RowGuid", "r1");
        a.set("orderNum", 3);
        Record b = new Record();
        b.set("rowguid", "r2");
        String json = JsonUtil.listToJson(Arrays.asList(a, b));
        List<Record> back = JsonUtil.jsonToList(json, Record.class);
        assertEquals(2, back.size());
        assertEquals("r1", back.get(0).getStr("rowguid"));
        assertEquals(Integer.valueOf(3), back.get(0).getInt("ORDERNUM"));
        assertEquals("r2", back.get(1).getStr("RowGuid"));
        assertEquals("v", JsonUtil.jsonToMap("{\"k\":\"v\"}").get("k"));
        // Blank JSON text gives null, not an empty map.
        assertNull(JsonUtil.jsonToMap(" "));
    }

    @Test
    void memoryKeysExpire() throws InterruptedException
    {
        // The expiry of 1 is in seconds, which is why a sleep of 1100 ms is enough for the key to
        // vanish.
        MemoryUtil.insertToMemoryWithExpireTime("coreutils_k", "v", 1);
        MemoryUtil.insertToMemory("coreutils_keep", "v");
        assertTrue(MemoryUtil.isExist("coreutils_k"));
        // The update is checked before the expiry runs out.
        MemoryUtil.updateFromMemoryNoChange("coreutils_k", "v2");
        assertEquals("v2", MemoryUtil.getFromMemory("coreutils_k"));
        Thread.sleep(1100);
        assertFalse(MemoryUtil.isExist("coreutils_k"));
        assertNull(MemoryUtil.getFromMemory("coreutils_k"));
        // The key stored without expiry survives the sleep.
        assertEquals("v", MemoryUtil.getFromMemory("coreutils_keep", String.class));
        MemoryUtil.insertToMemoryByGroup("coreutils_g", "a", "1");
        MemoryUtil.remoryMemoryByGroup("coreutils_g", "a");
        assertTrue(MemoryUtil.getMemoryByGroup("coreutils_g").isEmpty());
        // The first number acts as an offset: skip two of the four, then take up to ten, which
        // leaves 3 and 4.
        assertEquals(Arrays.asList(3, 4), MemoryUtil.memoryPage(Arrays.asList(1, 2, 3, 4), 2, 10));
    }

    /** 消息日志的月初、月末链与默认格式 */
    @Test
    void dateMonthChainAndFormats()
    {
        // A mid-month day goes to the 1st, and the month end of a leap-year February is the 29th.
        String begin = EpointDateUtil.getBeginDateOfMonth("2024-02-15");
        assertEquals("2024-02-01", begin);
        String end = EpointDateUtil.getEndDateOfMonth(begin);
        assertEquals("2024-02-29", end);
        // getEndOfDateStr moves the day to its last second, 23:59:59.
        assertEquals("2024-02-29 23:59:59",
                EpointDateUtil.convertDate2String(EpointDateUtil.getEndOfDateStr(end), "yyyy-MM-dd HH:mm:ss"));
        Date d = EpointDateUtil.convertString2Date("2024-03-01 08:09:10");
        // The one-argument parse and format both use yyyy-MM-dd HH:mm:ss.
        assertEquals("2024-03-01 08:09:10", EpointDateUtil.convertDate2String(d));
        assertTrue(EpointDateUtil.isValidDate("2024-03-01 08:09:10", "yyyy-MM-dd HH:mm:ss"));
        // Month 13 is rejected, so parsing is not lenient.
        assertFalse(EpointDateUtil.isValidDate("2024-13-01", "yyyy-MM-dd"));
        // From January 1st to April 1st of a leap year is 31 + 29 + 31 = 91 days.
        assertEquals(91, EpointDateUtil.getIntervalDays(EpointDateUtil.convertString2Date("2024-01-01"),
                EpointDateUtil.convertString2Date("2024-04-01")));
    }
}
