/*
 * Model section of the meta: it names the model kind, defaulting to rf, carries a version string
 * starting at 0.1, and holds a string parameter map that starts empty.
 */
package com.aliyun.odps.xlib.common.table.meta;

import java.util.HashMap;
import java.util.Map;

/**
 * model format
 *
 */
public class XLibMetaModelNode {
	public enum ModelName {
		rf,
		logistic, //逻辑回归
		svm,
		kernelsvm,
		svr,
		nvbayes,
		bayes,
		fisher, //Fisher
		distance,
		linear, //线性回归
		gbdt,
		c5, //C5决策树
		c5xfold,
		gigatensor,
		dintucker,
		svdcf,
		lasso,
		uplift
	}

	public ModelName name = ModelName.rf;
	public String ver = "0.1";
	public Map<String, String> para = new HashMap<String, String>();
}
