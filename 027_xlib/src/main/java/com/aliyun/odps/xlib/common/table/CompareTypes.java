/*
 * Comparison kinds: equality, plus strict and inclusive greater-than and less-than.
 */
package com.aliyun.odps.xlib.common.table;

public enum CompareTypes {
    equal, greater, greaterandequal, less, lessandequal
    ;
}
