/*
 * Annotation read at runtime from a method. Both flags default to true, so a bare
 * @TableFunctionTraits marks a built-in, deterministic function.
 */
package com.aliyun.odps.compiler.function;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a table-valued function.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TableFunctionTraits {

  boolean isBuiltIn() default true;

  boolean isDeterministic() default true;
}
