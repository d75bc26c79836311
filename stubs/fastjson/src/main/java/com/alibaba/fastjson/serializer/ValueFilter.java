/*
 * Stand-in for fastjson's ValueFilter (outside code, not in this repo): JSON.toJSONString calls it with
 * the bean, the JSON key and the value of each bean property and writes what it returns; a null
 * return leaves the property out.
 */
package com.alibaba.fastjson.serializer;

public interface ValueFilter {

    Object process(Object object, String name, Object value);
}
