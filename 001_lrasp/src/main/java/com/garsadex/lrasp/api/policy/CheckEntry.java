/*
 * Base class for one detection rule: it holds the rule id, name, action, confidence, message map
 * and two flags. Subclasses implement check, and callers run beforeCheck first as a gate, passing
 * one attachment map through both. Jackson writes only id, name and action, in that order, under
 * the algorithm field names. Confidence maps the three levels to numeric scores.
 */
package com.garsadex.lrasp.api.policy;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.garsadex.lrasp.api.info.SecurityInfo;
import com.garsadex.lrasp.api.listener.ext.Advice;
import com.garsadex.lrasp.api.wrapper.AbstractRequest;

import java.util.HashMap;
import java.util.Map;

public abstract class CheckEntry {

    @JsonProperty(value = "algorithmId", index = 0)
    private String checkEntryId;        // 检测项id    对应algorithmId
    @JsonProperty(value = "algorithmName", index = 1)
    private String checkerType;        // 检测项名称  对应algorithmName
    @JsonProperty(value = "algorithmPolicyAction", index = 2)
    private PolicyAction policyAction;        // 检测项行为动作 对应algorithmPolicyAction
    @JsonIgnore
    private Confidence confidence;                    // 检测项置信度
    @JsonIgnore
    private HashMap<String, String> checkMessage;        // 检测项描述信息，如违规的地方捕获内容
    @JsonIgnore
    private boolean needRequest;                    // 检测项是否需要request对象 ，不需要的检测项无request
    @JsonIgnore
    private boolean needStackTrace;                // 检测项是否需要堆栈信息


    /**
     * The message map is stored as the reference passed in.
     */
    public CheckEntry(String checkEntryId, String checkerType, PolicyAction policyAction, Confidence confidence,
                      HashMap<String, String> checkMessage, boolean needRequest, boolean needStackTrace) {
        this.checkEntryId = checkEntryId;
        this.checkerType = checkerType;
        this.policyAction = policyAction;
        this.confidence = confidence;
        this.checkMessage = checkMessage;
        this.needRequest = needRequest;
        this.needStackTrace = needStackTrace;
    }

    public String getCheckEntryId() {
        return checkEntryId;
    }

    public void setCheckEntryId(String checkEntryId) {
        this.checkEntryId = checkEntryId;
    }

    public String getCheckerType() {
        return checkerType;
    }

    public void setCheckerType(String checkerType) {
        this.checkerType = checkerType;
    }

    /**
     * beforeCheck calls isIgnore on this value, so it must be set before any check runs.
     */
    public PolicyAction getPolicyAction() {
        return policyAction;
    }

    public void setPolicyAction(PolicyAction policyAction) {
        this.policyAction = policyAction;
    }

    public Confidence getConfidence() {
        return confidence;
    }

    public void setConfidence(Confidence confidence) {
        this.confidence = confidence;
    }

    public HashMap<String, String> getCheckMessage() {
        return checkMessage;
    }

    public void setCheckMessage(HashMap<String, String> checkMessage) {
        this.checkMessage = checkMessage;
    }

    public boolean isNeedRequest() {
        return needRequest;
    }

    public void setNeedRequest(boolean needRequest) {
        this.needRequest = needRequest;
    }

    public boolean isNeedStackTrace() {
        return needStackTrace;
    }

    public void setNeedStackTrace(boolean needStackTrace) {
        this.needStackTrace = needStackTrace;
    }

    /**
     * 当前hook点是否有漏洞
     *
     * @param requestInfo --包含request/stackTrace等请求信息
     * @param advice      --方法描述信息
     * @param attachment  --检测过程中共享的附加信息
     * @param checkParams --匹配参数 和入参一致
     * @return 检测结果
     */
    public abstract SecurityInfo check(Map<String, Object> requestInfo, Advice advice, Map<String, Object> attachment, Object... checkParams);


    /**
     * 检测前处理
     *
     * @param requestInfo --包含request/stackTrace等请求信息
     * @param advice      --方法描述信息
     * @param attachment  --检测过程中共享的附加信息
     * @param checkParam  --匹配参数 和入参一致
     * @return true:将执行检测逻辑 false:不执行检测逻辑
     */
    public boolean beforeCheck(Map<String, Object> requestInfo, Advice advice,
                               Map<String, Object> attachment, Object... checkParam) {

        // 算法如果忽略该算法，直接返回false
        if (policyAction.isIgnore()) {
            return false;
        }

        // 算法如果不需要Request，直接返回true
        if (!needRequest) {
            // A rule that needs no request passes the gate even when requestInfo is null.
            return true;
        }

        // From here the rule needs a request, so missing request info fails the gate instead of
        // letting check run without one.
        if (requestInfo == null) {
            return false;
        }
        // The "request" key must hold an AbstractRequest; any other type throws
        // ClassCastException.
        AbstractRequest request = (AbstractRequest) requestInfo.get("request");
        // A present request also needs a URL string, so a request without a URL skips the rule.
        return request != null && request.getRequestURLString() != null;
    }


    /**
     * 检测后处理
     *
     * @param requestInfo --包含request/stackTrace等请求信息
     * @param advice      --方法描述信息
     * @param attachment  --检测过程中共享的附加信息
     * @param checkParam  --匹配参数 和入参一致
     * @return true:正常 false:终止
     */
    public boolean exitCheck(Map<String, Object> requestInfo, Advice advice,
                             Map<String, Object> attachment, Object... checkParam) {
        // The default lets processing continue; subclasses return false to end it.
        return true;
    }

    /**
     * Scores used as confidence values: HIGH 100, MEDIUM 70, LOW 40.
     */
    public static enum Confidence {
        HIGH(100),
        MEDIUM(70),
        LOW(40);

        private final int value;

        private Confidence(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Ignores case, so "medium" gives MEDIUM; any other text gives null, and a null argument
         * throws from toUpperCase.
         */
        public Confidence parseConfidence(String confidence) {
            confidence = confidence.toUpperCase();

            if (confidence.equals("HIGH")) {
                return Confidence.HIGH;
            } else if (confidence.equals("MEDIUM")) {
                return Confidence.MEDIUM;
            } else if (confidence.equals("LOW")) {
                return Confidence.LOW;
            } else {
                return null;
            }

        }
    }
}
