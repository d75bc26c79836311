/*
 * Annotation kept at runtime on a type that names its aggregator classes and its result formatter,
 * and by default the formatter is DefaultGraphResultFormatter.
 */
package com.aliyun.odps.graph.udf;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
public @interface GraphAnnotation {

  Class<? extends GraphAggregator>[] aggregator() default GraphAggregator.class;
  
  Class<? extends GraphResultFormatter> resultFormatter() default DefaultGraphResultFormatter.class;
}
