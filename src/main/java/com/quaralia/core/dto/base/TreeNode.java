/*
 * Holds one tree node as a mutable bean with an id, a parent id (pid), display text, and leaf and
 * expanded flags. Tree turns posted node maps into this type and serializes fetched nodes back to
 * maps, whose id and pid keys drive nesting.
 */
package com.quaralia.core.dto.base;

/**
 * 与页面交换的一个树节点
 */
public class TreeNode
{
    private String id;

    private String pid;

    private String text;

    private boolean leaf;

    private boolean expanded;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getPid()
    {
        return pid;
    }

    public void setPid(String pid)
    {
        this.pid = pid;
    }

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public boolean isLeaf()
    {
        return leaf;
    }

    public void setLeaf(boolean leaf)
    {
        this.leaf = leaf;
    }

    public boolean isExpanded()
    {
        return expanded;
    }

    public void setExpanded(boolean expanded)
    {
        this.expanded = expanded;
    }
}
