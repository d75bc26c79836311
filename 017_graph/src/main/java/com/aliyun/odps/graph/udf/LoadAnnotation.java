/*
 * Names, on a load UDF type, the partitioner that spreads vertex ids over workers and the resolver
 * that settles each vertex; both can be read at runtime by reflection.
 */
package com.aliyun.odps.graph.udf;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 加载图时候使用的udf
 * 
 * 每一个加载UDF需要一个Partitioner来进行重分区,一个Resolver来最终确定图的确定拓扑结构.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
public @interface LoadAnnotation {
  
  Class<? extends LoadPartitioner> partitioner() default DefaultLoadPartitioner.class;

  Class<? extends LoadResolver> resolver() default DefaultLoadResolver.class;
}
