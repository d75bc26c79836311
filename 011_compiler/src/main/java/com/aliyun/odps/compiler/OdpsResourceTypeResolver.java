/*
 * Looks up a resource by project name and resource name in the Odps metadata, returning null when
 * the project is unknown.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.compiler.CompilerContext;
import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.meta.Project;
import com.aliyun.odps.compiler.meta.Resource;

public class OdpsResourceTypeResolver implements ResourceTypeResolver {
  private Odps odps;

  public OdpsResourceTypeResolver(Odps odps) {
    this.odps = odps;
  }

  /**
   * The context is ignored; lookups use only the Odps given at construction.
   */
  @Override
  public void initialize(CompilerContext context) {
  }

  @Override
  public Resource resolve(String project, String resource) {
    Project proj = odps.getProjects().get(project);
    if (proj == null) {
      return null;
    }
    return proj.getResources().get(resource);
  }
}
