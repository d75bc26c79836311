/*
 * Marks parameters of which at least one must receive a non-null argument.
 */
package com.aliyun.odps.compiler.function;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface NotAllNull {

  /**
   * Parameters whose annotations have equal group values share a single constraint instance.
   */
  int group() default 1;
}
