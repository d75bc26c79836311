/*
 * Keeps named entities in a map keyed by lowercased name, so get, exists, create and delete ignore
 * case. Creating an entity whose name matches an existing key replaces it, and iteration follows
 * insertion order when the default LinkedHashMap is used.
 */
package com.aliyun.odps.compiler.meta.provider.ddl;

import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.meta.OdpsEntity;
import com.aliyun.odps.compiler.meta.OdpsEntityContainer;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MapEntityContainer<T extends OdpsEntity> implements OdpsEntityContainer<T> {

    final Odps odps;
    final Map<String, T> entities;

    public MapEntityContainer(Odps odps) {
        this(odps, new LinkedHashMap<String, T>());
    }

    public MapEntityContainer(Odps odps, Map<String, T> entities) {
        assert odps != null;

        this.odps = odps;
        // A supplied map is stored and used directly; null falls back to an empty LinkedHashMap.
        this.entities = entities != null ? entities : new LinkedHashMap<String, T>();
    }

    public T get(String name) {
        assert name != null;
        return entities.get(name.toLowerCase());
    }

    public boolean exists(String name) {
        assert name != null;
        return entities.containsKey(name.toLowerCase());
    }

    public void create(T t) {
        assert t != null;
        entities.put(t.getName().toLowerCase(), t);
    }

    public void delete(String name) {
        assert name != null;
        entities.remove(name.toLowerCase());
    }

    public Iterator<T> iterator() {
        return entities.values().iterator();
    }

}
