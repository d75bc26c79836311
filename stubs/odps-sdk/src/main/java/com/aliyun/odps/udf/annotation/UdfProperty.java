/* Stand-in for the service SDK's annotation of a UDF's properties (deterministic or not). */
package com.aliyun.odps.udf.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface UdfProperty {
  boolean isDeterministic() default true;
}
