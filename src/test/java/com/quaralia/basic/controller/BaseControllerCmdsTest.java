/*
 * Calls public BaseController cmds as a logged-in user on the metrodataaction page bean through
 * postAs from OrgaWebTest. call asserts the nested status code 200 and returns result as a string,
 * so tests compare exact JSON text, including entry order.
 */
package com.quaralia.basic.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.controller.orga.OrgaWebTest;
import com.quaralia.core.dao.CommonDao;

import org.junit.jupiter.api.Test;

/**
 * BaseController 的公共 cmd，以登录用户在任一页面 bean 上调用
 */
class BaseControllerCmdsTest extends OrgaWebTest
{
    private String call(String loginId, String cmd, String cmdParams) throws Exception
    {
        JSONObject answer = postAs(loginId, "metrodataaction", cmd, cmdParams);
        assertEquals(200, answer.getJSONObject("status").getIntValue("code"), answer.toJSONString());
        return answer.getString("result");
    }

    @Test
    void secretLevelDropdownGoesUpToTheUsersLevel() throws Exception
    {
        // With no secret level and the isEnableSheMi property unset, the list is empty.
        assertEquals("[]", call("zhangsan", "getSecretLevel", "[]"));
        CommonDao.getInstance().execute("update frame_user set secretlevel = 2 where loginid = 'zhangsan'");
        // With level 2 and the property set, the list holds levels 1 and 2 and then the unset
        // entry 0 last.
        System.setProperty("isEnableSheMi", "true");
        try {
            assertEquals("[{\"text\":\"内部\",\"value\":1},{\"text\":\"秘密\",\"value\":2},{\"text\":\"未设置密级\",\"value\":0}]",
                    call("zhangsan", "getSecretLevel", "[]"));
        }
        finally {
            // Both the property and the user's level are restored even when the assertion fails,
            // so later tests see the seeded state.
            System.clearProperty("isEnableSheMi");
            CommonDao.getInstance().execute("update frame_user set secretlevel = null where loginid = 'zhangsan'");
        }
    }

    @Test
    void codeListDropdown() throws Exception
    {
        assertEquals("[{\"text\":\"男\",\"value\":\"1\"},{\"text\":\"女\",\"value\":\"2\"}]",
                call("admin", "getComboxModel", "[\"性别\"]"));
        // A true second argument puts an entry with empty text and value first.
        assertEquals("[{\"text\":\"\",\"value\":\"\"},{\"text\":\"男\",\"value\":\"1\"},{\"text\":\"女\",\"value\":\"2\"}]",
                call("admin", "getComboxModel", "[\"性别\", true]"));
    }

    @Test
    void pickingATableListsItsFields() throws Exception
    {
        // Each field of table 1 appears as its display name followed by the column name in
        // brackets.
        String all = "[{\"id\":\"1\",\"text\":\"租户名称(TenantName)\"},{\"id\":\"2\",\"text\":\"系统名(LesseeSysName)\"},"
                + "{\"id\":\"3\",\"text\":\"状态(Status)\"}]";
        assertEquals("{\"fieldslist\":" + all + "}", call("admin", "dataTableValueChange", "[\"1\"]"));
        assertEquals("{\"type\":\"query\",\"fieldslist\":" + all + "}",
                call("admin", "dataTableValueChangeByType", "[\"1\", \"query\"]"));
        // The filter list ["1"] drops field id 1 from the result.
        assertEquals("{\"type\":\"query\",\"fieldslist\":[{\"id\":\"2\",\"text\":\"系统名(LesseeSysName)\"},"
                + "{\"id\":\"3\",\"text\":\"状态(Status)\"}]}",
                call("admin", "dataTableValueChangeByTypeWithFilter", "[\"1\", \"query\", [\"1\"]]"));
    }

    @Test
    void pickingAFieldListsItsCodeItems() throws Exception
    {
        assertEquals("{\"codeItemsList\":[{\"id\":\"10\",\"text\":\"启用\"},{\"id\":\"20\",\"text\":\"停用\"}]}",
                call("admin", "fieldValueChange", "[\"3\"]"));
        // A field with no code items gives an empty list, not a missing key.
        assertEquals("{\"codeItemsList\":[]}", call("admin", "fieldValueChange", "[\"1\"]"));
    }
}
