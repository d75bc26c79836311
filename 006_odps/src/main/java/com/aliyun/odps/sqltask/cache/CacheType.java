package com.aliyun.odps.sqltask.cache;

/*
 * Key prefixes for cached entries
 */
public enum CacheType {
  PROJECT_BASIC_META,
  PROJECT_EXTENDED_META,
  PROJECT_META_TEMPLATE,
  PROJECT_PROPERTY_SCHEMA,
  JOB_SETTING,
  CLUSTER_SETTING,
  PACKAGE,
  ENCODED_PRIVATE_KEY;
}
