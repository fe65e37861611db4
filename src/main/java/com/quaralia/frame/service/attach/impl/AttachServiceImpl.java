/*
 * Stores attachments as metadata rows in frame_attachinfo and their bytes in
 * frame_attachstorage.content, reading each incoming stream fully into memory before writing.
 * Whole files go through save, which fills keys, time, length and type via prepare; multipart
 * uploads store each chunk as its own row with finish 0, and completeMultipartUpload later
 * concatenates those chunks by sequence number, deletes them and saves the merged file. Content
 * rows are keyed by the storage guid, so an MD5 match lets a new info row point at existing bytes,
 * and delete removes bytes only when no info row still references them.
 */
package com.quaralia.frame.service.attach.impl;

import com.quaralia.basic.faces.fileupload.AttachStorage;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.file.FileManagerUtil;
import com.quaralia.frame.service.attach.api.IAttachService;
import com.quaralia.frame.service.attach.entity.FrameAttachInfo;
import com.quaralia.frame.service.attach.entity.FrameAttachStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Service;

/**
 * 附件服务。内容存在框架数据源的 frame_attachstorage.content 中。
 */
@Service
public class AttachServiceImpl implements IAttachService
{
    /**
     * 内容所在数据源的名称
     */
    private static final String CONNECTION_NAME = "frame";

    /**
     * Allow-list of column names: where() turns only condition entries found here into filters,
     * and getAttachInfoList sorts only by a key found here, so any other name is ignored rather
     * than placed into the SQL.
     */
    private static final List<String> COLUMNS = Arrays.asList("attachguid", "attachfilename", "contenttype",
            "webcontenttype", "attachlength", "cliengguid", "cliengtag", "clienginfo", "attachstorageguid",
            "storagetype", "filepath", "attachconnectionstringname", "uploaduserguid", "uploaduserdisplayname",
            "uploaddatetime", "attachgroupguid", "md5id", "slicesize", "fileblocksqno", "uploadguid", "finish",
            "customerfilepath", "clamscaned", "framemj");

    /**
     * 未完成的分片不算附件
     */
    private static final String NOT_CHUNK = " and coalesce(finish, 1) <> 0";

    /**
     * Returns the saved FrameAttachInfo for a whole file, but a map with attachGuid,
     * attachFileName and isFileFinished for a chunk, so callers must handle both result types.
     */
    @Override
    public Object uploadAttach(FrameAttachInfo info, InputStream content)
    {
        // Missing either the upload id or the block number means a whole file.
        if (isBlank(info.getUploadGuid()) || info.getFileBlockSqNo() == null) {
            return save(info, readAll(content), false);
        }
        // 分片：单独存一行（不挂到业务记录上），completeMultipartUpload 时合并
        Boolean finish = info.getFinish();
        // The chunk gets its own random key and copies only the fields needed to reassemble it, so
        // it has no cliengGuid and is never listed under a business record.
        FrameAttachInfo chunk = new FrameAttachInfo();
        chunk.setAttachGuid(UUID.randomUUID().toString());
        chunk.setAttachFileName(info.getAttachFileName());
        chunk.setUploadGuid(info.getUploadGuid());
        chunk.setFileBlockSqNo(info.getFileBlockSqNo());
        chunk.setUploadUserGuid(info.getUploadUserGuid());
        save(chunk, readAll(content), true);
        // When the caller gave no key, the chunk's key is handed back as attachGuid; the caller's
        // info itself is not written here.
        if (isBlank(info.getAttachGuid())) {
            info.setAttachGuid(chunk.getAttachGuid());
        }
        Map<String, Object> result = new HashMap<>();
        result.put("attachGuid", info.getAttachGuid());
        result.put("attachFileName", info.getAttachFileName());
        // True only when the incoming info had finish set to a non-zero value.
        result.put("isFileFinished", Boolean.TRUE.equals(finish));
        return result;
    }

