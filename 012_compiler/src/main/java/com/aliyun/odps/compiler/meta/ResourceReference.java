/*
 * Identifies a resource by the project it belongs to and its name.
 */
package com.aliyun.odps.compiler.meta;

public interface ResourceReference {
  String getProject();

  String getName();
}
