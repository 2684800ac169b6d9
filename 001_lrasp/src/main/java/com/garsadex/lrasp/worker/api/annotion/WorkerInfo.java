/*
 * Type annotation kept at runtime, so reflection can read the required id from an annotated class.
 */
package com.garsadex.lrasp.worker.api.annotion;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface WorkerInfo {
    String id();
}
