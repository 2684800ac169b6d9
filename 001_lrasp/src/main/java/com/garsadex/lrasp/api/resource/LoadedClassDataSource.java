package com.garsadex.lrasp.api.resource;

import com.garsadex.lrasp.api.filter.Filter;

import java.util.Iterator;
import java.util.Set;

/**
 * 类数据源
 * 
 * @note 用于检索、遍历已加载的类
 * 
 */
public interface LoadedClassDataSource {

    /**
     * 返回当前已经加载的类
     * 
     * @return 已加载的类集合
     */
    Set<Class<?>> list();

    /**
     * 根据过滤器返回已加载的类
     * 
     * @param filter 过滤器
     * @return 已加载的类集合
     */
    Set<Class<?>> find(Filter filter);

    /**
     * 遍历已加载的类
     * 
     * @return 遍历已加载类的迭代器
     */
    Iterator<Class<?>> iteratorForLoadedClasses();

}
