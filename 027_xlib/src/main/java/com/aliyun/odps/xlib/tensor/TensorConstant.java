/*
 * Shared partition and column names for tensor model tables; CommonPara.Write builds its u and mod
 * columns from UColNamePrefix and ModColNamePrefix, after the five FirstColNames.
 */
package com.aliyun.odps.xlib.tensor;

public class TensorConstant {
	public static int TensorPartitionNumLength = 6;
	public static String LamdaPartitionName = "p=lamda";
	public static String UPartitionNamePrefix = "p=mode";
	public static String CommonConf = "p=commonconf";
	public static String ParaConf = "p=paraconf";
	public static String DataConf = "p=data";
	public static String[] FirstColNames = { "stringvalue", "longvalue", "doublevalue",
			"datevalue", "booleanvalue" };
	public static String ModColNamePrefix = "mod";
	public static String UColNamePrefix = "u";

}
