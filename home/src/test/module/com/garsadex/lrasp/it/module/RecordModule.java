/*
 * Once the module has loaded, it watches every call of the no-argument ProcessBuilder.start and,
 * just before it runs, takes the request held under the key "request" in the thread's context
 * cache. It prints only when the thread's hook switch is on and such a request exists, so process
 * starts outside a recorded request print nothing.
 */
package com.garsadex.lrasp.it.module;

import com.garsadex.lrasp.api.Information;
import com.garsadex.lrasp.api.Module;
import com.garsadex.lrasp.api.ModuleLifecycleAdapter;
import com.garsadex.lrasp.api.Resource;
import com.garsadex.lrasp.api.listener.ext.Advice;
import com.garsadex.lrasp.api.listener.ext.AdviceListener;
import com.garsadex.lrasp.api.listener.ext.EventWatchBuilder;
import com.garsadex.lrasp.api.resource.ModuleEventWatcher;
import com.garsadex.lrasp.api.wrapper.AbstractRequest;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Test module of ServedHostsTest (compiled and jarred there): at ProcessBuilder.start inside a request, prints the
 * recorded request on the host's stdout as "recorded &lt;class&gt; &lt;protocol&gt; &lt;local&gt; &lt;- &lt;remote&gt;
 * body=&lt;bytes&gt;", the body's non-printable bytes as dots.
 */
@Information(id = "record", version = "1.0.0", author = "test")
public class RecordModule extends ModuleLifecycleAdapter implements Module {

    @Resource
    private ModuleEventWatcher moduleEventWatcher;

    @Resource
    private ThreadLocal<HashMap<String, Object>> requestContextCache;

    @Resource
    private ThreadLocal<Boolean> enableHook;

    @Override
    public void loadCompleted() {
        // includeBootstrap is needed because java.lang.ProcessBuilder is loaded by the bootstrap
        // class loader.
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("java.lang.ProcessBuilder")
                .includeBootstrap()
                .onBehavior("start")
                .withEmptyParameterTypes()
                .onWatch(new AdviceListener() {
                    @Override
                    protected void before(Advice advice) {
                        final AbstractRequest request = (AbstractRequest) requestContextCache.get().get("request");
                        // Boolean.TRUE.equals treats an unset (null) switch as off.
                        if (Boolean.TRUE.equals(enableHook.get()) && null != request) {
                            // Decoding as ISO-8859-1 maps each byte to exactly one char, so the
                            // pattern replaces each byte outside space through tilde with one dot:
                            // a body of a, CR, LF prints as "a..", keeping its length.
                            System.out.println("recorded " + request.getClass().getSimpleName() + " " + request.getProtocol()
                                    + " " + request.getLocalAddr() + ":" + request.getLocalPort() + " <- " + request.getRemoteAddr()
                                    + " body=" + new String(request.getBody(), StandardCharsets.ISO_8859_1).replaceAll("[^ -~]", "."));
                        }
                    }
                });
    }
}
