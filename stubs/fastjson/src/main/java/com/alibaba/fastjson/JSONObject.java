/*
 * Stand-in for fastjson's JSONObject (outside code, not in this repo): a Map<String, Object> (a
 * HashMap, or a LinkedHashMap when made with true or by parsing) with the typed getters the repo
 * calls. toString() and toJSONString() give its JSON text.
 */
package com.alibaba.fastjson;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class JSONObject extends JSON implements Map<String, Object> {

    private final Map<String, Object> map;

    public JSONObject() {
        this(false);
    }

    public JSONObject(boolean ordered) {
        map = ordered ? new LinkedHashMap<>() : new HashMap<>();
    }

    public JSONObject getJSONObject(String key) {
        return cast(map.get(key), JSONObject.class);
    }

    public JSONArray getJSONArray(String key) {
        return cast(map.get(key), JSONArray.class);
    }

    public <T> T getObject(String key, Class<T> clazz) {
        return cast(map.get(key), clazz);
    }

    public String getString(String key) {
        Object value = map.get(key);
        return value == null ? null : value.toString();
    }

    public Integer getInteger(String key) {
        return cast(map.get(key), Integer.class);
    }

    public int getIntValue(String key) {
        Integer value = getInteger(key);
        return value == null ? 0 : value;
    }

    public Long getLong(String key) {
        return cast(map.get(key), Long.class);
    }

    public Boolean getBoolean(String key) {
        return cast(map.get(key), Boolean.class);
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return map.containsValue(value);
    }

    @Override
    public Object get(Object key) {
        return map.get(key);
    }

    @Override
    public Object put(String key, Object value) {
        return map.put(key, value);
    }

    @Override
    public Object remove(Object key) {
        return map.remove(key);
    }

    @Override
    public void putAll(Map<? extends String, ?> m) {
        map.putAll(m);
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public Set<String> keySet() {
        return map.keySet();
    }

    @Override
    public Collection<Object> values() {
        return map.values();
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        return map.entrySet();
    }

    @Override
    public boolean equals(Object o) {
        return map.equals(o);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }
}
