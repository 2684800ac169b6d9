/*
 * Field annotation kept at runtime, so reflection can read its id, message type and safe flag. The
 * safe flag is false unless set.
 */
package com.garsadex.lrasp.worker.api.annotion;

import com.garsadex.lrasp.worker.api.Message;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface NResource {
    String id();
    Message.MESSAGE_TYPE type();
    boolean safe() default false;
}
