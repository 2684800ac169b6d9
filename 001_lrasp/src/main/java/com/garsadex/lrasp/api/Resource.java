package com.garsadex.lrasp.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记在模块、provider或worker的字段上时，由核心按字段类型注入对应的资源实例
 *
 */
@Target(value = {ElementType.FIELD})
@Retention(value=RetentionPolicy.RUNTIME)
public @interface Resource {

}
