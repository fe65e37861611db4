/*
 * Serves department queries from Frame_OU by loading rows through CommonDao and doing most
 * filtering, sorting and tree walking in memory. Downward walks are built from one-level child
 * queries: descendants recurse depth first with a seen set, and name filters, base-organisation
 * limits and custom sorting are then applied to the loaded list. Upward walks follow parentouguid
 * one lookup at a time, also with a seen set, and the name, top and flagged-ancestor queries are
 * all read off that bottom-up chain.
 */
package com.quaralia.frame.service.organ.ou.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.frame.service.organ.ou.api.IOuServiceInternal;
import com.quaralia.frame.service.organ.ou.entity.FrameOu;
import com.quaralia.frame.service.organ.util.OrganSqlUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Service;

/**
 * 部门服务，基于 Frame_OU；同级按排序号降序
 */
@Service
public class OuServiceImpl implements IOuServiceInternal
{
    /**
     * Default order for each child query; a subtree keeps it only within each sibling group, since
     * it is built one level at a time.
     */
    private static final String ORDER = " order by ordernumber desc, oucode, ouguid";

    private CommonDao dao()
    {
        return CommonDao.getInstance();
    }

    @Override
    public FrameOu getOuByOuGuid(String ouGuid)
    {
        return StringUtil.isBlank(ouGuid) ? null : dao().find(FrameOu.class, ouGuid);
    }

    @Override
    public FrameOu getOuByOuField(String fieldName, String fieldValue)
    {
        // The field name is mapped through OrganSqlUtil before it is placed in the SQL; only the
        // value is bound. A null mapping or blank value returns null without a query.
        String column = OrganSqlUtil.column(fieldName);
        if (column == null || StringUtil.isBlank(fieldValue)) {
            return null;
        }
        return dao().find("select * from frame_ou where " + column + " = ?", FrameOu.class, fieldValue);
    }

    @Override
    public FrameOu getOuByUserGuid(String userGuid)
    {
        // Goes through the user's ouguid column, so the result is the department the user row
        // points at.
        return dao().find("select o.* from frame_ou o join frame_user u on u.ouguid = o.ouguid where u.userguid = ?",
                FrameOu.class, userGuid);
    }

    /** 直接下级；parentGuid 为空时为顶层部门 */
    private List<FrameOu> children(String parentGuid)
    {
        // A blank parent selects the roots: rows whose parentouguid is null or an empty string.
        if (StringUtil.isBlank(parentGuid)) {
            return dao().findList("select * from frame_ou where parentouguid is null or parentouguid = ''" + ORDER,
                    FrameOu.class);
        }
        return dao().findList("select * from frame_ou where parentouguid = ?" + ORDER, FrameOu.class, parentGuid);
    }

    /** 全部下级（先序）；parentGuid 为空时为全部部门 */
    private List<FrameOu> descendants(String parentGuid)
    {
        List<FrameOu> result = new ArrayList<>();
        // A fresh seen set for each walk, so results from one call do not affect the next.
        collect(parentGuid, result, new HashSet<>());
        return result;
    }

    private void collect(String parentGuid, List<FrameOu> result, Set<String> seen)
    {
        for (FrameOu ou : children(parentGuid)) {
            // Set.add returns false for a guid already visited; that row and its subtree are
            // skipped, so the walk ends even if parent links loop.
            if (seen.add(ou.getOuguid())) {
                result.add(ou);
                collect(ou.getOuguid(), result, seen);
            }
        }
    }

    private static List<FrameOu> nameLike(List<FrameOu> list, String ouName, String ouShortName)
    {
        List<FrameOu> result = new ArrayList<>();
        for (FrameOu ou : list) {
            // A blank filter accepts every row; otherwise a case-sensitive substring match, and a
            // null name or short name fails any non-blank filter. Both filters must pass.
            if ((StringUtil.isBlank(ouName) || (ou.getOuname() != null && ou.getOuname().contains(ouName)))
                    && (StringUtil.isBlank(ouShortName)
                            || (ou.getOushortName() != null && ou.getOushortName().contains(ouShortName)))) {
                result.add(ou);
            }
        }
        return result;
    }

    @Override
    public List<FrameOu> listDependOuByParentGuid(String parentGuid, String ouName, int level)
    {
        // Only level 2 walks the whole subtree; any other level, 3 and 4 included, gives direct
        // children. The short name is never filtered here.
        return nameLike(level == 2 ? descendants(parentGuid) : children(parentGuid), ouName, null);
    }

