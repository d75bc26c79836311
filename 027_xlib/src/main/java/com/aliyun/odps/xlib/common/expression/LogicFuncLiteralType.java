/*
 * The three kinds a LogicFuncLiteral can hold, checked by its type tests.
 */
package com.aliyun.odps.xlib.common.expression;

public enum LogicFuncLiteralType {
  DoubleLiteral, StringLiteral, NullLiteral
}
