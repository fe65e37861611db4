/*
 * Checks that eq records each column name with its value in the map that getMap returns.
 */
package com.quaralia.core.utils.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SqlConditionUtilTest
{
    @Test
    void eqConditionsBecomeColumnToParameterEntries()
    {
        SqlConditionUtil condition = new SqlConditionUtil();
        condition.eq("attachguid", "g-1");
        // The quoted, comment-ending text is kept verbatim as a map value.
        condition.eq("attachmd5", "' or 1=1 --");
        Map<String, String> expected = new LinkedHashMap<String, String>();
        expected.put("attachguid", "g-1");
        expected.put("attachmd5", "' or 1=1 --");
        // Map equality ignores order, so this checks keys and values only.
        assertEquals(expected, condition.getMap());
    }
}
