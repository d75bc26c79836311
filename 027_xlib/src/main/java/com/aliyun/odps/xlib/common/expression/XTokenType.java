package com.aliyun.odps.xlib.common.expression;

/**
 * logic expression token type
 * token 的种类
 *
 * 
 */
public enum XTokenType {
    /**
     * This is the category the lexer assigns to each token; the order of the constants fixes their
     * ordinal values.
     */
    UNKNOWN            // 未知 token
    , NULL_LITERAL     // 空字面量
    , STRING_LITERAL   // 字符串字面量
    , NUMERICAL_LITERAL// 数值字面量
    , DELIMITER        // 分隔符
    , OPERATOR         // 操作符
    , FUNCTION         // 函数名
    , SYMBOL           // 符号
}
