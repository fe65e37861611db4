/*
 * Runs the scan-login queries through the shared CommonDao instance. Both lookups sort by scantime
 * descending, so the row returned is the newest match.
 */
package com.quaralia.frame.service.qrcode.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.frame.service.qrcode.api.IQrCodeService;
import com.quaralia.frame.service.qrcode.entity.QrCode;

import org.springframework.stereotype.Service;

/**
 * 扫码登录服务
 */
@Service
public class QrCodeServiceImpl implements IQrCodeService
{
    @Override
    public QrCode getQrCode(String code, int status)
    {
        // Status must match exactly, so an older row at this status can still be returned even
        // when a newer row for the code has a different status.
        return CommonDao.getInstance().find(
                "select * from frame_qrcode where code = ? and status = ? order by scantime desc", QrCode.class, code,
                status);
    }

    @Override
    public QrCode getQrCodeByCode(String code)
    {
        return CommonDao.getInstance().find("select * from frame_qrcode where code = ? order by scantime desc",
                QrCode.class, code);
    }

    @Override
    public void insertQrCode(QrCode qrCode)
    {
        CommonDao.getInstance().insert(qrCode);
    }

    @Override
    public void updateQrCode(QrCode qrCode)
    {
        CommonDao.getInstance().update(qrCode);
    }
}
