/*
 * Watches the single-String-parameter greet method of Greeter after loading, and prints one line
 * to stdout for each event it sees. Greeter's send collects these before, return and throws lines
 * alongside the outcomes the greeter itself prints. Depending on the name, the before advice lets
 * the call through, swaps the parameter, returns at once or throws at once.
 */
package com.garsadex.lrasp.it.module;

import com.garsadex.lrasp.api.Information;
import com.garsadex.lrasp.api.Module;
import com.garsadex.lrasp.api.ModuleLifecycleAdapter;
import com.garsadex.lrasp.api.ProcessControlException;
import com.garsadex.lrasp.api.Resource;
import com.garsadex.lrasp.api.listener.ext.Advice;
import com.garsadex.lrasp.api.listener.ext.AdviceListener;
import com.garsadex.lrasp.api.listener.ext.EventWatchBuilder;
import com.garsadex.lrasp.api.resource.ModuleEventWatcher;

/**
 * Test module of EngineRunTest (compiled and jarred there): watches Greeter.greet, prints each
 * event on the host's stdout, and on the names "change", "return" and "throw" changes the
 * parameter, returns at once or throws at once.
 */
@Information(id = "greet", version = "1.0.0", author = "test")
public class GreetModule extends ModuleLifecycleAdapter implements Module {

    @Resource
    private ModuleEventWatcher moduleEventWatcher;

    @Override
    public void loadCompleted() {
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("com.garsadex.lrasp.it.Gree?er")
                .onBehavior("gree*")
                .withParameterTypes(String.class)
                .onWatch(new AdviceListener() {
                    @Override
                    protected void before(Advice advice) throws Throwable {
                        // Index 0 is the one String parameter picked out by withParameterTypes.
                        final String name = (String) advice.getParameterArray()[0];
                        System.out.println("before " + name);
                        if ("change".equals(name)) {
                            // greet then runs with "changed", so it returns "hello changed".
                            advice.changeParameter(0, "changed");
                        } else if ("return".equals(name)) {
                            // The greet body is skipped and the caller gets "at once" as the
                            // result, so Greeter prints "= at once".
                            ProcessControlException.throwReturnImmediately("at once");
                        } else if ("throw".equals(name)) {
                            // IllegalStateException is a RuntimeException, so Greeter's catch
                            // prints "! blocked".
                            ProcessControlException.throwThrowsImmediately(new IllegalStateException("blocked"));
                        }
                    }

                    @Override
                    protected void afterReturning(Advice advice) {
                        System.out.println("return " + advice.getReturnObj());
                    }

                    @Override
                    protected void afterThrowing(Advice advice) {
                        // The line carries no message, which is why Greeter's line filter accepts
                        // a bare "throws".
                        System.out.println("throws");
                    }
                });
    }
}
