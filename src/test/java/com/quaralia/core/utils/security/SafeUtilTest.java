/*
 * Exercises the static input-safety helpers of SafeUtil together with RegexValidateUtil.
 * validateInput with the ATTRIBUTE rule must let JSON-shaped view data through but reject input
 * that closes a quote or a tag to add script or event handlers. getValidInput either HTML-escapes
 * text or cuts an editor fragment down to allowed tags and attributes. getDesensitizedInput masks
 * phone numbers and e-mail addresses. Each call stands alone, with no shared state between tests.
 */
package com.quaralia.core.utils.security;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.quaralia.core.exception.paramcheck.ParamCheckException;
import com.quaralia.core.utils.regex.RegexValidateUtil;
import com.quaralia.core.utils.security.desensitized.SensitiveTypeEnum;
import com.quaralia.core.utils.security.validate.Validate.ValidateType;

class SafeUtilTest
{
    @Test
    void attributeCheckAcceptsJsonViewDataAndRefusesScript()
    {
        // Quoted JSON values holding plain punctuation such as an equals sign still pass the
        // ATTRIBUTE rule.
        assertDoesNotThrow(() -> SafeUtil.validateInput(
                "{\"pageUrl\":\"9f0a\",\"epoint_user_loginid\":\"ab12\",\"online\":\"a=b\"}", ValidateType.ATTRIBUTE));
        // A less-than sign inside a quoted array element passes too, so the rule is not a bare
        // search for an angle bracket.
        assertDoesNotThrow(() -> SafeUtil.validateInput("[\"1 < 2\",3]", ValidateType.ATTRIBUTE));
        assertThrows(ParamCheckException.class,
                () -> SafeUtil.validateInput("\"><script>alert(1)</script>", ValidateType.ATTRIBUTE));
        // A closing quote followed by an on-event handler is refused even with no angle bracket at
        // all.
        assertThrows(ParamCheckException.class,
                () -> SafeUtil.validateInput("x\" onmouseover=\"alert(1)", ValidateType.ATTRIBUTE));
        // Mixed case and a space before the colon are still caught.
        assertThrows(ParamCheckException.class,
                () -> SafeUtil.validateInput("JavaScript :alert(1)", ValidateType.ATTRIBUTE));
    }

    @Test
    void outputIsEscapedOrSanitisedAndDataMasked()
    {
        // Each of <, > and & becomes its entity, in place, giving exactly this string.
        assertEquals("&lt;b&gt;R&amp;D&lt;/b&gt;", SafeUtil.getValidInput("<b>R&D</b>", ValidateType.HTML));
        // A non-String value comes back unchanged, here the Integer 12, through the overload that
        // takes an array of types.
        assertEquals(12, SafeUtil.getValidInput(12, new ValidateType[] {ValidateType.HTML }));
        String rich = (String) SafeUtil.getValidInput(
                "<p style=\"color:red\" onclick=\"x()\">hi<script>alert(1)</script><img src=\"/ctx/a.png\"></p>",
                ValidateType.EDITOR);
        // The EDITOR rule keeps the p element with its style and the img with its relative src,
        // and drops the onclick attribute and the whole script element, its text included.
        assertEquals("<p style=\"color:red\">hi<img src=\"/ctx/a.png\"></p>", rich);

        // Phone masking keeps the first three and the last four digits: 13812345678 becomes
        // 138****5678.
        assertEquals("138****5678", SafeUtil.getDesensitizedInput("13812345678", SensitiveTypeEnum.MOBILE_PHONE));
        // E-mail masking keeps the first character of the local part, stars the other seven and
        // leaves the domain as it is.
        assertEquals("z*******@x.com", SafeUtil.getDesensitizedInput("zhangsan@x.com", SensitiveTypeEnum.EMAIL));
        // Whatever the lookup returns for an unknown name, the input comes back unmasked.
        assertEquals("13812345678", SafeUtil.getDesensitizedInput("13812345678",
                SensitiveTypeEnum.getSensitiveTypeEnumByName("unknown")));
    }

    @Test
    void vtypeRulesOfVTypeDefense()
    {
        assertTrue(RegexValidateUtil.checkCellphone("13812345678"));
        // Ten digits fail where eleven pass.
        assertFalse(RegexValidateUtil.checkCellphone("1381234567"));
        assertTrue(RegexValidateUtil.checkEmail("a.b@example.com"));
        assertFalse(RegexValidateUtil.checkEmail("a.b@"));
        // An 18-character identity number ending in X passes; a plain word fails.
        assertTrue(RegexValidateUtil.checkIdentityNumber("11010519491231002X"));
        assertFalse(RegexValidateUtil.checkIdentityNumber("admin"));
        assertTrue(RegexValidateUtil.isNumber("3.14"));
        // The background pattern accepts a six-digit hex colour with a leading #.
        assertTrue(RegexValidateUtil.IMAGE_BACKGROUND_PATTERN.matcher("#1E90FF").matches());
    }
}
