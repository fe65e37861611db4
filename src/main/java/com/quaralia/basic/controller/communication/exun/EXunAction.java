/*
 * Request-scoped REST controller that exposes the endpoints inherited from EXunBaseAction. Its
 * upload passes the current servlet request, together with the session id, to the inherited
 * upload.
 */
package com.quaralia.basic.controller.communication.exun;

import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.web.bind.annotation.RestController;

/**
 * 企信页面：EXunBaseAction 的各接口
 */
@Scope("request")
@RestController("exunaction")
public class EXunAction extends EXunBaseAction
{
    /**
     * 把本次（multipart）请求中的文件发到会话
     */
    public Map<String, Object> uploadFile(String sessionid)
    {
        return uploadFile(sessionid, getRequestContext().getReq());
    }
}
