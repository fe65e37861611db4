/*
 * Reads validation rules from page files under the deployed web root for server-side checks. Each
 * page-based getter resolves the page from its URL and keeps it only if it belongs to the given
 * action. It then selects either bound controls or grids with jsoup and collects one attribute
 * family into a map or set keyed by bind path, grid action or column field. Parsed documents are
 * cached per absolute path and re-parsed when the file's modification time changes. The uploader
 * lookup instead walks every page file and filters by declared action.
 */
package com.quaralia.core.utils.regex;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import com.quaralia.core.utils.classpath.ClassPathUtil;
import com.quaralia.core.utils.config.ConfigUtil;
import com.quaralia.core.utils.string.StringUtil;

/**
 * 解析 web 根目录下的页面文件，取出页面控件的校验规则。页面约定（属性名不区分大小写）：
 * <ul>
 * <li>页面在脚本中以 initPage('beanName') 声明所属 action；未声明时页面规则对任何 action 有效</li>
 * <li>控件类型取 class 中的 mini-xxx；表单控件以 bind 绑定（多绑定写作 start:a.b,end:a.c）</li>
 * <li>表单控件属性：required、requiredErrorText、vtype、readonly、value（初始值）、allowInput（combobox）、
 * validateLevel（输出校验级别 1/2/3）</li>
 * <li>表格（类型含 grid 或为 pagertree，以 action 属性为键）：列为带 field 的子元素，列属性 required、requiredErrorText、
 * vtype、validateLevel、encrypt 可写在列上或其 property="editor" 的子元素上；表格自身的 validateLevel 为默认级别</li>
 * <li>上传控件：带 fileNumLimit、limitType、fileSingleSizeLimit 属性的元素，以 action 属性为键</li>
 * </ul>
 * 页面不存在时返回空集合。
 */
public class ValidatePageUtil
{
    /**
     * Captures the quoted name in initPage('x') or initPage("x"); every occurrence in every script
     * counts, so a page may declare several actions.
     */
    private static final Pattern INIT_PAGE = Pattern.compile("initPage\\(\\s*['\"]([^'\"]+)['\"]");

    private static final String[] UPLOADER_ATTRS = {"fileNumLimit", "limitType", "fileSingleSizeLimit" };

    /**
     * Shared across threads; maps each absolute file path to the parsed page and the lastModified
     * value it was parsed at. Entries are only ever added or replaced, never removed.
     */
    private static final Map<String, CachedPage> CACHE = new ConcurrentHashMap<String, CachedPage>();

    public static Set<String> getBindSet(String pageUrl, String actionName)
    {
        Set<String> result = new HashSet<String>();
        for (Element e : controls(pageUrl, actionName)) {
            // Each comma-separated bind contributes the part after its first colon, so
            // start:a.b,end:a.c yields a.b and a.c, while a plain a.b stays a.b because indexOf
            // returns -1.
            for (String bind : e.attr("bind").split(",")) {
                String value = bind.substring(bind.indexOf(':') + 1).trim();
                if (!value.isEmpty()) {
                    result.add(value);
                }
            }
        }
        return result;
    }

    public static Set<String> getAllowInputSet(String pageUrl, String actionName)
    {
        Set<String> result = new HashSet<String>();
        for (Element e : controls(pageUrl, actionName)) {
            // Only combobox controls count, and the key is the raw bind value, unlike getBindSet,
            // which splits multi-binds.
            if ("combobox".equals(type(e)) && "true".equalsIgnoreCase(e.attr("allowinput"))) {
                result.add(e.attr("bind").trim());
            }
        }
        return result;
    }

    public static Set<String> getReadOnlySet(String pageUrl, String actionName)
    {
        Set<String> result = new HashSet<String>();
        for (Element e : controls(pageUrl, actionName)) {
            // A bare readonly attribute with an empty value counts as read-only; only an explicit
            // false excludes the control.
            if (e.hasAttr("readonly") && !"false".equalsIgnoreCase(e.attr("readonly"))) {
                result.add(e.attr("bind").trim());
            }
        }
        return result;
    }

    public static Map<String, String> getDefaultValueMap(String pageUrl, String actionName)
    {
        return attrMap(pageUrl, actionName, "value");
    }

    public static Map<String, String> getRequiredMap(String pageUrl, String actionName)
    {
        Map<String, String> result = new HashMap<String, String>();
        for (Element e : controls(pageUrl, actionName)) {
            // Only required="true" counts; the value is the error text, which is empty when the
            // control has none, because jsoup returns an empty string for a missing attribute.
            if ("true".equalsIgnoreCase(e.attr("required"))) {
                result.put(e.attr("bind").trim(), e.attr("requirederrortext"));
            }
        }
        return result;
    }

    public static Map<String, String> getVtypeMap(String pageUrl, String actionName)
    {
        return attrMap(pageUrl, actionName, "vtype");
    }

