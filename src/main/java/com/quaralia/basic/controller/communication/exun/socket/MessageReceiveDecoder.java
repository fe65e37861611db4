/*
 * Atmosphere decoder that turns each websocket text frame into a MessageReceive with fastjson. It
 * returns null for frames that parse to nothing and for frames carrying toUserGuid.
 */
package com.quaralia.basic.controller.communication.exun.socket;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.atmosphere.config.managed.Decoder;

/**
 * 把 websocket 文本帧（JSON）解析为 {@link MessageReceive}
 */
public class MessageReceiveDecoder implements Decoder<String, MessageReceive>
{
    @Override
    public MessageReceive decode(String text)
    {
        JSONObject json = JSON.parseObject(text);
        // 推给浏览器的消息（带 toUserGuid）广播时也经过本解码器：不当作收到的消息，免得再存再推
        return json == null || json.containsKey("toUserGuid") ? null : json.toJavaObject(MessageReceive.class);
    }
}
