package com.quaralia.frame.service.organ.job.api;

/**
 * 岗位内部服务
 */
public interface IJobServiceInternal extends IJobService
{
}
