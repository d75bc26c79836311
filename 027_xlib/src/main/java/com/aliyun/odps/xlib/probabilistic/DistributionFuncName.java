package com.aliyun.odps.xlib.probabilistic;

/**
 * @function 统计函数名称
 */
public enum DistributionFuncName {
	/**
	 * Names of the supported probability distributions.
	 */
	StdNormal,	//标准高斯分布
	Normal,		//高斯分布
	Gamma,		//伽马分布
	Beta,		//贝塔分布
	Chi2,		//卡方分布
	StudentT,	//Ｔ分布
	Uniform,	//均匀分布
	Exponential,//指数分布
	F			//F分布	
}
