/*
 * Registers one interceptor for every Spring MVC handler and makes UTF-8 the default charset of
 * string message converters. DtoRequestRouter handlers pass straight through, since that router
 * fires its own phases; every other handler first has REST_BEFORE fired with a RequestContext that
 * has no router and an empty cmd.
 */
package com.quaralia.core.dto;

import com.quaralia.core.dto.phase.PhaseEvent;
import com.quaralia.core.watch.EpointWatchManager;

import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * /rest/* 的 Spring MVC 配置：普通 REST 控制器执行前发出 REST_BEFORE 阶段，文本应答用 UTF-8
 */
@Configuration
@EnableWebMvc
public class DtoWebConfig implements WebMvcConfigurer
{
    @Override
    public void addInterceptors(InterceptorRegistry registry)
    {
        registry.addInterceptor(new HandlerInterceptor()
        {
            @Override
            public boolean preHandle(HttpServletRequest req, HttpServletResponse res, Object handler)
            {
                // Handlers that are not HandlerMethod, such as resource handlers, do not match
                // this test and get REST_BEFORE as well.
                if (handler instanceof HandlerMethod
                        && ((HandlerMethod) handler).getBeanType() == DtoRequestRouter.class) {
                    return true;
                }
                try {
                    EpointWatchManager.fire(new PhaseEvent(Phase.REST_BEFORE, null, new RequestContext(req, res)));
                    return true;
                }
                catch (RuntimeException e) {
                    // A RuntimeException from a listener becomes the error response, and returning
                    // false keeps the handler from running.
                    DtoRequestRouter.writeError(res, e);
                    return false;
                }
            }
        });
    }

    @Override
    public void extendMessageConverters(List<HttpMessageConverter<?>> converters)
    {
        // Without this, String bodies with no explicit charset would use the converter's own
        // default, ISO-8859-1.
        for (HttpMessageConverter<?> converter : converters) {
            if (converter instanceof StringHttpMessageConverter) {
                ((StringHttpMessageConverter) converter).setDefaultCharset(StandardCharsets.UTF_8);
            }
        }
    }
}
