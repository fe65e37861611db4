/*
 * Declares reads of the newest scan-login record for a code, with or without a status, and the
 * insert and update of such records.
 */
package com.quaralia.frame.service.qrcode.api;

import com.quaralia.frame.service.qrcode.entity.QrCode;

/**
 * 扫码登录
 */
public interface IQrCodeService
{
    /**
     * 该码处于该状态的最新记录，没有时为 null
     */
    QrCode getQrCode(String code, int status);

    /**
     * 该码的最新记录
     */
    QrCode getQrCodeByCode(String code);

    void insertQrCode(QrCode qrCode);

    void updateQrCode(QrCode qrCode);
}
