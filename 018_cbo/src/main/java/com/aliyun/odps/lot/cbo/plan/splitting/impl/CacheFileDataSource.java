/*
 * Turns a data source description of a memory cache into a lazy sequence of CacheDataInfo entries,
 * one per cache unit. Two properties drive it: a flag choosing page-level splitting, and a JSON
 * array of cache file names under "cache_files". In page mode, one RPC fetches the cache
 * distribution, and each machine-to-page entry becomes one entry tagged with its machine.
 * Otherwise the file names are sorted by their numeric suffix, and each name becomes an entry with
 * an empty machine. Both iterators draw from a single underlying iterator that is created before
 * the Iterable is returned.
 */
package com.aliyun.odps.lot.cbo.plan.splitting.impl;

import com.aliyun.odps.lot.cbo.plan.splitting.CacheDataInfo;
import com.aliyun.odps.lot.cbo.plan.splitting.DataInfo;
import com.aliyun.odps.lot.cbo.plan.splitting.DataSource;
import com.aliyun.odps.lot.cbo.plan.splitting.DataSourceDesc;
import com.aliyun.odps.meta.model.CacheDistributionInfo;
import com.aliyun.odps.meta.util.CacheUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Generate {@link DataInfo} from a memory cache where read data from cache file.
 * */
public class CacheFileDataSource implements DataSource {

    private static final Log LOG = LogFactory.getLog(CacheFileDataSource.class);

    @Override
    public Iterable<DataInfo> getDataInfos(DataSourceDesc dataSourceDesc) {
        // The flag defaults to false, so a missing property selects the per-file path below.
        boolean isSplitByPage = Boolean.parseBoolean(dataSourceDesc.getProperties().getOrDefault(
                "odps.sql.session.split.cache.by.page", "false"));
        // A missing "cache_files" parses as "[]", which gives an empty list and, in either mode,
        // an iterator with no elements.
        List<String> cacheFiles =
                new Gson().fromJson(dataSourceDesc.getProperties().getOrDefault("cache_files", "[]"),
                        new TypeToken<List<String>>(){}.getType());
        if (isSplitByPage) {
            long startTime = System.currentTimeMillis();
            // This is the only remote call, and it runs eagerly before the Iterable is returned,
            // so its latency is paid here and logged below in milliseconds.
            CacheDistributionInfo cdInfo = CacheUtils.getCacheDistributionInfo(cacheFiles);
            LOG.debug("Rpc get cache distribution info time elapsed: " + (System.currentTimeMillis() - startTime));
            Iterator<Map.Entry<String, String>> machinePageEntryIter = cdInfo.getMachinePageEntry().iterator();

            return () -> new Iterator<DataInfo>() {
                private int index = 0;

                @Override
                public boolean hasNext() {
                    return machinePageEntryIter.hasNext();
                }

                @Override
                public DataInfo next() {
                    if (!hasNext()) {
                        throw new NoSuchElementException("No more file info.");
                    }
                    Map.Entry<String, String> entry = machinePageEntryIter.next();
                    // The group is the page value up to its first '#', so "g1#3" gives group "g1".
                    // A value without '#' makes indexOf return -1, and substring then throws
                    // StringIndexOutOfBoundsException.
                    String groupName = entry.getValue().substring(0, entry.getValue().indexOf("#"));
                    return new CacheDataInfo(entry.getKey(), groupName, entry.getValue(), 0);
                }
            };
        }

        // Files are ordered by the integer after their last ':', so "f:2" comes before "f:10",
        // which a plain string sort would reverse. A suffix that is not an integer throws
        // NumberFormatException here, before any entry is produced.
        Collections.sort(cacheFiles, (o1, o2) -> {
            Integer id1 = Integer.valueOf(o1.substring(o1.lastIndexOf(":") + 1));
            Integer id2 = Integer.valueOf(o2.substring(o2.lastIndexOf(":") + 1));
            return id1.compareTo(id2);
        });

        Iterator<String> groupFileIter = cacheFiles.iterator();
        return () -> new Iterator<DataInfo>() {
            @Override
            public boolean hasNext() {
                return groupFileIter.hasNext();
            }

            @Override
            public DataInfo next() {
                if (!hasNext()) {
                    throw new NoSuchElementException("No more file info.");
                }
                String groupName = groupFileIter.next();
                // Without page mode there is no machine, so the first argument is empty, and the
                // file name serves both as the group and as the third argument.
                return new CacheDataInfo("", groupName, groupName, 0);
            }
        };

    }
}
