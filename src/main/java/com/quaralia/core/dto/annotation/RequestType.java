package com.quaralia.core.dto.annotation;

/**
 * HTTP 请求方式
 */
public enum RequestType
{
    GET,
    POST
}
