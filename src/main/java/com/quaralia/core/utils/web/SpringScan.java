/*
 * Uses Spring classpath scanning of the base package to find the names of classes that carry a
 * given type-level annotation. Results are sorted by name and cached per annotation for as long as
 * the class is loaded, so classes that appear later are not found. Each caller receives its own
 * copy of the cached list, so changing it does not touch the cache.
 */
package com.quaralia.core.utils.web;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;

/**
 * 类路径扫描：带某个类型级注解的类的全名（com.quaralia 下），按注解缓存
 */
public class SpringScan
{
    private static final String BASE_PACKAGE = "com.quaralia";

    private static final Map<Class<? extends Annotation>, List<String>> CACHE = new ConcurrentHashMap<>();

    private SpringScan()
    {
    }

    /** 从不为 null */
    public static List<String> getFitCls(Class<? extends Annotation> annotation)
    {
        return new ArrayList<>(CACHE.computeIfAbsent(annotation, SpringScan::scan));
    }

    private static List<String> scan(Class<? extends Annotation> annotation)
    {
        // Passing false turns off Spring's default component filters, so only the annotation
        // filter decides which classes are included.
        ClassPathScanningCandidateComponentProvider provider = new ClassPathScanningCandidateComponentProvider(false);
        provider.addIncludeFilter(new AnnotationTypeFilter(annotation));
        List<String> names = new ArrayList<>();
        for (BeanDefinition bd : provider.findCandidateComponents(BASE_PACKAGE)) {
            names.add(bd.getBeanClassName());
        }
        // Sorting gives a stable name order regardless of the order in which the scan finds
        // classes.
        names.sort(null);
        return names;
    }
}
