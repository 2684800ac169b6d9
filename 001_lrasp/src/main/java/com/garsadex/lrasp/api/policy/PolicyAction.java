/*
 * Actions for a detection hit, declared from weakest to strongest so that ordinal comparison ranks
 * them, plus a case-insensitive parser.
 */
package com.garsadex.lrasp.api.policy;

/**
 * 检测命中后的行为动作; 声明顺序即由弱到强的顺序(IGNORE, LOG, BLOCK), Policy用compareTo按上限截断
 */
public enum PolicyAction {
    IGNORE, // 忽略
    LOG, // 记录告警日志
    BLOCK; // 阻断

    /**
     * 忽略大小写, 例如"block"得到BLOCK; 其他文字返回null, 参数为null时抛NullPointerException.
     */
    public static PolicyAction parseAction(String action) {
        action = action.toUpperCase();
        if (action.equals("IGNORE")) {
            return IGNORE;
        } else if (action.equals("LOG")) {
            return LOG;
        } else if (action.equals("BLOCK")) {
            return BLOCK;
        }
        // Any other word, including the empty string, gives null, so callers must handle a null
        // action.
        return null;
    }

    public boolean isIgnore() {
        return this == IGNORE;
    }

    public boolean isLog() {
        return this == LOG;
    }

    public boolean isBlock() {
        return this == BLOCK;
    }
}
