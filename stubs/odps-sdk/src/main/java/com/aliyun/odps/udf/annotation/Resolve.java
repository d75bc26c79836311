/*
 * Stand-in for the service SDK's signature annotation of a user function:
 * "argtype,...->outtype,..." ("*" any number of values, "any" any type).
 */
package com.aliyun.odps.udf.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Resolve {
  String[] value();
}
