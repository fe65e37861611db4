/*
 * Holds the web root path and the context path in static fields, which Spring fills when it passes
 * in the ServletContext. Callers reached before that, or running outside a container, get the
 * source-tree fallback root and an empty context.
 */
package com.quaralia.core.utils.classpath;

import java.io.File;

import javax.servlet.ServletContext;

import org.springframework.stereotype.Component;
import org.springframework.web.context.ServletContextAware;

/**
 * 部署路径：启动时从 ServletContext 取 Web 根目录与上下文路径；不在 Web 容器中时以 ./src/main/webapp 为根
 */
@Component
public class ClassPathUtil implements ServletContextAware
{
    private static String deployWarPath;

    private static String webContext = "";

    @Override
    public void setServletContext(ServletContext servletContext)
    {
        init(servletContext);
    }

    private static void init(ServletContext servletContext)
    {
        // getRealPath may return null; the field then stays unset, and getDeployWarPath falls back
        // on its first call.
        String real = servletContext.getRealPath("/");
        if (real != null) {
            deployWarPath = withSeparator(real);
        }
        String ctx = servletContext.getContextPath();
        // Strips one leading slash, so /app becomes app and the root context stays empty.
        webContext = ctx == null ? "" : ctx.replaceFirst("^/", "");
    }

    private static String withSeparator(String path)
    {
        return path.endsWith("/") || path.endsWith(File.separator) ? path : path + File.separator;
    }

    /** Web 根目录的绝对路径，以分隔符结尾 */
    public static String getDeployWarPath()
    {
        if (deployWarPath == null) {
            // Resolved against the current working directory on the first call, when no container
            // path was set.
            deployWarPath = withSeparator(new File("src/main/webapp").getAbsolutePath());
        }
        return deployWarPath;
    }

    /** 上下文路径，无前导 / */
    public static String getWebContext()
    {
        return webContext;
    }
}
