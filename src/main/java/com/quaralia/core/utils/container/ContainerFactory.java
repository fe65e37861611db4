package com.quaralia.core.utils.container;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import com.quaralia.core.utils.memory.MemoryUtil;
import com.quaralia.core.utils.web.WebUtil;
import com.quaralia.frame.spring.util.SpringContextUtil;

/**
 * 容器入口：getContainInfo() 给出基于 Spring 上下文（SpringContextUtil）的容器信息
 */
public class ContainerFactory
{
    private static final String SESSION_OBJ = "quaralia_sessionobj";

    /** 无状态会话对象按令牌保存的时长（秒），每次访问续期 */
    private static final int STATELESS_SECONDS = 7200;

    private static final IContainerInfo INFO = new SpringContainerInfo();

    private ContainerFactory()
    {
    }

    public static IContainerInfo getContainInfo()
    {
        return INFO;
    }

    private static class SpringContainerInfo implements IContainerInfo
    {
        @Override
        public <T> T getComponent(Class<T> type)
        {
            return SpringContextUtil.getBean(type);
        }

        @Override
        public <T> T getComponent(String beanName)
        {
            return SpringContextUtil.getBean(beanName);
        }

        private ServletRequestAttributes attributes()
        {
            RequestAttributes attrs = RequestContextHolder.getRequestAttributes();
            return attrs instanceof ServletRequestAttributes ? (ServletRequestAttributes) attrs : null;
        }

        @Override
        public HttpServletRequest getCurrentRequest()
        {
            ServletRequestAttributes attrs = attributes();
            return attrs == null ? null : attrs.getRequest();
        }

        @Override
        public HttpServletResponse getCurrentResponse()
        {
            ServletRequestAttributes attrs = attributes();
            return attrs == null ? null : attrs.getResponse();
        }

        @Override
        @SuppressWarnings("unchecked")
        public HashMap<String, Object> getSessionObj(boolean conversationalCohesion)
        {
            HttpServletRequest req = getCurrentRequest();
            if (req == null) {
                return new HashMap<>();
            }
            if (conversationalCohesion) {
                HttpSession session = req.getSession(true);
                synchronized (session) {
                    HashMap<String, Object> map = (HashMap<String, Object>) session.getAttribute(SESSION_OBJ);
                    if (map == null) {
                        map = new HashMap<>();
                        session.setAttribute(SESSION_OBJ, map);
                    }
                    return map;
                }
            }
            String token = token(req);
            if (token == null) {
                return new HashMap<>();
            }
            String key = SESSION_OBJ + "_" + token;
            synchronized (INFO) {
                HashMap<String, Object> map = (HashMap<String, Object>) MemoryUtil.getFromMemory(key);
                if (map == null) {
                    map = new HashMap<>();
                }
                MemoryUtil.insertToMemoryWithExpireTime(key, map, STATELESS_SECONDS);
                return map;
            }
        }

        /** 请求所带的访问令牌：Authorization: Bearer、参数或 Cookie access_token */
        private String token(HttpServletRequest req)
        {
            String auth = req.getHeader("Authorization");
            if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
                return auth.substring(7).trim();
            }
            String token = req.getParameter("access_token");
            if (token != null && !token.isEmpty()) {
                return token;
            }
            return WebUtil.getCookie(req, "access_token");
        }
    }
}
