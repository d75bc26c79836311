/*
 * A string parameter whose value is read back as a table name.
 */
package com.aliyun.odps.xlib.graphlab;

class TableParameter extends StringParameter {
	public final String getTableName() {
		return getString();
	}
}
