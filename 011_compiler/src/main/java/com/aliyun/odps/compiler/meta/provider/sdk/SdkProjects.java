/*
 * Looks up projects by name and checks whether they exist, through the SDK client. OdpsException
 * is rethrown unchecked. Create, delete and iteration are not supported.
 */
package com.aliyun.odps.compiler.meta.provider.sdk;

import com.aliyun.odps.OdpsException;
import com.aliyun.odps.compiler.meta.Project;
import com.aliyun.odps.compiler.meta.Projects;

import java.util.Iterator;

public class SdkProjects implements Projects {
  SdkOdps odps;
  com.aliyun.odps.Projects imp;

  SdkProjects(SdkOdps odps, com.aliyun.odps.Projects imp) {
    this.odps = odps;
    this.imp = imp;
  }

  @Override
  public Project get(String name) {
    try {
      // SdkProject asserts that the SDK project is non-null, so a null from imp.get fails there
      // when assertions are enabled.
      return new SdkProject(odps, imp.get(name));
    } catch (OdpsException e) {
      throw new RuntimeException(e);
    }
  }

  public boolean exists(String name) {
    try {
      return imp.exists(name);
    } catch (OdpsException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void create(Project entity) {
    throw new UnsupportedOperationException();
  }

  public void delete(String name) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Iterator<Project> iterator() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Project create(String name) {
    throw new UnsupportedOperationException();
  }
}
