/*
 * Base callback class whose four hooks are all empty, so a subclass overrides only the ones it
 * needs; AdviceAdapterListener calls them.
 */
package com.garsadex.lrasp.api.listener.ext;

/**
 * 通知监听器，子类只需覆盖用到的方法。after 在 afterReturning 或 afterThrowing 之后执行，
 * 前者抛出异常时也会执行。
 */
public class AdviceListener {

    protected void before(Advice advice) throws Throwable {
    }

    protected void afterReturning(Advice advice) throws Throwable {
    }

    protected void afterThrowing(Advice advice) throws Throwable {
    }

    protected void after(Advice advice) throws Throwable {
    }

}
