/*
 * Looks up tables by name and returns each one wrapped in MetaManagerTable. A missing table,
 * reported either as null or as NoSuchObjectException, becomes null; any other MetaException is
 * rethrown unchecked. Creating, deleting and iterating tables are not supported.
 */
package com.aliyun.odps.compiler.meta.provider.metamanager;

import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.compiler.meta.Tables;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta.exception.NoSuchObjectException;

import java.util.Iterator;

public class MetaManagerTables implements Tables {
  private final MetaManagerOdps odps;
  private final Tables imp;
  private final String project;

  MetaManagerTables(MetaManagerOdps odps, String project, Tables imp) {
    assert odps != null;
    assert imp != null;
    assert project != null;
    this.odps = odps;
    this.imp = imp;
    this.project = project;
  }

  @Override
  public MetaManagerTable get(String name) {
    Table table = null;
    try {
      Table tableImp = imp.get(name);
      if(tableImp == null) {
        return null;
      }
      return new MetaManagerTable(odps, tableImp);
    } catch (NoSuchObjectException nsoe) {
      return null;
    } catch (MetaException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * This builds a full MetaManagerTable, including its schema and storage descriptor, just to test
   * for null. Errors other than "missing" still propagate as RuntimeException.
   */
  public boolean exists(String name) {
    return get(name) != null;
  }

  @Override
  public void create(Table entity) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void delete(String name) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Iterator<Table> iterator() {
    throw new UnsupportedOperationException();
  }
}
