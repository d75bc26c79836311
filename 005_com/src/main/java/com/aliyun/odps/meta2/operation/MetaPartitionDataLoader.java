/*
 * Hands a partition's data-version check to the meta client under the partitions-latency metric
 * and always returns null, so the check acts only through what checkPartitionDataVersion does or
 * throws.
 */
package com.aliyun.odps.meta2.operation;

import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta2.client.meta.MetaHiveClient;
import com.aliyun.odps.profiling.MetaMetrics;
import com.aliyun.odps.profiling.MetaProfiling;
import com.google.inject.Inject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MetaPartitionDataLoader implements Loader<Boolean, Partition> {

  private MetaHiveClient client;
  private static final Log LOG = LogFactory.getLog(MetaPartitionDataLoader.class);

  @Inject
  public MetaPartitionDataLoader(MetaHiveClient client) {
    this.client = client;
  }

  @Override
  public Boolean load(Partition parent, String id) throws MetaException {
    // With no catch clause, whatever the check throws reaches the caller unwrapped.
    try (MetaProfiling ignore = MetaProfiling.meta(MetaMetrics.META_PARTITIONS_LATENCY, LOG)) {
      client.checkPartitionDataVersion(parent);
      return null;
    }
  }
}
