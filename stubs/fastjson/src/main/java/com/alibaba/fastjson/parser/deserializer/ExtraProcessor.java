/*
 * Stand-in for fastjson's ExtraProcessor (outside code, not in this repo): JSON.parseObject calls it
 * with the bean, the key and the parsed value for every key the bean has no property for.
 */
package com.alibaba.fastjson.parser.deserializer;

public interface ExtraProcessor {

    void processExtra(Object object, String key, Object value);
}
