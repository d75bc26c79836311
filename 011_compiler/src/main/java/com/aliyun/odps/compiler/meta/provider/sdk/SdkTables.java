/*
 * Adapts one project's SDK table collection to the compiler's Tables interface, wrapping each SDK
 * table in an SdkTable that shares the same SdkOdps. get calls exists first, so a missing name
 * gives null rather than an SDK table object. The OdpsException from exists and delete is rethrown
 * unchecked. create is not supported and always throws.
 */
package com.aliyun.odps.compiler.meta.provider.sdk;

import com.aliyun.odps.OdpsException;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.compiler.meta.Tables;

import java.util.Iterator;

/**
 * The tables of one project, read through the SDK client; a missing table gives null.
 */
public class SdkTables implements Tables {
  final SdkOdps odps;
  final String project;
  final com.aliyun.odps.Tables imp;

  SdkTables(SdkOdps odps, String project, com.aliyun.odps.Tables imp) {
    this.odps = odps;
    this.project = project;
    this.imp = imp;
  }

  @Override
  public Iterator<Table> iterator() {
    Iterator<com.aliyun.odps.Table> impIter = imp.iterator(project);
    // remove is not overridden, so the default Iterator.remove throws
    // UnsupportedOperationException.
    return new Iterator<Table>() {
      @Override
      public boolean hasNext() {
        return impIter.hasNext();
      }

      @Override
      public Table next() {
        return new SdkTable(odps, impIter.next());
      }
    };
  }

  @Override
  public SdkTable get(String name) {
    // This makes two SDK calls per lookup: exists, then get.
    return exists(name) ? new SdkTable(odps, imp.get(project, name)) : null;
  }

  @Override
  public boolean exists(String name) {
    try {
      return imp.exists(project, name);
    } catch (OdpsException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void create(Table entity) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void delete(String name) {
    try {
      imp.delete(project, name);
    } catch (OdpsException e) {
      throw new RuntimeException(e);
    }
  }
}
