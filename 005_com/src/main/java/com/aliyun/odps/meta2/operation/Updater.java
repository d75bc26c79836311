/*
 * Contract for writing data under a parent object, either per id or in bulk from an id-to-value
 * map. Both defaults throw UnsupportedOperationException, so an implementation overrides only the
 * form it supports.
 */
package com.aliyun.odps.meta2.operation;

import com.aliyun.odps.meta.exception.MetaException;

import java.util.Map;

public interface Updater<T, C> {
    default Boolean update(T parent, String id, C data) throws MetaException {
        throw new UnsupportedOperationException();
    }

    default Boolean update(T parent, Map<String, C> items) throws MetaException {
        throw new UnsupportedOperationException();
    }
}
