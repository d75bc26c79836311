/*
 * Sets up splitting for a data source held in memory cache. It supplies the memory client,
 * settings for sequential processing with one file per split, a split writer for the table
 * location's scheme, and MEMORY data source descriptions. The descriptions come from the JSON list
 * in the scan's cache_files parameter. In page mode, the cache's machine-to-page distribution is
 * fetched and page uris are grouped, giving one description per group. Otherwise, all cache files,
 * sorted by their trailing numeric id, go into one description with no partition.
 */
package com.aliyun.odps.lot.cbo.plan.splitting;

import alsario.odps.KeyValuePropertyProtos;
import alsario.odps.pot.DataSourceProtos;
import alsario.odps.pot.Pot;
import alsario.odps.pot.Tablescan;

import com.aliyun.odps.PerformanceDuration;
import com.aliyun.odps.lot.cbo.plan.splitting.impl.MemoryClient;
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

  public MemoryDataSouceAnalyzer(ImmutableMap<String, String> planSettings, Pot.Task task,
      DataSourceProtos.DataSource dataSource, String dumpDir) {
    super(planSettings, task, dataSource, dumpDir);
  }

  @Override
  public DataClient getDataClient() {
    return MemoryClient.INSTANCE;
  }

  @Override
  public ImmutableMap<String, String> getSettings() {
    ImmutableMap.Builder<String, String> settingBuilder = ImmutableMap.builder();
    SplittingUtils.addSequentialProcessSettings(settingBuilder);
    SplittingUtils.addSingleFileInSingleSplitSettings(settingBuilder);
    return settingBuilder.build();
  }

  @Override
  public SplitWriter getSplitWriter() {
    try {
      // A FileNotFoundException from the factory is wrapped in a RuntimeException, so callers face
      // no checked exception.
      return SplitWriterFactory.create(task.getId(), dataSource.getId(), dumpDir,
          SplittingUtils.getSchemeOfLocation(dataSource.getTableScan().getSd().getLocation()));
    } catch (FileNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public List<DataSourceDesc> getDataSourceDescs() {
    // Only the scan's own parameters are read here, not the storage or serde parameters that
    // DataSourceDescAnalyzer merges.
    return getDataSourceDescsFromProperties(getProperties(dataSource.getTableScan()));
  }

  protected List<DataSourceDesc>
  getDataSourceDescsFromProperties(Map<String, String> properties) {
    ImmutableList.Builder<DataSourceDesc> dataSourceBuilder = ImmutableList.builder();
    List<String> cacheFiles = getCacheFiles(properties);
    // A missing cache_files parameter parses as an empty list, which this assertion rejects when
    // assertions are enabled.
    assert !cacheFiles.isEmpty();

    if (Boolean.parseBoolean(
        properties.getOrDefault("odps.sql.session.split.cache.by.page", "false"))) {
      // Try-with-resources closes the timer even if the distribution lookup throws.
      try (PerformanceDuration ignore =
          new PerformanceDuration("MemoryClient.getDistribution", LOG)) {
        CacheDistributionInfo cdInfo = getCacheDistributionInfo(cacheFiles);

        // group page uris by the group derived from machine and uri
        Map<String, List<String>> groups = Maps.newHashMap();
        for (Map.Entry<String, String> item : cdInfo.getMachinePageEntry()) {
          String machine = item.getKey();
          String uri = item.getValue();

          // Pages whose machine and uri map to the same group string end up in one description.
          // The group key sits where DataSourceDescAnalyzer puts the partition spec.
          String group = SplittingUtils.marshallGroupOfMemory(machine, uri);
          if (!groups.containsKey(group)) {
            groups.put(group, Lists.newArrayList());
          }
          List<String> uris = groups.get(group);
          uris.add(uri);
        }

        // Descriptions follow HashMap iteration order, which is unspecified. Each one holds its
        // group's page uris as a JSON array, in the order the distribution listed them.
        for (Map.Entry<String, List<String>> g : groups.entrySet()) {
          dataSourceBuilder.add(DataSourceDesc.create(DataSourceDesc.Scheme.MEMORY, g.getKey(),
              new Gson().toJson(g.getValue(), new TypeToken<List<String>>() {
              }.getType()), null));
        }
      }
    } else {
      // order cache files by the numeric id after the last ':'
      Collections.sort(cacheFiles, (o1, o2) -> {
        // Example: "x:10" and "x:9" sort with 9 first, because ids are compared as integers, not
        // text. A suffix that is not an integer throws NumberFormatException.
        Integer id1 = Integer.valueOf(o1.substring(o1.lastIndexOf(":") + 1));
        Integer id2 = Integer.valueOf(o2.substring(o2.lastIndexOf(":") + 1));
        return id1.compareTo(id2);
      });

      // The list is copied before serializing, and the description gets null properties and a null
      // partition.
      dataSourceBuilder.add(DataSourceDesc.create(DataSourceDesc.Scheme.MEMORY, null,
          new Gson().toJson(Lists.newArrayList(cacheFiles), new TypeToken<List<String>>() {
          }.getType()), null));
    }

    return dataSourceBuilder.build();
  }

  private Map<String, String> getProperties(Tablescan.TableScan tableScan) {
    ImmutableMap.Builder propertyBuilder = ImmutableMap.builder();
    for (KeyValuePropertyProtos.KeyValueProperty p : tableScan.getParametersList()) {
      propertyBuilder.put(p.getKey(), p.getValue());
    }
    return propertyBuilder.build();
  }

  protected CacheDistributionInfo getCacheDistributionInfo(List<String> cacheFiles) {
    return CacheUtils.getCacheDistributionInfo(cacheFiles);
  }

  private List<String> getCacheFiles(Map<String, String> properties) {
    // An absent cache_files key yields the text "[]", and so an empty list.
    return new Gson().fromJson(properties.getOrDefault("cache_files", "[]"),
        new TypeToken<List<String>>() {
        }.getType());
  }
}
