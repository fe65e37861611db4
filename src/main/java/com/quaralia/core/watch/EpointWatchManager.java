/*
 * Dispatches events to one instance of each class that SpringScan reports for @EpointWatcher. The
 * first call to fire builds the watcher list through getWatchers, and every later call reuses the
 * same instances. fire hands the event to each watcher whose declared event class accepts it and
 * keeps the last non-null answer.
 */
package com.quaralia.core.watch;

import com.quaralia.core.utils.web.SpringScan;
import com.quaralia.core.watch.annotation.EpointWatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * 观察者分发：扫描 com.quaralia 下带 @EpointWatcher 的类（各建一个实例），把事件交给处理该事件类的观察者
 */
public final class EpointWatchManager
{
    private static volatile List<AEpointWatcher> watchers;

    private EpointWatchManager()
    {
    }

    /**
     * 发出事件；返回最后一个非空的处理结果，观察者抛出的异常原样抛出
     */
    public static String fire(AEpointWatchedEvent event)
    {
        String result = null;
        for (AEpointWatcher watcher : getWatchers()) {
            Class<?> eventClass = watcher.getClass().getAnnotation(EpointWatcher.class).watchEventClass();
            // isInstance also accepts subclasses, so a watcher declared for a base event class
            // also receives events of its subclasses.
            if (eventClass.isInstance(event)) {
                String answer = watcher.process(event);
                if (answer != null) {
                    // A later answer replaces an earlier one: if watchers answer "a" and then "b",
                    // fire returns "b". The order follows the scan list.
                    result = answer;
                }
            }
        }
        return result;
    }

    private static List<AEpointWatcher> getWatchers()
    {
        // The second check inside the lock stops two threads from both scanning. The volatile
        // field makes the finished list visible to other threads.
        if (watchers == null) {
            synchronized (EpointWatchManager.class) {
                if (watchers == null) {
                    watchers = scan();
                }
            }
        }
        return watchers;
    }

    private static List<AEpointWatcher> scan()
    {
        List<AEpointWatcher> list = new ArrayList<>();
        for (String name : SpringScan.getFitCls(EpointWatcher.class)) {
            try {
                // Passing true runs the class's static initializers while it is loaded.
                Class<?> cls = Class.forName(name, true, EpointWatchManager.class.getClassLoader());
                // Each watcher class needs a no-argument constructor. A class that does not extend
                // AEpointWatcher throws ClassCastException, which this catch does not wrap.
                list.add((AEpointWatcher) cls.getDeclaredConstructor().newInstance());
            }
            catch (ReflectiveOperationException e) {
                throw new IllegalStateException("无法创建观察者 " + name, e);
            }
        }
        return list;
    }
}
