/*
 * Runs the password-change flows as another user. Each password is encrypted the way the page does
 * it, with the server's SM2 public key, so the server has to decrypt it before checking. The
 * user's current hash is saved first and written back in finally, so the changes made here do not
 * carry over into other tests. The steps depend on their order: the password history and the
 * modify log checks count the changes made earlier in the same method.
 */
package com.quaralia.basic.controller.sysconf.personalset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.basic.message.MessageWebTest;
import com.quaralia.core.dao.CommonDao;
import com.quaralia.core.utils.security.crypto.sm.sm2.SM2ClientUtil;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.junit.jupiter.api.Test;

/**
 * 修改密码：复杂度、原密码错误计次、改成功后记入历史、强制修改页保存与跳过，以张三身份，结束时还原密码
 */
class MyPasswordModifyTest extends MessageWebTest
{
    private static final String BEAN = "mypasswordmodifyaction";

    /** 页面用公钥加密密码 */
    private static String sm2(String plain) throws Exception
    {
        // Builds the SM2 public key from the named curve's domain parameters and the server's
        // hex-encoded point, then encrypts in C1C3C2 order. A random value is used, so the same
        // password gives a different hex string on each call.
        X9ECParameters curve = GMNamedCurves.getByName("sm2p256v1");
        ECPublicKeyParameters key = new ECPublicKeyParameters(curve.getCurve().decodePoint(
                HexFormat.of().parseHex(SM2ClientUtil.getInstance().getSm2PubKey())),
                new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(), curve.getH()));
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(key));
        byte[] data = plain.getBytes(StandardCharsets.UTF_8);
        return HexFormat.of().formatHex(engine.processBlock(data, 0, data.length));
    }

    private JSONObject sure(String oldPwd, String newPwd) throws Exception
    {
        // Posts the old password, the new one and its confirmation, each encrypted separately.
        return postAs("zhangsan", BEAN, "sure", "[]", text("txtOldPsd", sm2(oldPwd)), text("txtNewPsd", sm2(newPwd)),
                text("txtNewPsdCon", sm2(newPwd)));
    }

    @Test
    void complexityWrongOldPasswordChangeForcedPageAndSkip() throws Exception
    {
        CommonDao dao = CommonDao.getInstance();
        String hash = dao.queryString("select password from frame_user where userguid = 'user-zhangsan'");
        try {
            // This user is flagged for a forced password change.
            assertEquals("{\"fouceEdit\":true}", postAs("zhangsan", BEAN, "getPwdRuleUrl", "[]").getString("result"));
            // A three-letter password fails the complexity rule, and the rule text is returned as
            // the message.
            assertEquals("默认长度不小于8位，且拥有小写、大写字母、数字、特殊字符", custom(postAs("zhangsan", BEAN,
                    "checkPasswordComplex", "[\"" + sm2("abc") + "\"]"), "msg"));
            // The password can also come in the query string, with a null argument in the array.
            assertEquals("success", custom(postAs("zhangsan", BEAN, "checkPasswordComplex?password=" + sm2("Good@Pass9"),
                    "[null]"), "success"));

            // The first wrong old password leaves 4 attempts in the message.
            assertEquals("原密码输入有误,还剩4次机会，超过次数会锁定账号", custom(sure("Wrong@123", "Good@Pass9"), "msg"));
            assertEquals("修改成功，下次登录请使用新密码", custom(sure("User@123", "Good@Pass9"), "msg"));
            // A successful change replaces the hash and clears the user's rows in the password
            // edit status table.
            assertNotEquals(hash, dao.queryString("select password from frame_user where userguid = 'user-zhangsan'"));
            assertEquals(0, dao.queryInt("select count(*) from frame_user_pwdeditstatus where loginid = 'zhangsan'"));
            // The old password here is wrong, yet the history message is returned, so reuse of a
            // recent password is checked before the old password.
            assertEquals("新密码在最近5次修改密码时已经使用过，不能再次使用", custom(sure("Xyz@98765", "Good@Pass9"),
                    "msg"));

            // The forced-change page passes both passwords as query parameters with neededit=1.
            JSONObject forced = postAs("zhangsan", BEAN, "saveModify?neededit=1&oldPwd=" + sm2("Good@Pass9")
                    + "&newPwd=" + sm2("Next@Pass8"), "[]");
            assertEquals("修改成功", custom(forced, "msg"));
            // Two entries in the modify log: the change through sure and this forced change.
            assertEquals(2, dao.queryInt("select count(*) from frame_user_pwdmodifylog where userguid = 'user-zhangsan'"));
            // Skipping the change redirects to uri with the remaining parameters appended:
            // uri=/main.html plus a=1 gives /main.html?a=1.
            assertEquals("/main.html?a=1", custom(postAs("zhangsan", BEAN, "notModify?uri=/main.html&a=1", "[]"), "url"));
        }
        finally {
            // Writes the saved hash back even when an assertion above failed.
            dao.execute("update frame_user set password = ? where userguid = 'user-zhangsan'", hash);
        }
    }
}
