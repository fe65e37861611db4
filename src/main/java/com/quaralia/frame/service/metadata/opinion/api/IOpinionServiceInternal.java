/*
 * Adds queries for public opinions of one level to the per-user opinion operations.
 */
package com.quaralia.frame.service.metadata.opinion.api;

import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.frame.service.metadata.opinion.entity.FrameOpinion;

import java.util.List;

/**
 * 常用意见（管理）：公共意见 userguid 为空，baseOuGuid 为空是系统级，否则为该部门
 */
public interface IOpinionServiceInternal extends IOpinionService
{
    /**
     * opinionText 为模糊查询条件，空时不过滤
     */
    int countPubOpiCount(String baseOuGuid, String opinionText);

    /**
     * Uses the same filter as countPubOpiCount, so the count fits the pages.
     */
    PageData<FrameOpinion> paginatorPublicOpinion(String baseOuGuid, String opinionText, int first, int pageSize);

    /**
     * Lists every public opinion of the level, with no text filter.
     */
    List<FrameOpinion> listPublicOpinion(String baseOuGuid);
}
