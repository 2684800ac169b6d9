/*
 * Unchecked exception thrown to the hooked method's caller when a check blocks, so it passes
 * through methods that do not declare it.
 */
package com.garsadex.lrasp.api;

/**
 * 阻断时抛给被hook方法调用方的异常, message为告警的消息id
 */
public class RASPException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RASPException(String message) {
        super(message);
    }
}
