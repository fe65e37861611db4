/*
 * Stores and queries frame_signature rows through CommonDao. Inserts build an entity from the
 * arguments. The two updates are direct SQL statements keyed by sysguid. Listing is per user,
 * ordered by ordernumber descending and then subject.
 */
package com.quaralia.frame.service.metadata.personalsignature.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.frame.service.metadata.personalsignature.api.ISignatureService;
import com.quaralia.frame.service.metadata.personalsignature.entity.FrameSignature;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 个人签名服务。排序号大的在前。
 */
@Service
public class SignatureServiceImpl implements ISignatureService
{
    @Override
    public FrameSignature getDetail(String sysGuid)
    {
        return CommonDao.getInstance().find(FrameSignature.class, sysGuid);
    }

    @Override
    public void insert(String sysGuid, String userGuid, String signContent, String subject, Integer orderNumber)
    {
        // The key comes from the caller; nothing here generates one.
        FrameSignature signature = new FrameSignature();
        signature.setSysGuid(sysGuid);
        signature.setUserGuid(userGuid);
        signature.setSignContent(signContent);
        signature.setSubject(subject);
        signature.setOrderNumber(orderNumber);
        CommonDao.getInstance().insert(signature);
    }

    @Override
    public void update(String sysGuid, String signContent, String subject, Integer orderNumber)
    {
        // All three columns are overwritten, so a null argument sets that column to NULL.
        CommonDao.getInstance().execute(
                "update frame_signature set signcontent = ?, subject = ?, ordernumber = ? where sysguid = ?",
                signContent, subject, orderNumber, sysGuid);
    }

    @Override
    public void update(String sysGuid, String subject, Integer orderNumber)
    {
        // signcontent is not in the set list, so stored content is kept.
        CommonDao.getInstance().execute("update frame_signature set subject = ?, ordernumber = ? where sysguid = ?",
                subject, orderNumber, sysGuid);
    }

    @Override
    public List<FrameSignature> select(String userGuid)
    {
        // The position of a null ordernumber in a descending sort depends on the database.
        return CommonDao.getInstance().findList(
                "select * from frame_signature where userguid = ? order by ordernumber desc, subject",
                FrameSignature.class, userGuid);
    }

    @Override
    public void delete(String sysGuid)
    {
        CommonDao.getInstance().deleteByKey(FrameSignature.class, sysGuid);
    }
}
