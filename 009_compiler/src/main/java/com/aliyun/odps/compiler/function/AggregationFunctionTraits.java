/*
 * Runtime annotation that BuiltInJavaAggregationFunction.initialize reads, first on the evaluator
 * class and then on the aggregation class, to get modifier requirements and determinism.
 */
package com.aliyun.odps.compiler.function;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Modifier requirements and determinism of an aggregation evaluator.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AggregationFunctionTraits {

  RequirementLevel distinct() default RequirementLevel.OPTIONAL;

  RequirementLevel star() default RequirementLevel.FORBIDDEN;

  boolean isDeterministic() default true;
}
