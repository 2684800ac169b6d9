/*
 * Checked exception a listener throws to steer the woven method. The two static factories pair
 * RETURN_IMMEDIATELY with the value to return, or THROWS_IMMEDIATELY with the throwable to throw,
 * and the weaving side reads these back through getState and getRespond. The private constructor
 * allows only these two pairings, and both factories always throw.
 */
package com.garsadex.lrasp.api;

/**
 * 流程控制异常。监听器抛出后，被织入的方法立即返回指定值或立即抛出指定异常。
 */
public final class ProcessControlException extends Exception {

    private static final long serialVersionUID = 1L;

    public enum State {
        RETURN_IMMEDIATELY, // 立即返回
        THROWS_IMMEDIATELY // 立即抛出异常
    }

    private final State state;
    private final Object respond;

    private ProcessControlException(State state, Object respond) {
        this.state = state;
        this.respond = respond;
    }

    public State getState() {
        return state;
    }

    public Object getRespond() {
        return respond;
    }

    public static void throwReturnImmediately(Object object) throws ProcessControlException {
        throw new ProcessControlException(State.RETURN_IMMEDIATELY, object);
    }

    public static void throwThrowsImmediately(Throwable throwable) throws ProcessControlException {
        throw new ProcessControlException(State.THROWS_IMMEDIATELY, throwable);
    }

}
