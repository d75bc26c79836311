package com.aliyun.odps.meta.client;

import alsario.odps.pot.Clusterdescription;

import java.io.Closeable;
import java.io.IOException;

/**
 * Reads the cluster description (bucketing and boundaries) stored with a table's data.
 */
public interface ClusterMetaClient extends Closeable {
  /**
   * May return null when nothing is stored, as JniClusterMetaClient does.
   */
  Clusterdescription.ClusterDesc getClusterDesc(String location, String clusterMetaPath) throws IOException;
}