    /**
     * Reports whether an upload can be skipped: when the storage carries an MD5 and the
     * attach_second_pass setting is anything but "0", an existing finished attachment with that
     * digest sets isFileFinished to true and supplies its attachGuid. The status map is wrapped
     * under the key "result".
     */
    @Override
    public Map<String, Object> queryAttachStatus(AttachStorage storage)
    {
        Map<String, Object> status = new HashMap<>();
        status.put("isFileFinished", false);
        String md5 = storage == null ? null : storage.getMd5ID();
        if (!isBlank(md5) && !"0".equals(ConfigUtil.getFrameConfigPropertiesPrior("attach_second_pass"))) {
            FrameAttachInfo existing = getMd5File(md5);
            if (existing != null) {
                status.put("isFileFinished", true);
                status.put("attachGuid", existing.getAttachGuid());
            }
        }
        Map<String, Object> args = new HashMap<>();
        args.put("result", status);
        return args;
    }

    @Override
    public FrameAttachInfo getAttachInfoDetail(String attachGuid)
    {
        return CommonDao.getInstance().find(FrameAttachInfo.class, attachGuid);
    }

    @Override
    public FrameAttachInfo getAttachInfoDetail(String attachFileName, String cliengTag, String uploadUserGuid)
    {
        // Ordered newest first, so among several matching uploads the most recent one is meant to
        // be returned; unfinished chunks are excluded.
        return CommonDao.getInstance().find("select * from frame_attachinfo where attachfilename = ?"
                + " and cliengtag = ? and uploaduserguid = ?" + NOT_CHUNK + " order by uploaddatetime desc",
                FrameAttachInfo.class, attachFileName, cliengTag, uploadUserGuid);
    }

    /**
     * Example: a condition holding cliengguid "A" with sortKey "AttachFileName" and sortDir "DESC"
     * yields "select * from frame_attachinfo where 1=1 and cliengguid = ? and coalesce(finish, 1)
     * <> 0 order by attachfilename desc" with the single argument "A".
     */
    @Override
    public List<FrameAttachInfo> getAttachInfoList(FrameAttachInfo condition, String conditionSql,
            Object[] conditionArgs)
    {
        List<Object> args = new ArrayList<>();
        String sql = "select * from frame_attachinfo" + where(condition, conditionSql, conditionArgs, args);
        String sortKey = condition == null || condition.getSortKey() == null ? null
                : condition.getSortKey().toLowerCase();
        if (sortKey != null && COLUMNS.contains(sortKey)) {
            sql += " order by " + sortKey + ("desc".equalsIgnoreCase(condition.getSortDir()) ? " desc" : " asc");
        }
        else {
            sql += " order by uploaddatetime";
        }
        return CommonDao.getInstance().findList(sql, FrameAttachInfo.class, args.toArray());
    }

    /**
     * Uses the same where() as the list method, so the count matches the list length for the same
     * condition and extra SQL.
     */
    @Override
    public Integer getAttachInfoCount(FrameAttachInfo condition, String conditionSql, Object[] conditionArgs)
    {
        List<Object> args = new ArrayList<>();
        return CommonDao.getInstance().queryInt(
                "select count(*) from frame_attachinfo" + where(condition, conditionSql, conditionArgs, args),
                args.toArray());
    }

    @Override
    public List<FrameAttachInfo> getAttachInfoListByGuid(String cliengGuid)
    {
        return CommonDao.getInstance().findList("select * from frame_attachinfo where cliengguid = ?" + NOT_CHUNK
                + " order by uploaddatetime", FrameAttachInfo.class, cliengGuid);
    }

    /**
     * Loads each matching attachment's bytes into memory; an info whose content row is missing is
     * left out, so the result can be shorter than the info list.
     */
    @Override
    public List<FrameAttachStorage> getAttachList(FrameAttachInfo condition, String conditionSql,
            Object[] conditionArgs)
    {
        List<FrameAttachStorage> list = new ArrayList<>();
        for (FrameAttachInfo info : getAttachInfoList(condition, conditionSql, conditionArgs)) {
            FrameAttachStorage storage = storageOf(info);
            if (storage != null) {
                list.add(storage);
            }
        }
        return list;
    }

    /**
     * The argument may be an attachGuid or a storage guid: when no info row exists, a new info
     * holding the argument as both keys is used, so storageOf reads the content row directly and
     * the name and client fields come from that row.
     */
    @Override
    public FrameAttachStorage getAttach(String attachGuid)
    {
        FrameAttachInfo info = getAttachInfoDetail(attachGuid);
        if (info == null) {
            // 也可用内容标识（attachStorageGuid）取
            info = new FrameAttachInfo(attachGuid);
            info.setAttachStorageGuid(attachGuid);
        }
        return storageOf(info);
    }

