/*
 * Turns a memory table scan into split descriptors. The scan parameters become a property map, and
 * the JSON list under "cache_files" is read from it. With page splitting on, the cache
 * distribution is fetched and pages are grouped per machine and file. Otherwise the files are
 * ordered by their numeric suffix and kept in one ungrouped descriptor. Each descriptor carries
 * its URIs as JSON, and the settings ask for sequential processing with one file per split.
 */
package com.aliyun.odps.lot.cbo.plan.splitting.impl.memory;

import alsario.odps.KeyValuePropertyProtos;
import alsario.odps.pot.DataSourceProtos;
import alsario.odps.pot.Pot;
import alsario.odps.pot.Tablescan;

import com.aliyun.odps.PerformanceDuration;
import com.aliyun.odps.lot.cbo.plan.splitting.DataClient;
import com.aliyun.odps.lot.cbo.plan.splitting.DataSourceAnalyzer;
import com.aliyun.odps.lot.cbo.plan.splitting.DataSourceDesc;
import com.aliyun.odps.lot.cbo.plan.splitting.SplittingUtils;
import com.aliyun.odps.lot.cbo.plan.splitting.io.SplitWriter;
import com.aliyun.odps.lot.cbo.plan.splitting.io.SplitWriterFactory;
import com.aliyun.odps.meta.model.CacheDistributionInfo;
import com.aliyun.odps.meta.util.CacheUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MemoryDataSouceAnalyzer extends DataSourceAnalyzer {
    private static final Log LOG = LogFactory.getLog(MemoryDataSouceAnalyzer.class);

    public MemoryDataSouceAnalyzer(ImmutableMap<String, String> planSettings, Pot.Task task, DataSourceProtos.DataSource dataSource, String dumpDir) {
        super(planSettings, task, dataSource, dumpDir);
    }

    @Override
    public DataClient getDataClient() {
        // MemoryClient decodes a JSON list of URIs, the same form this class serializes into each
        // descriptor.
        return MemoryClient.INSTANCE;
    }

    @Override
    public ImmutableMap<String, String> getSettings() {
        ImmutableMap.Builder<String, String> settingBuilder = ImmutableMap.builder();
        // Both helpers write into one immutable builder, so a key added twice would make build()
        // throw.
        SplittingUtils.addSequentialProcessSettings(settingBuilder);
        SplittingUtils.addSingleFileInSingleSplitSettings(settingBuilder);
        return settingBuilder.build();
    }

    @Override
    public SplitWriter getSplitWriter() {
        try {
            // The scheme comes from the table location rather than being fixed to memory, and the
            // checked exception is rethrown unchecked.
            return SplitWriterFactory.create(task.getId(), dataSource.getId(), dumpDir, SplittingUtils.getSchemeOfLocation(dataSource.getTableScan().getSd().getLocation()));
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<DataSourceDesc> getDataSourceDescs() {
        return getDataSourceDescsFromProperties(getProperties(dataSource.getTableScan()));
    }

    public List<DataSourceDesc> getDataSourceDescsFromProperties(Map<String, String> properties) {

        ImmutableList.Builder<DataSourceDesc> dataSourceBuilder = ImmutableList.builder();

        List<String> cacheFiles = getCacheFiles(properties);

        // With assertions disabled, an empty list reaches the else branch and yields one
        // descriptor holding "[]".
        assert !cacheFiles.isEmpty();

        // Page splitting is on only when the property parses as true, case ignored; a missing key
        // means off.
        if (Boolean.parseBoolean(properties.getOrDefault("odps.sql.session.split.cache.by.page", "false"))) {
            try (PerformanceDuration ignore = new PerformanceDuration("MemoryClient.getDistribution", LOG)) {
                CacheDistributionInfo cdInfo = getCacheDistributionInfo(cacheFiles);
                Map<String, List<String>> groups = Maps.newHashMap();

                for (Map.Entry<String, String> item : cdInfo.getMachinePageEntry()) {
                    String machine = item.getKey();
                    String uri = item.getValue();

                    // Pages of one file on one machine share a key: m1 with f#0 and f#1 both map
                    // to "m1,f", while f#2 on m2 gets its own "m2,f" descriptor.
                    String group = MemoryUtils.marshallGroupWithMachine(machine, uri);

                    if (!groups.containsKey(group)) {
                        groups.put(group, Lists.newArrayList());
                    }
                    List<String> uris = groups.get(group);
                    uris.add(uri);
                }

                // HashMap order is unspecified, so the order of the grouped descriptors can differ
                // between runs.
                for (Map.Entry<String, List<String>> g : groups.entrySet()) {
                    dataSourceBuilder.add(DataSourceDesc.create(DataSourceDesc.Scheme.MEMORY, g.getKey(),
                            new Gson().toJson(g.getValue(), new TypeToken<List<String>>() {
                            }.getType()), null));
                }
            }
        } else {
            // Ordering is numeric on the integer after the last colon, so "a:10" follows "b:2"; a
            // string with no colon is parsed whole, and a non-numeric tail throws
            // NumberFormatException.
            Collections.sort(cacheFiles, (o1, o2) -> {
                Integer id1 = Integer.valueOf(o1.substring(o1.lastIndexOf(":") + 1));
                Integer id2 = Integer.valueOf(o2.substring(o2.lastIndexOf(":") + 1));
                return id1.compareTo(id2);
            });

            // One descriptor with a null group holds every file, in the sorted order.
            dataSourceBuilder.add(DataSourceDesc.create(DataSourceDesc.Scheme.MEMORY, null,
                    new Gson().toJson(Lists.newArrayList(cacheFiles), new TypeToken<List<String>>() {
                    }.getType()), null));
        }

        return dataSourceBuilder.build();
    }

    private Map<String, String> getProperties(Tablescan.TableScan tableScan) {
        ImmutableMap.Builder<String, String> propertyBuilder = ImmutableMap.builder();
        // Duplicate parameter keys make build() throw IllegalArgumentException.
        for (KeyValuePropertyProtos.KeyValueProperty p : tableScan.getParametersList()) {
            propertyBuilder.put(p.getKey(), p.getValue());
        }
        return propertyBuilder.build();
    }

    /**
     * Being protected, this can be overridden to supply a distribution without calling CacheUtils.
     */
    protected CacheDistributionInfo getCacheDistributionInfo(List<String> cacheFiles) {
        return CacheUtils.getCacheDistributionInfo(cacheFiles);
    }

    private List<String> getCacheFiles(Map<String, String> properties) {
        // A missing key parses as an empty list, but a stored JSON null would return null.
        List<String> cacheFiles = new Gson().fromJson(properties.getOrDefault("cache_files", "[]"),
                new TypeToken<List<String>>(){}.getType());

        return cacheFiles;

    }
}
