/*
 * Request-scoped controller used by the router tests. Posted values are bound through the setters
 * and through the Record returned by getDataBean, and then the public method named by the cmd is
 * called. create has to run before binding because it builds the empty dataBean. On a first,
 * non-postback request it also puts a token into common view data, which readToken later returns.
 * getDataGridData serves a fixed 25-row grid.
 */
package com.quaralia.core.dto;

import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.grammar.Record;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 路由测试用的页面控制器
 */
@RestController("dtotestaction")
@Scope("request")
public class DtoTestAction extends DtoWebRouter
{
    private String title;

    private int count;

    /**
     * Has no setter: binding to dataBean.typeName writes into the Record from getDataBean, so the
     * Record must already exist.
     */
    private Record dataBean;

    private DataGridModel<Record> model;

    @Override
    public String doHandler(Phase phase)
    {
        return null;
    }

    @Override
    public void create()
    {
        dataBean = new Record();
        // Only on the first load; on postbacks the token comes back through the hidden view data
        // control instead.
        if (!requestContext.isPostBack()) {
            requestContext.addCommonViewdata("token", "t1");
        }
    }

    public String save()
    {
        // With title abc, count 7 and typename T1 the result is abc/7/T1.
        return title + "/" + count + "/" + dataBean.get("typename");
    }

    public String greet(String name, int times)
    {
        return name.repeat(times);
    }

    public String readToken()
    {
        return (String) requestContext.getCommonViewdata("token");
    }

    public DataGridModel<Record> getDataGridData()
    {
        // Built once per bean instance; fetchData simulates a table of 25 rows and ignores the
        // sort arguments.
        if (model == null) {
            model = new DataGridModel<Record>()
            {
                @Override
                public List<Record> fetchData(int first, int pageSize, String sortField, String sortOrder)
                {
                    List<Record> list = new ArrayList<>();
                    // Math.min caps the end at 25. First 20 with size 10 gives rows 20 to 24, and
                    // a first of 25 or more gives an empty list; the total is always reported as
                    // 25.
                    for (int i = first; i < Math.min(first + pageSize, 25); i++) {
                        Record row = new Record();
                        row.set("rowguid", "g" + i);
                        row.set("name", "row" + i);
                        list.add(row);
                    }
                    setRowCount(25);
                    return list;
                }
            };
        }
        return model;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public int getCount()
    {
        return count;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    public Record getDataBean()
    {
        return dataBean;
    }
}
