package com.aliyun.odps.xlib.classification;

/**
 * Common contract for classification models: model table name, JSON form and text representation.
 */
public interface ClassificationModelInterface {
	public String getModelTableName();

	public String toJson();
	
	public String __repr__();
}
