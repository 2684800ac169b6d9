package com.garsadex.lrasp.api;

import com.garsadex.lrasp.api.listener.ext.Advice;
import com.garsadex.lrasp.api.wrapper.AbstractRequest;
import com.garsadex.lrasp.api.wrapper.HttpServletResponse;

import java.util.Map;

/**
 * 在agent启动的时候会启动ResponseListener监听，responseListener中的check方法最后会调用该类的check方法，
 * 因此扩展的responseModule都需要继承该类，并实现对应的方法。
 *
 *
 * 注意：使用该功能之前，一定要看一下这个类的注释。
 *
 */
public abstract class ResponseCheckerModule extends ModuleLifecycleAdapter {

    /**
     * 此方法将从ResponseListener的response方法中调用，该方法也将在CheckThreadPoolProcessor中开启的检测线程中最开始被调用。<br>
     * 该方法与ExceptionHandler的运行线程不在同一个线程，也非同一个请求中的线程。<br>
     * 默认的有isCheck和是否超时的判断，都通过后，才会执行该方法。<br>
     * 因此真正执行check的线程有可能与用户自己写的ResponseCheckerModule不是同一个线程。
     *
     * @param requestCache 当前请求的cache缓存
     * @param responseCache responseInfo构建的cache缓存
     * @param sinkMethod 最后执行到敏感函数的方法，xss例外
     * @param advice 最后执行到敏感函数的切面相关的上下文信息，xss例外
     */
    public abstract void check(Map<String,Object> requestCache, Map<String,Object> responseCache, String sinkMethod, Advice advice) throws ProcessControlException;

    /**
     * 是否符合check的条件。
     * 这个检测在ResponseListener的response方法中将被调用。<br>
     * @param requestInfo 当前请求信息
     * @param responseInfo responseInfo构建的cache缓存
     * @return 返回true将进行check，返回false不进行检测
     */
    public abstract boolean isCheck(AbstractRequest requestInfo, HttpServletResponse responseInfo);
}
