/*
 * Maps one frame_module row, and every accessor reads or writes a lowercase column through
 * BaseEntity's getStr, getInt and set. Module codes nest by prefix, four characters per level,
 * which is how ModuleServiceImpl finds subtrees, ancestors and grant coverage.
 */
package com.quaralia.frame.service.ui.uiset.module.entity;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.annotation.Entity;

/**
 * 模块（菜单），编码每级4位
 */
@Entity(table = "frame_module", id = {"moduleguid"})
public class FrameModule extends BaseEntity
{
    private static final long serialVersionUID = 1L;

    public String getModuleGuid()
    {
        return getStr("moduleguid");
    }

    public void setModuleGuid(String moduleGuid)
    {
        set("moduleguid", moduleGuid);
    }

    public String getModuleCode()
    {
        return getStr("modulecode");
    }

    public void setModuleCode(String moduleCode)
    {
        set("modulecode", moduleCode);
    }

    public String getModuleName()
    {
        return getStr("modulename");
    }

    public void setModuleName(String moduleName)
    {
        set("modulename", moduleName);
    }

    // May hold several addresses separated by semicolons; listFrameModuleByUrl splits on them and
    // compares each one.
    public String getModuleUrl()
    {
        return getStr("moduleurl");
    }

    public void setModuleUrl(String moduleUrl)
    {
        set("moduleurl", moduleUrl);
    }

    public String getBigIconAddress()
    {
        return getStr("bigiconaddress");
    }

    public void setBigIconAddress(String bigIconAddress)
    {
        set("bigiconaddress", bigIconAddress);
    }

    // Null and 0 both read as false and any other number reads as true; the setter writes 1, 0 or
    // null, so a Boolean round trip keeps its value.
    public Boolean getIsBlank()
    {
        Integer v = getInt("isblank");
        return v != null && v != 0;
    }

    public void setIsBlank(Boolean isBlank)
    {
        set("isblank", isBlank == null ? null : (isBlank ? 1 : 0));
    }

    public Integer getIsAddOu()
    {
        return getInt("isaddou");
    }

    public void setIsAddOu(Integer isAddOu)
    {
        set("isaddou", isAddOu);
    }

    // ModuleServiceImpl reads this as blank or "public" for shared modules, and otherwise as the
    // guid of the owning base department.
    public String getModuleType()
    {
        return getStr("moduletype");
    }

    public void setModuleType(String moduleType)
    {
        set("moduletype", moduleType);
    }

    public String getWhitelist()
    {
        return getStr("whitelist");
    }

    public void setWhitelist(String whitelist)
    {
        set("whitelist", whitelist);
    }
}
