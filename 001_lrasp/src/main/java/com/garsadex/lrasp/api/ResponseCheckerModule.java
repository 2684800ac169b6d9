package com.garsadex.lrasp.api;

import com.garsadex.lrasp.api.listener.ext.Advice;
import com.garsadex.lrasp.api.wrapper.AbstractRequest;
import com.garsadex.lrasp.api.wrapper.HttpServletResponse;

import java.util.Map;

/**
 * 服务器模块在写出响应体时调用经ResponseCheckerManager设置的模块的isCheck和check方法，
 * 因此扩展的responseModule都需要继承该类，并实现对应的方法。
 *
 *
 * 注意：使用该功能之前，一定要看一下这个类的注释。
 *
 */
public abstract class ResponseCheckerModule extends ModuleLifecycleAdapter {

    /**
     * 服务器模块在被hook的响应写方法中、写出之前于请求线程中调用此方法。<br>
     * isCheck返回true时才会执行该方法; 抛出ProcessControlException时这次写出被阻断。
     *
     * @param responseChunk 这段响应体(content, encoding, content_type等)
     * @param requestContext 当前线程的请求上下文缓存
     * @param sinkMethod 调用方服务器模块的名称，如catalina
     * @param advice 被hook的响应写方法的切面相关的上下文信息
     */
    public abstract void check(Map<String,Object> responseChunk, Map<String,Object> requestContext, String sinkMethod, Advice advice) throws ProcessControlException;

    /**
     * 是否符合check的条件。
     * 服务器模块在调用check之前调用。<br>
     * @param requestInfo 当前请求信息
     * @param responseInfo 当前响应
     * @return 返回true将进行check，返回false不进行检测
     */
    public abstract boolean isCheck(AbstractRequest requestInfo, HttpServletResponse responseInfo);
}
