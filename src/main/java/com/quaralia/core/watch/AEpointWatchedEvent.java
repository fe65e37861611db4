package com.quaralia.core.watch;

/**
 * 可被观察者（AEpointWatcher）处理的事件
 */
public abstract class AEpointWatchedEvent
{

}
