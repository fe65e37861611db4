/*
 * Stores and queries frame_opinion rows through CommonDao. Personal queries match userguid
 * exactly. Public queries share the PUBLIC filter, and every list and page uses ORDER. The public
 * count and page take the same arguments, so the count describes the pages. Inserts, updates and
 * deletes go straight to CommonDao by entity or key.
 */
package com.quaralia.frame.service.metadata.opinion.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.database.peisistence.crud.impl.model.PageData;
import com.quaralia.frame.service.metadata.opinion.api.IOpinionServiceInternal;
import com.quaralia.frame.service.metadata.opinion.entity.FrameOpinion;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 常用意见服务。排序号大的在前。
 */
@Service
public class OpinionServiceImpl implements IOpinionServiceInternal
{
    /**
     * Selects public rows (userguid null or empty) at one level. Callers bind a null baseOuGuid as
     * "", so that case matches rows whose baseouguid is null or empty.
     */
    private static final String PUBLIC = " from frame_opinion where coalesce(userguid, '') = ''"
            + " and coalesce(baseouguid, '') = ?";

    /**
     * Larger ordernumber first, then text, so ties come out in a stable order.
     */
    private static final String ORDER = " order by ordernumber desc, opiniontext";

    @Override
    public String insertOpinion(FrameOpinion opinion)
    {
        CommonDao.getInstance().insert(opinion);
        // Always returns the empty result, which the interface defines as success.
        return "";
    }

    @Override
    public String updateOpinion(FrameOpinion opinion)
    {
        CommonDao.getInstance().update(opinion);
        return "";
    }

    @Override
    public void deleteOpinion(String opinionGuid)
    {
        CommonDao.getInstance().deleteByKey(FrameOpinion.class, opinionGuid);
    }

    @Override
    public FrameOpinion selectOpinionByGuid(String opinionGuid)
    {
        return CommonDao.getInstance().find(FrameOpinion.class, opinionGuid);
    }

    @Override
    public List<FrameOpinion> selectOpinionByUserGuid(String userGuid)
    {
        return CommonDao.getInstance().findList("select * from frame_opinion where userguid = ?" + ORDER,
                FrameOpinion.class, userGuid);
    }

    @Override
    public PageData<FrameOpinion> paginatorPrivateOpinion(String userGuid, String opinionText, int first,
            int pageSize)
    {
        // With no text, only the owner filters the page.
        if (opinionText == null || opinionText.isEmpty()) {
            // A negative first, such as the -1 used to skip paging, is raised to 0. pageSize is
            // passed on as given.
            return CommonDao.getInstance().findPage("select * from frame_opinion where userguid = ?" + ORDER,
                    FrameOpinion.class, Math.max(first, 0), pageSize, null, null, userGuid);
        }
        // The text filter is an exact match, unlike the public queries, which use like.
        return CommonDao.getInstance().findPage(
                "select * from frame_opinion where userguid = ? and opiniontext = ?" + ORDER, FrameOpinion.class,
                Math.max(first, 0), pageSize, null, null, userGuid, opinionText);
    }

    @Override
    public int countPubOpiCount(String baseOuGuid, String opinionText)
    {
        // The null baseOuGuid becomes "" as in PUBLIC. Blank text gives "%%", which matches every
        // row with non-null text.
        return CommonDao.getInstance().queryInt("select count(*)" + PUBLIC + " and opiniontext like ?",
                baseOuGuid == null ? "" : baseOuGuid, like(opinionText));
    }

    @Override
    public PageData<FrameOpinion> paginatorPublicOpinion(String baseOuGuid, String opinionText, int first,
            int pageSize)
    {
        return CommonDao.getInstance().findPage("select *" + PUBLIC + " and opiniontext like ?" + ORDER,
                FrameOpinion.class, Math.max(first, 0), pageSize, null, null, baseOuGuid == null ? "" : baseOuGuid,
                like(opinionText));
    }

    @Override
    public List<FrameOpinion> listPublicOpinion(String baseOuGuid)
    {
        return CommonDao.getInstance().findList("select *" + PUBLIC + ORDER, FrameOpinion.class,
                baseOuGuid == null ? "" : baseOuGuid);
    }

    /**
     * Trims and wraps the text, so " ok " gives "%ok%" and null gives "%%".
     */
    private static String like(String text)
    {
        return "%" + (text == null ? "" : text.trim()) + "%";
    }
}
