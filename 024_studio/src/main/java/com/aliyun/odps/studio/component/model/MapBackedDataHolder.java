/*
 * Stores values in an IntObjectMap under each Key's index, taken from hashCode. A missing entry
 * reads as the key's default value, and setting null removes the entry instead of storing null.
 */
package com.aliyun.odps.studio.component.model;

import com.aliyun.odps.studio.component.util.CollectionsUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 使用{@link IntObjectMap}作为数据保存机制的实现
 */
public class MapBackedDataHolder implements DataHolder {

    private IntObjectMap<Object> dataMap = CollectionsUtil.newIntObjectMap();

    @Override
    public <T> T get(@NotNull Key<T> key) {
        int keyCode = key.hashCode();
        // The unchecked cast holds because set only accepts a value of the key's own type T.
        T value = (T)dataMap.get(keyCode);
        return value != null ? value : key.getDefaultValue();
    }

    @Override
    public <T> void set(@NotNull Key<T> key, @Nullable T value) {
        int keyCode = key.hashCode();
        if (value == null) {
            dataMap.remove(keyCode);
        } else {
            dataMap.put(keyCode, value);
        }
    }

}
