/*
 * A Serializable wrapper around a string-to-string HashMap, used for docSplitCountInfo. put and
 * get delegate directly, so a missing key reads as null.
 */
package com.alibaba.proxima2.ce.common;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;

@Data
public class SerializableMap implements Serializable {
    Map<String, String> memberMap = new HashMap<>();

    public void put(String key, String value) {
        memberMap.put(key, value);
    }

    public String get(String key) {
        return memberMap.get(key);
    }
}
