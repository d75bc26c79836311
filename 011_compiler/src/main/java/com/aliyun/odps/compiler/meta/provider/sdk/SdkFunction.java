/*
 * Adapts an SDK function to the compiler's Function interface. Name, project, owner, class path
 * and times come from the SDK object. Resources are converted into SdkResource wrappers that are
 * tied to the SDK client's resource collection.
 */
package com.aliyun.odps.compiler.meta.provider.sdk;

import com.aliyun.odps.NoSuchObjectException;
import com.aliyun.odps.ReloadException;
import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.meta.Resource;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SdkFunction implements Function {
  SdkOdps odps;
  com.aliyun.odps.Function imp;

  public SdkFunction(SdkOdps odps, com.aliyun.odps.Function imp) {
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
    return imp.getCreatedTime();
  }

  @Override
  public Date getLastModifiedTime() {
    return imp.getCreatedTime();
  }

  @Override
  public String getClassPath() {
    return imp.getClassPath();
  }

  @Override
  public List<Resource> getResources() {
    List<com.aliyun.odps.Resource> resourceImps;
    try {
      resourceImps = imp.getResources();
    } catch (ReloadException rle) {
      if (rle.getCause() instanceof NoSuchObjectException) {
        return null;
      }
      throw rle;
    }
    List<Resource> resources = new ArrayList<>(resourceImps.size());
    for (com.aliyun.odps.Resource resourceImp : resourceImps) {
      // Each resource is bound to the SDK client's resource collection, reached through the shared
      // SdkOdps.
      resources.add(new SdkResource(odps, odps.imp.resources(), resourceImp));
    }
    return resources;
  }
}
