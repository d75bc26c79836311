/*
 * Layers table types over a previous resolver: names that the inherited simple resolver knows take
 * precedence, and every other lookup is delegated to prev.
 */
package com.aliyun.odps.compiler;

/**
 * a private type resolver for stream-sql
 */
public class StreamSqlTableTypeResolver extends SimpleTableTypeResolver {
  TableTypeResolver prev;

  StreamSqlTableTypeResolver(TableTypeResolver prev) {
    // prev must be non-null, because every miss is passed to it.
    assert prev != null;
    this.prev = prev;
  }

  @Override
  public TableTypeInfo resolve(String project, String name) {
    TableTypeInfo tableTypeInfo = super.resolve(project, name);
    if (tableTypeInfo != null) {
      return tableTypeInfo;
    }
    return prev.resolve(project, name);
  }

  @Override
  public TableTypeInfo remove(String project, String name) {
    // not supported
    assert false;
    return null;
  }

  TableTypeResolver getPreviousResolver() {
    return prev;
  }
}
