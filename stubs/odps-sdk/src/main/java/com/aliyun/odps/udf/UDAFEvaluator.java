/* Stand-in for the service SDK's evaluator of an old-style UDAF (methods found by reflection). */
package com.aliyun.odps.udf;

public interface UDAFEvaluator {
}
