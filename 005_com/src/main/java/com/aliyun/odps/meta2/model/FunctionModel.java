/*
 * Describes a user function: name, project, owner, class path, creation and modification times,
 * and the names of the resources it uses. Only resource names are held, so getResources throws.
 * The fields are package-private, so classes in this package can set them directly.
 */
package com.aliyun.odps.meta2.model;

import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.meta.Resource;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

public class FunctionModel implements Function, Model<FunctionModel> {

  String classPath;
  String name;
  String project;
  String owner;
  Date creationTime;
  Date lastModifiedTime;
  List<String> resourceNames;

  public FunctionModel() {}


  public void setClassPath(String classPath) {
    this.classPath = classPath;
  }

  public void setOwner(String owner) {
    this.owner = owner;
  }

  public void setCreationTime(Date creationTime) {
    this.creationTime = creationTime;
  }

  public void setLastModifiedTime(Date lastModifiedTime) {
    this.lastModifiedTime = lastModifiedTime;
  }

  public void setResourceNames(List<String> resourceNames) {
    // Copies the caller's list into a new ArrayList so later changes to it do not show here; a
    // null list throws NullPointerException.
    this.resourceNames = Lists.newArrayList(resourceNames);
  }

  @Override
  public List<String> getResourceNames() { return resourceNames; }

  @Override
  public String getClassPath() { return classPath; }

  @Override
  public List<Resource> getResources() { throw new UnsupportedOperationException(); }

  @Override
  public String getName() { return name; }

  @Override
  public String getProject() { return project; }

  @Override
  public String getOwner() { return owner; }

  @Override
  public Date getCreationTime() { return creationTime; }

  @Override
  public Date getLastModifiedTime() { return lastModifiedTime; }

  public void setName(String name) { this.name = name; }

  public void setProject(String project) { this.project = project; }


  @Override
  public FunctionModel copy() {
    FunctionModel n = new FunctionModel();
    n.classPath = classPath;
    n.name = name;
    n.project = project;
    n.owner = owner;
    n.creationTime = creationTime;
    n.lastModifiedTime = lastModifiedTime;
    // The copy shares the resource-name list and the Date objects, so changing either of these
    // through one instance shows in the other.
    n.resourceNames = resourceNames;
    return n;
  }

}
