/* Stand-in for the service SDK's UDAF evaluator kind that keeps its state in an aggregation buffer. */
package com.aliyun.odps.udf;

public interface AggrBufferEvaluator extends UDAFEvaluator {
}
