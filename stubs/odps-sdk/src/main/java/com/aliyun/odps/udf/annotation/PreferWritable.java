/* Stand-in for the service SDK's marker of a UDTF that takes its arguments as Writable objects. */
package com.aliyun.odps.udf.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PreferWritable {
}
