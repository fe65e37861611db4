/*
 * A runtime-retained type annotation that names the event class a watcher handles.
 * EpointWatchManager reads it on every dispatch.
 */
package com.quaralia.core.watch.annotation;

import com.quaralia.core.watch.AEpointWatchedEvent;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 声明观察者处理的事件类
 */
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface EpointWatcher
{
    // The event is matched with isInstance, so subclasses of this class are delivered too.
    Class<? extends AEpointWatchedEvent> watchEventClass();
}
