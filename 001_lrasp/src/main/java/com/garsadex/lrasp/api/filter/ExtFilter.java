/*
 * Filter whose isIncludeBootstrap returning true lets it also match bootstrap-loaded classes.
 */
package com.garsadex.lrasp.api.filter;

/**
 * 可以声明包含 BootstrapClassLoader 所加载类的过滤器；普通过滤器不匹配这些类
 */
public interface ExtFilter extends Filter {

    boolean isIncludeBootstrap();

}
