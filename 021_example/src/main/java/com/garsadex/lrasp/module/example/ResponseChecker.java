/*
 * Response check applied to chunks of the response body. isCheck answers whether checking applies:
 * the enable flag must be set, the policy action must not ignore, and a request must be present.
 * check reports the first configured keyword found in a String chunk, adding the hook point,
 * request context, severity and attack type to the SecurityInfo before executing the policy.
 */
package com.garsadex.lrasp.module.example;

import com.garsadex.lrasp.api.ProcessControlException;
import com.garsadex.lrasp.api.ResponseCheckerModule;
import com.garsadex.lrasp.api.info.SecurityInfo;
import com.garsadex.lrasp.api.listener.ext.Advice;
import com.garsadex.lrasp.api.policy.Policy;
import com.garsadex.lrasp.api.wrapper.AbstractRequest;
import com.garsadex.lrasp.api.wrapper.HttpServletResponse;
import com.garsadex.lrasp.worker.api.notifier.Notifier;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 响应检测示例: 服务器模块每写出一段响应体调用一次, 其中出现配置的关键字(如数据库异常信息)时上报.
 */
class ResponseChecker extends ResponseCheckerModule {

    private final Policy policy;

    private final Notifier notifier;

    private final boolean enable;

    private final List<String> keywords;

    ResponseChecker(Policy policy, Notifier notifier, boolean enable, List<String> keywords) {
        this.policy = policy;
        this.notifier = notifier;
        this.enable = enable;
        this.keywords = keywords;
    }

    @Override
    public boolean isCheck(AbstractRequest requestInfo, HttpServletResponse responseInfo) {
        // With a null request nothing is checked, so chunks written outside a recorded request are
        // not inspected.
        return enable && !policy.getAction().isIgnore() && null != requestInfo;
    }

    /**
     * 服务器模块传入的第一个map是这段响应体("content", "encoding", "content_type"), 第二个是线程的请求上下文
     */
    @Override
    public void check(Map<String, Object> responseChunk, Map<String, Object> requestContext, String sinkMethod,
                      Advice advice) throws ProcessControlException {
        final Object content = responseChunk.get("content");
        // Chunks whose content is not a String are skipped, including a chunk without the content
        // key.
        if (!(content instanceof String)) {
            return;
        }
        for (String keyword : keywords) {
            // Only the first matching keyword, in list order, is reported per chunk before the
            // method returns. For example, keywords [a, b] against "xbx a" report a.
            if (((String) content).contains(keyword)) {
                final HashMap<String, String> message = new HashMap<String, String>();
                message.put("keyword", keyword);
                message.put("server", sinkMethod);
                // String.valueOf turns a missing encoding or content type into the text "null".
                message.put("encoding", String.valueOf(responseChunk.get("encoding")));
                message.put("content_type", String.valueOf(responseChunk.get("content_type")));
                final SecurityInfo securityInfo = new SecurityInfo("response-keyword", message)
                        .addRuleResult(policy.getAction()).addHookPoint(advice).addRequestInfo(requestContext)
                        .addSeverity(policy.getSeverity()).addAttackType(policy.getPolicyType());
                policy.execute(securityInfo, notifier);
                return;
            }
        }
    }
}
