/*
 * Binds a value to a login id and an action name by serializing all three into an ordered JSON
 * object. The JSON is encrypted with DataEncryptionUtil's reversible encryption and prefixed with
 * "paramsEnc". decryptAll reverses this and accepts text with or without the prefix. When the
 * decrypted text does not parse to a JSON object, it returns an empty map.
 */
package com.quaralia.core.utils.security.crypto;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.core.utils.security.DataEncryptionUtil;

/**
 * 把表格值与生成它的用户、action 绑定加密："paramsEnc" + 十六进制密文
 */
public class ParamEncryptUtil
{
    private static final String PREFIX = "paramsEnc";

    public static String encrypt(String content, String loginId, String actionName)
    {
        // The true flag keeps insertion order, so the same three values always serialize to the
        // same JSON text and the same ciphertext input.
        JSONObject json = new JSONObject(true);
        json.put("content", content);
        json.put("loginId", loginId);
        json.put("actionName", actionName);
        return PREFIX + DataEncryptionUtil.getInstanceReversible().encryption(json.toJSONString());
    }

    /**
     * 解出 content、loginId、actionName；无法解密时三者均为 null
     */
    public static Map<String, String> decryptAll(String encrypted)
    {
        Map<String, String> result = new HashMap<String, String>();
        String cipher = encrypted != null && encrypted.startsWith(PREFIX) ? encrypted.substring(PREFIX.length())
                : encrypted;
        String plain = DataEncryptionUtil.getInstanceReversible().decryption(cipher);
        JSONObject json = null;
        try {
            json = JSON.parseObject(plain);
        }
        catch (RuntimeException e) {
            json = null;
        }
        if (json != null) {
            result.put("content", json.getString("content"));
            result.put("loginId", json.getString("loginId"));
            result.put("actionName", json.getString("actionName"));
        }
        return result;
    }
}
