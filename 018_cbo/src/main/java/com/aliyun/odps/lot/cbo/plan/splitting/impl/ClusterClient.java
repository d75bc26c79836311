/*
 * Lists data files in a directory by delegating to the PanguClient listing, then keeps only the
 * files that pass this class's filter. That filter applies the base PathFilter rules to the last
 * path component, and when a bucket collection was given, it also requires that component to be in
 * the collection. If the parent listing reports any subdirectory, the call fails with a
 * RuntimeException.
 */
package com.aliyun.odps.lot.cbo.plan.splitting.impl;

import com.aliyun.odps.fs.Path;
import com.aliyun.odps.lot.cbo.plan.splitting.disruptor.DataInfo;
import com.aliyun.odps.lot.cbo.plan.splitting.disruptor.PathEvent;
import com.aliyun.odps.lot.cbo.plan.splitting.impl.pangu.PanguClient;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

public class ClusterClient extends PanguClient {
    /**
     * File names to keep; null means every name accepted by the base PathFilter rules passes.
     */
    private Collection<String> buckets;

    public ClusterClient(Collection<String> buckets) {
        this.buckets = buckets;
    }

    private static class ClusterPathFilter extends PathFilter {
        private Collection<String> validFiles;

        public ClusterPathFilter(Collection<String> validFiles) {
            this.validFiles = validFiles;
        }

        @Override
        public boolean isValidFile(String pathName) {
            if (super.isValidFile(pathName) && (validFiles == null || validFiles
                                                                              .contains(
                                                                                      pathName))) {
                return true;
            }
            return false;
        }
    }

    @Override
    public void list(PathEvent dir, List<DataInfo> infos, List<PathEvent> subDirs)
            throws IOException {
        List<DataInfo> originInfos = Lists.newArrayList();
        // The parent fills a scratch list so that only filtered entries reach the caller's infos,
        // while subDirs is filled directly and checked next.
        super.list(dir, originInfos, subDirs);
        if (!subDirs.isEmpty()) {
            throw new RuntimeException("Unexpected subdirs in the cluster location.");
        }
        PathFilter filter = new ClusterPathFilter(buckets);
        for (DataInfo dataInfo : originInfos) {
            // Only the final name is matched, so a URI ending in /dir/part_1 is checked as part_1.
            if (filter.isValidFile(new Path(dataInfo.getUri()).getName())) {
                infos.add(dataInfo);
            }
        }

    }
}
