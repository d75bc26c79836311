/*
 * Format section of the meta: type defaults to table, and ver defaults to the newest entry in
 * XLibMetaNode.verHistory.
 */
package com.aliyun.odps.xlib.common.table.meta;

/**
 * the general table format
 *
 */
public class XLibMetaFormatNode {
	public enum FormatType {
		//文件类型
		matrix, table,
	}

	public FormatType type = FormatType.table;
	public String ver = XLibMetaNode.verHistory[XLibMetaNode.verHistory.length - 1];
}
