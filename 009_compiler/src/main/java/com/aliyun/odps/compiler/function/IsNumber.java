package com.aliyun.odps.compiler.function;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The type parameter must be numeric (or a string when allowString).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER, ElementType.TYPE_PARAMETER})
public @interface IsNumber {

  // Defaults to true, so a string argument passes unless the annotation turns this off.
  boolean allowString() default true;
}
