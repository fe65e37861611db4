/*
 * Contract for creating, changing, deleting and reading common opinion texts, including a user's
 * own opinions as a list or as pages.
 */
package com.quaralia.frame.service.metadata.opinion.api;

import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.frame.service.metadata.opinion.entity.FrameOpinion;

import java.util.List;

/**
 * 常用意见
 */
public interface IOpinionService
{
    /**
     * @return 错误信息，成功时为空
     */
    String insertOpinion(FrameOpinion opinion);

    /**
     * @return 错误信息，成功时为空
     */
    String updateOpinion(FrameOpinion opinion);

    /**
     * Removes the opinion whose key is opinionGuid.
     */
    void deleteOpinion(String opinionGuid);

    /**
     * Loads one opinion by its key.
     */
    FrameOpinion selectOpinionByGuid(String opinionGuid);

    /**
     * 用户的个人意见
     */
    List<FrameOpinion> selectOpinionByUserGuid(String userGuid);

    /**
     * 用户的个人意见分页；opinionText 非空时按全文精确匹配；first = pageSize = -1 不分页
     */
    PageData<FrameOpinion> paginatorPrivateOpinion(String userGuid, String opinionText, int first, int pageSize);
}
