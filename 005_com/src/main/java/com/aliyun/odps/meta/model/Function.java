/*
 * Describes a stored user function: its project, name, implementing class, owner and the resources
 * it depends on. The two `create` factories fill an instance from either of two remote function
 * descriptions. Each one records every dependency as a "project.name" string. Only the first call
 * to `getResources` turns those strings into resource objects, going through the metadata store in
 * the shared `MetaManagerContext` and then caching the list, so the context must be attached first
 * through `updateMetaManagerContext`.
 */
package com.aliyun.odps.meta.model;

import com.aliyun.odps.meta.exception.MetaException;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class Function implements com.aliyun.odps.compiler.meta.Function {

  String project;
  String name;
  String clazz;

  String owner;
  /**
   * Each entry has the form "project.resource"; `getResources` splits it at the first dot.
   */
  List<String> resourceStrs;

  /**
   * These are not serialized; the context has to be attached again, and the resource list rebuilt,
   * after deserialization.
   */
  transient MetaManagerContext metaManagerContext;
  transient List<com.aliyun.odps.compiler.meta.Resource> resources;

  private Date creationTime;
  private Date lastModifiedTime;

  public String getProject() {
    return project;
  }

  @Override
  public String getName() {
    return name;
  }

  public String getOwner() {
    return owner;
  }

  public Date getCreationTime() { return creationTime; }

  public Date getLastModifiedTime() { return lastModifiedTime; }

  public String getClassPath() {
    return clazz;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(project);
    sb.append(".");
    sb.append(name);
    sb.append(" ");
    if (resources != null && resources.size() > 0) {
      sb.append("[");
      for (int i = 0; i < resources.size(); ++i) {
        sb.append(resources.get(i));
        if (i < resources.size() - 1) {
          sb.append(", ");
        }
      }
      sb.append("]");
    }
    return sb.toString();
  }

  /**
   * The list is built once and then cached, so names added later are not reflected. For each name
   * missing from the store, the resource is fetched from the client, given the context, and put
   * into the store (even when the fetch returns null). The entry is then read back from the store.
   * Splitting "p1.lib.jar" with a limit of two gives project "p1" and resource "lib.jar".
   */
  public List<com.aliyun.odps.compiler.meta.Resource> getResources() throws MetaException {
    if (resources == null) {
      resources = Lists.newArrayList();
      List<String> resourceNames = getResourceNames();
      for (String rs : resourceNames) {
        String[] p = StringUtils.split(rs, ".", 2);
        if (!metaManagerContext.metaStore.resourceExists(p[0], p[1])) {
          Resource res = metaManagerContext.metaClient.getResource(p[0], p[1]);
          if (res != null) {
            res.metaManagerContext = metaManagerContext;
          }
          metaManagerContext.metaStore.putResource(p[0], p[1], res);
        }

        resources.add(metaManagerContext.metaStore.getResource(p[0], p[1]));
      }
    }

    return resources;
  }

  /**
   * This returns the live list, creating it empty on the first call; the factories append to it in
   * place.
   */
  public List<String> getResourceNames() {
    if (resourceStrs == null) {
      resourceStrs = Lists.newArrayList();
    }

    return resourceStrs;
  }

  /**
   * Each resource name is split on "/" and only parts 0 and 2 are kept, so "p/x/r" is recorded as
   * "p.r".
   */
  static Function create(String projectName, String funcName,
                         com.aliyun.odps.Function ofunc) {
    Function func = new Function();
    func.project = projectName;
    func.name = funcName;
    func.owner = ofunc.getOwner();

    List<String> resStrs = func.getResourceNames();
    for (com.aliyun.odps.Resource r : ofunc.getResources()) {
      String[] p = r.getName().split("/");
      String resPrjName = p[0];
      String resName = p[2];
      resStrs.add(resPrjName + "." + resName);
    }

    func.clazz = ofunc.getClassPath();
    return func;
  }

  /**
   * The constructor is private, so instances come only from the `create` factories.
   */
  private Function() {
  }

  /**
   * Resources that are already loaded get the new context too. Each one is cast to the model
   * `Resource` type to do this.
   */
  void updateMetaManagerContext(MetaManagerContext metaManagerContext) {
    this.metaManagerContext = metaManagerContext;
    if (resources != null) {
      for (int i = 0; i < resources.size(); ++i) {
        Resource r = (Resource) resources.get(i);
        r.updateMetaManagerContext(metaManagerContext);
      }
    }
  }

  /**
   * The creation and modification times are passed to `Date` as milliseconds. A resource whose
   * "project" extend column is null or empty is taken to belong to the function's own project.
   */
  static Function create(MetaManagerContext ctx,
                         org.apache.hadoop.hive.metastore.api.Function function) {
    Function func = new Function();
    func.project = function.getProject();
    func.name = function.getFAlias();
    func.clazz = function.getClazz();
    func.owner = function.getOwner();
    func.creationTime = new Date(function.getCreationTime());
    func.lastModifiedTime = new Date(function.getLastModifiedTime());

    List<String> resStrs = func.getResourceNames();
    resStrs.addAll(function.getDependResources().stream()
        .map((r) -> {
            String prjName = Strings.isNullOrEmpty(r.getExtendCol().get("project")) ?
            function.getProject() : r.getExtendCol().get("project");
            return prjName + "." + r.getName();
            }).collect(Collectors.toList()));

    return func;
  }
}
