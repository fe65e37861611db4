/*
 * Drives DtoRequestRouter through a Spring web test context that scans its package, so
 * DtoTestAction is registered as dtotestaction and reached by POSTs built with DtoTestSupport.
 * Each test checks one part of the round trip: component values bound onto properties, cmdParams
 * converted to method arguments, datagrid paging, view data carried from one answer into the next
 * request, and a 404 for an unknown bean.
 */
package com.quaralia.core.dto;

import static com.quaralia.core.dto.DtoTestSupport.comp;
import static com.quaralia.core.dto.DtoTestSupport.control;
import static com.quaralia.core.dto.DtoTestSupport.post;
import static com.quaralia.core.dto.DtoTestSupport.viewData;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.web.context.WebApplicationContext;

@SpringJUnitWebConfig(DtoRequestRouterTest.Config.class)
class DtoRequestRouterTest
{
    /**
     * Scanning from the router's package picks up the router and DtoTestAction alike; no other
     * beans are configured.
     */
    @Configuration
    @ComponentScan(basePackageClasses = DtoRequestRouter.class)
    static class Config
    {
    }

    @Autowired
    private WebApplicationContext wac;

    @Test
    void bindsPostedValuesAndAnswersTheCmdResult() throws Exception
    {
        // Each component is bound by its bind path. count arrives as the text "7" and is converted
        // to int. dataBean.typeName lands in the Record, and save reads it back as typename, so
        // the Record lookup ignores case. The answer echoes bound values in controls, with count
        // as a number.
        JSONObject answer = post(wac, "dtotestaction", "save", "[]", comp("title", "textbox", "title", "abc"),
                comp("count", "textbox", "count", "7"), comp("typeName", "textbox", "dataBean.typeName", "T1"));
        assertEquals(200, answer.getJSONObject("status").getIntValue("code"));
        assertEquals("abc/7/T1", answer.getString("result"));
        assertEquals("T1", control(answer, "typeName").getString("value"));
        assertEquals(7, control(answer, "count").getIntValue("value"));
    }

    @Test
    void cmdParamsAreConvertedToTheMethodsParameters() throws Exception
    {
        // The string array becomes greet("Bob", 2): "2" is converted to int, and Bob repeated
        // twice gives BobBob.
        assertEquals("BobBob", post(wac, "dtotestaction", "greet", "[\"Bob\", \"2\"]").getString("result"));
    }

    @Test
    void datagridSecondRequestAnswersOnePageWithTotal() throws Exception
    {
        // A datagrid component with action getDataGridData asks for page index 1 at size 10.
        // fetchData therefore gets first = 10 and returns rows 10 to 19 of 25, so the first row is
        // row10.
        JSONObject grid = comp("grid", "datagrid", null, null).fluentPut("action", "getDataGridData")
                .fluentPut("pageIndex", 1).fluentPut("pageSize", 10);
        JSONObject answer = post(wac, "dtotestaction", "getDataGridData", null, comp("title", "textbox", "title", "x"),
                grid);
        JSONObject control = control(answer, "grid");
        assertEquals(25, control.getIntValue("total"));
        assertEquals(10, control.getJSONArray("data").size());
        assertEquals("row10", control.getJSONArray("data").getJSONObject(0).getString("name"));
        // When the cmd is the grid's data action, the textbox is not echoed and result stays null.
        assertNull(control(answer, "title"));
        assertNull(answer.get("result"));
    }

    @Test
    void viewDataMakesTheRoundTrip() throws Exception
    {
        // The first call is not a postback, so create stores token t1. viewData sends it back as a
        // hidden control, and readToken in the second request reads it from there.
        JSONObject first = post(wac, "dtotestaction", "page_Load", "{\"pageUrl\":\"\"}");
        assertEquals("t1", post(wac, "dtotestaction", "readToken", "[]", viewData(first)).getString("result"));
    }

    @Test
    void unknownBeanIsNotFound() throws Exception
    {
        // perform returns the raw response so the HTTP status can be checked; post would try to
        // parse the body as JSON.
        assertEquals(404, DtoTestSupport.perform(wac, DtoTestSupport.request("nosuchaction", "page_Load", null))
                .getStatus());
    }
}
