/*
 * Wraps a Function, forwarding its descriptive getters to it, and at construction turns its
 * resource names into wrapped resources through the shared MetaManagerOdps. Resource lookup
 * happens only once, so getResources returns the list built then. A MetaException raised while
 * reading the names is rethrown as RuntimeException.
 */
package com.aliyun.odps.compiler.meta.provider.metamanager;

import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.meta.Project;
import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.meta.exception.MetaException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MetaManagerFunction implements Function {

  private final MetaManagerOdps odps;
  private final Function imp;
  private final List<Resource> resources;

  public MetaManagerFunction(MetaManagerOdps odps, Function imp) {
    assert odps != null;
    assert imp != null;
    this.odps = odps;
    this.imp = imp;

    List<String> impResourceNames = null;
    try {
      impResourceNames = imp.getResourceNames();
    } catch (MetaException e) {
      throw new RuntimeException(e);
    }

    // The list is sized to the name count, but names whose lookup returns null are left out, so it
    // can end up shorter.
    this.resources = new ArrayList<Resource>(impResourceNames.size());
    for (String resName : impResourceNames) {
      // resource names are qualified as "<project>.<resource>"
      String[] res = resName.split("\\.", 2);
      com.aliyun.odps.compiler.meta.Resource
          impRes =
          odps.odps.getProjects().get(res[0]).getResources().get(res[1]);
      if (impRes != null) {
        resources.add(new MetaManagerResource(odps, impRes));
      }
    }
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
  public String getClassPath() {
    return imp.getClassPath();
  }

  @Override
  public List<Resource> getResources() {
    // Returns the list built in the constructor, not a copy.
    return resources;
  }
}
