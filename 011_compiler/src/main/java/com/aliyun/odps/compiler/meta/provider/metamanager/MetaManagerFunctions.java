/*
 * Looks up functions by name in one project and wraps each one found in a MetaManagerFunction.
 * Creating, deleting and iterating throw UnsupportedOperationException.
 */
package com.aliyun.odps.compiler.meta.provider.metamanager;

import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.meta.Functions;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta.exception.NoSuchObjectException;

import java.util.Iterator;

public class MetaManagerFunctions implements Functions {

  private final MetaManagerOdps odps;
  private final Functions imp;
  private final String project;

  MetaManagerFunctions(MetaManagerOdps odps, String project, Functions imp) {
    assert odps != null;
    assert imp != null;
    this.odps = odps;
    this.imp = imp;
    this.project = project;
  }

  @Override
  public MetaManagerFunction get(String name) {
    try {
      // A missing function can show up either as a null result or as NoSuchObjectException. Both
      // map to null, while any other MetaException is rethrown unchecked.
      Function impFun = imp.get(name);
      if (impFun == null) {
        return null;
      } else {
        return new MetaManagerFunction(odps, impFun);
      }
    } catch (NoSuchObjectException nsoe) {
      return null;
    } catch (MetaException e) {
      throw new RuntimeException(e);
    }
  }

  public boolean exists(String name) {
    // Does a full lookup, so it builds a MetaManagerFunction and resolves its resources just to
    // test whether the function is present.
    return get(name) != null;
  }

  @Override
  public void create(Function entity) {
    throw new UnsupportedOperationException();
  }

  public void delete(String name) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Iterator<Function> iterator() {
    throw new UnsupportedOperationException();
  }
}
