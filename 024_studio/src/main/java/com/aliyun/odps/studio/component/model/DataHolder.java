package com.aliyun.odps.studio.component.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 数据持有接口
 */
public interface DataHolder {

    /**
     * 根据key获取对应的值
     *
     * @param key   要获取值对应key
     * @param <T>   返回值的类型
     * @return      返回值
     */
    @Nullable
    <T> T get(@NotNull Key<T> key);

    /**
     * 绑定值到key
     *
     * @param key   绑定对应key
     * @param value 要绑定的值
     * @param <T>   绑定值类型
     */
    <T> void set(@NotNull Key<T> key, @Nullable T value);

}