    public static Map<String, Map<String, String>> getDataGridRequiredMap(String pageUrl, String actionName)
    {
        Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>();
        for (Element grid : grids(pageUrl, actionName)) {
            Map<String, String> columns = new HashMap<String, String>();
            for (Element column : grid.select("[field]")) {
                if ("true".equalsIgnoreCase(columnAttr(column, "required"))) {
                    columns.put(column.attr("field"), columnAttr(column, "requirederrortext"));
                }
            }
            // Grids with no required columns are left out rather than mapped to an empty map;
            // grids sharing an action attribute overwrite each other.
            putNotEmpty(result, grid.attr("action"), columns);
        }
        return result;
    }

    public static Map<String, Map<String, String>> getDataGridVtypeMap(String pageUrl, String actionName)
    {
        return columnAttrMap(pageUrl, actionName, "vtype");
    }

    public static Map<String, String> getValidateMap(String pageUrl, String actionName)
    {
        return attrMap(pageUrl, actionName, "validatelevel");
    }

    public static Map<String, Map<String, String>> getValidateGridMap(String pageUrl, String actionName)
    {
        return columnAttrMap(pageUrl, actionName, "validatelevel");
    }

    public static Map<String, String> getValidateGridDefaultMap(String pageUrl, String actionName)
    {
        Map<String, String> result = new HashMap<String, String>();
        for (Element grid : grids(pageUrl, actionName)) {
            if (StringUtil.isNotBlank(grid.attr("validatelevel"))) {
                result.put(grid.attr("action"), grid.attr("validatelevel").trim());
            }
        }
        return result;
    }

    public static Map<String, Set<String>> getDataGridEncryptMap(String pageUrl, String actionName)
    {
        Map<String, Set<String>> result = new HashMap<String, Set<String>>();
        for (Element grid : grids(pageUrl, actionName)) {
            Set<String> fields = new HashSet<String>();
            for (Element column : grid.select("[field]")) {
                if ("true".equalsIgnoreCase(columnAttr(column, "encrypt"))) {
                    fields.add(column.attr("field"));
                }
            }
            putNotEmpty(result, grid.attr("action"), fields);
        }
        return result;
    }

