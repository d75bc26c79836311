/*
 * Refreshes an existing PartitionModel in place with fields read again, together with statistics,
 * from the meta client, and returns true once they are copied. The parent must be a PartitionModel
 * and supplies the project, table and spec for the lookup; a partition no longer found raises a
 * ConcurrentModificationException.
 */
package com.aliyun.odps.meta2.operation;

import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.meta.exception.ConcurrentModificationException;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta2.client.meta.MetaHiveClient;
import com.aliyun.odps.meta2.model.PartitionModel;
import com.aliyun.odps.profiling.MetaMetrics;
import com.aliyun.odps.profiling.MetaProfiling;
import com.google.inject.Inject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MetaPartitionInnerLoader implements Loader<Boolean, Partition> {

  private MetaHiveClient client;
  private static final Log LOG = LogFactory.getLog(MetaPartitionInnerLoader.class);

  @Inject
  public MetaPartitionInnerLoader(MetaHiveClient client) {
    this.client = client;
  }

  @Override
  public Boolean load(Partition parent, String id) throws MetaException {
    try (MetaProfiling ignore = MetaProfiling.meta(MetaMetrics.META_GET_PARTITION, LOG)) {
      PartitionModel part = (PartitionModel) parent;
      PartitionModel partFetch = (PartitionModel) client.getPartitionWithStat(part.getProjectName(), part.getTableName(), part.getPartSpecStr());
      // A null fetch means the partition is gone since this model was built.
      if (partFetch == null) {
        throw new ConcurrentModificationException(
            "Partition " + part.getProjectName() + "." + part.getTableName() + "(" + part.getPartSpecStr()
                + ") does NOT exist. There is a concurrent modification.");
      }

      // The caller's object is overwritten, so every holder of this PartitionModel sees the
      // refreshed values; statistic counters are copied through the accessor that does not trigger
      // another load.
      part.setParameters(partFetch.getParameters());
      part.setMetaData(partFetch.getMetaData());
      part.setStatisticCounterValues(partFetch.getStatisticCounterValuesWithoutLoading());
      part.setCreationTime(partFetch.getCreationTime());
      part.setLastModifiedTime(partFetch.getLastModifiedTime());
      part.setStorageDescriptor(partFetch.getStorageDescriptor());
      part.setCluster(partFetch.getCluster());
      return true;
    } catch (MetaException e) {
      throw e;
    } catch (Exception e) {
      throw new MetaException(e);
    }
  }
}
