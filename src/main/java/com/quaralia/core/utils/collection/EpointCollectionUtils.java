/*
 * Null-safe emptiness checks in which null and empty both count as empty, for collections and maps
 * alike.
 */
package com.quaralia.core.utils.collection;

import java.util.Collection;
import java.util.Map;

/**
 * 集合判空
 */
public class EpointCollectionUtils
{
    private EpointCollectionUtils()
    {
    }

    public static boolean isNotEmpty(Collection<?> c)
    {
        return c != null && !c.isEmpty();
    }

    public static boolean isNotEmptyMap(Map<?, ?> m)
    {
        return m != null && !m.isEmpty();
    }
}
