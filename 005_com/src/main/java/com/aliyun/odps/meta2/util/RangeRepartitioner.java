/*
 * Reads a range-clustered table's cluster description through the client and turns the lower key
 * of each requested bucket into a BucketBoundary of plain Java values.
 */
package com.aliyun.odps.meta2.util;

import alsario.odps.pot.Clusterdescription;
import com.aliyun.odps.compiler.meta.Cluster;
import com.aliyun.odps.meta.client.ClusterMetaClient;
import com.aliyun.odps.meta.exception.MetaException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Boundaries of the chosen buckets of a range-clustered table, on the first keyNum key columns.
 */
public class RangeRepartitioner {

  public static List<Cluster.BucketBoundary> repartitionRangeBuckets(
      ClusterMetaClient client, String location, String clusterMetaPath, List<Integer> bucketIds,
      int keyNum, long rowsPerBucket) {
    Clusterdescription.ClusterDesc desc;
    try {
      desc = client.getClusterDesc(location, clusterMetaPath);
    } catch (IOException e) {
      // A read failure becomes an unchecked MetaException; a null description yields an empty list
      // below.
      throw new MetaException(e);
    }
    List<Cluster.BucketBoundary> boundaries = new ArrayList<>();
    if (desc == null) {
      return boundaries;
    }
    // Boundaries follow the description's bucket order, not the order of bucketIds, and requested
    // ids the description lacks produce nothing.
    for (Clusterdescription.ClusterInfo info : desc.getClusterInfosList()) {
      if (!bucketIds.contains(info.getIndex())) {
        continue;
      }
      List<Object> values = new ArrayList<>();
      List<Clusterdescription.ColumnValue> lower = info.getBoundary().getLowerKeyList();
      // At most keyNum values are taken, fewer if the lower key is shorter: keyNum 2 over a
      // three-column lower key keeps the first two. A column marked null becomes null.
      for (int i = 0; i < keyNum && i < lower.size(); i++) {
        values.add(lower.get(i).hasNullValue() ? null
            : ExpressionUtil.convertConstant(lower.get(i).getConstantValue()));
      }
      boundaries.add(new Cluster.BucketBoundary(info.getIndex(), values));
    }
    return boundaries;
  }
}