    @Override
    public FrameAttachInfo getMd5File(String md5)
    {
        return CommonDao.getInstance().find("select * from frame_attachinfo where md5id = ?" + NOT_CHUNK
                + " order by uploaddatetime desc", FrameAttachInfo.class, md5);
    }

    /**
     * Same as a whole-file save, except that any runtime exception, including one from the
     * inserts, makes the method return null instead of throwing.
     */
    @Override
    public FrameAttachInfo addAttach(FrameAttachInfo info, InputStream content)
    {
        try {
            return save(info, readAll(content), false);
        }
        catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Updates the info row first; only when new content is given does it replace the bytes and
     * size in the storage row and then set attachlength on both the info row and the object. The
     * storage row is found through the storage guid, so every attachment sharing that content
     * after an MD5 match reads the new bytes.
     */
    @Override
    public void updateAttach(FrameAttachInfo info, InputStream content)
    {
        CommonDao.getInstance().update(info);
        if (content != null) {
            byte[] bytes = readAll(content);
            CommonDao.getInstance().execute("update frame_attachstorage set content = ?, size = ? where attachguid = ?",
                    bytes, (long) bytes.length, storageGuid(info));
            CommonDao.getInstance().execute("update frame_attachinfo set attachlength = ? where attachguid = ?",
                    (long) bytes.length, info.getAttachGuid());
            info.setAttachLength((long) bytes.length);
        }
    }

    /**
     * The storage type argument is ignored and content always goes to the database row.
     */
    @Override
    public void updateAttach(FrameAttachInfo info, InputStream content, String storageType)
    {
        updateAttach(info, content);
    }

    /**
     * Deletes every finished attachment matching the condition's column values; chunk rows are
     * never matched because where() excludes them.
     */
    @Override
    public void deleteAttach(FrameAttachInfo condition)
    {
        List<Object> args = new ArrayList<>();
        String where = where(condition, null, null, args);
        // A null condition, or one with no non-null known column, produces no arguments and
        // deletes nothing, rather than deleting every attachment.
        if (args.isEmpty()) {
            return;
        }
        List<FrameAttachInfo> list = CommonDao.getInstance().findList("select * from frame_attachinfo" + where,
                FrameAttachInfo.class, args.toArray());
        for (FrameAttachInfo info : list) {
            delete(info);
        }
        // When exactly one row was deleted and the caller left the name unset, that row's name is
        // written back into the condition for the caller to read.
        if (list.size() == 1 && condition.getAttachFileName() == null) {
            condition.setAttachFileName(list.get(0).getAttachFileName());
        }
    }

    @Override
    public void deleteAttachByAttachGuid(String attachGuid)
    {
        if (!isBlank(attachGuid)) {
            deleteAttach(new FrameAttachInfo(attachGuid));
        }
    }

    @Override
    public void deleteAttachByGuid(String cliengGuid)
    {
        if (!isBlank(cliengGuid)) {
            FrameAttachInfo condition = new FrameAttachInfo();
            condition.setCliengGuid(cliengGuid);
            deleteAttach(condition);
        }
    }

    /**
     * Appends attachGuid as a query parameter, using "&" when the configured URL already contains
     * "?"; for example "/down?x=1" becomes "/down?x=1&attachGuid=" followed by the storage guid,
     * and a null URL gives a result starting with "?attachGuid=".
     */
    @Override
    public String getAttachDownPath(FrameAttachInfo info)
    {
        String url = ConfigUtil.DOWNLOADURL == null ? "" : ConfigUtil.DOWNLOADURL;
        return url + (url.indexOf('?') >= 0 ? "&" : "?") + "attachGuid=" + info.getAttachStorageGuid();
    }

    /**
     * With no pending chunks and a finished file of the same MD5, the new info row points at that
     * file's storage row, copies its length and writes no bytes. Otherwise chunks are read in
     * block order, each deleted right after its bytes are copied, and the concatenation is saved
     * as one file; with no chunks and no match, an empty file is saved.
     */
    @Override
    public FrameAttachInfo completeMultipartUpload(FrameAttachInfo info)
    {
        // Only rows explicitly marked finish = 0 for this upload count as chunks; sorting by
        // fileblocksqno fixes the merge order, so blocks 0, 1 and 2 are joined in that order
        // whatever order they arrived in.
        List<FrameAttachInfo> chunks = isBlank(info.getUploadGuid()) ? new ArrayList<>()
                : CommonDao.getInstance().findList("select * from frame_attachinfo where uploadguid = ?"
                        + " and finish = 0 order by fileblocksqno", FrameAttachInfo.class, info.getUploadGuid());
        if (chunks.isEmpty()) {
            FrameAttachInfo existing = isBlank(info.getMd5ID()) ? null : getMd5File(info.getMd5ID());
            if (existing != null) {
                // 秒传：新附件共用已有内容
                prepare(info, false);
                info.setAttachStorageGuid(storageGuid(existing));
                info.setAttachLength(existing.getAttachLength());
                CommonDao.getInstance().insert(info);
                return info;
            }
        }
        ByteArrayOutputStream merged = new ByteArrayOutputStream();
        for (FrameAttachInfo chunk : chunks) {
            // Each chunk was saved with its own key as storage key, so storageOf finds its bytes
            // by that key.
            merged.writeBytes(readAll(storageOf(chunk).getContent()));
            delete(chunk);
        }
        // Clears any length the caller set so that save records the merged byte count.
        info.setAttachLength(null);
        return save(info, merged.toByteArray(), false);
    }

    /**
     * 保存整个文件：补上标识、时间、长度，写信息与内容
     */
    private FrameAttachInfo save(FrameAttachInfo info, byte[] content, boolean chunk)
    {
        // prepare must run first so the storage key used by the content insert below is set.
        prepare(info, chunk);
        // A length the caller already set is kept; otherwise the byte count is used.
        if (info.getAttachLength() == null) {
            info.setAttachLength((long) content.length);
        }
        CommonDao.getInstance().insert(info);
        // The content row stores the MIME type, not the extension that prepare leaves in
        // contenttype.
        CommonDao.getInstance().execute("insert into frame_attachstorage (attachguid, attachfilename, contenttype,"
                + " content, size, cliengguid, cliengtag, customerfilepath) values (?, ?, ?, ?, ?, ?, ?, ?)",
                info.getAttachStorageGuid(), info.getAttachFileName(), mimeType(info), content, (long) content.length,
                info.getCliengGuid(), info.getCliengTag(), info.getCustomerFilePath());
        return info;
    }

    /**
     * A blank attachGuid takes the storage guid if one is present, else a random UUID, and a blank
     * storage guid then takes the attachGuid, so both keys are always set afterwards. finish
     * becomes 1 for whole files and 0 for chunks.
     */
    private void prepare(FrameAttachInfo info, boolean chunk)
    {
        if (isBlank(info.getAttachGuid())) {
            info.setAttachGuid(isBlank(info.getAttachStorageGuid()) ? UUID.randomUUID().toString()
                    : info.getAttachStorageGuid());
        }
        if (isBlank(info.getAttachStorageGuid())) {
            info.setAttachStorageGuid(info.getAttachGuid());
        }
        if (info.getUploadDateTime() == null) {
            info.setUploadDateTime(new Date());
        }
        info.setFinish(!chunk);
        info.setAttachConnectionStringName(CONNECTION_NAME);
        // contenttype 存扩展名（带点），MIME 类型存 webcontenttype
        String type = info.getContentType();
        // A type without a leading dot is taken as a MIME type: it moves to webContentType unless
        // one is already set, and contentType becomes the name's last extension, so
        // "application/pdf" with "a.b.pdf" gives ".pdf", while a name without a dot leaves
        // contentType null.
        if (!isBlank(type) && !type.startsWith(".")) {
            if (isBlank(info.getWebContentType())) {
                info.setWebContentType(type);
            }
            String name = info.getAttachFileName();
            info.setContentType(name != null && name.contains(".") ? name.substring(name.lastIndexOf('.')) : null);
        }
    }

    /**
     * The info row is deleted first so the reference count below no longer includes it; the
     * content row goes only when no other info row points at the same storage guid.
     */
    private void delete(FrameAttachInfo info)
    {
        CommonDao.getInstance().deleteByKey(FrameAttachInfo.class, info.getAttachGuid());
        String storageGuid = storageGuid(info);
        // 内容可能被秒传的附件共用
        if (CommonDao.getInstance().queryInt("select count(*) from frame_attachinfo where attachstorageguid = ?",
                storageGuid) == 0) {
            CommonDao.getInstance().execute("delete from frame_attachstorage where attachguid = ?", storageGuid);
        }
    }

    /**
     * Returns null when no content row exists. The info's name, client guid and tag win over the
     * row's copies, while the row's MIME type wins over the info's.
     */
    private FrameAttachStorage storageOf(FrameAttachInfo info)
    {
        Record row = CommonDao.getInstance().find("select * from frame_attachstorage where attachguid = ?",
                Record.class, storageGuid(info));
        if (row == null) {
            return null;
        }
        FrameAttachStorage storage = new FrameAttachStorage();
        storage.setAttachGuid(row.getStr("attachguid"));
        storage.setAttachFileName(info.getAttachFileName() != null ? info.getAttachFileName()
                : row.getStr("attachfilename"));
        storage.setContentType(row.getStr("contenttype") != null ? row.getStr("contenttype") : mimeType(info));
        storage.setSize(row.getLong("size"));
        storage.setCliengGuid(info.getCliengGuid() != null ? info.getCliengGuid() : row.getStr("cliengguid"));
        storage.setCliengTag(info.getCliengTag() != null ? info.getCliengTag() : row.getStr("cliengtag"));
        storage.setAttachConnectionStringName(CONNECTION_NAME);
        storage.setContent(new ByteArrayInputStream(bytesOf(row.get("content"))));
        return storage;
    }

    /**
     * Accepts the forms a driver may return for the content column: null gives an empty array, a
     * byte array is used as is, a Blob is read whole from offset 1, a stream is read to the end,
     * and any other type raises IllegalStateException.
     */
    private static byte[] bytesOf(Object value)
    {
        if (value == null) {
            return new byte[0];
        }
        if (value instanceof byte[]) {
            return (byte[]) value;
        }
        if (value instanceof Blob) {
            try {
                Blob blob = (Blob) value;
                return blob.getBytes(1, (int) blob.length());
            }
            catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        if (value instanceof InputStream) {
            return readAll((InputStream) value);
        }
        throw new IllegalStateException("unexpected content type " + value.getClass());
    }

    /**
     * The storage key falls back to the attachment key, the same rule prepare applies, so rows
     * without a separate storage key still resolve.
     */
    private static String storageGuid(FrameAttachInfo info)
    {
        return isBlank(info.getAttachStorageGuid()) ? info.getAttachGuid() : info.getAttachStorageGuid();
    }

    /**
     * 内容的 MIME 类型：webContentType 优先
     */
    private static String mimeType(FrameAttachInfo info)
    {
        return isBlank(info.getWebContentType()) ? info.getContentType() : info.getWebContentType();
    }

    /**
     * 条件对象中已设置的列（精确匹配）加追加条件
     */
    private static String where(FrameAttachInfo condition, String conditionSql, Object[] conditionArgs,
            List<Object> args)
    {
        // Starting with "1=1" lets every filter be appended with " and", however many come before
        // it.
        StringBuilder sql = new StringBuilder(" where 1=1");
        if (condition != null) {
            // Reads the entity's column values as map entries; values are bound as parameters, and
            // only allow-listed names are written into the SQL text.
            for (Map.Entry<String, Object> entry : condition.entrySet()) {
                String column = entry.getKey().toLowerCase();
                if (entry.getValue() != null && COLUMNS.contains(column)) {
                    sql.append(" and ").append(column).append(" = ?");
                    args.add(entry.getValue());
                }
            }
        }
        // A null finish counts as finished through coalesce, so only rows explicitly marked 0 are
        // hidden from list, count and delete.
        sql.append(NOT_CHUNK);
        // The extra SQL is appended verbatim after the chunk filter, so it must continue the where
        // clause, for example "and cliengtag = ?", and its arguments follow the column arguments
        // in order.
        if (conditionSql != null && !conditionSql.trim().isEmpty()) {
            sql.append(' ').append(conditionSql);
            if (conditionArgs != null) {
                args.addAll(Arrays.asList(conditionArgs));
            }
        }
        return sql.toString();
    }

    private static byte[] readAll(InputStream in)
    {
        // A null stream counts as empty content rather than an error.
        return in == null ? new byte[0] : FileManagerUtil.getContentFromInputStream(in);
    }

    private static boolean isBlank(String s)
    {
        // Whitespace-only strings count as blank, so a key made of spaces is replaced just like a
        // missing one.
        return s == null || s.trim().isEmpty();
    }
}
