/*
 * Stand-in for fastjson's SerializerFeature (outside code, not in this repo). The JSON stand-in always
 * writes map keys as JSON strings, which is what WriteNonStringKeyAsString asks for.
 */
package com.alibaba.fastjson.serializer;

public enum SerializerFeature {
    WriteNonStringKeyAsString
}
