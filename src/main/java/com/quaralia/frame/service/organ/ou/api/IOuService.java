/*
 * Declares department queries over the organisation tree: single lookups, child and subtree
 * listings with name filters, counts, and walks up the parent chain for names, tops and flagged
 * ancestors.
 */
package com.quaralia.frame.service.organ.ou.api;

import com.quaralia.frame.service.organ.ou.entity.FrameOu;

import java.util.List;

/**
 * 部门查询服务
 */
public interface IOuService
{
    FrameOu getOuByOuGuid(String ouGuid);

    FrameOu getOuByUserGuid(String userGuid);

    /**
     * The five-argument form counts with includeChildBaseOu set to true.
     */
    int getOuCountByOuguid(String ouName, String ouShortName, String parentOuGuid, String baseOuGuid,
            boolean isDirect);

    int getOuCountByOuguid(String ouName, String ouShortName, String parentOuGuid, String baseOuGuid,
            boolean isDirect, boolean includeChildBaseOu);

    /**
     * 自顶向下到该部门的名称，以“-”连接
     */
    String getParentOuName(String ouGuid, boolean recursive);

    /**
     * Guid of the nearest department flagged issubwebflowou = 1, self included; empty string when
     * there is none.
     */
    String getSubWebFlowOu(String ouGuid);

    FrameOu getTopOu(String ouGuid, String baseOuGuid);

    /**
     * Unlike getTopOu, yields an empty FrameOu rather than null when nothing is found.
     */
    FrameOu getTopParentOu(String ouGuid, String baseOuGuid);

    /**
     * level 3、4：直接下级；2：整棵子树
     */
    List<FrameOu> listDependOuByParentGuid(String parentGuid, String ouName, int level);

    /**
     * level 5：直接下级；4：整棵子树；ouGuid 为空表示顶层
     */
    List<FrameOu> listOUByGuid(String ouGuid, int level);

    List<FrameOu> listOu(String ouName, String ouShortName, String parentOuGuid, String sortKey, String sortBy,
            String baseOuGuid, boolean isDirect);

    /**
     * 该部门及其全部上级，自下而上
     */
    List<FrameOu> listParentOu(String ouGuid, boolean includeSelf);
}
