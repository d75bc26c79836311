/*
 * Stand-in for the service SDK's old aggregate base: a UDAF class holds public UDAFEvaluator
 * classes whose iterate/merge/terminate methods the runtime finds by reflection.
 */
package com.aliyun.odps.udf;

public abstract class UDAF {
}
