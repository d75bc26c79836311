/*
 * Adapts an SDK project to the compiler's Project interface. It hands out table, function and
 * resource collections scoped by this project's name and backed by the shared SDK client's
 * collections. Parameters and HBO plans are not available and are returned as null.
 */
package com.aliyun.odps.compiler.meta.provider.sdk;

import com.aliyun.odps.compiler.meta.HboPlan;
import com.aliyun.odps.compiler.meta.Project;

import java.util.Date;
import java.util.Map;

public class SdkProject implements Project {
  final SdkOdps odps;
  final com.aliyun.odps.Project imp;

  SdkProject(SdkOdps odps, com.aliyun.odps.Project imp) {
    assert odps != null;
    assert imp != null;
    this.odps = odps;
    this.imp = imp;
  }

  @Override
  public String getName() {
    return imp.getName();
  }

  public String getProject() {
    return getName();
  }

  public String getOwner() {
    return imp.getOwner();
  }

  public Date getCreationTime() {
    return imp.getCreatedTime();
  }

  public Date getLastModifiedTime() {
    return imp.getLastModifiedTime();
  }

  @Override
  public SdkTables getTables() {
    // A new wrapper is created on each call. The project is given by name, and the SDK collection
    // comes from the client, not from the project object.
    return new SdkTables(odps, imp.getName(), odps.imp.tables());
  }

  @Override
  public SdkFunctions getFunctions() {
    return new SdkFunctions(odps, imp.getName(), odps.imp.functions());
  }

  @Override
  public SdkResources getResources() {
    return new SdkResources(odps, imp.getName(), odps.imp.resources());
  }

  @Override
  public Map<String, String> getParameters() {
    return null;
  }

  @Override
  public HboPlan getHboPlan(String signature) {
    return null;
  }
}
