/*
 * Hooks the Struts2 Dispatcher's serviceAction once the module has loaded, and records the request
 * being dispatched in per-thread state. The before callback wraps the servlet request and response
 * and derives a URL pattern from the action mapping. It then either registers them in the injected
 * cache and sets the enable flag, or, if the flag is already set on this thread, only updates the
 * stored request's pattern. The throwing callback clears both thread-locals, so the next entry on
 * that thread registers afresh.
 */
package com.garsadex.lrasp.module.struts2;

import com.garsadex.lrasp.api.Information;
import com.garsadex.lrasp.api.LoadCompleted;
import com.garsadex.lrasp.api.Module;
import com.garsadex.lrasp.api.Reflection;
import com.garsadex.lrasp.api.Resource;
import com.garsadex.lrasp.api.event.BeforeEvent;
import com.garsadex.lrasp.api.event.ThrowsEvent;
import com.garsadex.lrasp.api.listener.ext.EventWatchBuilder;
import com.garsadex.lrasp.api.listener.ext.SimpleEventListener;
import com.garsadex.lrasp.api.resource.ModuleEventWatcher;
import com.garsadex.lrasp.api.wrapper.AbstractRequest;
import com.garsadex.lrasp.api.wrapper.HttpServletRequest;
import com.garsadex.lrasp.api.wrapper.HttpServletResponse;

import java.util.HashMap;

@Information(id = "struts2", version = "2.1.0", author = "garsadex")
public class Struts2Module implements Module, LoadCompleted {

    @Resource
    private ModuleEventWatcher moduleEventWatcher;

    @Resource
    private ThreadLocal<HashMap<String, Object>> requestContextCache;

    @Resource
    private ThreadLocal<Boolean> enableHook;


    /**
     * Removes both thread-local values, so that the enable flag no longer marks this thread as
     * already bound to a request.
     */
    public void clear() {
        requestContextCache.remove();
        enableHook.remove();
    }

    @Override
    public void loadCompleted() {
        // The watch is registered only when loading completes, using the injected
        // moduleEventWatcher.
        checkRequest();
    }

    void checkRequest() {
        // Matches Dispatcher by class name, including bootstrap-loaded classes, and reads the
        // serviceAction arguments by position as request, response and action mapping.
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("org.apache.struts2.dispatcher.Dispatcher")
                .includeBootstrap()
                .onBehavior("serviceAction")
                .onWatch(new SimpleEventListener() {

                    @Override
                    protected void before(BeforeEvent event) throws Throwable {
                        Object dispatcher = event.target;
                        HttpServletRequest request = new HttpServletRequest(event.argumentArray[0]);
                        HttpServletResponse response = new HttpServletResponse(event.argumentArray[1]);
                        Object actionMapping = event.argumentArray[2];

                        String urlPattern = null;

                        // Build "namespace/name[.extension]" from the Struts2 ActionMapping
                        if(actionMapping != null) {
                            String namespace = (String)Reflection.getField(actionMapping, "namespace");
                            String name = (String)Reflection.getField(actionMapping, "name");
                            String extension = (String)Reflection.getField(actionMapping, "extension");

                            if(namespace != null && name != null) {
                                // For example, namespace "/admin", name "user" and extension
                                // "action" give "/admin/user.action", while namespace "/" gives
                                // "/user.action" without a doubled slash.
                                urlPattern = namespace;

                                if (!namespace.endsWith("/")) {
                                    urlPattern += "/";
                                }

                                urlPattern += name;

                                // With no extension, the pattern stays "namespace/name".
                                if (extension != null) {
                                    urlPattern += '.' + extension;
                                }
                            }
                        }

                        // First entry on this thread registers the request; later entries only update its URL pattern
                        if(!enableHook.get() && dispatcher != null && request != null) {
                            // A mapping without a namespace or name leaves the request's pattern
                            // unset.
                            if(urlPattern !=null) {
                                request.setUrlPattern(urlPattern);
                            }

                            // The header is added only on the registering entry, not on later
                            // entries on the same thread.
                            response.setHeader("X-Protected-By", "GarsadexRASP");

                            requestContextCache.get().put("request", request);
                            requestContextCache.get().put("response", response);

                            enableHook.set(true);
                        }
                        else if(enableHook.get() && urlPattern != null)
                        {
                            // A later entry on the same thread keeps the first registered request
                            // and response and only overwrites the pattern.
                            AbstractRequest existRequest = (AbstractRequest)requestContextCache.get().get("request");

                            if(existRequest != null) {
                                existRequest.setUrlPattern(urlPattern);
                            }
                        }
                    }

                    @Override
                    protected void afterThrowing(ThrowsEvent event) throws Throwable {
                        // An exception leaving serviceAction resets the thread, so a later call on
                        // it is treated as a first entry.
                        clear();
                    }
                }, SimpleEventListener.LISTEN_TYPES);
    }

}
