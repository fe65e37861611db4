/*
 * Tests the internal directory pages: the person card, the OU tree, the people grid and the Excel
 * export of innerconlistframeaction, plus the OU tree and people grid of
 * innerdependenceframeaction. partTimer creates a user through the organization sync REST
 * endpoints, with a part-time record in a second OU. removePartTimer deletes that user after every
 * test, whether or not partTimer ran.
 */
package com.quaralia.basic.controller.communication.addresslist;

import static com.quaralia.core.dto.DtoTestSupport.comp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.controller.orga.OrgaWebTest;
import com.quaralia.core.dto.DtoTestSupport;

import java.io.ByteArrayInputStream;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * 内部通讯录（名录）：人员名片、部门树、人员列表与导出
 */
class AddressListTest extends OrgaWebTest
{
    private void organization(String path, String... params) throws Exception
    {
        // servletPath "/rest" makes the mock request split its path the way a servlet mapped at
        // /rest would see it.
        MockHttpServletRequestBuilder request = MockMvcRequestBuilders.post("/rest/organization/" + path)
                .servletPath("/rest");
        // Parameters come as name/value pairs. The i + 1 < length check drops an unpaired trailing
        // name, so three arguments send only the first pair.
        for (int i = 0; i + 1 < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        // The response is not checked; tests judge these calls only by their effects on later page
        // reads.
        mvc().perform(request);
    }

    /** 经组织同步接口新建管理部的用户兼职甲，兼职于总部，电话 600 */
    private void partTimer() throws Exception
    {
        // The base OU is ou-admin and the mobile number is set here, while the extension data is
        // sent as an empty string.
        organization("insertFrameUser", "userJsonStr", "{\"userguid\":\"list-pt\",\"loginid\":\"listpt\","
                + "\"displayname\":\"兼职甲\",\"ouguid\":\"ou-admin\",\"mobile\":\"13900000110\",\"isenabled\":1}",
                "userExtendJsonStr", "");
        // The second-OU record puts list-pt in ou-root with office phone 600. The parameter name
        // is spelled as the endpoint reads it.
        organization("insertFrameUserSecondOU", "userSecoudOuJsonStr",
                "{\"userguid\":\"list-pt\",\"ouguid\":\"ou-root\",\"tel\":\"600\"}");
    }

    @AfterEach
    void removePartTimer() throws Exception
    {
        organization("deleteUserByUserGuid", "userGuid", "list-pt");
    }

    private JSONArray people(String bean, String ou, String name) throws Exception
    {
        // The OU and the display-name filter are textbox components named ouguid and
        // txtDisplayName, followed by the grid component.
        return data(post(bean, "getDataGridData", null, comp("o", "textbox", "ouguid", ou),
                comp("n", "textbox", "txtDisplayName", name), grid("getDataGridData")), "grid");
    }

    @Test
    void detailCardHidesCredentialsAndShowsPartTimePhone() throws Exception
    {
        partTimer();
        // Requesting the card with ouGuid=ou-root, the part-time OU, makes the office phone come
        // from the second-OU record (600), while the mobile comes from the user record. The card
        // must leave out password and loginid, and its ouname must still include the base OU's
        // name.
        JSONObject item = post("innercondetailaction", "page_Load?userGuid=list-pt&ouGuid=ou-root", "{}")
                .getJSONObject("custom").getJSONObject("item");
        assertEquals("600", item.getString("telephoneoffice"));
        assertEquals("13900000110", item.getString("usermobile"));
        assertFalse(item.containsKey("password") || item.containsKey("loginid"), item.toJSONString());
        assertTrue(item.getString("ouname").contains("系统管理部"));
    }

    @Test
    void ouTreeOfTheList() throws Exception
    {
        JSONArray root = data(post("innerconlistframeaction", "getTreeData", null, tree("getTreeData", null)), "tree");
        assertTrue(root.toJSONString().contains("ou-root"));
    }

    @Test
    void peopleOfAnOuWithPartTimers() throws Exception
    {
        partTimer();
        // The part-timer must appear among ou-root's people, carrying that OU's phone and no
        // password field.
        JSONObject row = row(people("innerconlistframeaction", "ou-root", "兼职甲"), "list-pt");
        assertEquals("600", row.getString("telephoneoffice"));
        assertFalse(row.containsKey("password"));
    }

    @Test
    void exportIsAWorkbook() throws Exception
    {
        // The export model pairs columnKeys with columnNames by position and gives one data row.
        String model = "[{\"columnKeys\":\"displayName,ouname\",\"columnNames\":\"用户姓名,所在部门\","
                + "\"data\":[{\"displayname\":\"张三\",\"ouname\":\"[系统管理部]\"}]}]";
        MockHttpServletResponse res = mvc().perform(DtoTestSupport.request("innerconlistframeaction", "export", model)
                .session(session("admin"))).andReturn().getResponse();
        // The response bytes are parsed as an xlsx workbook, and try-with-resources closes it.
        try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(res.getContentAsByteArray()))) {
            // The single data row is expected at row index 1 of the first sheet.
            assertEquals("张三", book.getSheetAt(0).getRow(1).getCell(0).getStringCellValue());
        }
    }

    @Test
    void ouTreeOfTheDependencePage() throws Exception
    {
        // Expanding ou-root on the dependence page must yield a node whose id is ou-admin.
        JSONArray nodes = data(post("innerdependenceframeaction", "getTreeData", null, tree("getTreeData", "ou-root")),
                "tree");
        assertTrue(nodes.toJSONString().contains("\"id\":\"ou-admin\""));
    }

    @Test
    void peopleOfAnOuOnTheDependencePage() throws Exception
    {
        JSONArray rows = people("innerdependenceframeaction", "ou-admin", null);
        // On the dependence page, both users of ou-admin show their OU name wrapped in square
        // brackets.
        assertEquals("[系统管理部]", row(rows, "user-admin").getString("ouname"));
        assertEquals("[系统管理部]", row(rows, "user-zhangsan").getString("ouname"));
    }
}
