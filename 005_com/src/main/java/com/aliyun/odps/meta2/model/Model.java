package com.aliyun.odps.meta2.model;

/**
 * Contract for metadata models that can hand out an independent copy of themselves.
 */
public interface Model<T> {
    /**
     * return a copy of this
     * @return copy of this
     */
    T copy();
}
