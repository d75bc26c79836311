/*
 * Wraps a SerDeInfo and forwards its serialization library and parameters. It also parses the
 * comma-separated "resources" parameter into project and name references. getName returns null
 * instead of the wrapped name.
 */
package com.aliyun.odps.compiler.meta.provider.metamanager;

import com.aliyun.odps.compiler.meta.ResourceReference;
import com.aliyun.odps.compiler.meta.SerDeInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class MetaManagerSerDeInfo implements SerDeInfo {

  final SerDeInfo imp;

  public MetaManagerSerDeInfo(SerDeInfo imp) {
    assert imp != null;
    this.imp = imp;
  }

  @Override
  public String getName() {
    return null;
  }

  @Override
  public String getSerializationLib() {
    return this.imp.getSerializationLib();
  }

  @Override
  public Map<String, String> getParameters() {
    return imp.getParameters();
  }

  /**
   * Plain holder for one project and resource name parsed out of the resources parameter.
   */
  static class MetaManagerResourceReference implements ResourceReference {
    String project;
    String name;

    MetaManagerResourceReference(String project, String name) {
      this.project = project;
      this.name = name;
    }

    @Override
    public String getProject() {
      return project;
    }

    @Override
    public String getName() {
      return name;
    }
  }

  @Override
  public List<ResourceReference> getResources() {
    Map<String, String> params = imp.getParameters();
    if (params == null) {
      // Returns null, not an empty list, when there are no parameters or no resources entry.
      return null;
    }
    String resourcesStr = params.get("resources");
    if (resourcesStr == null) {
      return null;
    }
    List<ResourceReference> resources = null;
    for (String resPath : resourcesStr.split(",")) {
      // Each entry has the form project/resources/name, so "p1/resources/a.jar,p2/resources/b.txt"
      // yields (p1, a.jar) and (p2, b.txt). The assertions check this shape only when assertions
      // are enabled.
      String[] fields = resPath.split("/");
      assert fields.length == 3;
      assert fields[1].equalsIgnoreCase("resources");
      String resProject = fields[0];
      String resName = fields[2];
      // The list is created on the first entry.
      if (resources == null) {
        resources = new ArrayList<>();
      }
      resources.add(new MetaManagerResourceReference(resProject, resName));
    }
    return resources;
  }
}
