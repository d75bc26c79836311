/* Stand-in for the service SDK's user-defined function registration: a name, a class and its resources. */
package com.aliyun.odps;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Function {

  private String name;
  private String classPath;
  private List<String> resources = new ArrayList<>();
  private String project;
  private Odps odps;
  Date createdTime;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getClassPath() {
    return classPath;
  }

  public void setClassPath(String classPath) {
    this.classPath = classPath;
  }

  public void setResources(List<String> resources) {
    this.resources = new ArrayList<>(resources);
  }

  List<String> getResourceNames() {
    return resources;
  }

  /** The resources the function uses, looked up in its project. */
  public List<Resource> getResources() {
    List<Resource> list = new ArrayList<>();
    for (String r : resources) {
      try {
        list.add(odps.resources().get(project, r));
      } catch (OdpsException e) {
        throw new ReloadException(e);
      }
    }
    return list;
  }

  public String getProject() {
    return project;
  }

  void attach(Odps odps, String project) {
    this.odps = odps;
    this.project = project;
  }

  /**
   * The owner here is the local user from the system property user.name, while the SDK's Function
   * gives the owner the service recorded.
   */
  public String getOwner() {
    return System.getProperty("user.name");
  }

  public Date getCreatedTime() {
    return createdTime;
  }

  public void reload() throws OdpsException {
    Function f = odps.functions().get(project, name);
    this.classPath = f.classPath;
    this.resources = f.resources;
    this.createdTime = f.createdTime;
  }
}
