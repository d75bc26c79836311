/*
 * Lists the two layouts an ODPS input or output can take: a plain table or a matrix.
 */
package com.aliyun.odps.xlib.common;

public enum OdpsDataFormat {
  TABLE, MATRIX
}
