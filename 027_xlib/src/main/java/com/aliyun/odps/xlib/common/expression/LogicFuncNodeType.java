/*
 * Kinds of expression node; Invalid marks a node not yet classified.
 */
package com.aliyun.odps.xlib.common.expression;

public enum LogicFuncNodeType {
    //@formatter:off
    Invalid,
    Literal,
    Symbol,
    Operator,
    Function
    //@formatter:on
}
