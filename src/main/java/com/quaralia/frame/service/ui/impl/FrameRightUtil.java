/*
 * Decides whether a UI object is visible to a user from its frame_right grant rows, and copies
 * image blobs from a table onto disk under the deployed web directory. roles turns a role string
 * into a list, grantCondition builds the SQL predicate over allowtype and allowto and appends its
 * bind values, and isGranted and isOpenOrGranted run count queries with that predicate. The UI,
 * portal and web desktop services call these once per object. imagePath is separate and only
 * touches the file system when asked to write.
 */
package com.quaralia.frame.service.ui.impl;

import com.quaralia.core.dao.CommonDao;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import com.quaralia.core.utils.classpath.ClassPathUtil;

/**
 * 界面各对象（模块、界面、门户、应用模块、服务方法）的授权（Frame_Right：ObjectGuid 授给 AllowType
 * User/Ou/Role/All 的 AllowTo），以及把库中图片写到 Web 目录
 */
public final class FrameRightUtil
{
    /**
     * All members are static, so instances are never needed.
     */
    private FrameRightUtil()
    {
    }

    /** "r1;r2;" -> [r1, r2] */
    public static List<String> roles(String userRoles)
    {
        // Both ';' and ',' separate entries, and blank pieces from trailing or doubled separators
        // are dropped, so "r1; r2,," gives [r1, r2]; null gives an empty list.
        List<String> list = new ArrayList<>();
        if (userRoles != null) {
            for (String r : userRoles.split("[;,]")) {
                if (!r.isBlank()) {
                    list.add(r.trim());
                }
            }
        }
        return list;
    }

    /** 授权条件（列 allowtype/allowto），参数追加到 params */
    public static String grantCondition(String userGuid, String ouGuid, String baseOuGuid, List<String> roleGuids,
            List<Object> params)
    {
        // The parenthesis opened here is closed on return, so the alternatives can be ANDed into a
        // larger WHERE clause without precedence trouble; rows with allowtype 'All' match every
        // user.
        StringBuilder sql = new StringBuilder("(allowtype = 'All'");
        if (userGuid != null) {
            sql.append(" or (allowtype = 'User' and allowto = ?)");
            // Values are appended in the same order their placeholders are written, so params must
            // already hold the values for any placeholders that precede this condition.
            params.add(userGuid);
        }
        List<String> ous = new ArrayList<>();
        // Null or blank OU guids are skipped so an empty IN list is never produced; ouGuid "A"
        // with baseOuGuid null gives "allowto in (?)" and one added param.
        for (String ou : Arrays.asList(ouGuid, baseOuGuid)) {
            if (ou != null && !ou.isBlank()) {
                ous.add(ou);
            }
        }
        if (!ous.isEmpty()) {
            sql.append(" or (allowtype = 'Ou' and allowto in (").append(marks(ous.size())).append("))");
            params.addAll(ous);
        }
        if (roleGuids != null && !roleGuids.isEmpty()) {
            sql.append(" or (allowtype = 'Role' and allowto in (").append(marks(roleGuids.size())).append("))");
            params.addAll(roleGuids);
        }
        return sql.append(")").toString();
    }

    /**
     * Joins n question marks with ", ", e.g. 3 gives "?, ?, ?" and 0 gives an empty string.
     */
    static String marks(int n)
    {
        return String.join(", ", java.util.Collections.nCopies(n, "?"));
    }

    /** 对象是否授给了该用户 */
    public static boolean isGranted(String objectGuid, String userGuid, String ouGuid, String baseOuGuid,
            List<String> roleGuids)
    {
        List<Object> params = new ArrayList<>();
        // objectGuid goes in first because its placeholder comes before the grant condition in the
        // query.
        params.add(objectGuid);
        String cond = grantCondition(userGuid, ouGuid, baseOuGuid, roleGuids, params);
        return CommonDao.getInstance().queryInt("select count(*) from frame_right where objectguid = ? and " + cond,
                params.toArray()) > 0;
    }

    /** 没有任何授权的对象对所有人开放，否则按授权 */
    public static boolean isOpenOrGranted(String objectGuid, String userGuid, String ouGuid, String baseOuGuid,
            List<String> roleGuids)
    {
        // An object with no frame_right rows at all is open to everyone; only when rows exist does
        // the short-circuit run the user-specific second query.
        return CommonDao.getInstance().queryInt("select count(*) from frame_right where objectguid = ?", objectGuid) == 0
                || isGranted(objectGuid, userGuid, ouGuid, baseOuGuid, roleGuids);
    }

    /**
     * 把表中的图片写到 Web 目录的 epointtemp/frameui 下，返回相对路径；无图片类型时为空串。
     * write 为 true 时在文件不存在或早于 updateTime 时写出。
     */
    public static String imagePath(String table, String keyColumn, String blobColumn, String key, String contentType,
            boolean write, Date updateTime)
    {
        // Without a key or content type there is no image to locate, so an empty path is returned
        // before any disk access.
        if (key == null || contentType == null || contentType.isBlank()) {
            return "";
        }
        // The extension is the subtype after the last '/', with non-alphanumerics removed:
        // "image/png" gives "png", "image/svg+xml" gives "svgxml".
        String ext = contentType.substring(contentType.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9]", "");
        // The key keeps only letters, digits, '_' and '-', so the file name cannot leave the
        // target folder; key "ab-1", column logoimage and png give
        // "epointtemp/frameui/ab-1_logoimage.png".
        String path = "epointtemp/frameui/" + key.replaceAll("[^A-Za-z0-9_-]", "") + "_" + blobColumn + "." + ext;
        if (write) {
            File file = new File(ClassPathUtil.getDeployWarPath() + path);
            // The file is rewritten when missing or when its modification time is before
            // updateTime; with a null updateTime an existing file is kept.
            if (!file.exists() || (updateTime != null && file.lastModified() < updateTime.getTime())) {
                byte[] content = CommonDao.getInstance().find("select " + blobColumn + " from " + table + " where "
                        + keyColumn + " = ?", byte[].class, key);
                // When the query yields null, an empty string is returned instead of the path, and
                // nothing is written.
                if (content == null) {
                    return "";
                }
                try {
                    // Parent folders are created first because Files.write does not create them.
                    file.getParentFile().mkdirs();
                    Files.write(file.toPath(), content);
                }
                catch (IOException e) {
                    // The IOException is wrapped unchecked so callers need not declare it.
                    throw new IllegalStateException(e);
                }
            }
        }
        // The path is relative to the web root; with write false it is returned without checking
        // that the file exists.
        return path;
    }
}
