/*
 * Runs authorization for each phase event. For REST_BEFORE and FILTER_BEFORE, it walks the
 * registered IAuthorize defenders in list order. Any other phase goes to the DtoWebRouter carried
 * as the event component. A "true" result ends the defender walk with null. A non-blank result
 * from a defender, or from the router in the four phases checked below, raises NoAuthException.
 * The request context's phase is set before any handler or defender runs, so they can read the
 * current phase.
 */
package com.quaralia.basic.controller.authorize.dispatch;

import com.quaralia.basic.authentication.UserSession;
import com.quaralia.basic.controller.authorize.IAuthorize;
import com.quaralia.core.dto.DtoWebRouter;
import com.quaralia.core.dto.Phase;
import com.quaralia.core.dto.phase.PhaseEvent;
import com.quaralia.core.exception.security.NoAuthException;
import com.quaralia.core.utils.string.StringUtil;
import com.quaralia.core.watch.AEpointWatchedEvent;
import com.quaralia.core.watch.AEpointWatcher;
import com.quaralia.core.watch.annotation.EpointWatcher;

import java.util.Iterator;
import java.util.List;

@EpointWatcher(watchEventClass = PhaseEvent.class)
public class PhaseEventWatcher extends AEpointWatcher {
    public String process(AEpointWatchedEvent event) {
        List<IAuthorize> au;
        String result = null;
        PhaseEvent ev = (PhaseEvent) event;
        if (ev.getPhaseID() != Phase.REST_BEFORE && ev.getPhaseID() != Phase.FILTER_BEFORE) {
            DtoWebRouter router = (DtoWebRouter) ev.getComponent();
            router.getRequestContext().setPhaseID(ev.getPhaseID());
            result = router.doHandler(ev.getPhaseID());
            // In other phases the router's result is returned to the caller as is, even when it is
            // not blank.
            if ((Phase.RESTOREVIEW_AFTER == ev.getPhaseID() || Phase.DECODE_AFTER == ev.getPhaseID() || Phase.INVOKEAPPLICATION_BEFORE == ev.getPhaseID() || Phase.INVOKEAPPLICATION_AFTER == ev.getPhaseID()) && StringUtil.isNotBlank(result)) {
                throw new NoAuthException(result);
            }
        } else {
            ev.getContext().setPhaseID(ev.getPhaseID());
            // Selects the authorizer list: 1 for REST_BEFORE, 2 for FILTER_BEFORE.
            int authorizeTyoe = 1;
            if (ev.getPhaseID() == Phase.FILTER_BEFORE) {
                authorizeTyoe = 2;
            }
            au = IAuthorize.listAuthorize(authorizeTyoe);
            Iterator<IAuthorize> it = au.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                IAuthorize item = it.next();
                result = item.defense(ev.getContext(), UserSession.getInstance(), ev.getComponent(), null);
                // A result ending in the marker is cut before it, so EncodeDefense's bare marker
                // becomes "". That is blank and not "true", so the loop goes on to the next
                // defender.
                if (StringUtil.isNotBlank(result) && result.endsWith("epoint_personalized_epoint")) {
                    result = result.substring(0, result.indexOf("epoint_personalized_epoint"));
                }
                // Later defenders are skipped and null is returned; an empty list also returns
                // null.
                if ("true".equalsIgnoreCase(result)) {
                    result = null;
                    break;
                }
                if (StringUtil.isNotBlank(result)) {
                    throw new NoAuthException(result);
                }
            }
        }
        return result;
    }
}
