/*
 * Orders arbitrary objects by the value of a named getter read through reflection, ascending or
 * descending.
 */
package com.quaralia.core.utils.reflect;

import java.util.Comparator;

/**
 * 按无参 getter 的返回值比较（反射调用），order 为 asc 或 desc；null 排在最前（desc 时最后）
 */
public class CommonComparator implements Comparator<Object>
{
    private final String getterName;

    private final boolean desc;

    public CommonComparator(String getterName, String order)
    {
        this.getterName = getterName;
        // Any order other than desc, including null, means ascending.
        this.desc = "desc".equalsIgnoreCase(order);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes" })
    public int compare(Object a, Object b)
    {
        Object va = ReflectUtil.invokeMethodWithObj(a, getterName);
        Object vb = ReflectUtil.invokeMethodWithObj(b, getterName);
        int r;
        if (va == null || vb == null) {
            r = va == null ? (vb == null ? 0 : -1) : 1;
        }
        else if (va instanceof Comparable && va.getClass().isInstance(vb)) {
            r = ((Comparable) va).compareTo(vb);
        }
        else {
            // Values of unrelated or non-comparable types fall back to comparing their toString
            // forms, e.g. Integer 10 against String "9" compares "10" with "9" and puts 10 first.
            r = va.toString().compareTo(vb.toString());
        }
        return desc ? -r : r;
    }
}
