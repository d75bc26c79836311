package com.aliyun.odps.xlib.common.expression;

/**
 * logic expression token
 * 词法分析所得到的 token
 *
 */
public class XToken {
    /**
     * attribute: content
     * token 的内容
     */
    public String content = null;
    /**
     * attribute: type
     * token 的类型
     */
    public XTokenType type;

    /**
     * Both fields are public and mutable, and the constructor stores them as given.
     */
    public XToken(String content, XTokenType type) {
        this.content = content;
        this.type = type;
    }
}
