package com.aliyun.odps.compiler.function;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The least number of arguments a vararg parameter takes.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface VarArgs {

  /**
   * With the default 0, the vararg may be left out altogether.
   */
  int minCount() default 0;
}
