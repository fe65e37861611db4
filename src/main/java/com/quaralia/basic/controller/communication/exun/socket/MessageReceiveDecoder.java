package com.quaralia.basic.controller.communication.exun.socket;

import com.alibaba.fastjson.JSON;

import org.atmosphere.config.managed.Decoder;

/**
 * 把 websocket 文本帧（JSON）解析为 {@link MessageReceive}
 */
public class MessageReceiveDecoder implements Decoder<String, MessageReceive>
{
    @Override
    public MessageReceive decode(String text)
    {
        return JSON.parseObject(text, MessageReceive.class);
    }
}
