package com.aliyun.odps.compiler.meta;

public interface StorageDescriptorConstants {

  /**
   *    this parameter is common for shard table / cluster
   **/
  String BUCKET_TYPE_PROP = "odps.cluster.type";
  /**
   * Allowed values for BUCKET_TYPE_PROP.
   */
  String BUCKET_TYPE_RANGE = "range";
  String BUCKET_TYPE_HASH = "hash";

}
