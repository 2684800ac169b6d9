/*
 * Base check that reports when the command line, passed as the first check parameter, contains a
 * value taken from the current request. Subclasses supply the values: Param from parsed request
 * parameters, Body from the request body. check walks the values in order and returns a
 * SecurityInfo for the first match, with the command, the value and the attack chain for the
 * advised behavior. It returns null when nothing matches.
 */
package com.garsadex.lrasp.module.example;

import com.garsadex.lrasp.api.DynamicCallPath;
import com.garsadex.lrasp.api.info.SecurityInfo;
import com.garsadex.lrasp.api.listener.ext.Advice;
import com.garsadex.lrasp.api.policy.CheckEntry;
import com.garsadex.lrasp.api.policy.PolicyAction;
import com.garsadex.lrasp.api.wrapper.AbstractRequest;
import com.garsadex.lrasp.api.wrapper.Constraint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 命令行中出现了请求带来的值. checkParams[0]为命令行, 子类给出值的来源.
 */
abstract class CommandCheckEntry extends CheckEntry {

    /**
     * Values shorter than this are skipped. For example, with 3, a parameter "ls" is never
     * compared while "cat" is.
     */
    private final int minLength;

    CommandCheckEntry(String id, String name, PolicyAction action, String description, int minLength) {
        // Confidence is fixed at HIGH, and the description goes into the check message under the
        // key "description".
        super(id, name, action, Confidence.HIGH, message(description), true, true);
        this.minLength = minLength;
    }

    private static HashMap<String, String> message(String description) {
        final HashMap<String, String> message = new HashMap<String, String>();
        message.put("description", description);
        return message;
    }

    abstract List<String> values(AbstractRequest request);

    @Override
    public SecurityInfo check(Map<String, Object> requestInfo, Advice advice, Map<String, Object> attachment,
                              Object... checkParams) {
        // checkParams[0] must be the command string; the cast throws if the caller passes anything
        // else.
        final String command = (String) checkParams[0];
        for (String value : values((AbstractRequest) requestInfo.get(Constraint.REQUEST))) {
            // Null values are skipped. A value counts only if it has at least minLength characters
            // and occurs anywhere inside the command; for example, "id" with minLength 2 matches
            // "sh -c id".
            if (null != value && value.length() >= minLength && command.contains(value)) {
                // The sink key is ClassName#method of the advised behavior, such as
                // java.lang.ProcessBuilder#start, and it selects the attack chain recorded for
                // this request.
                final String sink = advice.getBehavior().getDeclaringClass().getName() + "#" + advice.getBehavior().getName();
                // The copy keeps the per-finding keys added next out of the map that
                // getCheckMessage returns.
                final HashMap<String, String> message = new HashMap<String, String>(getCheckMessage());
                message.put("command", command);
                message.put("value", value);
                message.put("attack_chain", DynamicCallPath.getAttackChainDataFromCache(requestInfo, sink));
                return new SecurityInfo(getCheckEntryId(), message);
            }
        }
        return null;
    }

    /**
     * 值来自服务器解析出的请求参数(含表单请求体)
     */
    static final class Param extends CommandCheckEntry {
        Param(PolicyAction action, int minLength) {
            super("command-param", "command from parameter", action,
                    "command line contains a request parameter value", minLength);
        }

        @Override
        List<String> values(AbstractRequest request) {
            final List<String> values = new ArrayList<String>();
            final Map<String, String[]> params = request.getCompleteParams();
            // A request without parsed parameters yields an empty list. Every value of a
            // multi-valued parameter is checked.
            if (null != params) {
                for (String[] items : params.values()) {
                    for (String item : items) {
                        values.add(item);
                    }
                }
            }
            return values;
        }
    }

    /**
     * 值来自应用已读到的请求体: JSON或XML取其中的值, 其他取整个请求体
     */
    static final class Body extends CommandCheckEntry {
        Body(PolicyAction action, int minLength) {
            super("command-body", "command from body", action,
                    "command line contains a value from the request body", minLength);
        }

        @Override
        List<String> values(AbstractRequest request) {
            // JSON and XML values are combined. Only when neither yields any value is the whole
            // trimmed body used as a single value.
            final List<String> values = new ArrayList<String>(request.getJsonBody());
            values.addAll(request.getXmlBody());
            if (values.isEmpty()) {
                values.add(request.getStringBody().trim());
            }
            return values;
        }
    }
}
