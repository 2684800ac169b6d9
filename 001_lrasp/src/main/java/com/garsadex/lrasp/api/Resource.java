package com.garsadex.lrasp.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 当在其它的AdviceListener字段标记该标签时，会从ApiConfiguration中获取对应的容器实例
 *
 */
@Target(value = {ElementType.FIELD})
@Retention(value=RetentionPolicy.RUNTIME)
public @interface Resource {

}
