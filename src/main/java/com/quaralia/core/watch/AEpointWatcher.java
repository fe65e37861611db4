/*
 * Base class for watchers that EpointWatchManager hands matching events to.
 */
package com.quaralia.core.watch;

/**
 * 观察者：处理 @EpointWatcher 声明的事件类，返回值交回事件的发起者
 */
public abstract class AEpointWatcher
{
    public abstract String process(AEpointWatchedEvent event);
}
