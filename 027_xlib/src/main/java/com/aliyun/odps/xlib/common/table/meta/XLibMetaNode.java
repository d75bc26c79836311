/*
 * Root of the meta tree: a format section that is always created and a model section left null.
 */
package com.aliyun.odps.xlib.common.table.meta;

/**
 * meta model
 *
 */
public class XLibMetaNode {
	public static String verHistory[] = {
		"0.1"
	};


	public XLibMetaFormatNode format = new XLibMetaFormatNode();
	public XLibMetaModelNode model = null;
}
