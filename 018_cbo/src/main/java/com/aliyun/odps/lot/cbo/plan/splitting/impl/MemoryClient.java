/*
 * Lists memory-cache files for a path event whose path string is a JSON array of file names. Each
 * name becomes a DataInfo with a "memory:" uri, the event's group and size 0.
 */
package com.aliyun.odps.lot.cbo.plan.splitting.impl;

import com.aliyun.odps.lot.cbo.plan.splitting.DataClient;
import com.aliyun.odps.lot.cbo.plan.splitting.disruptor.DataInfo;
import com.aliyun.odps.lot.cbo.plan.splitting.disruptor.PathEvent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.List;

public class MemoryClient implements DataClient {

  public static final MemoryClient INSTANCE = new MemoryClient();

  private MemoryClient() {
  }

  @Override
  public void list(PathEvent path, List<DataInfo> infos, List<PathEvent> paths) throws IOException {
    // Here the path is JSON, not a directory, so nothing is ever added to paths; only infos grows.
    List<String> files =
        new Gson().fromJson(path.getPath(), new TypeToken<List<String>>(){}.getType());
    assert !files.isEmpty();
    for (String uri: files) {
      DataInfo dataInfo = new DataInfo();
      dataInfo.setUri("memory:" + uri);
      // An event without a group gives entries with a null group rather than failing.
      dataInfo.setGroup(path.getGroup() != null ? path.getGroup().getGroup() : null);
      dataInfo.setSize(0);
      infos.add(dataInfo);
    }
  }
}
