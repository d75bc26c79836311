/*
 * Holds the configuration key under which session resources are set.
 */
package com.aliyun.odps.compiler.meta;

public interface ResourceConstant {
  String SESSION_RESOURCES_SETTINGS = "odps.sql.session.resources";
}
