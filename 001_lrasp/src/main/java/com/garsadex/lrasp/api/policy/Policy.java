/*
 * Holds one policy: its type, severity, a blacklist action and a whitelist action capped by a
 * maximum action, and a concurrent map of whitelist entries keyed by generated ids. Changes to the
 * actions go through synchronized methods that accept only the three lowercase action names and
 * clamp the result to the maximum. execute reports a SecurityInfo through a Notifier. When the
 * rule result says block, it also writes a block page to the response and throws
 * ProcessControlException. The block page text is loaded once from a classpath resource when the
 * class initializes.
 */
package com.garsadex.lrasp.api.policy;

import com.garsadex.lrasp.api.ProcessControlException;
import com.garsadex.lrasp.api.RASPException;
import com.garsadex.lrasp.api.info.SecurityInfo;
import com.garsadex.lrasp.api.wrapper.HttpServletResponse;
import com.garsadex.lrasp.worker.api.Message;
import com.garsadex.lrasp.worker.api.notifier.Notifier;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Policy {

    /**
     * Ranks run from HIGH=1 to LOW=3, so a smaller getValue() means a more serious level.
     */
    public enum Severity {
        HIGH(1), // 高风险
        MEDIUM(2), // 中风险
        LOW(3); // 低风险

        private final int value;

        private Severity(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Matching ignores case because the text is upper-cased first, so "medium" gives MEDIUM.
         * Any other text gives null, and a null argument throws NullPointerException at
         * toUpperCase.
         */
        public static Severity parseSeverity(String severity) {
            severity = severity.toUpperCase();
            if (severity.equals("HIGH")) {
                return HIGH;
            } else if (severity.equals("MEDIUM")) {
                return MEDIUM;
            } else if (severity.equals("LOW")) {
                return LOW;
            }
            return null;
        }
    }

    private String policyType;
    protected PolicyAction blackPolicyAction;
    protected PolicyAction whitePolicyAction;

    /**
     * Upper bound for the actions: clamping code stores this value whenever the requested action
     * compares greater than it.
     */
    protected PolicyAction maxPolicyAction;
    private Severity severity;

    // 检测线程遍历时白名单可被增删
    private Map<String, ModuleWhiteListEntry> whiteListEntryMap = new ConcurrentHashMap<String, ModuleWhiteListEntry>();

    private static final Logger logger = LoggerFactory.getLogger(Policy.class);
    /**
     * Shared by all instances; it is the body of every block response.
     */
    private static String blockHtml;

    /**
     * No clamping here: the blacklist action is stored as given, and the maximum is fixed at
     * BLOCK.
     */
    public Policy(String policyType, PolicyAction blackPolicyAction, Severity severity) {
        this.blackPolicyAction = blackPolicyAction;
        this.policyType = policyType;
        this.maxPolicyAction = PolicyAction.BLOCK;
        this.severity = severity;

        // 白名单策略默认无动作
        this.whitePolicyAction = PolicyAction.IGNORE;
    }

    /**
     * The blacklist action is clamped: if it compares greater than maxPolicyAction,
     * maxPolicyAction is stored instead. The whitelist action defaults to IGNORE.
     */
    public Policy(String policyType, PolicyAction blackPolicyAction,
            Severity severity, PolicyAction maxPolicyAction) {
        this.blackPolicyAction =
                blackPolicyAction.compareTo(maxPolicyAction) > 0 ? maxPolicyAction
                        : blackPolicyAction;
        this.policyType = policyType;
        this.maxPolicyAction = maxPolicyAction;
        this.severity = severity;

        // 白名单策略默认无动作
        this.whitePolicyAction = PolicyAction.IGNORE;
    }

    public Policy(String policyType, PolicyAction blackPolicyAction,
            PolicyAction whitePolicyAction, Severity severity) {
        this.blackPolicyAction = blackPolicyAction;
        this.whitePolicyAction = whitePolicyAction;
        this.policyType = policyType;
        this.maxPolicyAction = PolicyAction.BLOCK;
        this.severity = severity;
    }

    /**
     * Only the blacklist action is clamped; the whitelist action is stored as given.
     */
    public Policy(String policyType, PolicyAction blackPolicyAction,
            PolicyAction whitePolicyAction, Severity severity,
            PolicyAction maxPolicyAction) {
        this.blackPolicyAction =
                blackPolicyAction.compareTo(maxPolicyAction) > 0 ? maxPolicyAction
                        : blackPolicyAction;
        this.whitePolicyAction = whitePolicyAction;
        this.policyType = policyType;
        this.maxPolicyAction = maxPolicyAction;
        this.severity = severity;
    }

    // 更新黑名单策略
    public synchronized boolean update(String action) {
        // Only the exact lowercase names pass, so "BLOCK" or " log" returns false and leaves the
        // action unchanged. A null argument throws NullPointerException.
        if (!(action.equals("block") || action.equals("log") || action
                .equals("ignore"))) {
            return false;
        }
        PolicyAction requirePolicyAction = PolicyAction.parseAction(action);
        blackPolicyAction =
                requirePolicyAction.compareTo(maxPolicyAction) > 0 ? maxPolicyAction
                        : requirePolicyAction;
        return true;
    }

    // 更新白名单策略
    public synchronized boolean updateWhitePolicyAction(String action) {
        if (!(action.equals("block") || action.equals("log") || action
                .equals("ignore"))) {
            return false;
        }
        PolicyAction requirePolicyAction = PolicyAction.parseAction(action);
        // Same validation and clamp as update, applied to the whitelist action.
        whitePolicyAction =
                requirePolicyAction.compareTo(maxPolicyAction) > 0 ? maxPolicyAction
                        : requirePolicyAction;
        return true;
    }

    /**
     * Returns the live map itself, not a copy. The lock guards only the read of the reference, and
     * callers can change entries directly through the returned map.
     */
    public synchronized Map<String, ModuleWhiteListEntry> getWhiteListEntryMap() {
        return whiteListEntryMap;
    }

    public synchronized void setWhiteListEntryMap(
            Map<String, ModuleWhiteListEntry> whiteListEntryMap) {
        // Replaces the whole map with the caller's map, so safe iteration during changes then
        // depends on the type of map passed in.
        this.whiteListEntryMap = whiteListEntryMap;
    }

    // 添加白名单，返回whiteId
    public synchronized String addWhiteListEntry(ModuleWhiteListEntry whiteListEntry) {
        // A fresh random UUID is the key, so adding the same entry twice stores it under two ids.
        String uuid = UUID.randomUUID().toString();
        whiteListEntryMap.put(uuid, whiteListEntry);
        return uuid;
    }

    public String getPolicyType() {
        return policyType;
    }

    // 获取黑名单策略
    public synchronized PolicyAction getAction() {
        return blackPolicyAction;
    }

    // 获取白名单策略
    public synchronized PolicyAction getWhitePolicyAction() {
        return whitePolicyAction;
    }

    public Severity getSeverity() {
        return severity;
    }

    public void execute(final SecurityInfo securityInfo, final Notifier notifier)
            throws ProcessControlException {
        try {
            // A null message id skips both the report and the block, even when the rule result
            // says block.
            if (securityInfo.getMessageId() == null) {
                return;
            }

            // The report is written before any block handling, so a blocked request is still
            // reported. A notifier exception skips the block page and falls to the generic catch.
            Message<SecurityInfo> message = notifier.createMessage();
            message.setData(securityInfo);
            notifier.write(message);

            if (securityInfo.getRuleResult().isBlock()) {
                final HttpServletResponse response = securityInfo.getResponse();
                if (response != null) {
                    response.setHeader("Content-Type", "text/html;charset=UTF-8");
                    response.setHeader("eventId", securityInfo.getEventId());
                    response.setHeader("time", securityInfo.getTime());
                    // Headers are set before sendError writes the block page body.
                    response.sendError(blockHtml);
                }

                // Raises a ProcessControlException carrying a RASPException with the message id.
                // The next catch rethrows it so the generic handler does not log and swallow it.
                ProcessControlException.throwThrowsImmediately(new RASPException(
                        securityInfo.getMessageId()));
            }
        } catch (ProcessControlException e) {
            throw e;
        } catch (final Exception exception) {
            // Any other failure is logged at warn level and not propagated to the caller.
            logger.warn(String.format("Exception message=%s", exception.getMessage()));
            // A failed report or block page still ends the call when the result says block.
            if (PolicyAction.BLOCK.equals(securityInfo.getRuleResult())) {
                ProcessControlException.throwThrowsImmediately(new RASPException(
                        securityInfo.getMessageId()));
            }
        }
    }

    static {
        // Default body, used when /block.html is absent from the classpath root or cannot be read.
        blockHtml = "Protected by LRASP\n";

        InputStream is = Policy.class.getResourceAsStream("/block.html");
        if (null != is) {
            try {
                // IOUtils.toString(InputStream) decodes with the platform default charset.
                // blockHtml is replaced only if the whole read succeeds.
                blockHtml = IOUtils.toString(is);
            } catch (IOException ignored) {
            } finally {
                IOUtils.closeQuietly(is);
            }
        }
    }
}
