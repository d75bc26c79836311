/*
 * Decorates a project so that the metadata collections reached through it stay inside the
 * MetaManager layer. Each call to getTables, getFunctions or getResources builds a fresh wrapper
 * around the delegate's collection, passing odps and the delegate's name. Plain properties and HBO
 * plans are read straight from imp.
 */
package com.aliyun.odps.compiler.meta.provider.metamanager;

import com.aliyun.odps.compiler.meta.Functions;
import com.aliyun.odps.compiler.meta.HboPlan;
import com.aliyun.odps.compiler.meta.Project;
import com.aliyun.odps.compiler.meta.Resources;
import com.aliyun.odps.compiler.meta.Tables;

import java.util.Date;
import java.util.Map;

/**
 * Wraps a Project so that its tables, functions and resources come back as MetaManager wrappers
 * bound to the same odps; all other getters pass straight through to imp.
 */
public class MetaManagerProject implements Project {

  private final MetaManagerOdps odps;
  private final Project imp;

  MetaManagerProject(MetaManagerOdps odps, Project imp) {
    // Both arguments must be non-null. Asserts run only when enabled, so with assertions off a
    // null imp fails only at its first use.
    assert odps != null;
    assert imp != null;
    this.odps = odps;
    this.imp = imp;
  }

  @Override
  public String getName() {
    return imp.getName();
  }

  @Override
  public String getProject() {
    return imp.getProject();
  }

  @Override
  public String getOwner() {
    return imp.getOwner();
  }

  @Override
  public Date getCreationTime() {
    return imp.getCreationTime();
  }

  @Override
  public Date getLastModifiedTime() {
    return imp.getLastModifiedTime();
  }

  @Override
  public Tables getTables() {
    // Each call builds a new wrapper keyed by imp.getName(), so two calls do not return the same
    // object.
    return new MetaManagerTables(odps, imp.getName(), imp.getTables());
  }

  @Override
  public Functions getFunctions() {
    return new MetaManagerFunctions(odps, imp.getName(), imp.getFunctions());
  }

  @Override
  public Resources getResources() {
    return new MetaManagerResources(odps, imp.getName(), imp.getResources());
  }

  @Override
  public Map<String, String> getParameters() {
    return imp.getParameters();
  }

  @Override
  public HboPlan getHboPlan(String planKey) {
    return imp.getHboPlan(planKey);
  }
}
