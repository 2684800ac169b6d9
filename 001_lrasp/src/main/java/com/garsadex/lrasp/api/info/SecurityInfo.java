/*
 * Collects one detection hit for reporting and blocking. The constructor fixes the message id and
 * the detail map, and each instance gets its own random event id and millisecond timestamp. The
 * add* methods then fill in rule result, hook point, request snapshot, confidence, severity and
 * attack type in fluent chains. Jackson writes the JsonProperty fields in index order under
 * snake_case names; response and cleanInstance are JsonIgnore and used only in-process.
 * addRequestInfo copies request data into a plain map at once, so serializing later never touches
 * the live request.
 */
package com.garsadex.lrasp.api.info;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.garsadex.lrasp.api.listener.ext.Advice;
import com.garsadex.lrasp.api.policy.CheckEntry;
import com.garsadex.lrasp.api.policy.Policy;
import com.garsadex.lrasp.api.policy.PolicyAction;
import com.garsadex.lrasp.api.wrapper.AbstractRequest;
import com.garsadex.lrasp.api.wrapper.Constraint;
import com.garsadex.lrasp.api.wrapper.HttpServletResponse;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 一次检测命中的结果, 由CheckEntry.check生成, ModuleCheckerManager补全后经Policy.execute作为DATA消息的data上报.
 * 请求信息在补全时取成快照, 上报时不再访问宿主对象.
 */
public class SecurityInfo {

    /**
     * 告警消息id, 为null时不上报也不阻断; 阻断时作为RASPException的message
     */
    @JsonProperty(value = "message_id", index = 0)
    private final String messageId;
    /**
     * 本次事件的唯一id, 阻断时也写入响应头eventId
     */
    @JsonProperty(value = "event_id", index = 1)
    private final String eventId = UUID.randomUUID().toString();
    /**
     * 事件发生时间, 毫秒
     */
    @JsonProperty(value = "time", index = 2)
    private final String time = String.valueOf(System.currentTimeMillis());
    /**
     * addRuleResult and setRuleResult both write this field; the add form returns this for
     * chaining.
     */
    @JsonProperty(value = "rule_result", index = 3)
    private PolicyAction ruleResult;
    @JsonProperty(value = "attack_type", index = 4)
    private String attackType;
    @JsonProperty(value = "severity", index = 5)
    private Policy.Severity severity;
    @JsonProperty(value = "confidence", index = 6)
    private CheckEntry.Confidence confidence;
    /**
     * 被hook的方法, 形如"java.lang.Runtime#exec"
     */
    @JsonProperty(value = "hook_point", index = 7)
    private String hookPoint;
    /**
     * 检测项给出的描述信息, 如命中的内容
     */
    @JsonProperty(value = "message", index = 8)
    private final Map<String, String> message;
    /**
     * Stays null when addRequestInfo finds no AbstractRequest, and is then serialized as null.
     */
    @JsonProperty(value = "request", index = 9)
    private Map<String, Object> request;
    /**
     * Copied unchanged from requestInfo's "stackTrace" entry, whatever type it holds.
     */
    @JsonProperty(value = "stack_trace", index = 10)
    private Object stackTrace;

    @JsonIgnore
    private HttpServletResponse response;
    /**
     * 白名单检测项判定调用对象为干净实例时置true, 此时直接放行
     */
    @JsonIgnore
    private boolean cleanInstance = false;

    public SecurityInfo(String messageId, Map<String, String> message) {
        this.messageId = messageId;
        this.message = message;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getEventId() {
        return eventId;
    }

    public String getTime() {
        return time;
    }

    public PolicyAction getRuleResult() {
        return ruleResult;
    }

    public void setRuleResult(PolicyAction ruleResult) {
        this.ruleResult = ruleResult;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public boolean isCleanInstance() {
        return cleanInstance;
    }

    public void setCleanInstance(boolean cleanInstance) {
        this.cleanInstance = cleanInstance;
    }

    public SecurityInfo addRuleResult(PolicyAction ruleResult) {
        this.ruleResult = ruleResult;
        return this;
    }

    public SecurityInfo addHookPoint(Advice advice) {
        // Example: Runtime.exec gives "java.lang.Runtime#exec". Parameter types are left out, so
        // all overloads share one hook point.
        this.hookPoint = advice.getBehavior().getDeclaringClass().getName() + "#" + advice.getBehavior().getName();
        return this;
    }

    /**
     * 从requestInfo中取request的快照、response和stackTrace; requestInfo为null或没有request时只取其余项.
     */
    public SecurityInfo addRequestInfo(Map<String, Object> requestInfo) {
        if (null == requestInfo) {
            return this;
        }
        // instanceof is also false for null, so a missing REQUEST or RESPONSE key skips that part.
        final Object requestObject = requestInfo.get(Constraint.REQUEST);
        if (requestObject instanceof AbstractRequest) {
            final AbstractRequest abstractRequest = (AbstractRequest) requestObject;
            // LinkedHashMap keeps the put order, so the snapshot serializes with url first and
            // body last.
            final Map<String, Object> snapshot = new LinkedHashMap<String, Object>();
            snapshot.put("url", abstractRequest.getRequestURLString());
            snapshot.put("url_pattern", abstractRequest.getUrlPattern());
            snapshot.put("method", abstractRequest.getMethod());
            snapshot.put("protocol", abstractRequest.getProtocol());
            snapshot.put("remote_addr", abstractRequest.getRemoteAddr());
            snapshot.put("client_ip", abstractRequest.getClientIp());
            snapshot.put("query_string", abstractRequest.getQueryString());
            snapshot.put("content_type", abstractRequest.getContentType());
            snapshot.put("headers", abstractRequest.getHeaderMap());
            snapshot.put("parameters", abstractRequest.getCompleteParams());
            snapshot.put("body", abstractRequest.getStringBody());
            this.request = snapshot;
        }
        final Object responseObject = requestInfo.get(Constraint.RESPONSE);
        if (responseObject instanceof HttpServletResponse) {
            this.response = (HttpServletResponse) responseObject;
        }
        // Assigned even when the key is absent, which sets stackTrace to null.
        this.stackTrace = requestInfo.get("stackTrace");
        return this;
    }

    public SecurityInfo addConfidence(CheckEntry.Confidence confidence) {
        this.confidence = confidence;
        return this;
    }

    public SecurityInfo addSeverity(Policy.Severity severity) {
        this.severity = severity;
        return this;
    }

    public SecurityInfo addAttackType(String attackType) {
        this.attackType = attackType;
        return this;
    }
}
