package com.aliyun.openservices.odps.common.utils;

/**
 * RESOURCE_NAME_COMMON matches the literal "common" passed to ResourceManager.
 */
public interface ServiceConstants {

  /**
   * Default encoding of entity body.
   */
  public static final String DEFAULT_ENCODING = "utf-8";

  /**
   * Resource bundle name of common module.
   */
  public static final String RESOURCE_NAME_COMMON = "common";
}
