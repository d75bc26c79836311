/*
 * Optional delete operations under a parent; each default throws UnsupportedOperationException
 * unless an implementer overrides it.
 */
package com.aliyun.odps.meta2.operation;

import com.aliyun.odps.meta.exception.MetaException;

public interface Deleter<T> {
  default Boolean delete(T parent, String id) throws MetaException {
    throw new UnsupportedOperationException();
  }

  default Boolean delete(T parent, Iterable<String> ids) throws MetaException {
    throw new UnsupportedOperationException();
  }
}
