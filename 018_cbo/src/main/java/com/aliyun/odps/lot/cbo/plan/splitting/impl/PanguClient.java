/*
 * Lists one directory level on the Pangu file system for a traversal that is driven by PathEvents.
 * Files accepted by the PathFilter become DataInfo entries with their length. Accepted
 * subdirectories become new PathEvents that inherit the parent's group; the caller lists them in
 * later calls. The file system handle is created lazily once, through the shared PanguFSFactory.
 */
package com.aliyun.odps.lot.cbo.plan.splitting.impl;

import com.aliyun.odps.fs.FileStatus;
import com.aliyun.odps.fs.FileSystem;
import com.aliyun.odps.fs.Path;
import com.aliyun.odps.lot.cbo.plan.splitting.DataClient;
import com.aliyun.odps.lot.cbo.plan.splitting.DataInfo;
import com.aliyun.odps.lot.cbo.plan.splitting.disruptor.PathEvent;
import com.aliyun.odps.lot.cbo.plan.splitting.disruptor.PathEventFactory;

import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PanguClient implements DataClient {

    public static final DataClient INSTANCE = new PanguClient();

    private static final Log LOG = LogFactory.getLog(PanguClient.class);

    private FileSystem fs;

    private PathFilter pathFilter = new PathFilter();

    protected PanguClient() {
    }

    /**
     * Uses double-checked locking, so concurrent first calls create the handle only once, and
     * later calls skip the lock.
     */
    protected FileSystem getFs() {
        if (fs == null) {
            synchronized (this) {
                if (fs == null) {
                    fs = PanguFSFactory.getInstance().getPanguFS();
                }
            }
        }
        return fs;
    }

    @Override
    public void list(PathEvent dir, List<DataInfo> infos, List<PathEvent> subDirs)
            throws IOException {

        FileStatus[] files = getFs().listStatus(new Path(dir.getPath()));
        // A null listing is treated as a path that does not exist: a warning is logged and both
        // output lists are left unchanged.
        if (files == null) {
            LOG.warn("Path '" + dir.getPath() + "' does NOT exist.");
            return;
        }

        for (FileStatus f : files) {
            String path = f.getPath().toString();
            final String name = f.getPath().getName();

            // Directories are never reported as data. Rejected ones are dropped silently, and
            // accepted ones are queued with the parent group so that files found deeper keep that
            // group.
            if (f.isDir()) {
                if (pathFilter.isValidDirectory(name)) {
                    PathEvent subdir = PathEventFactory.INSTANCE.newInstance();
                    subdir.setGroup(dir.getGroup());
                    subdir.setPath(path);
                    subDirs.add(subdir);

                }
                continue;
            }

            // Files rejected by the filter are skipped without a log entry.
            if (pathFilter.isValidFile(name)) {
                infos.add(new DataInfo(path, f.getLen()));
            }
        }
    }
}
