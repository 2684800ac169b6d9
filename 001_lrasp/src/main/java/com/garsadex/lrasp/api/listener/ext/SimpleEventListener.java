/*
 * Adapts the single onEvent callback into before, afterReturning, afterThrowing and after hooks
 * that subclasses override as needed; each default does nothing.
 */
package com.garsadex.lrasp.api.listener.ext;

import com.garsadex.lrasp.api.event.BeforeEvent;
import com.garsadex.lrasp.api.event.Event;
import com.garsadex.lrasp.api.event.ReturnEvent;
import com.garsadex.lrasp.api.event.ThrowsEvent;
import com.garsadex.lrasp.api.listener.EventListener;

public class SimpleEventListener implements EventListener {
    /**
     * The two IMMEDIATELY types fall to the default branch of onEvent and reach no hook.
     */
    public static final Event.Type[] LISTEN_TYPES = {
            Event.Type.BEFORE,
            Event.Type.RETURN,
            Event.Type.THROWS,
            Event.Type.IMMEDIATELY_RETURN,
            Event.Type.IMMEDIATELY_THROWS
    };


    protected void before(BeforeEvent event) throws Throwable {
    }

    protected void after(Event event) throws Throwable {
    }

    protected void afterThrowing(ThrowsEvent event) throws Throwable {
    }

    protected void afterReturning(ReturnEvent event) throws Throwable {
    }

    @Override
    public void onEvent(Event event) throws Throwable {
        switch (event.type) {
            case BEFORE:
                // The cast relies on each event type being delivered as its matching subclass.
                before((BeforeEvent) event);
                break;
            case RETURN:
                try {
                    afterReturning((ReturnEvent) event);
                } finally {
                    // Runs in finally, so after still fires when afterReturning throws; an
                    // exception from after replaces the earlier one.
                    after(event);
                }
                break;
            case THROWS:
                try {
                    afterThrowing((ThrowsEvent) event);
                } finally {
                    after(event);
                }
                break;
            default:
                break;
        }
    }
}
