/*
 * Describes a function entity by its class path and the resources it needs.
 */
package com.aliyun.odps.compiler.meta;

import java.util.List;

public interface Function extends OdpsEntity {
  String getClassPath();

  List<Resource> getResources();

  default List<String> getResourceNames() {
    return null;
  }
}
