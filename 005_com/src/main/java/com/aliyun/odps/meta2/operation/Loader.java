/*
 * Optional read operations that load one child of type T, or list names or children, under a
 * parent of type K. Every default throws UnsupportedOperationException, so each implementer
 * overrides only the variants it serves. MetaAlignedBoundaryLoader, MetaCacheLoader and
 * MetaClusterLoader override only load by id.
 */
package com.aliyun.odps.meta2.operation;

import com.aliyun.odps.meta.exception.MetaException;

import java.util.Map;
import java.util.function.Predicate;

public interface Loader<T, K> {
  default T load(K parent, String id) throws MetaException {
    throw new UnsupportedOperationException();
  }

  default Iterable<String> listNames(K parent, Predicate<String> ignore) throws MetaException {
    throw new UnsupportedOperationException();
  }

  default Iterable<T> list(K parent, Predicate<T> ignore) throws MetaException {
    throw new UnsupportedOperationException();
  }

  default Iterable<T> list(K parent, Predicate<T> ignore, Iterable<String> ids) throws MetaException {
    throw new UnsupportedOperationException();
  }

  default Map<String, T> load(K parent, Iterable<String> ignore) throws MetaException {
    throw new UnsupportedOperationException();
  }

  default Iterable<T> list(K parent, Predicate<T> ignore, String fromMarker, String endMarker) throws MetaException {
    throw new UnsupportedOperationException();
  }
}
