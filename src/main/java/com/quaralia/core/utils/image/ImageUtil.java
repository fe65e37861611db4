package com.quaralia.core.utils.image;

import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

/**
 * 图片工具
 */
public class ImageUtil
{
    /**
     * 图片 MIME 类型对应的扩展名（带点），如 image/jpeg 得 .jpg；无法识别时为 .jpg
     */
    public static String getImgSuffix(String contentType)
    {
        if (contentType == null) {
            return ".jpg";
        }
        String type = contentType.split(";")[0].trim().toLowerCase();
        if ("image/jpeg".equals(type) || "image/jpg".equals(type) || "image/pjpeg".equals(type)) {
            return ".jpg";
        }
        Iterator<ImageReader> readers = ImageIO.getImageReadersByMIMEType(type);
        if (readers.hasNext()) {
            String[] suffixes = readers.next().getOriginatingProvider().getFileSuffixes();
            if (suffixes != null && suffixes.length > 0 && !suffixes[0].isEmpty()) {
                return "." + suffixes[0].toLowerCase();
            }
        }
        return ".jpg";
    }
}
