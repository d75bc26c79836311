/*
 * Holds one partition's name, id and data version; PartitionVersionParameter.checkValid reads
 * these fields directly.
 */
package com.aliyun.odps.metadata.client;

import org.apache.hadoop.hive.metastore.api.DataVersion;

class PartitionVersionParameterElement {
  String name;
  String id;
  DataVersion version;

  public PartitionVersionParameterElement(String name, String id, DataVersion version) {
    this.name = name;
    this.id = id;
    this.version = version;
  }
}
