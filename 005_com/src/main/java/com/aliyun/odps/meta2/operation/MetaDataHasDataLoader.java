/*
 * Answers whether a table or partition holds any data by looking up its storage location through
 * the meta client and then listing that location with the Pangu client. The parent must be a
 * MetaDataModel, and an empty partition spec selects the table, otherwise the partition. The
 * result has three states: true when a non-hidden file or a non-empty directory is found, false
 * when the listing yields neither, and null when stat routing is set or the storage call fails.
 */
package com.aliyun.odps.meta2.operation;

import com.aliyun.odps.compiler.meta.MetaData;
import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.fs.FileStatus;
import com.aliyun.odps.meta.exception.ConcurrentModificationException;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta2.client.meta.MetaHiveClient;
import com.aliyun.odps.meta2.client.meta.PanguClient;
import com.aliyun.odps.meta2.model.MetaDataModel;
import com.aliyun.odps.profiling.MetaMetrics;
import com.aliyun.odps.profiling.MetaProfiling;
import com.google.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MetaDataHasDataLoader implements Loader<Boolean, MetaData> {

  private static final Log LOG = LogFactory.getLog(MetaMetaDataByteLoader.class);
  private PanguClient panguClient;
  private MetaHiveClient metaClient;

  @Inject
  public MetaDataHasDataLoader(PanguClient panguClient, MetaHiveClient metaClient) {
    this.panguClient = panguClient;
    this.metaClient = metaClient;
  }

  @Override
  public Boolean load(MetaData parent, String id) throws MetaException {
    // metadata & statRouter
    MetaDataModel metadata = (MetaDataModel) parent;
    // With a stat router present the answer is left unknown (null) instead of being read from
    // storage.
    if (metadata.getStatRouter() != null) {
      return null;
    }

    String projectName = metadata.getProjectName();
    String tableName = metadata.getTableName();
    String partitionSpecStr = metadata.getPartitionSpecStr();

    String location;
    if (StringUtils.isEmpty(partitionSpecStr)) { // 表
      Table tbl = metaClient.getTable4Read(projectName, tableName);
      // A null table means it is gone since the metadata was built, so a
      // ConcurrentModificationException is raised rather than carrying on without a location.
      if (tbl == null) {
        throw new ConcurrentModificationException(
            "Table " + projectName + "." + tableName
                + " does NOT exist. Maybe there is a concurrent modification.");
      }
      location = tbl.getStorageDescriptor().getLocation();
    } else {
      // 分区
      Partition part = metaClient.getPartition4Read(projectName, tableName, partitionSpecStr);
      if (part == null) {
        throw new ConcurrentModificationException(
            "Partition " + projectName + "." + tableName + "(" + partitionSpecStr
                + ") does NOT exist. There is a concurrent modification.");
      }
      location = part.getStorageDescriptor().getLocation();
    }

    // 尝试去Pangu中获取其中一个文件信息来确定是否有数据
    try (MetaProfiling ignore = MetaProfiling.pangu(MetaMetrics.PANGU_LIST_FILES, LOG)) {
      Iterable<FileStatus> fileStatuses = panguClient.listFiles(location);
      for (FileStatus fileStatus : fileStatuses) {
        // A directory counts only when its total size is above zero, and a plain file counts
        // unless its name starts with a dot. Example: a listing holding only a file named .foo and
        // an empty directory gives false.
        if (fileStatus.isDir()) {
          if (panguClient.getSize(fileStatus.getPath().toString()) > 0) {
            return true;
          }
        } else {
          if (!fileStatus.getPath().getName().startsWith(".")) {
            return true;
          }
        }
      }
      return false;
    } catch (Throwable th) {
      LOG.warn("PanguClient fetch size on the location(" + location + ") failure: " + th.getMessage());
      return null;
    }
  }
}
