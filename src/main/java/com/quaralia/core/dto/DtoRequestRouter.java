/*
 * Entry point for page-controller requests: it resolves the named request-scoped controller bean,
 * builds a RequestContext from the submitted form fields and runs the page lifecycle phase by
 * phase, firing each Phase through EpointWatchManager. The cmd method is invoked reflectively only
 * on postbacks that are not page_Refresh and do not target a single component. All work runs
 * between EpointFrameDsManager.begin and close, with commit after the lifecycle and rollback on
 * any exception. writeError then maps the exception to an HTTP status and a JSON body.
 */
package com.quaralia.core.dto;

import com.alibaba.fastjson.JSON;
import com.quaralia.core.EpointFrameDsManager;
import com.quaralia.core.dto.phase.PhaseEvent;
import com.quaralia.core.dto.util.ELUtil;
import com.quaralia.core.exception.paramcheck.ParamCheckException;
import com.quaralia.core.exception.security.SecurityInterceptException;
import com.quaralia.core.exception.security.TooManyRequestsException;
import com.quaralia.core.exception.servlet.ResourceNotFoundException;
import com.quaralia.core.utils.web.WebUtil;
import com.quaralia.core.watch.EpointWatchManager;

import java.beans.Introspector;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.util.ClassUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.support.RequestContextUtils;

/**
 * 页面控制器的路由：处理 /rest/{bean}/{cmd}?isCommondto=true，按阶段运行生命周期并写出 JSON 应答
 */
@RestController
public class DtoRequestRouter
{
    private static final Logger log = LoggerFactory.getLogger(DtoRequestRouter.class);

    /** EncodeDefense 已完成输出时返回的标记 */
    private static final String MARKER = "epoint_personalized_epoint";

    /**
     * 按名称从处理本请求的 Spring 容器取 bean（request 作用域的控制器取本请求的实例）；没有时为 null
     */
    public static Object getBean(HttpServletRequest req, String name)
    {
        // Gives null both when no web application context is bound to the request and when no bean
        // has that name; handle turns either case into a 404.
        ApplicationContext context = RequestContextUtils.findWebApplicationContext(req);
        return context != null && context.containsBean(name) ? context.getBean(name) : null;
    }

    /**
     * Only requests carrying isCommondto=true match; cmd falls back from the path segment to the
     * cmd parameter and then to page_Load, so a bare /{bean} is a first page load.
     */
    @RequestMapping(value = {"/{bean}/{cmd}", "/{bean}" }, params = "isCommondto=true")
    public void handle(@PathVariable("bean") String bean, @PathVariable(value = "cmd", required = false) String cmd,
            HttpServletRequest req, HttpServletResponse res)
    {
        if (cmd == null || cmd.isEmpty()) {
            cmd = req.getParameter("cmd");
        }
        if (cmd == null || cmd.trim().isEmpty()) {
            cmd = "page_Load";
        }
        // begun keeps rollback and close from running when the failure happens before begin, for
        // example on an unknown bean.
        boolean begun = false;
        try {
            Object obj = getBean(req, bean);
            // A bean that exists but is not a DtoWebRouter is also reported as not found, so only
            // DtoWebRouter beans are routed here.
            if (!(obj instanceof DtoWebRouter)) {
                throw new ResourceNotFoundException("找不到页面控制器：" + bean);
            }
            DtoWebRouter router = (DtoWebRouter) obj;
            // multipart 提交解析一次，之后各处拿到的都是 MultipartRequest
            HttpServletRequest request = WebUtil.getMultipartRequest(req);
            RequestContext context = new RequestContext(request, res, bean, cmd);
            context.setRouter(router);
            // The controller's fields are filled before the first phase fires, so they are set
            // from the first phase on.
            router.requestContext = context;
            router.request = request;
            router.response = res;
            EpointFrameDsManager.begin(request);
            begun = true;
            String body = run(router, context);
            EpointFrameDsManager.commit();
            // A listener may already have committed the response; the body is then dropped instead
            // of being written over it.
            if (body != null && !res.isCommitted()) {
                write(res, HttpServletResponse.SC_OK, body);
            }
        }
        catch (Exception e) {
            // A failure in run or in commit rolls back before the error response is written.
            if (begun) {
                EpointFrameDsManager.rollback();
            }
            writeError(res, e);
        }
        finally {
            if (begun) {
                EpointFrameDsManager.close();
            }
        }
    }

