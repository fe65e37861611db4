/*
 * Mutable, serializable node bean passed between the lazy tree model and its data source. Every
 * member is a plain get/set pair with no checks, so unset strings and orderNumber stay null and
 * the three flags start false. TreeFunction9.getData fills only the guid, parent guid and title,
 * while the data source's changeDBListToTreeDataList is what returns whole lists of these nodes.
 */
package com.quaralia.basic.faces.tree;

import java.io.Serializable;

/**
 * 懒加载树模型与数据源之间交换的一个节点
 */
public class TreeData implements Serializable
{
    /**
     * Kept at 1 so previously serialized nodes still read back while the field set stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Filled from the submitted node's id by TreeFunction9; the data source treats an empty guid
     * as the root.
     */
    private String objectGuid;

    /**
     * Copied from the submitted node's pid.
     */
    private String objectParentGuid;

    private String objectcode;

    /**
     * Copied from the submitted node's text.
     */
    private String title;

    private String path;

    private String searchCondition;

    private String recureMsg;

    private String dataType;

    private String isSubNode;

    /**
     * Primitive, so a node counts as non-leaf until set; the data source separately signals a leaf
     * by a child count of 0.
     */
    private boolean leaf;

    private String leafIcon;

    private boolean noClick;

    private boolean selected;

    /**
     * Boxed so it can stay null when no order is supplied.
     */
    private Integer orderNumber;

    /**
     * Holds any object, but serializing the node fails with NotSerializableException unless this
     * value is serializable too.
     */
    private Object extraMsg;

    public String getObjectGuid()
    {
        return objectGuid;
    }

    public void setObjectGuid(String objectGuid)
    {
        this.objectGuid = objectGuid;
    }

    public String getObjectParentGuid()
    {
        return objectParentGuid;
    }

    public void setObjectParentGuid(String objectParentGuid)
    {
        this.objectParentGuid = objectParentGuid;
    }

    public String getObjectcode()
    {
        return objectcode;
    }

    public void setObjectcode(String objectcode)
    {
        this.objectcode = objectcode;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public String getSearchCondition()
    {
        return searchCondition;
    }

    public void setSearchCondition(String searchCondition)
    {
        this.searchCondition = searchCondition;
    }

    public String getRecureMsg()
    {
        return recureMsg;
    }

    public void setRecureMsg(String recureMsg)
    {
        this.recureMsg = recureMsg;
    }

    public String getDataType()
    {
        return dataType;
    }

    public void setDataType(String dataType)
    {
        this.dataType = dataType;
    }

    public String getIsSubNode()
    {
        return isSubNode;
    }

    public void setIsSubNode(String isSubNode)
    {
        this.isSubNode = isSubNode;
    }

    public boolean isLeaf()
    {
        return leaf;
    }

    public void setLeaf(boolean leaf)
    {
        this.leaf = leaf;
    }

    public String getLeafIcon()
    {
        return leafIcon;
    }

    public void setLeafIcon(String leafIcon)
    {
        this.leafIcon = leafIcon;
    }

    public boolean isNoClick()
    {
        return noClick;
    }

    public void setNoClick(boolean noClick)
    {
        this.noClick = noClick;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    public Integer getOrderNumber()
    {
        return orderNumber;
    }

    public void setOrderNumber(Integer orderNumber)
    {
        this.orderNumber = orderNumber;
    }

    public Object getExtraMsg()
    {
        return extraMsg;
    }

    public void setExtraMsg(Object extraMsg)
    {
        this.extraMsg = extraMsg;
    }
}
