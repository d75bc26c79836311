/* Stand-in for the service SDK's annotation naming the input columns a UDTF passes through unchanged. */
package com.aliyun.odps.udf.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ColumnForwarding {
  String forwardedColumns() default "";

  boolean allColumns() default false;
}
