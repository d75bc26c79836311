/*
 * Runtime-retained annotation for methods and types with two flags: isDeterministic, which
 * defaults to true, and forceFold, which defaults to false.
 */
package com.aliyun.odps.compiler.function.builtin.odps;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface ODPSFunction {
  boolean isDeterministic() default true;

  boolean forceFold() default false;
}
