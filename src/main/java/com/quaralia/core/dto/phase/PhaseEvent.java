/*
 * Immutable event carrying which lifecycle phase fired, the component it concerns and the request
 * context, for listeners of the watched-event base type. All three values are fixed at
 * construction, exactly as passed.
 */
package com.quaralia.core.dto.phase;

import com.quaralia.core.dto.Phase;
import com.quaralia.core.dto.RequestContext;
import com.quaralia.core.watch.AEpointWatchedEvent;

/**
 * 生命周期阶段事件：component 为页面控制器（REST、过滤器阶段为 null）
 */
public class PhaseEvent extends AEpointWatchedEvent
{
    private final Phase phaseID;

    private final Object component;

    private final RequestContext context;

    public PhaseEvent(Phase phaseID, Object component, RequestContext context)
    {
        this.phaseID = phaseID;
        this.component = component;
        this.context = context;
    }

    public Phase getPhaseID()
    {
        return phaseID;
    }

    public Object getComponent()
    {
        return component;
    }

    public RequestContext getContext()
    {
        return context;
    }
}
