/*
 * Transforms or checks user input for HTML output: entity escaping, jsoup allow-list cleaning with
 * two rich-text profiles, a regex check for values placed in HTML attributes, and code-point-aware
 * masking of sensitive values. getValidInput applies the requested transformations in argument
 * order. validateInput rejects by throwing ParamCheckException. getDesensitizedInput chooses a
 * mask layout per sensitive type.
 */
package com.quaralia.core.utils.security;

import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;

import com.quaralia.core.exception.paramcheck.ParamCheckException;
import com.quaralia.core.utils.security.desensitized.SensitiveTypeEnum;
import com.quaralia.core.utils.security.validate.Validate;

/**
 * 输出转义、富文本清洗、属性值校验与数据脱敏
 */
public class SafeUtil
{
    /**
     * jsoup needs a base URI to resolve links while cleaning; with preserveRelativeLinks set,
     * relative URLs are kept as written instead of being made absolute against it.
     */
    private static final String BASE_URI = "http://localhost/";

    /**
     * Relaxed tag set plus font, hr and center, with style, class and align on every tag and data:
     * URLs accepted in img src.
     */
    private static final Safelist EDITOR = Safelist.relaxed().addTags("font", "hr", "center")
            .addAttributes(":all", "style", "class", "align").addAttributes("font", "color", "size", "face")
            .addProtocols("img", "src", "data").preserveRelativeLinks(true);

    /**
     * Narrower profile: basic formatting and images, with style and class on any tag and data:
     * URLs in img src.
     */
    private static final Safelist EXUN = Safelist.basicWithImages().addAttributes(":all", "style", "class")
            .addProtocols("img", "src", "data").preserveRelativeLinks(true);

    /** 在 HTML 属性中不安全的内容：标签起始、脚本协议、事件属性、CSS 表达式（引号允许，JSON 会用到） */
    private static final Pattern UNSAFE_ATTRIBUTE = Pattern.compile("<\\s*[a-zA-Z!/?]"
            + "|(javascript|vbscript|livescript)\\s*:"
            + "|\\bon(abort|blur|change|click|contextmenu|copy|cut|dblclick|drag\\w*|drop|error|focus\\w*|hashchange"
            + "|input|invalid|key\\w*|load|message|mouse\\w*|paste|pointer\\w*|reset|resize|scroll|select|submit"
            + "|toggle|touch\\w*|unload|wheel|animation\\w*|transition\\w*|begin|end|show|play\\w*|pause|beforeunload)"
            + "\\s*=|expression\\s*\\(", Pattern.CASE_INSENSITIVE);

    /**
     * 按类型依次处理字符串；非字符串原样返回
     */
    public static Object getValidInput(Object input, Validate.ValidateType... types)
    {
        // Non-strings, including null, pass through untouched; an empty types array also returns
        // the input unchanged.
        if (!(input instanceof String) || types == null) {
            return input;
        }
        String value = (String) input;
        // Types apply in the given order, so HTML followed by EDITOR escapes first and the cleaner
        // then sees only text; other types are ignored.
        for (Validate.ValidateType type : types) {
            if (type == Validate.ValidateType.HTML) {
                value = escapeHtml(value);
            }
            else if (type == Validate.ValidateType.EDITOR) {
                value = clean(value, EDITOR);
            }
            else if (type == Validate.ValidateType.EXUN) {
                value = clean(value, EXUN);
            }
        }
        return value;
    }

    /**
     * 校验值放入 HTML 属性是否安全，不安全时抛出 ParamCheckException
     */
    public static void validateInput(Object input, Validate.ValidateType type)
    {
        if (input == null) {
            return;
        }
        String value = input.toString();
        // Uses find, not matches, so a forbidden fragment anywhere fails: a value containing
        // onclick= is rejected, while plain quotes are accepted.
        if (UNSAFE_ATTRIBUTE.matcher(value).find()) {
            throw new ParamCheckException("您输入的" + value + "不满足html属性规则的校验!");
        }
    }

    /**
     * 脱敏；type 为 null 时原样返回
     */
    public static String getDesensitizedInput(String input, SensitiveTypeEnum type)
    {
        // Empty input is returned as is, since there is nothing to mask.
        if (input == null || type == null || input.isEmpty()) {
            return input;
        }
        switch (type) {
            case MOBILE_PHONE:
                // Mobile numbers keep the first 3 and last 4 characters: 13812345678 becomes
                // 138****5678.
                return mask(input, 3, 4);
            case ID_CARD:
                // ID numbers keep the same 3 and 4, so an 18-character number shows 11 asterisks.
                return mask(input, 3, 4);
            case LOGINID:
                // Login ids keep the first and last character: admin becomes a***n.
                return mask(input, 1, 1);
            case EMAIL:
                int at = input.indexOf('@');
                // Only the part before @ is masked, keeping its first character, so a local part
                // alice becomes a**** and the domain is kept; with no @ after index 0, the whole
                // value is masked the same way.
                return at > 0 ? mask(input.substring(0, at), 1, 0) + input.substring(at) : mask(input, 1, 0);
            case CHINESE_NAME:
                // Names keep only the first character, so a three-character name shows two
                // asterisks.
                return mask(input, 1, 0);
            default:
                return input;
        }
    }

    /**
     * 保留前 start 位和后 end 位，其余替换为 *；太短时只保留首位
     */
    private static String mask(String s, int start, int end)
    {
        // Counting code points keeps surrogate pairs whole, so a character outside the BMP is
        // masked as a single *.
        int length = s.codePointCount(0, s.length());
        // When the kept parts would cover the whole value, only the first code point stays: with 3
        // and 4, 12345 becomes 1****; a single code point becomes * because start drops to 0.
        if (length <= start + end) {
            start = Math.min(1, length - 1);
            end = 0;
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (int cp : s.codePoints().toArray()) {
            if (i < start || i >= length - end) {
                sb.appendCodePoint(cp);
            }
            else {
                sb.append('*');
            }
            i++;
        }
        return sb.toString();
    }

    private static String escapeHtml(String s)
    {
        // Escapes the five characters significant in HTML text and quoted attributes, using the
        // numeric form &#39; for the apostrophe.
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String clean(String html, Safelist safelist)
    {
        // Pretty printing is off, so the cleaned HTML keeps the input's whitespace and layout
        // instead of being reindented.
        Document.OutputSettings settings = new Document.OutputSettings().prettyPrint(false);
        return Jsoup.clean(html, BASE_URI, safelist, settings);
    }
}