    /**
     * 在声明了该 action 的所有页面中查找上传控件，键为控件的 action 属性
     */
    public static Map<String, Map<String, String>> getValidateUploaderMapByActionName(String actionName)
    {
        Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>();
        // The root is the deployed web application directory; if it is not a directory, nothing is
        // scanned.
        Path root = new File(ClassPathUtil.getDeployWarPath()).toPath();
        if (StringUtil.isBlank(actionName) || !Files.isDirectory(root)) {
            return result;
        }
        List<Path> pages;
        try (Stream<Path> walk = Files.walk(root)) {
            // Collects files ending in the configured page suffix anywhere below the root,
            // skipping any path that contains WEB-INF; try-with-resources closes the walk stream.
            pages = walk.filter(p -> p.toString().endsWith(suffix()) && !p.toString().contains("WEB-INF"))
                    .collect(Collectors.toList());
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (Path path : pages) {
            Document doc = parse(path.toFile());
            // Unlike page(), a page without any initPage declaration is skipped here, so the
            // action must be declared explicitly.
            if (doc == null || !declaredActions(doc).contains(actionName.toLowerCase())) {
                continue;
            }
            // Any element carrying at least one limit attribute is treated as an uploader; only
            // the attributes present are copied, trimmed, under the camelCase names in
            // UPLOADER_ATTRS.
            for (Element e : doc.select("[filenumlimit], [limittype], [filesinglesizelimit]")) {
                Map<String, String> limits = new HashMap<String, String>();
                for (String attr : UPLOADER_ATTRS) {
                    if (e.hasAttr(attr)) {
                        limits.put(attr, e.attr(attr).trim());
                    }
                }
                // Uploaders with the same action attribute overwrite earlier ones, so the page
                // walked later wins.
                result.put(e.attr("action").trim(), limits);
            }
        }
        return result;
    }

    private static Map<String, String> attrMap(String pageUrl, String actionName, String attr)
    {
        Map<String, String> result = new HashMap<String, String>();
        for (Element e : controls(pageUrl, actionName)) {
            // For value, an empty attribute is kept so a blank initial value is still recorded;
            // other attributes must be non-blank. Controls sharing a bind overwrite each other,
            // the last in document order winning.
            if (e.hasAttr(attr) && ("value".equals(attr) || StringUtil.isNotBlank(e.attr(attr)))) {
                result.put(e.attr("bind").trim(), e.attr(attr).trim());
            }
        }
        return result;
    }

    private static Map<String, Map<String, String>> columnAttrMap(String pageUrl, String actionName, String attr)
    {
        Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>();
        for (Element grid : grids(pageUrl, actionName)) {
            Map<String, String> columns = new HashMap<String, String>();
            for (Element column : grid.select("[field]")) {
                String value = columnAttr(column, attr);
                if (StringUtil.isNotBlank(value)) {
                    columns.put(column.attr("field"), value.trim());
                }
            }
            putNotEmpty(result, grid.attr("action"), columns);
        }
        return result;
    }

    private static <V> void putNotEmpty(Map<String, V> map, String key, V value)
    {
        // Emptiness is read from a Map or a Set, the two value types the callers pass.
        boolean empty = value instanceof Map ? ((Map<?, ?>) value).isEmpty() : ((Set<?>) value).isEmpty();
        if (!empty) {
            map.put(key, value);
        }
    }

    /** 列属性：列自身的，否则取其编辑器的 */
    private static String columnAttr(Element column, String attr)
    {
        if (column.hasAttr(attr)) {
            return column.attr(attr);
        }
        // Falls back to the first element with property=editor in document order among the
        // column's descendants.
        Element editor = column.selectFirst("[property=editor]");
        return editor == null ? "" : editor.attr(attr);
    }

    private static List<Element> controls(String pageUrl, String actionName)
    {
        Document doc = page(pageUrl, actionName);
        // Any element with a bind attribute counts as a control, whatever its type.
        return doc == null ? new ArrayList<Element>() : doc.select("[bind]");
    }

    private static List<Element> grids(String pageUrl, String actionName)
    {
        List<Element> result = new ArrayList<Element>();
        Document doc = page(pageUrl, actionName);
        if (doc != null) {
            for (Element e : doc.select("[action]")) {
                String type = type(e);
                // Types are lowercased mini- suffixes, so mini-datagrid and mini-treegrid qualify
                // through grid, and mini-pagertree through its prefix.
                if (type != null && (type.contains("grid") || type.startsWith("pagertree"))) {
                    result.add(e);
                }
            }
        }
        return result;
    }

    private static String type(Element e)
    {
        for (String cls : e.classNames()) {
            if (cls.startsWith("mini-")) {
                // Strips the five-character mini- prefix, so mini-ComboBox gives combobox; only
                // the first mini- class in the element's class order is used.
                return cls.substring(5).toLowerCase();
            }
        }
        return null;
    }

    /**
     * 页面文件（属于该 action 时）
     */
    private static Document page(String pageUrl, String actionName)
    {
        if (StringUtil.isBlank(pageUrl)) {
            return null;
        }
        String url = pageUrl.trim();
        // The query string or fragment is cut at ? when present, otherwise at #; with the default
        // suffix, /sys/user?id=1 ends up as sys/user.html.
        int cut = url.indexOf('?') >= 0 ? url.indexOf('?') : url.indexOf('#');
        if (cut >= 0) {
            url = url.substring(0, cut);
        }
        while (url.startsWith("/")) {
            url = url.substring(1);
        }
        // A suffix is added only when the last path segment has no dot: a.b/c gets one, a/c.jsp
        // does not.
        if (url.lastIndexOf('.') <= url.lastIndexOf('/')) {
            url += suffix();
        }
        // Leading slashes were removed above because the relative URL is appended directly to the
        // deploy path.
        Document doc = parse(new File(ClassPathUtil.getDeployWarPath() + url));
        if (doc == null) {
            return null;
        }
        Set<String> actions = declaredActions(doc);
        // A page with no initPage applies to every action, even a null actionName; otherwise the
        // lowercased action must be among the declared ones, which makes matching
        // case-insensitive.
        boolean belongs = actions.isEmpty() || (actionName != null && actions.contains(actionName.toLowerCase()));
        return belongs ? doc : null;
    }

    private static Set<String> declaredActions(Document doc)
    {
        Set<String> actions = new HashSet<String>();
        for (Element script : doc.select("script")) {
            Matcher m = INIT_PAGE.matcher(script.data());
            while (m.find()) {
                actions.add(m.group(1).trim().toLowerCase());
            }
        }
        return actions;
    }

    private static String suffix()
    {
        String suffix = ConfigUtil.getPageSuffix();
        // Falls back to .html when no page suffix is configured.
        return StringUtil.isBlank(suffix) ? ".html" : suffix;
    }

    /**
     * 解析页面文件并按修改时间缓存；文件不存在时为 null
     */
    private static Document parse(File file)
    {
        if (!file.isFile()) {
            return null;
        }
        String key = file.getAbsolutePath();
        long stamp = file.lastModified();
        CachedPage cached = CACHE.get(key);
        // Re-parses whenever the file's timestamp differs from the cached one in either direction;
        // concurrent misses may parse twice, with the later put replacing the earlier one.
        if (cached == null || cached.lastModified != stamp) {
            try {
                // Read as UTF-8 whatever charset the page itself declares.
                cached = new CachedPage(stamp, Jsoup.parse(file, "UTF-8"));
            }
            catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            CACHE.put(key, cached);
        }
        return cached.document;
    }

    /**
     * Pairs a parsed document with the modification time at which it was read.
     */
    private static class CachedPage
    {
        final long lastModified;

        final Document document;

        CachedPage(long lastModified, Document document)
        {
            this.lastModified = lastModified;
            this.document = document;
        }
    }
}
