/*
 * Runtime annotation on a method that gives a requirement level for DISTINCT, star, ORDER BY and
 * windowing. By default star is forbidden, the other three are optional, and the function counts
 * as built-in and deterministic.
 */
package com.aliyun.odps.compiler.function;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a window function and the clauses and modifiers it takes.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface WindowFunctionTraits {

  RequirementLevel distinct() default RequirementLevel.OPTIONAL;

  RequirementLevel star() default RequirementLevel.FORBIDDEN;

  RequirementLevel orderBy() default RequirementLevel.OPTIONAL;

  RequirementLevel windowing() default RequirementLevel.OPTIONAL;

  boolean isBuiltIn() default true;

  boolean isDeterministic() default true;
}
