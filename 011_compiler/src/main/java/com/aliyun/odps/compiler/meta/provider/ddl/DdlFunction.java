/*
 * Builds function metadata from a CREATE FUNCTION statement. create resolves each resource path
 * against projects already registered in the given Odps, and the constructor stores the function
 * with a lowercase name and project. Any resource not yet registered when create runs is left out
 * of the list. Owner is set to an empty string and no creation time is kept.
 */
package com.aliyun.odps.compiler.meta.provider.ddl;

import com.aliyun.odps.compiler.CreateUserDefinedFunctionStatement;
import com.aliyun.odps.compiler.StringLiteral;
import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.meta.Project;
import com.aliyun.odps.compiler.meta.Resource;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DdlFunction implements Function {
  String name;
  String project;
  String owner;
  Date createTime;
  String classPath;
  List<Resource> resources;

  /** Is this a temporary function. */
  private boolean temp;

  /**
   * Name and project are lowercased, while classPath and the resources list are kept as given; the
   * list is stored by reference. The asserts fire only when assertions are enabled.
   */
  public DdlFunction(String name, String project, String owner, Date createTime, String classPath,
      List<Resource> resources, boolean temp) {
    assert (name != null);
    assert (project != null);
    assert (classPath != null);
    assert (resources != null);

    this.name = name.toLowerCase();
    this.project = project.toLowerCase();
    this.owner = owner;
    this.createTime = createTime;
    this.classPath = classPath;
    this.resources = resources;
    this.temp = temp;
  }

  public static DdlFunction create(Odps odps, String project, CreateUserDefinedFunctionStatement t) {
    String name = t.getFunctionName().name();
    String classPath = t.getClassPath().value();
    List<StringLiteral> resourcesSpec = t.getResources();
    List<Resource> resources = new ArrayList<Resource>(resourcesSpec.size());
    for (StringLiteral resGroup : resourcesSpec) {
      // Each resource literal may hold several comma-separated paths, e.g.
      // "p1/resources/a.jar,b.jar" inside project p0 yields (p1, a.jar) and (p0, b.jar).
      for (String resPath : resGroup.value().split(",")) {
        String resProject;
        String resName;
        // A slash means the qualified form project/resources/name; the asserts check the three
        // parts only when assertions are enabled.
        if (resPath.indexOf('/') >= 0) {
          String[] fields = resPath.split("/");
          assert (fields.length == 3);
          assert (fields[1].equalsIgnoreCase("resources"));
          resProject = fields[0];
          resName = fields[2];
        } else {
          resProject = project;
          resName = resPath;
        }

        Resource resource = odps.getProjects().get(resProject).getResources().get(resName);

        // Names not found in the project are skipped rather than reported.
        if (resource != null)
          resources.add(resource);
      }
    }
    return new DdlFunction(name, project, "", null, classPath, resources, t.isTemporary());
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getProject() {
    return project;
  }

  @Override
  public String getOwner() {
    return owner;
  }

  @Override
  public Date getCreationTime() {
    return null;
  }

  @Override
  public Date getLastModifiedTime() {
    return null;
  }

  @Override
  public String getClassPath() {
    return classPath;
  }

  @Override
  public List<Resource> getResources() {
    return resources;
  }
  
  public boolean isTemp() {
    return temp;
  }
}
