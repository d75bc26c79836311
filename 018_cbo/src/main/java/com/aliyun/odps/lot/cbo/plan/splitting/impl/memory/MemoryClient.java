/*
 * Lists in-memory cache entries: the path of each PathEvent holds a JSON array of URIs, and every
 * URI becomes one DataInfo tagged with the group string of the event's group, or null.
 */
package com.aliyun.odps.lot.cbo.plan.splitting.impl.memory;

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
        // Nothing is added to paths, so memory listing never descends into sub-paths.
        List<String> files = new Gson().fromJson(path.getPath(), new TypeToken<List<String>>(){}.getType());
        assert !files.isEmpty();

        for (String uri : files) {
            DataInfo dataInfo = new DataInfo();
            dataInfo.setUri(uri);
            dataInfo.setGroup(path.getGroup() != null ? path.getGroup().getGroup() : null);
            // Size is fixed at 0 because no size is read for cached entries.
            dataInfo.setSize(0);
            infos.add(dataInfo);
        }
    }
}
