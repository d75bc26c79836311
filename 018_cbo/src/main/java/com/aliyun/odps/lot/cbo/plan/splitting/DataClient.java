package com.aliyun.odps.lot.cbo.plan.splitting;

import com.aliyun.odps.lot.cbo.plan.splitting.disruptor.DataInfo;
import com.aliyun.odps.lot.cbo.plan.splitting.disruptor.PathEvent;

import java.io.IOException;
import java.util.List;

/**
 * Lists physical files for one path; implementations vary by storage.
 */
public interface DataClient {
  /**
   * Lists the physical files of the input pathInfo into <code>dataInfos</code>;
   * paths that are still to be explored go into <code>undetectedRoots</code>.
   *
   * @param pathInfo
   * @param dataInfos
   * @param undetectedRoots
   */
  void list(PathEvent pathInfo, List<DataInfo> dataInfos,
            List<PathEvent> undetectedRoots) throws IOException;
}
