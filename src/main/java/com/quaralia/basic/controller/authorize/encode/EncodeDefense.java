/*
 * Gathers, for the current request, each component's encoded control data into an ordered map
 * stored as the "encoded_components" request attribute. Control maps already in the result are
 * first matched to request components by case-insensitive "id". Then each encode component's
 * encode output is appended to the controls. Map outputs also replace any earlier entry for that
 * component. Every authorizer whose phases include ENCODE_INNER then runs under that phase. The
 * method always returns the marker string, which the phase watcher reduces to blank so its defense
 * chain continues.
 */
package com.quaralia.basic.controller.authorize.encode;

import com.quaralia.basic.authentication.UserSession;
import com.quaralia.basic.controller.authorize.IAuthorize;
import com.quaralia.core.annotation.scan.Authorize;
import com.quaralia.core.dto.Component;
import com.quaralia.core.dto.Phase;
import com.quaralia.core.dto.RequestContext;
import com.quaralia.core.utils.log.LogUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

@Authorize
public class EncodeDefense implements IAuthorize {
    protected static final transient Logger log = LogUtil.getSLF4JLog(EncodeDefense.class);
    public static final String ENCODED_COMPONENTS = "encoded_components";

    @Override
    public String defense(RequestContext requestContext, UserSession userSession, Object action, String pageUrl) {
        LinkedHashMap<Component, Map<String, Object>> comEncode = new LinkedHashMap<>();
        // Each existing control map is compared with every component, so two components with the
        // same id both get that map.
        if (!requestContext.getResult().getControls().isEmpty()) {
            Iterator<?> controlIterator = requestContext.getResult().getControls().iterator();
            while (controlIterator.hasNext()) {
                Object encodeValue = controlIterator.next();
                if (encodeValue != null && (encodeValue instanceof Map)) {
                    Map<String, Object> value = (Map) encodeValue;
                    if (value.containsKey("id")) {
                        Iterator<Component> componentIterator = ((List<Component>) (List) requestContext.getComponents()).iterator();
                        while (componentIterator.hasNext()) {
                            Component component = componentIterator.next();
                            if (value.get("id").toString().equalsIgnoreCase(component.getId())) {
                                comEncode.put(component, value);
                            }
                        }
                    }
                }
            }
        }
        // The encode components' outputs are appended after the existing ones are scanned, so the
        // loop above never sees them.
        Iterator<Component> encodeIterator = requestContext.getEncodeComponents().iterator();
        while (encodeIterator.hasNext()) {
            Component item = encodeIterator.next();
            Object obj = item.encode(requestContext);
            if (obj != null && (obj instanceof Map)) {
                Map<String, Object> value = (Map) obj;
                comEncode.put(item, value);
            }
            // The output is appended even when it is null or not a map.
            requestContext.getResult().getControls().add(obj);
        }
        requestContext.getReq().setAttribute(ENCODED_COMPONENTS, comEncode);
        List<IAuthorize> au = IAuthorize.listAuthorize();
        Iterator<IAuthorize> authorizeIterator = au.iterator();
        while (authorizeIterator.hasNext()) {
            IAuthorize authorize = authorizeIterator.next();
            if (authorize.getPhases().contains(Phase.ENCODE_INNER)) {
                // run inner-encode checks under the ENCODE_INNER phase, then restore the phase
                Phase temp = requestContext.getPhaseID();
                requestContext.setPhaseID(Phase.ENCODE_INNER);
                // Inner defenses' return values are ignored, so a non-blank result here does not
                // stop encoding.
                authorize.defense(requestContext, userSession, action, pageUrl);
                requestContext.setPhaseID(temp);
            }
        }
        return "epoint_personalized_epoint";
    }

    @Override
    public Phase getPhase() {
        return Phase.ENCODE_BEFORE;
    }
}
