/*
 * The two logical operators, AND and OR.
 */
package com.aliyun.odps.xlib.common.table;

public enum LogicalOperators {
    AND, OR
    ;
}
