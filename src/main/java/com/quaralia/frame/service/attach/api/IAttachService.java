package com.quaralia.frame.service.attach.api;

import com.quaralia.basic.faces.fileupload.AttachStorage;
import com.quaralia.core.utils.container.ContainerFactory;
import com.quaralia.frame.service.attach.entity.FrameAttachInfo;
import com.quaralia.frame.service.attach.entity.FrameAttachStorage;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * 附件：信息在 frame_attachinfo，内容在 frame_attachstorage。
 * 查询条件 FrameAttachInfo 按其中已设置的列精确匹配。
 */
public interface IAttachService
{
    /**
     * 上传。info.attachGuid 为空时在传入对象上补上。整个文件返回保存后的 FrameAttachInfo；
     * 分片（有 uploadGuid 与 fileBlockSqNo）返回 Map（attachGuid、attachFileName、isFileFinished）
     */
    static Object upload(FrameAttachInfo info, InputStream content)
    {
        return ContainerFactory.getContainInfo().getComponent(IAttachService.class).uploadAttach(info, content);
    }

    /**
     * 上传前的查询：返回可修改的 map，其 result 为 {isFileFinished, attachGuid}，
     * 同 MD5 的文件已存在（且 attach_second_pass 不为 0）时 isFileFinished 为 true
     */
    static Map<String, Object> queryFileStatus(AttachStorage storage)
    {
        return ContainerFactory.getContainInfo().getComponent(IAttachService.class).queryAttachStatus(storage);
    }

    /**
     * upload 的实例实现
     */
    Object uploadAttach(FrameAttachInfo info, InputStream content);

    /**
     * queryFileStatus 的实例实现
     */
    Map<String, Object> queryAttachStatus(AttachStorage storage);

    FrameAttachInfo getAttachInfoDetail(String attachGuid);

    /**
     * 同名、同标记、同上传人的最新附件
     */
    FrameAttachInfo getAttachInfoDetail(String attachFileName, String cliengTag, String uploadUserGuid);

    /**
     * @param conditionSql 追加的条件（以 and 开头），可为 null
     */
    List<FrameAttachInfo> getAttachInfoList(FrameAttachInfo condition, String conditionSql, Object[] conditionArgs);

    Integer getAttachInfoCount(FrameAttachInfo condition, String conditionSql, Object[] conditionArgs);

    /**
     * 业务记录的全部附件，按上传时间
     */
    List<FrameAttachInfo> getAttachInfoListByGuid(String cliengGuid);

    List<FrameAttachStorage> getAttachList(FrameAttachInfo condition, String conditionSql, Object[] conditionArgs);

    /**
     * 附件内容（新的流，从头读），没有时为 null
     */
    FrameAttachStorage getAttach(String attachGuid);

    FrameAttachInfo getMd5File(String md5);

    /**
     * 保存整个文件，失败时为 null
     */
    FrameAttachInfo addAttach(FrameAttachInfo info, InputStream content);

    /**
     * 保存信息；content 不为 null 时替换内容
     */
    void updateAttach(FrameAttachInfo info, InputStream content);

    void updateAttach(FrameAttachInfo info, InputStream content, String storageType);

    /**
     * 删除符合条件的附件（条件为空时不删）；只按 attachGuid 删除时把附件名回填到条件上
     */
    void deleteAttach(FrameAttachInfo condition);

    void deleteAttachByAttachGuid(String attachGuid);

    void deleteAttachByGuid(String cliengGuid);

    /**
     * 下载地址（相对，无前导 /），由 attachStorageGuid 构成
     */
    String getAttachDownPath(FrameAttachInfo info);

    /**
     * 合并 uploadGuid 的各分片为一个附件；没有分片而同 MD5 文件已存在时（秒传）共用其内容
     */
    FrameAttachInfo completeMultipartUpload(FrameAttachInfo info);
}
