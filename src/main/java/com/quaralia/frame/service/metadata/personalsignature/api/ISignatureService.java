/*
 * Contract for a user's personal signatures: create with a caller-given key, update all fields or
 * only subject and order, list by user, and delete.
 */
package com.quaralia.frame.service.metadata.personalsignature.api;

import com.quaralia.frame.service.metadata.personalsignature.entity.FrameSignature;

import java.util.List;

/**
 * 个人签名
 */
public interface ISignatureService
{
    /**
     * Loads one signature by its key, sysGuid.
     */
    FrameSignature getDetail(String sysGuid);

    /**
     * The caller supplies both the key sysGuid and the owner userGuid.
     */
    void insert(String sysGuid, String userGuid, String signContent, String subject, Integer orderNumber);

    void update(String sysGuid, String signContent, String subject, Integer orderNumber);

    /**
     * 只改标题和排序号，内容不变
     */
    void update(String sysGuid, String subject, Integer orderNumber);

    /**
     * 用户的签名，按排序号
     */
    List<FrameSignature> select(String userGuid);

    /**
     * Removes the signature whose key is sysGuid.
     */
    void delete(String sysGuid);
}
