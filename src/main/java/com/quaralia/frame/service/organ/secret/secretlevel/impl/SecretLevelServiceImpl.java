/*
 * Answers secret-level queries straight from the frame_secretlevel table through the shared
 * CommonDao. Both queries sort by level in ascending order, and a null bound falls back to the
 * full list.
 */
package com.quaralia.frame.service.organ.secret.secretlevel.impl;

import com.quaralia.core.dao.CommonDao;
import com.quaralia.frame.service.organ.secret.secretlevel.api.ISecretLevelService;
import com.quaralia.frame.service.organ.secret.secretlevel.entity.FrameSecretLevel;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 密级，基于 Frame_SecretLevel
 */
@Service
public class SecretLevelServiceImpl implements ISecretLevelService
{
    @Override
    public List<FrameSecretLevel> getLessThanSecretLevel(Integer secretLevel)
    {
        // A null level means there is no upper bound, so this gives the same sorted whole-table
        // result as listSecretLevel.
        if (secretLevel == null) {
            return listSecretLevel();
        }
        // The bound is inclusive: for level 2, rows with levels 0, 1 and 2 are returned and level
        // 3 is not.
        return CommonDao.getInstance().findList("select * from frame_secretlevel where secretlevel <= ?"
                + " order by secretlevel", FrameSecretLevel.class, secretLevel);
    }

    @Override
    public List<FrameSecretLevel> listSecretLevel()
    {
        return CommonDao.getInstance().findList("select * from frame_secretlevel order by secretlevel",
                FrameSecretLevel.class);
    }
}
