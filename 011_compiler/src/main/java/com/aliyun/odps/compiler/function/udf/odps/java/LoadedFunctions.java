/*
 * Holds the functions a loader accepted, exposed as a list, next to the UdfResolveException
 * warnings for the ones it rejected. Overriding add(int, T), get and size lets the inherited
 * add(T) append to the loaded list, while set and remove keep AbstractList's unsupported behavior.
 */
package com.aliyun.odps.compiler.function.udf.odps.java;

import com.aliyun.odps.compiler.function.UdfResolveException;
import com.aliyun.odps.compiler.function.udf.JavaUdfFunction;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * java udf加载
 */
public class LoadedFunctions<T extends JavaUdfFunction> extends AbstractList<T> {

    private List<T> loaded;
    private List<UdfResolveException> warnings;

    public LoadedFunctions() {
        this.loaded = new ArrayList<T>();
        this.warnings = new ArrayList<UdfResolveException>();
    }

    /**
     * 添加警告(添加异常信息)
     */
    public void warn(UdfResolveException warning) {
        warnings.add(warning);
    }

    /**
     * 获取所有java udf函数
     */
    public List<T> getLoaded() {
        // Returns the backing list itself, so changes made through it show in this view.
        return loaded;
    }

    /**
     * 获取所有错误信息
     */
    public List<UdfResolveException> getWarnings() {
        return warnings;
    }

    @Override
    public void add(int index, T element) {
        loaded.add(index, element);
    }

    @Override
    public T get(int index) {
        return loaded.get(index);
    }

    @Override
    public int size() {
        return loaded.size();
    }
}
