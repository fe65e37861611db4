package com.quaralia.core.dto;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 页面控制器的基类（request 作用域的 Spring bean）；路由在第一个阶段前填好 request、response 与 RequestContext，
 * 并在每个阶段询问 doHandler：非空即拒绝（ENCODE_AFTER 时为应答 JSON）
 */
public abstract class DtoWebRouter
{
    protected RequestContext requestContext;

    protected HttpServletRequest request;

    protected HttpServletResponse response;

    public RequestContext getRequestContext()
    {
        return requestContext;
    }

    /**
     * 阶段处理
     *
     * @return 空为通过；检查阶段非空为拒绝；ENCODE_AFTER 时为应答
     */
    public abstract String doHandler(Phase phase);

    /**
     * 每次请求（含回发）在鉴权后调用一次
     */
    public abstract void create();

    /**
     * 调用 cmd 方法之前的事务处理
     */
    public void dealTransaction(String cmd)
    {
    }
}
