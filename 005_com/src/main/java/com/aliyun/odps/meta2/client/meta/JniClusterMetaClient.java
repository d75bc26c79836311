/*
 * Adapts a native cluster meta client to the compiler's ClusterMetaClient. The native client is
 * created on first use and is shared by both lookups and close. Cluster descriptions are converted
 * by the injected MetaMarshaller, and aligned boundary lists are computed by RangeRepartitioner
 * from fields packed in an id string.
 */
package com.aliyun.odps.meta2.client.meta;

import com.aliyun.odps.compiler.meta.Cluster;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta2.util.RangeRepartitioner;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class JniClusterMetaClient implements ClusterMetaClient {
  private MetaMarshaller metaMarshaller;
  private com.aliyun.odps.meta.client.ClusterMetaClient client;

  @Inject
  public JniClusterMetaClient(MetaMarshaller metaMarshaller) {
    this.metaMarshaller = metaMarshaller;
  }

  private com.aliyun.odps.meta.client.ClusterMetaClient getClient() {
    if (client == null) {
      client = new com.aliyun.odps.meta.client.JniClusterMetaClient();
    }
    return client;
  }

  @Override
  public Cluster getClusterDesc(String location, String clusterMetaPath) {
    try {
      return metaMarshaller.marshallCluster(getClient().getClusterDesc(location, clusterMetaPath));
    } catch (IOException e) {
      throw new MetaException(e);
    }

  }

  @Override
  public Cluster.BucketBoundaryList getAlignedBoundaryList(String location, String clusterMetaPath,
                                                           String id) {
    // The id packs three comma-separated fields: colon-separated bucket ids, a key count and rows
    // per bucket. For example, "0:2:5,3,1000" gives buckets [0, 2, 5], keyNum 3 and rowsPerBucket
    // 1000.
    String[] info = id.split(",");
    // With assertions disabled, an id with fewer than three fields fails later with
    // ArrayIndexOutOfBoundsException, and any non-numeric field throws NumberFormatException.
    assert (info.length == 3);
    List<Integer> bucketIdList = new ArrayList<>();
    for (String bucketId : info[0].split(":")) {
      bucketIdList.add(Integer.valueOf(bucketId));
    }
    int keyNum = Integer.valueOf(info[1]);
    long rowsPerBucket = Long.valueOf(info[2]);
    com.aliyun.odps.meta.client.ClusterMetaClient localClient = getClient();
    List<Cluster.BucketBoundary> list = RangeRepartitioner.repartitionRangeBuckets(localClient, location,
                                        clusterMetaPath, bucketIdList, keyNum, rowsPerBucket);
    // The unparsed id string labels the returned list.
    return new Cluster.BucketBoundaryList(id, list);

  }

  @Override
  public void close() throws IOException {
    // The client is closed only if it was already created, so close never creates one; the field
    // is not cleared afterwards.
    if (client != null) {
      getClient().close();
    }
  }
}
