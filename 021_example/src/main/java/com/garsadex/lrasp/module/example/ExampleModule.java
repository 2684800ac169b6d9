/*
 * Example detection module with a lifecycle in three steps. onLoad reads its properties and builds
 * a command policy with two command check entries, plus a response checker. onActive and onFrozen
 * install and remove the response checker. loadCompleted watches ProcessBuilder.start, checking
 * the command line against the current request, and watches ObjectInputStream.readObject, marking
 * deserialization in the call path so that a command run during it carries that chain. Both
 * watches act only while enableHook is TRUE for the thread.
 */
package com.garsadex.lrasp.module.example;

import com.garsadex.lrasp.api.DynamicCallPath;
import com.garsadex.lrasp.api.Information;
import com.garsadex.lrasp.api.Module;
import com.garsadex.lrasp.api.ModuleLifecycleAdapter;
import com.garsadex.lrasp.api.Resource;
import com.garsadex.lrasp.api.ResponseCheckerManager;
import com.garsadex.lrasp.api.info.SecurityInfo;
import com.garsadex.lrasp.api.listener.ext.Advice;
import com.garsadex.lrasp.api.listener.ext.AdviceListener;
import com.garsadex.lrasp.api.listener.ext.EventWatchBuilder;
import com.garsadex.lrasp.api.policy.ModuleCheckerManager;
import com.garsadex.lrasp.api.policy.Policy;
import com.garsadex.lrasp.api.policy.PolicyAction;
import com.garsadex.lrasp.api.resource.ModuleEventWatcher;
import com.garsadex.lrasp.module.common.ConfigUtils;
import com.garsadex.lrasp.module.common.StackTrace;
import com.garsadex.lrasp.worker.api.Message;
import com.garsadex.lrasp.worker.api.annotion.NResource;
import com.garsadex.lrasp.worker.api.notifier.Notifier;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 检测模块示例: 在ProcessBuilder.start处用两个CheckEntry比对命令行与服务器模块记录的请求(参数、请求体),
 * 命中时经@NResource的notifier以Policy.execute上报, 阻断模式下该调用抛出RASPException并返回阻断页面;
 * 另向ResponseCheckerManager设置一个检查响应体的ResponseCheckerModule.
 * policy模块按字段名反射读取policy和moduleCheckerManager, 以update/state/白名单命令管理它们.
 */
@Information(id = "example", version = "1.0.0", author = "example")
public class ExampleModule extends ModuleLifecycleAdapter implements Module {

    // 规则设置
    static final String CONFIG_FILE = "lrasp-example.properties";

    @Resource
    private ModuleEventWatcher moduleEventWatcher;

    // 服务器模块记录的请求上下文: "request"为AbstractRequest, "response"为HttpServletResponse
    @Resource
    private ThreadLocal<HashMap<String, Object>> requestContextCache;

    // 服务器模块记录了请求后置为true
    @Resource
    private ThreadLocal<Boolean> enableHook;

    @Resource
    private ResponseCheckerManager responseCheckerManager;

    // 告警以DATA消息发给控制端
    @NResource(id = "zmq", type = Message.MESSAGE_TYPE.DATA_MESSAGE)
    private Notifier notifier;

    /**
     * Null until onLoad runs; the start listener reads it when a finding is to be reported.
     */
    private Policy policy;

    private ModuleCheckerManager moduleCheckerManager;

    private ResponseChecker responseChecker;

