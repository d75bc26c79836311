/*
 * Container of projects, with an extra create that takes only a project name.
 */
package com.aliyun.odps.compiler.meta;

public interface Projects extends OdpsEntityContainer<Project> {

  Project create(String projectName);

}
