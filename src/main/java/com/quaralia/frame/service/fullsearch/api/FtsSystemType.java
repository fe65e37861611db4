/*
 * Plain mutable bean for one full-text search category, with four string properties, getters and
 * setters, and no validation or other logic, so any property stays null until it is set.
 */
package com.quaralia.frame.service.fullsearch.api;

/**
 * 全文检索的一个分类页签，取自系统参数 ui_fullsearch_systemtype 的 categories 数组
 */
public class FtsSystemType
{
    private String ftssystemname;

    private String iconpath;

    private String ftssystemcode;

    private String tocategorys;

    public String getFtssystemname()
    {
        return ftssystemname;
    }

    public void setFtssystemname(String ftssystemname)
    {
        this.ftssystemname = ftssystemname;
    }

    public String getIconpath()
    {
        return iconpath;
    }

    public void setIconpath(String iconpath)
    {
        this.iconpath = iconpath;
    }

    public String getFtssystemcode()
    {
        return ftssystemcode;
    }

    public void setFtssystemcode(String ftssystemcode)
    {
        this.ftssystemcode = ftssystemcode;
    }

    public String getTocategorys()
    {
        return tocategorys;
    }

    public void setTocategorys(String tocategorys)
    {
        this.tocategorys = tocategorys;
    }
}
