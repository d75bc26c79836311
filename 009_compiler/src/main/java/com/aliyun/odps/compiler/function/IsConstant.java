package com.aliyun.odps.compiler.function;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The argument must be a constant; expect names the type the constant should have.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface IsConstant {

  /**
   * The RUNTIME retention keeps this readable by reflection on the method parameter.
   */
  String expect() default "";
}