    /**
     * 生命周期；返回应答正文，已自行应答（文件、非 ajax 跳转）时为 null
     */
    private static String run(DtoWebRouter router, RequestContext context)
    {
        // RESTOREVIEW_AFTER fires before create, so its listeners can mark the request complete or
        // set status 307 before the controller does any work.
        fire(Phase.RESTOREVIEW_AFTER, router, context);
        if (context.isRequestComplete()) {
            return null;
        }
        // On 307 the result, carrying status code and url, is returned at once, and create, decode
        // and the cmd call are skipped.
        if (context.getResult().getStatus().getCode() == HttpServletResponse.SC_TEMPORARY_REDIRECT) {
            return context.getResult().toJson();
        }
        router.create();
        fire(Phase.DECODE_BEFORE, router, context);
        // Every submitted component binds its posted value into the controller before the cmd
        // method runs.
        for (Component item : context.getComponents()) {
            ((View) item).decode(context);
        }
        fire(Phase.DECODE_AFTER, router, context);
        fire(Phase.INVOKEAPPLICATION_BEFORE, router, context);
        String cmd = context.getCmd();
        // page_Load (any case) and page_Refresh only re-render, and when a component's action
        // equals cmd only that component is encoded, so in these cases no cmd method is called.
        if (context.isPostBack() && !"page_Refresh".equalsIgnoreCase(cmd) && context.getSecondRequestComp() == null) {
            router.dealTransaction(cmd);
            // Missing params become an empty array; whatever ELUtil.invoke returns is stored as
            // the result field of the response.
            Object[] params = context.getMethodParams() == null ? new Object[0] : context.getMethodParams();
            context.getResult().setResult(ELUtil.invoke(router, cmd, params, true));
        }
        fire(Phase.INVOKEAPPLICATION_AFTER, router, context);
        if (context.isRequestComplete()) {
            return null;
        }
        String encoded = fire(Phase.ENCODE_BEFORE, router, context);
        // If the ENCODE_BEFORE listeners return text ending in MARKER, component encoding is
        // skipped; otherwise each component from getEncodeComponents adds one control.
        if (encoded == null || !encoded.endsWith(MARKER)) {
            for (Component item : context.getEncodeComponents()) {
                context.getResult().getControls().add(item.encode(context));
            }
        }
        putExtValues(router, context);
        Map<String, Object> viewData = new LinkedHashMap<>();
        // View data goes last, as the hidden control with a JSON string value; RequestContext
        // reads it back from the next commonDto.
        viewData.put("id", RequestContext.VIEWDATA_ID);
        viewData.put("value", JSON.toJSONString(context.getCommonViewdata()));
        context.getResult().getControls().add(viewData);
        String body = fire(Phase.ENCODE_AFTER, router, context);
        // A non-blank ENCODE_AFTER return replaces the whole body; otherwise the collected
        // DtoResult is serialized.
        return body == null || body.trim().isEmpty() ? context.getResult().toJson() : body;
    }

    private static String fire(Phase phase, DtoWebRouter router, RequestContext context)
    {
        // The phase is recorded on the context before the event fires, so listeners see the
        // current phase through getPhaseID.
        context.setPhaseID(phase);
        return EpointWatchManager.fire(new PhaseEvent(phase, router, context));
    }

    /**
     * @ExtValue getter 的值放入 custom，键为属性名
     */
    private static void putExtValues(DtoWebRouter router, RequestContext context)
    {
        // getUserClass unwraps a Spring-generated subclass so annotations on the controller class
        // are found; getMethods only lists public methods, inherited ones included.
        for (Method m : ClassUtils.getUserClass(router).getMethods()) {
            if (m.isAnnotationPresent(ExtValue.class) && m.getParameterCount() == 0) {
                // One leading get or is is stripped and the first letter lowered: getUserName
                // gives userName, isActive gives active, getURL keeps URL, and a name with neither
                // prefix is kept whole.
                String name = m.getName().replaceFirst("^(get|is)", "");
                context.getResult().customData().put(Introspector.decapitalize(name),
                        ELUtil.getProperty(router, name));
            }
        }
    }

    /**
     * 写出错误应答：403（拒绝、篡改）、404、429（正文为异常的 JSON）、500；响应已提交时不写
     */
    public static void writeError(HttpServletResponse res, Throwable e)
    {
        // Reflection wrappers are peeled so the status matches the exception thrown inside the
        // invoked method.
        while ((e instanceof InvocationTargetException || e instanceof UndeclaredThrowableException)
                && e.getCause() != null) {
            e = e.getCause();
        }
        // Falls back to the class simple name so the message, and with it the body, is never null.
        String message = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        int code;
        if (e instanceof TooManyRequestsException) {
            code = 429;
        }
        else if (e instanceof ResourceNotFoundException) {
            code = HttpServletResponse.SC_NOT_FOUND;
        }
        else if (e instanceof SecurityInterceptException) {
            code = HttpServletResponse.SC_FORBIDDEN;
            // SecurityInterceptException shows its display message instead of the raw one.
            message = ((SecurityInterceptException) e).getShowMessage();
        }
        else if (e instanceof ParamCheckException
                || e.getClass().getName().startsWith("com.quaralia.core.exception.security.")) {
            code = HttpServletResponse.SC_FORBIDDEN;
            message = message.replaceFirst("(?s);E\\d.*$", "");
        }
        else {
            code = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        }
        // Only 500 is logged with a stack trace; refusals are logged as a warning with code and
        // message.
        if (code == HttpServletResponse.SC_INTERNAL_SERVER_ERROR) {
            log.error("页面请求出错", e);
        }
        else {
            log.warn("页面请求被拒绝（{}）：{}", code, e.getMessage());
        }
        // Logging still happens when the response is already committed; only the write is skipped.
        if (res.isCommitted()) {
            return;
        }
        // For 429 the body is the message text itself; every other code wraps it in a DtoResult
        // status with code and text.
        String body = message;
        if (code != 429) {
            DtoResult result = new DtoResult();
            result.getStatus().setCode(code);
            result.getStatus().setText(message);
            body = result.toJson();
        }
        write(res, code, body);
    }

    private static void write(HttpServletResponse res, int code, String body)
    {
        try {
            // resetBuffer drops any body still buffered but keeps headers, so the new status and
            // JSON body replace partial output.
            res.resetBuffer();
            res.setStatus(code);
            res.setContentType("application/json;charset=UTF-8");
            res.getWriter().write(body);
            res.flushBuffer();
        }
        catch (IOException e) {
            // A write failure is only logged, so it never escapes from handle or writeError.
            log.warn("写出应答失败", e);
        }
    }
}
