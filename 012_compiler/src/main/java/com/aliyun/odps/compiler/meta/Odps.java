/*
 * Root of the metadata model, giving the default project name, the projects and the caches; reset
 * does nothing by default.
 */
package com.aliyun.odps.compiler.meta;

import java.io.Closeable;

public interface Odps extends Closeable {

  String getDefaultProject();

  void setDefaultProject(String defaultProject);

  Projects getProjects();

  Caches getCaches();

  default void reset() {
  }

  @Override
  void close();
}
