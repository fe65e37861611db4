/*
 * Finds a controller bean and calls its public methods by name, and reads and writes nested
 * properties named by dotted bind expressions. Submitted strings and JSON values are converted
 * into the declared types along the way. getDataModel resolves the bean and hands off to invoke,
 * which picks an overload and passes every used argument through convert. setValue walks the path
 * with getProperty and finishes in setProperty, which also calls convert. Properties are found
 * through public getters and setters matched without regard to case, with Map and Record as
 * fallbacks.
 */
package com.quaralia.core.dto.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.quaralia.core.dto.DtoRequestRouter;
import com.quaralia.core.dto.RequestContext;
import com.quaralia.core.exception.servlet.ResourceNotFoundException;
import com.quaralia.core.grammar.Record;
import com.quaralia.core.utils.reflect.ReflectUtil;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * 表达式工具：按名称调用控制器方法，按 bind 表达式（x、bean.col、prefix.bean.col）读写值，并做类型转换
 */
public final class ELUtil
{
    /** 默认日期格式 */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private ELUtil()
    {
    }

    /**
     * 调用控制器 actionName 的方法 action，只传该方法声明的参数个数，多余的忽略
     */
    public static Object getDataModel(String actionName, String action, Object[] params, RequestContext context)
    {
        // Reuses the router already held by the request context when it is the controller being
        // asked for; otherwise the bean is looked up by name.
        Object bean = context.getRouter() != null && actionName.equals(context.getActionName())
                ? context.getRouter() : DtoRequestRouter.getBean(context.getReq(), actionName);
        if (bean == null) {
            throw new ResourceNotFoundException("找不到控制器 " + actionName);
        }
        return invoke(bean, action, params == null ? new Object[0] : params, false);
    }

    /**
     * 调用名为 name 的公共方法，参数转换为声明的类型
     *
     * @param exact true：参数个数须与 args 相同；false：取参数不多于 args 的方法中参数最多的一个
     */
    public static Object invoke(Object target, String name, Object[] args, boolean exact)
    {
        Method best = null;
        for (Method m : target.getClass().getMethods()) {
            int n = m.getParameterCount();
            // In non-exact mode, the overload with the most parameters not exceeding args wins.
            // For example, with 3 args, foo(a,b) beats foo(a), and foo(a,b,c,d) is skipped. On a
            // tie the first one found stays, and getMethods does not define that order.
            if (m.getName().equals(name) && (exact ? n == args.length
                    : n <= args.length && (best == null || n > best.getParameterCount()))) {
                best = m;
            }
        }
        if (best == null) {
            throw new ResourceNotFoundException(target.getClass().getSimpleName() + " 中没有方法 " + name);
        }
        Type[] types = best.getGenericParameterTypes();
        Object[] values = new Object[types.length];
        // Only the first types.length args are used. Each is converted to the generic parameter
        // type, so a List<Long> parameter gets its elements converted too.
        for (int i = 0; i < types.length; i++) {
            values[i] = convert(args[i], types[i], null);
        }
        return ReflectUtil.invoke(best, target, values);
    }

    /**
     * 读 bind 表达式的值；中间对象为 null 时返回 null
     */
    public static Object getValue(Object root, String expr)
    {
        String[] parts = path(expr);
        Object obj = root;
        // Stops as soon as a step yields null, so a missing intermediate object returns null
        // instead of throwing.
        for (int i = 0; i < parts.length && obj != null; i++) {
            obj = getProperty(obj, parts[i]);
        }
        return obj;
    }

    /**
     * 按 bind 表达式写值（转换为 setter 的类型，日期按 format）；中间对象为 null 时不写
     */
    public static void setValue(Object root, String expr, Object value, String format)
    {
        String[] parts = path(expr);
        Object obj = root;
        // Walks every part except the last one, which names the property to be set.
        for (int i = 0; i < parts.length - 1 && obj != null; i++) {
            obj = getProperty(obj, parts[i]);
        }
        if (obj != null) {
            setProperty(obj, parts[parts.length - 1], value, format);
        }
    }

    private static String[] path(String expr)
    {
        // x gives one part and bean.col gives two; any count other than three is used as it is.
        String[] parts = expr.trim().split("\\.");
        // prefix.bean.col：忽略第一段
        return parts.length == 3 ? Arrays.copyOfRange(parts, 1, 3) : parts;
    }

    /**
     * 读属性：getter（get/is，忽略大小写），没有时从 Map 中取
     */
    public static Object getProperty(Object obj, String name)
    {
        // The first public, non-static, no-argument method whose name matches getX or isX
        // (ignoring case) wins; for example, name userName finds getUsername.
        for (Method m : obj.getClass().getMethods()) {
            if (m.getParameterCount() == 0 && !Modifier.isStatic(m.getModifiers())
                    && (m.getName().equalsIgnoreCase("get" + name) || m.getName().equalsIgnoreCase("is" + name))) {
                return ReflectUtil.invoke(m, obj);
            }
        }
        // Falls back to a Map lookup with the name exactly as given; for a Record that lookup
        // itself ignores case.
        return obj instanceof Map ? ((Map<?, ?>) obj).get(name) : null;
    }

