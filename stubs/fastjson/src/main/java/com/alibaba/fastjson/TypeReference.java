/*
 * Stand-in for fastjson's TypeReference (outside code, not in this repo): an anonymous subclass such as
 * new TypeReference<Map<String, Item>>() {} captures the generic type for JSON.parseObject.
 */
package com.alibaba.fastjson;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class TypeReference<T> {

    protected final Type type;

    protected TypeReference() {
        type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public Type getType() {
        return type;
    }
}
