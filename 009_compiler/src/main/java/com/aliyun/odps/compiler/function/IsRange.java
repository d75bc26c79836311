package com.aliyun.odps.compiler.function;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The argument must lie in the range; checked on constant arguments.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface IsRange {

  /**
   * The infinite defaults mean an unset bound never rejects a finite value.
   */
  double minValue() default Double.NEGATIVE_INFINITY;

  double maxValue() default Double.POSITIVE_INFINITY;

  /**
   * Both bounds are inclusive unless set otherwise.
   */
  boolean minIncluded() default true;

  boolean maxIncluded() default true;
}
