/*
 * Lists secret levels: either all of them in ascending order, or only those at or below a given
 * level.
 */
package com.quaralia.frame.service.organ.secret.secretlevel.api;

import com.quaralia.frame.service.organ.secret.secretlevel.entity.FrameSecretLevel;

import java.util.List;

/**
 * 密级
 */
public interface ISecretLevelService
{
    /**
     * 不高于给定密级的各级（含本级），按密级升序
     */
    List<FrameSecretLevel> getLessThanSecretLevel(Integer secretLevel);

    List<FrameSecretLevel> listSecretLevel();
}
