package com.quaralia.core.utils.convert;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音（小写、无声调、无分隔），非汉字原样保留
 */
public class ChineseToPinyin
{
    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    private ChineseToPinyin()
    {
    }

    /** 全拼 */
    public static String getPingYin(String chinese)
    {
        return convert(chinese, false);
    }

    /** 拼音首字母 */
    public static String getPinYinHeadChar(String chinese)
    {
        return convert(chinese, true);
    }

    private static String convert(String chinese, boolean headOnly)
    {
        if (chinese == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : chinese.toCharArray()) {
            String[] py = null;
            try {
                py = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            }
            catch (BadHanyuPinyinOutputFormatCombination e) {
                throw new IllegalStateException(e);
            }
            if (py == null || py.length == 0) {
                sb.append(c);
            }
            else {
                sb.append(headOnly ? py[0].substring(0, 1) : py[0]);
            }
        }
        return sb.toString();
    }
}
