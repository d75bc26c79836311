/*
 * Lists one Pangu directory level through the native client. Each entry is joined to the parent
 * path with "/". Files that pass PathFilter go to infos with their byte size. Subdirectories that
 * pass become new path events in subDirs, carrying the parent's group, so they can be listed in
 * turn.
 */
package com.aliyun.odps.lot.cbo.plan.splitting.impl.pangu;

import com.aliyun.odps.lot.cbo.plan.splitting.DataClient;
import com.aliyun.odps.lot.cbo.plan.splitting.disruptor.DataInfo;
import com.aliyun.odps.lot.cbo.plan.splitting.disruptor.PathEvent;
import com.aliyun.odps.lot.cbo.plan.splitting.disruptor.PathEventFactory;
import com.aliyun.odps.lot.cbo.plan.splitting.impl.PathFilter;

import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PanguClient implements DataClient {

  public static final DataClient INSTANCE = new PanguClient();

  protected PanguClient() {
  }

  /**
   * Being protected, this can be overridden to obtain entries without the native library.
   */
  protected EntryStatus[] list(String dir) throws IOException {
    return JniSwiftPanguClient.getInstance().list(dir);
  }

  private static final Log LOG = LogFactory.getLog(PanguClient.class);

  private PathFilter pathFilter = new PathFilter();

  @Override
  public void list(PathEvent dir, List<DataInfo> infos, List<PathEvent> subDirs) throws IOException {
    EntryStatus[] entries = list(dir.getPath());

    // A null result from the native call is logged and raised as IOException rather than treated
    // as an empty directory.
    if (entries == null) {
      LOG.warn("Path '" + dir.getPath() + "' has no entry status.");
      throw new IOException("Path '" + dir.getPath() + "' has no entry status.");
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("Load entry status(" + entries.length + ").");
    }

    for (EntryStatus entryStatus : entries) {
      String name = entryStatus.getName();
      // For example, dir "/t/p" with entry "a" gives "/t/p/a".
      String path = dir.getPath() + "/" + name;
      if (entryStatus.isDir()) {
        if (pathFilter.isValidDirectory(name)) {
          PathEvent subdir = PathEventFactory.INSTANCE.newInstance();
          subdir.setGroup(dir.getGroup());
          subdir.setPath(path);
          subDirs.add(subdir);
        }
      } else {
        if (pathFilter.isValidFile(name)) {
          infos.add(new DataInfo(path, entryStatus.getByteSize()));
        }
      }
    }
  }
}