    /**
     * 写属性：setter（忽略大小写，值转换为参数类型），没有时写入 Record/Map
     */
    @SuppressWarnings("unchecked")
    public static void setProperty(Object obj, String name, Object value, String format)
    {
        Method setter = null;
        for (Method m : obj.getClass().getMethods()) {
            // Among the matching setters, a later one replaces the first found only if its
            // parameter type already accepts the value. For example, setAge(int) followed by
            // setAge(String) with value "5" picks the String one.
            if (m.getParameterCount() == 1 && !Modifier.isStatic(m.getModifiers())
                    && m.getName().equalsIgnoreCase("set" + name)
                    && (setter == null || m.getParameterTypes()[0].isInstance(value))) {
                setter = m;
            }
        }
        // With no setter, the raw value goes unconverted into a Record under the lowercased name,
        // or into a plain Map under the name as given; any other object is left unchanged.
        if (setter != null) {
            ReflectUtil.invoke(setter, obj, convert(value, setter.getGenericParameterTypes()[0], format));
        }
        else if (obj instanceof Record) {
            ((Record) obj).set(name.toLowerCase(), value);
        }
        else if (obj instanceof Map) {
            ((Map<String, Object>) obj).put(name, value);
        }
    }

    /**
     * 把提交的值（字符串或 JSON 值）转换为 type；非字符串类型的空串为 null
     */
    @SuppressWarnings("unchecked")
    public static Object convert(Object value, Type type, String format)
    {
        Class<?> cls = TypeUtils.getClass(type);
        // Null, or a blank string for a non-String target, becomes null, or the zero value for
        // primitives: "" for int gives 0, and for boolean gives false.
        if (value == null || value instanceof String && ((String) value).trim().isEmpty() && cls != String.class) {
            return cls.isPrimitive() ? TypeUtils.cast(cls == boolean.class ? "false" : "0", cls, null) : null;
        }
        // Returns the value unchanged when it is already of the right class, except for
        // parameterized targets, whose elements must still be converted.
        if (cls.isInstance(value) && !(type instanceof ParameterizedType)) {
            return value;
        }
        if (cls == String.class) {
            return value instanceof Date ? format((Date) value, format)
                    : value instanceof JSON ? ((JSON) value).toJSONString() : value.toString();
        }
        if (cls == Date.class) {
            return parseDate(value, format);
        }
        // A string starting with { or [ is parsed as JSON. For a collection or array target, any
        // other string is split on commas, so "1,2,3" becomes three elements that TypeUtils
        // converts.
        String text = value instanceof String ? ((String) value).trim() : null;
        if (text != null && (text.startsWith("{") || text.startsWith("["))) {
            value = JSON.parse(text);
        }
        else if (text != null && (Collection.class.isAssignableFrom(cls) || cls.isArray())) {
            value = new JSONArray(Arrays.asList((Object[]) text.split(",")));
        }
        // A JSON object meant for a concrete Map class, such as Record, is built through that
        // class's no-arg constructor and setProperty, so each key passes through its setters or
        // its own put.
        if (value instanceof Map && Map.class.isAssignableFrom(cls) && !cls.isInterface()
                && !Modifier.isAbstract(cls.getModifiers())) {
            try {
                Object bean = cls.getDeclaredConstructor().newInstance();
                for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                    setProperty(bean, entry.getKey(), entry.getValue(), format);
                }
                return bean;
            }
            catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // Every remaining case is left to fastjson's cast, using the global parser config.
        return TypeUtils.cast(value, type, ParserConfig.getGlobalInstance());
    }

    /**
     * 输出用：日期按 format（默认 yyyy-MM-dd HH:mm:ss）格式化，其他原样
     */
    public static Object formatValue(Object value, String format)
    {
        return value instanceof Date ? format((Date) value, format) : value;
    }

    private static String format(Date date, String format)
    {
        // A new SimpleDateFormat is created for each call, because instances of that class are not
        // thread-safe; a null or empty format uses DATE_FORMAT.
        return new SimpleDateFormat(format == null || format.isEmpty() ? DATE_FORMAT : format).format(date);
    }

    private static Date parseDate(Object value, String format)
    {
        // Numbers are taken as epoch milliseconds.
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        // Tries the caller's format, then the default, then the shorter forms, skipping null or
        // empty ones. Non-lenient parsing rejects out-of-range fields, and a date-only string
        // fails the first patterns and matches yyyy-MM-dd.
        for (String f : new String[] {format, DATE_FORMAT, "yyyy-MM-dd HH:mm", "yyyy-MM-dd" }) {
            if (f != null && !f.isEmpty()) {
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat(f);
                    sdf.setLenient(false);
                    return sdf.parse(text);
                }
                catch (ParseException e) {
                    // 换下一个格式
                }
            }
        }
        throw new IllegalArgumentException("日期格式不正确：" + text);
    }
}