    @Override
    public List<FrameOu> listOUByGuid(String ouGuid, int level)
    {
        // Any level other than 4 gives direct children only, without the department itself.
        if (level != 4) {
            return children(ouGuid);
        }
        List<FrameOu> list = descendants(ouGuid);
        FrameOu self = getOuByOuGuid(ouGuid);
        if (self != null) {
            // Level 4 puts the department itself first, so the result is self followed by its
            // descendants in preorder; a blank or unknown guid gives only the descendant list,
            // which for a blank guid is every department.
            list.add(0, self);
        }
        return list;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes" })
    public List<FrameOu> listOu(String ouName, String ouShortName, String parentOuGuid, String sortKey,
            String sortBy, String baseOuGuid, boolean isDirect)
    {
        List<FrameOu> list = nameLike(isDirect ? children(parentOuGuid) : descendants(parentOuGuid), ouName,
                ouShortName);
        if (StringUtil.isNotBlank(baseOuGuid)) {
            Set<String> inBase = new HashSet<>();
            // The base set is the base itself plus all its descendants, so a row is kept only if
            // it lies inside that subtree.
            for (FrameOu ou : listOUByGuid(baseOuGuid, 4)) {
                inBase.add(ou.getOuguid());
            }
            list.removeIf(ou -> !inBase.contains(ou.getOuguid()));
        }
        if (StringUtil.isNotBlank(sortKey)) {
            // sortKey names a record column read through get and cast to Comparable; nulls sort
            // first when ascending and last once reversed. Any sortBy other than "desc" (ignoring
            // case) means ascending.
            Comparator<FrameOu> cmp = Comparator.comparing(ou -> (Comparable) ou.get(sortKey),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            // List.sort is stable, so rows with equal keys keep the default order.
            list.sort("desc".equalsIgnoreCase(sortBy) ? cmp.reversed() : cmp);
        }
        return list;
    }

    @Override
    public int getOuCountByOuguid(String ouName, String ouShortName, String parentOuGuid, String baseOuGuid,
            boolean isDirect)
    {
        // Counts system organisations too.
        return getOuCountByOuguid(ouName, ouShortName, parentOuGuid, baseOuGuid, isDirect, true);
    }

    @Override
    public int getOuCountByOuguid(String ouName, String ouShortName, String parentOuGuid, String baseOuGuid,
            boolean isDirect, boolean includeChildBaseOu)
    {
        // The count is the size of the fully filtered list, so it follows the same name, subtree
        // and base rules as listOu.
        List<FrameOu> list = listOu(ouName, ouShortName, parentOuGuid, null, null, baseOuGuid, isDirect);
        if (!includeChildBaseOu) {
            // Drops rows that are their own base organisation, that is, the system organisations.
            list.removeIf(ou -> ou.getOuguid().equals(ou.getBaseOuguid()));
        }
        return list.size();
    }

    @Override
    public List<FrameOu> listParentOu(String ouGuid, boolean includeSelf)
    {
        List<FrameOu> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        FrameOu ou = getOuByOuGuid(ouGuid);
        // Follows parent links one query at a time and stops at a blank or unknown parent
        // (getOuByOuGuid gives null) or at a guid already seen, so a looping chain still ends. The
        // list runs from self up to the root.
        while (ou != null && seen.add(ou.getOuguid())) {
            result.add(ou);
            ou = getOuByOuGuid(ou.getParentOuguid());
        }
        if (!includeSelf && !result.isEmpty()) {
            // Self is at index 0 whenever the list is non-empty, so leaving it out means removing
            // the first element.
            result.remove(0);
        }
        return result;
    }

    @Override
    public String getParentOuName(String ouGuid, boolean recursive)
    {
        // Self is included, so a department without a parent still yields its own name.
        List<FrameOu> chain = listParentOu(ouGuid, true);
        if (chain.isEmpty()) {
            return "";
        }
        if (!recursive) {
            // Without recursion this is the department's own name, because the chain starts with
            // self.
            return chain.get(0).getOuname();
        }
        // Reversed to run top-down before joining, e.g. the chain [Team, Dept, Corp] becomes
        // "Corp-Dept-Team".
        Collections.reverse(chain);
        List<String> names = new ArrayList<>();
        for (FrameOu ou : chain) {
            names.add(ou.getOuname());
        }
        return String.join("-", names);
    }

    @Override
    public String getSubWebFlowOu(String ouGuid)
    {
        for (FrameOu ou : listParentOu(ouGuid, true)) {
            // Checks self first and then each ancestor upward, so the nearest department with the
            // flag set to 1 wins.
            Integer flag = ou.getInt("issubwebflowou");
            if (flag != null && flag == 1) {
                return ou.getOuguid();
            }
        }
        return "";
    }

    @Override
    public FrameOu getTopOu(String ouGuid, String baseOuGuid)
    {
        List<FrameOu> chain = listParentOu(ouGuid, true);
        if (StringUtil.isBlank(baseOuGuid)) {
            // Without a base, the top is the last element of the chain, the highest ancestor that
            // could be reached.
            return chain.isEmpty() ? null : chain.get(chain.size() - 1);
        }
        FrameOu top = null;
        // With a base, the base itself is returned if it is on the chain; otherwise top is
        // overwritten while moving up, so it ends as the highest member whose baseouguid equals
        // the base, or null if there is none.
        for (FrameOu ou : chain) {
            if (baseOuGuid.equals(ou.getOuguid())) {
                return ou;
            }
            if (baseOuGuid.equals(ou.getBaseOuguid())) {
                top = ou;
            }
        }
        return top;
    }

    @Override
    public FrameOu getTopParentOu(String ouGuid, String baseOuGuid)
    {
        if (StringUtil.isNotBlank(baseOuGuid)) {
            FrameOu top = getTopOu(ouGuid, baseOuGuid);
            // An empty entity stands in for no match, so callers never receive null from this
            // method.
            return top == null ? new FrameOu() : top;
        }
        List<FrameOu> chain = listParentOu(ouGuid, true);
        return chain.isEmpty() ? new FrameOu() : chain.get(chain.size() - 1);
    }
}
