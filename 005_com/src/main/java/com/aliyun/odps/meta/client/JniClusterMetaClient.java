/*
 * Fetches a table's cluster description from the native client as serialized protobuf bytes and
 * parses them into a ClusterDesc.
 */
package com.aliyun.odps.meta.client;

import alsario.odps.pot.Clusterdescription;
import com.aliyun.odps.meta.client.jni.MetaClientJni;

import java.io.IOException;

/**
 * Cluster descriptions read by the native metadata client.
 */
public class JniClusterMetaClient implements ClusterMetaClient {
  private final MetaClientJni client = new MetaClientJni();

  @Override
  public Clusterdescription.ClusterDesc getClusterDesc(String location, String clusterMetaPath)
      throws IOException {
    byte[] desc = client.getClusterDesc(location, clusterMetaPath);
    // A null answer from the native side is returned as null instead of being parsed. Malformed
    // bytes make parseFrom throw InvalidProtocolBufferException, which is an IOException.
    return desc == null ? null : Clusterdescription.ClusterDesc.parseFrom(desc);
  }

  @Override
  public void close() throws IOException {
  }
}
