/*
 * Looks up resources by name in one project and wraps each one found in a MetaManagerResource. A
 * null result and NoSuchObjectException both mean the resource is absent. Create, delete and
 * iteration throw UnsupportedOperationException.
 */
package com.aliyun.odps.compiler.meta.provider.metamanager;

import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.compiler.meta.Resources;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta.exception.NoSuchObjectException;

import java.util.Iterator;

public class MetaManagerResources implements Resources {

  private final MetaManagerOdps odps;
  private final Resources imp;
  private final String project;

  /**
   * All three arguments are checked by assertion, including the project name.
   */
  public MetaManagerResources(MetaManagerOdps odps, String project, Resources imp) {
    assert odps != null;
    assert imp != null;
    assert project != null;

    this.odps = odps;
    this.imp = imp;
    this.project = project;
  }

  @Override
  public Resource get(String name) {
    try {
      com.aliyun.odps.compiler.meta.Resource resourceImp = imp.get(name);
      if (resourceImp == null) {
        return null;
      } else {
        return new MetaManagerResource(odps, resourceImp);
      }
    } catch (NoSuchObjectException nsoe) {
      return null;
    } catch (MetaException e) {
      // Other metadata failures are rethrown unchecked, so exists propagates them instead of
      // returning false.
      throw new RuntimeException(e);
    }
  }

  public boolean exists(String name) {
    // Absent means get returned null, either from a null lookup or from NoSuchObjectException.
    return get(name) != null;
  }

  @Override
  public void create(Resource entity) {
    throw new UnsupportedOperationException();
  }

  public void delete(String name) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Iterator<Resource> iterator() {
    throw new UnsupportedOperationException();
  }
}
