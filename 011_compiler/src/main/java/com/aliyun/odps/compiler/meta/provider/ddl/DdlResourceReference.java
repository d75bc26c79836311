/*
 * Pairs a project name with a resource name, stored exactly as given without the lowercasing that
 * DdlResource applies.
 */
package com.aliyun.odps.compiler.meta.provider.ddl;

import com.aliyun.odps.compiler.meta.ResourceReference;

public class DdlResourceReference implements ResourceReference {
  String project;
  String name;

  public DdlResourceReference(String project, String name) {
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