    @Override
    public void onLoad() throws Throwable {
        ConfigUtils.loadProperties(ExampleModule.class.getClassLoader(), CONFIG_FILE,
                ConfigUtils.defaultCheckerPropertiesHandler);
        // The key ends in length, so the checker properties handler stores it as an Integer. If
        // the key is missing, the unboxing throws.
        final int minLength = (Integer) ConfigUtils.getConfig("example.command.min.length");

        policy = new Policy("command", (PolicyAction) ConfigUtils.getConfig("example.command.action"),
                Policy.Severity.HIGH);
        // Both entries share minLength, but each takes its own action from the properties,
        // separate from the policy-wide action above.
        moduleCheckerManager = new ModuleCheckerManager(policy).registerCheckEntry(
                new CommandCheckEntry.Param((PolicyAction) ConfigUtils.getConfig("example.command.param.action"), minLength),
                new CommandCheckEntry.Body((PolicyAction) ConfigUtils.getConfig("example.command.body.action"), minLength));

        // 响应已在写出中, 不阻断: 动作上限为LOG
        final Policy responsePolicy = new Policy("sensitive response",
                (PolicyAction) ConfigUtils.getConfig("example.response.action"), Policy.Severity.LOW, PolicyAction.LOG);
        // Keywords come from one comma-separated property; for example, "error,trace" gives two
        // keywords. Response checking is on only when example.response.enable was parsed to TRUE.
        responseChecker = new ResponseChecker(responsePolicy, notifier,
                Boolean.TRUE.equals(ConfigUtils.getConfig("example.response.enable")),
                Arrays.asList(((String) ConfigUtils.getConfig("example.response.keywords")).split(",")));
    }

    @Override
    public void onActive() throws Throwable {
        // The response checker is set only while the module is active and is cleared again in
        // onFrozen, so a frozen module stops inspecting responses.
        responseCheckerManager.setResponseModule(responseChecker);
    }

    @Override
    public void onFrozen() throws Throwable {
        responseCheckerManager.setResponseModule(null);
    }

    @Override
    public void loadCompleted() {
        // sink: 命令执行. JDK 9起另有私有的start(Redirect[]), 只取无参的public start()
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("java.lang.ProcessBuilder")
                .includeBootstrap()
                .onBehavior("start")
                .withEmptyParameterTypes()
                .onWatch(new AdviceListener() {
                    @Override
                    protected void before(Advice advice) throws Throwable {
                        // 只检测处于请求中的调用
                        if (!Boolean.TRUE.equals(enableHook.get())) {
                            return;
                        }
                        // The command line is the builder's argument list joined with spaces; for
                        // example, [sh, -c, id] gives "sh -c id", which the check entries search
                        // for request values.
                        final String command = String.join(" ", ((ProcessBuilder) advice.getTarget()).command());
                        // 复制一份, 加入的堆栈不留在线程的请求上下文里
                        final Map<String, Object> requestInfo = new HashMap<String, Object>(requestContextCache.get());
                        requestInfo.put("stackTrace", StackTrace.getStackTrace());
                        // The command goes in as the single check parameter, which
                        // CommandCheckEntry reads as checkParams[0]. A null result means no entry
                        // matched.
                        final SecurityInfo securityInfo = moduleCheckerManager.doCheck(requestInfo, advice, command);
                        if (null != securityInfo) {
                            // Reports the finding through the DATA notifier under the policy's
                            // action.
                            policy.execute(securityInfo, notifier);
                        }
                    }
                });

        // source: 反序列化. 调用期间记入攻击链, 命中时的告警带出"...ObjectInputStream#readObject -> ...ProcessBuilder#start"
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("java.io.ObjectInputStream")
                .includeBootstrap()
                .onBehavior("readObject")
                .withEmptyParameterTypes()
                .onWatch(new AdviceListener() {
                    @Override
                    protected void before(Advice advice) throws Throwable {
                        if (Boolean.TRUE.equals(enableHook.get())) {
                            // The call is added on entry and removed in after, so the chain covers
                            // only commands run while readObject is in progress on this thread.
                            DynamicCallPath.addCallToCache(requestContextCache, DynamicCallPath.FromDeserialize, advice);
                        }
                    }

                    @Override
                    protected void after(Advice advice) throws Throwable {
                        if (Boolean.TRUE.equals(enableHook.get())) {
                            DynamicCallPath.removeCallFromCache(requestContextCache, DynamicCallPath.FromDeserialize);
                        }
                    }
                });
    }
}
