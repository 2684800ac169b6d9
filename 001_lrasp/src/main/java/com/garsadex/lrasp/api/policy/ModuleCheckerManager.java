/*
 * Runs a policy's check entries against one hooked call and decides whether to return a security
 * result. doCheck skips all work when the global whitelist matches the request's remote address
 * and URL, or when both the policy action and the white action are ignore. Otherwise it runs the
 * white check entry for the policy type, then each registered check entry in registration order,
 * skipping any entry matched by the policy's module whitelist. Entries come from
 * registerCheckEntry, and update can change their actions. Each result gets hook point, request
 * info, confidence, severity and attack type added before it is returned.
 */
package com.garsadex.lrasp.api.policy;

import com.garsadex.lrasp.api.info.SecurityInfo;
import com.garsadex.lrasp.api.listener.ext.Advice;
import com.garsadex.lrasp.api.wrapper.AbstractRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModuleCheckerManager {

    /**
     * LinkedHashMap keeps registration order, and doCheck runs entries in that order, so the first
     * blocking hit wins. Registering the same id again replaces the entry but keeps its first
     * position.
     */
    private final Map<String, CheckEntry> checkEntries = new LinkedHashMap<String, CheckEntry>();

    private final Policy policy;

    private static final Logger logger = LoggerFactory.getLogger(ModuleCheckerManager.class);

    public ModuleCheckerManager(Policy policy) {
        this.policy = policy;
    }

    /**
     * 获取当前策略类型对应的白名单检测项
     */
    public CheckEntry getWhiteCheckEntry() {
        return WhiteCheckerManager.getWhiteActionCheckEntry(policy.getPolicyType());
    }

    /**
     * Returns this so registrations can be chained.
     */
    public ModuleCheckerManager registerCheckEntry(CheckEntry... checkEntry) {
        for (CheckEntry entry : checkEntry) {
            checkEntries.put(entry.getCheckEntryId(), entry);
        }
        return this;
    }

    /**
     * True only for an entry whose action is BLOCK; log and ignore both give false.
     */
    public boolean isEnter(CheckEntry checkRule) {

        if (checkRule.getPolicyAction().equals(PolicyAction.BLOCK)) {
            return true;
        }

        return false;
    }

    public CheckEntry getCheckEntry(String id) {
        return checkEntries.get(id);
    }

    /**
     * Only the exact lowercase strings "log", "block" and "ignore" are accepted. For example,
     * "BLOCK" or an unknown id returns false and changes nothing. The name argument is not read.
     */
    public boolean update(String id, String name, String action) {

        if (!checkEntries.containsKey(id) || !(action.equals("log") || action.equals("block") || action.equals("ignore"))) {
            return false;
        }

        PolicyAction policyAction = PolicyAction.parseAction(action);
        CheckEntry checkEntry = checkEntries.get(id);

        if (checkEntry == null) {
            return false;
        }

        checkEntry.setPolicyAction(policyAction);

        return true;
    }

    // 检测请求前全局白名单检测
    public boolean moduleEnterGlobalWhiteListCheck(String sip, String url) {
        // 匹配全局白名单，只用来判断请求是否对整体规则白名单，单条规则不作用
        for (GlobalWhiteList.GlobalWhiteListEntry entry : GlobalWhiteList.getGlobalWhiteListEntryMap().values()) {
            WhitelistUtils.WhitelistIP globalWhiteSip = entry.whiteRequestSip;
            WhitelistUtils.WhitelistURL globalWhiteUrl = entry.whiteRequestUrl;
            try {
                if ((sip == null || globalWhiteSip.checkInWhitelist(sip)) && (url == null || globalWhiteUrl.checkInWhitelist(url))) {
                    return true;
                }
            } catch (Exception e) {
                continue;
            }
        }
        return false;
    }

    // 检测请求前模块白名单检测
    public boolean moduleEnterModuleWhiteListCheck(String sip, String url, String hookPoint, String checkEntryId) {
        // 匹配白名单，请求sip，请求url，注入点，算法id都作为匹配项
        for (ModuleWhiteListEntry whiteListEntry : policy.getWhiteListEntryMap().values()) {
            WhitelistUtils.WhitelistIP whiteSip = whiteListEntry.whiteRequestSip;
            WhitelistUtils.WhitelistURL whiteUrl = whiteListEntry.whiteRequestUrl;
            WhitelistUtils.WhitelistHookPoint whiteHookPoint = whiteListEntry.whiteHookPoint;
            WhitelistUtils.WhitelistAlgorithm whiteCheckEntryId = whiteListEntry.whiteCheckerId;

            try {
                if ((sip == null || whiteSip.checkInWhitelist(sip)) && (url == null || whiteUrl.checkInWhitelist(url)) && (hookPoint == null || whiteHookPoint.checkInWhitelist(hookPoint)) && (checkEntryId == null || whiteCheckEntryId.checkInWhitelist(checkEntryId))) {
                    return true;
                }
            } catch (Exception e) {
                continue;
            }
        }
        return false;
    }

    /**
     * Returns null to let the call through without logging. Otherwise it returns one result, with
     * its rule result forced to LOG on every path except the two block returns.
     */
    public SecurityInfo doCheck(Map<String, Object> requestInfo, Advice advice, Object... checkParams) {
        String sip = null, url = null;
        AbstractRequest request = null;
        if (requestInfo != null) {
            // The value under "request" must be an AbstractRequest, or the cast throws.
            request = (AbstractRequest) requestInfo.get("request");
            if (request != null) {
                sip = request.getRemoteAddr();
                url = request.getRequestURLString();
            }
        }
        // 全局白名单校验
        if (moduleEnterGlobalWhiteListCheck(sip, url)) {
            return null;
        }

        // 检测项是否全部忽略
        if (policy.getAction().isIgnore() && policy.getWhitePolicyAction().isIgnore()) {
            return null;
        }

        // Builds the key "declaringClass#methodName", for example "java.lang.Runtime#exec", which
        // module whitelist entries are matched against.
        String hookPoint = advice.getBehavior().getDeclaringClass().getName() + "#" + advice.getBehavior().getName();

        // 匹配到的白名单或黑名单检测项结果记录
        SecurityInfo whiteSecurityInfo = null;
        SecurityInfo blackSecurityInfo = null;
        SecurityInfo blackSecurityInfoCache = null; // alarm缓存，如果有多个检测项匹配告警日志，只取第一个生成告警日志

        // One map is shared by the white entry and every other entry within this call, so a check
        // can read what an earlier beforeCheck or check put in it.
        Map<String, Object> attachment = new HashMap<String, Object>();

        if (!policy.getWhitePolicyAction().isIgnore()) {
            // 获取当前策略类型对应的白名单检测项
            CheckEntry whiteCheckEntry = WhiteCheckerManager.getWhiteActionCheckEntry(policy.getPolicyType());
            // The white entry runs only if no module whitelist entry matches this request for its
            // own id.
            if (whiteCheckEntry != null && !moduleEnterModuleWhiteListCheck(sip, url, hookPoint, whiteCheckEntry.getCheckEntryId())) {
                if (whiteCheckEntry.beforeCheck(requestInfo, advice, attachment, checkParams)) {
                    whiteSecurityInfo = whiteCheckEntry.check(requestInfo, advice, attachment, checkParams);
                    if (whiteSecurityInfo != null) {
                        // 检测结果为干净实例，直接放行
                        if (whiteSecurityInfo.isCleanInstance()) {
                            return null;
                        }

                        // 补全检测结果信息
                        try {
                            whiteSecurityInfo.addRuleResult(policy.whitePolicyAction).addHookPoint(advice).addRequestInfo(requestInfo).addConfidence(whiteCheckEntry.getConfidence()).addSeverity(policy.getSeverity()).addAttackType(policy.getPolicyType());
                        } catch (Exception e) {
                            logger.warn(String.format("SecurityInfo exception; message=%s", e.getMessage()));
                        }

                        // Only a blocking white action returns here. Otherwise the white result is
                        // held, and the other entries still run.
                        if (policy.whitePolicyAction.isBlock()) {
                            return whiteSecurityInfo;
                        }
                    }
                }
            }
        }

        // 策略忽略时跳过黑名单检测项处理
        if (!policy.getAction().isIgnore() && requestInfo != null && requestInfo.containsKey("request")) {
            //没有request的检测项，不进行检测
            for (CheckEntry checkEntry : checkEntries.values()) {
                if (checkEntry.getPolicyAction().isIgnore()) {
                    continue;
                }

                // 检测模块白名单检测，只用来判断单条检测项是否粒度白名单，不考虑整体规则白名单，命中直接跳过
                if (moduleEnterModuleWhiteListCheck(sip, url, hookPoint, checkEntry.getCheckEntryId())) {
                    continue;
                }

                // Only check is wrapped. An exception there is logged and that entry is skipped,
                // while one from beforeCheck leaves doCheck.
                if (checkEntry.beforeCheck(requestInfo, advice, attachment, checkParams)) {
                    try{
                        blackSecurityInfo = checkEntry.check(requestInfo, advice, attachment, checkParams);
                    } catch (Exception e) {
                        logger.warn(String.format("CheckEntry id=%s; Exception message=%s",
                                checkEntry.getCheckEntryId(), e.getMessage()));
                        continue;
                    }
                    if (blackSecurityInfo != null) {
                        // A rule result set by the check itself wins; the entry's action is used
                        // only when the check left none.
                        if (blackSecurityInfo.getRuleResult() == null) {
                            blackSecurityInfo.addRuleResult(checkEntry.getPolicyAction());
                        }

                        try {
                            blackSecurityInfo.addHookPoint(advice).addRequestInfo(requestInfo).addConfidence(checkEntry.getConfidence()).addSeverity(policy.getSeverity()).addAttackType(policy.getPolicyType());
                        } catch (Exception e) {
                            logger.warn(String.format("SecurityInfo exception; message=%s", e.getMessage()));
                        }

                        // 黑名单检测项如果匹配后行为动作是阻断，直接返回告警结果，不进行后续黑名单算法的匹配
                        if (blackSecurityInfo.getRuleResult().isBlock() && policy.blackPolicyAction.isBlock()) {
                            return blackSecurityInfo;
                        } else if (blackSecurityInfo.getRuleResult().isBlock() && policy.blackPolicyAction.isLog()) {
                            blackSecurityInfo.setRuleResult(PolicyAction.LOG);
                            return blackSecurityInfo;
                        } else {
                            // 其余情况不直接返回，缓存第一个非忽略的命中结果，循环结束后返回
                            if (blackSecurityInfoCache == null && !blackSecurityInfo.getRuleResult().isIgnore()) {
                                blackSecurityInfoCache = blackSecurityInfo;
                            }
                        }
                    }
                }
            }
        }

        // 黑名单检测项行为动作都是日志的情况下的告警日志缓存记录
        if (blackSecurityInfoCache != null) {
            blackSecurityInfoCache.setRuleResult(PolicyAction.LOG);
            return blackSecurityInfoCache;
        }

        // 未命中黑名单检测项但命中白名单检测项时，以日志动作返回白名单结果
        if(whiteSecurityInfo != null){
            whiteSecurityInfo.setRuleResult(PolicyAction.LOG);
            return whiteSecurityInfo;
        }

        // 都未命中，则不生成日志
        return null;
    }

    /**
     * Returns a new list in registration order. Changing the list leaves the registry unchanged,
     * but the entries themselves are shared.
     */
    public List<CheckEntry> getAlgorithm() {
        return new ArrayList<CheckEntry>(checkEntries.values());
    }
}
