/*
 * Request-scoped page controller that the defense tests post to. pageLoad loads user-zhangsan into
 * dataBean on every request but seeds title, note and code only when the request is not a
 * postback, so on a postback the fields hold what the submitted components bound. save, echo and
 * mobile return values that show what binding left behind, and getCityModel, getUserModel and
 * getFileUploadModel are the data methods named by the components' action fields.
 */
package com.quaralia.basic.controller.authorize;

import com.quaralia.basic.controller.BaseController;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.dto.annotation.RequestSupport;
import com.quaralia.core.dto.annotation.RequestType;
import com.quaralia.core.dto.model.DataGridModel;
import com.quaralia.core.dto.model.SelectItem;
import com.quaralia.frame.service.organ.user.entity.FrameUser;

import java.util.Arrays;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 切面测试用的页面控制器
 */
@RestController("defensetestaction")
@Scope("request")
public class DefenseTestAction extends BaseController
{
    private String title;

    private String city;

    private String note;

    private String code;

    private FrameUser dataBean;

    @Override
    public void pageLoad()
    {
        // Loaded on each request because the bean is request scoped; mobile and the grid model
        // read it after binding.
        dataBean = CommonDao.getInstance().find(FrameUser.class, "user-zhangsan");
        // On a postback the defaults are skipped, so bound values are kept.
        if (!isPostback()) {
            title = "t0";
            // Markup kept for the output-encoding test.
            note = "<b>n</b>";
            code = "c0";
        }
    }

    public String save()
    {
        // An unbound title gives "saved:null".
        return "saved:" + title;
    }

    public String mobile()
    {
        // Reflects binding into dataBean.mobile: a masked value posted back unchanged leaves the
        // stored number.
        return dataBean.getMobile();
    }

    public String echo(String value)
    {
        return value;
    }

    /**
     * Allows this method to be called by GET.
     */
    @RequestSupport(type = RequestType.GET)
    public String read()
    {
        return "read";
    }

    public List<SelectItem> getCityModel()
    {
        // Only bj and sh are valid combobox values.
        return Arrays.asList(new SelectItem("bj", "北京"), new SelectItem("sh", "上海"));
    }

    /** 上传控件的数据方法（此处不处理上传） */
    public Object getFileUploadModel()
    {
        return null;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getCity()
    {
        return city;
    }

    public void setCity(String city)
    {
        this.city = city;
    }

    public FrameUser getDataBean()
    {
        return dataBean;
    }

    public DataGridModel<FrameUser> getUserModel()
    {
        // The grid ignores paging and sorting and returns dataBean as its single row.
        return new DataGridModel<FrameUser>()
        {
            @Override
            public List<FrameUser> fetchData(int first, int pageSize, String sortField, String sortOrder)
            {
                return Arrays.asList(dataBean);
            }
        };
    }

    public String getCode()
    {
        return code;
    }

    public void setCode(String code)
    {
        this.code = code;
    }

    /**
     * note has no setter.
     */
    public String getNote()
    {
        return note;
    }
}
