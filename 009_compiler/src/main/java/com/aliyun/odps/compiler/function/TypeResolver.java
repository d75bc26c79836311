package com.aliyun.odps.compiler.function;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Computes the return type from the arguments; the class implements
 * java.util.function.Function&lt;FunctionArgumentsInfo, Type&gt; and may be an inner class of the
 * function's provider.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TypeResolver {

  /**
   * The raw Function type lets the bound check only the class, not its argument and result types.
   */
  Class<? extends java.util.function.Function> value();
}
