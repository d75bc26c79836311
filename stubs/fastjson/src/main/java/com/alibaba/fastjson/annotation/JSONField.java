/*
 * Stand-in for fastjson's @JSONField (outside code, not in this repo): name gives the JSON key of a
 * field, getter or setter; deserialize = false leaves the key out when JSON is read into the bean.
 */
package com.alibaba.fastjson.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface JSONField {

    String name() default "";

    boolean deserialize() default true;
}
