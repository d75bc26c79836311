/*
 * Answers metadata, resource and storage queries from metadata loaded out of local files, with no
 * remote service. The constructor reads each file listed in the preload setting into an Odps
 * source, in list order. Each lookup is wrapped in a Command and run through executeByChained,
 * which asks the sources in turn and returns the first non-null answer. Storage-size queries
 * return fixed values, and some write or cluster operations throw UnsupportedOperationException.
 * Lookups hand back the loaded objects directly, and getResource and getTableWithStat set fields
 * on them before returning.
 */
package com.aliyun.odps.meta2.client.meta;

import com.aliyun.odps.compiler.exception.DataVersionException;
import com.aliyun.odps.compiler.meta.Cache;
import com.aliyun.odps.compiler.meta.Cluster;
import com.aliyun.odps.compiler.meta.ColumnMetaData;
import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.meta.HboPlan;
import com.aliyun.odps.compiler.meta.MetaData;
import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.compiler.meta.Project;
import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.compiler.meta.Shard;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.fs.FileStatus;
import com.aliyun.odps.fs.Path;
import com.aliyun.odps.meta.client.MetaConf;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta.util.PartitionUtils;
import com.aliyun.odps.meta2.OfflineOdpsWrapperImpl;
import com.aliyun.odps.meta2.model.MetaDataModel;
import com.aliyun.odps.meta2.model.PartitionModel;
import com.aliyun.odps.meta2.model.ResourceModel;
import com.aliyun.odps.meta2.model.TableModel;
import com.aliyun.odps.meta2.serde.SerDeUtil;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OfflineClient implements CacheClient, MetaHiveClient, PanguClient, ResourceScriptClient, ClusterMetaClient {
  private static final Log LOG = LogFactory.getLog(OfflineClient.class);
  /**
   * Never null after construction; a null setting becomes an empty string, which loads no sources.
   */
  private String metadataFiles;
  /**
   * Optionally filled by Guice field injection; when left empty, getResource builds resource paths
   * under "./".
   */
  @Inject(optional = true)
  private String resourceDir = "";
  @Deprecated
  private Properties metaConf;
  /**
   * Order matters: earlier files take priority in executeByChained.
   */
  private final List<Odps> odpses;

  /**
   * Any listed file that is neither on the system classpath nor on disk stops construction with a
   * MetaException that wraps the IOException.
   */
  @Inject
  public OfflineClient(@Named("meta.metastore.preload.file") String metadataFiles,
                       @Named("metaconf") Properties metaConf) {
    this.metadataFiles = metadataFiles == null ? "" : metadataFiles;
    this.metaConf = metaConf;

    odpses = Lists.newArrayList();
    try {
      // For example " a.meta, ,b.meta" splits into "a.meta" and "b.meta", since blanks are dropped
      // and spaces trimmed.
      Splitter sp = Splitter.on(",").omitEmptyStrings().trimResults();
      for (String metaFile : sp.split(this.metadataFiles)) {
        // The classpath is tried first; the file system is used only when no resource of that name
        // exists.
        InputStream in = ClassLoader.getSystemClassLoader().getResourceAsStream(metaFile);
        if (in == null) {
          if (!new File(metaFile).exists()) {
            throw new IOException("File not found: " + metaFile);
          }
          in = new FileInputStream(metaFile);
        }

        LOG.debug(String.format("Meta file: %s", metaFile));
        try {
          odpses.add(new OfflineOdpsWrapperImpl(SerDeUtil.deserialize(in)));
        } catch (Exception e) {
          LOG.warn(e.getMessage());
          MetaConf conf = new MetaConf();
          if (this.metaConf != null) {
            conf.putAll(this.metaConf);
          }
          conf.setProperty(MetaHiveClient.META_MODE, "OFFLINE");
          conf.setProperty(MetaHiveClient.META_METASTORE_PRELOAD_FILE, metaFile);
          odpses.add(new OfflineOdpsWrapperImpl(new com.aliyun.odps.meta.Odps(conf)));
        }
      }
    } catch (IOException e) {
      throw new MetaException(e);
    }
  }

  /**
   * One lookup against a single source; returning null means that source has no answer.
   */
  private abstract class Command<T> {
    abstract T run(Odps odps) throws MetaException;
  }

  /**
   * Returns null when there are no sources or none answers. An empty list or map counts as an
   * answer and stops the chain, so a table found in the first source hides the same table in later
   * ones even if its result is empty.
   */
  private <T> T executeByChained(Command<T> cmd) throws MetaException {
    for (Odps odps : odpses) {
      T result = cmd.run(odps);
      if (result != null) {
        return result;
      }
    }
    return null;
  }

  @Override
  public Cache getCache(String cacheName) throws MetaException {
    return executeByChained(new Command<Cache>() {
      @Override
      Cache run(Odps odps) throws MetaException {
        return odps.getCaches().get(cacheName);
      }
    });
  }

  @Override
  public void deleteCache(String cacheName) {
  }

  /**
   * Returns null when either the project or the table is absent, so callers can move on to the
   * next source.
   */
  private Table getTable(Odps odps, String projectName, String tableName) {
    if (odps.getProjects().get(projectName) != null
        && odps.getProjects().get(projectName).getTables().get(tableName) != null) {
      return odps.getProjects().get(projectName).getTables().get(tableName);
    }

    return null;
  }

  @Override
  public List<ColumnMetaData> getTableStatistics(final String projectName, final String tableName,
                                                 final List<String> cols) {
    return executeByChained(new Command<List<ColumnMetaData>>() {
      @Override
      List<ColumnMetaData> run(Odps odps) throws MetaException {
        List<ColumnMetaData> cmds = null;
        Table tbl = getTable(odps, projectName, tableName);

        // A found table gives a list even when no column matches, which stops the chain with an
        // empty result.
        if (tbl != null) {
          cmds = Lists.newArrayList();
          MetaData md = tbl.getMetaData();
          for (String col : cols) {
            if (md.getColumnMetaData(col) != null) {
              cmds.add(md.getColumnMetaData(col));
            }
          }
        }

        return cmds;
      }
    });
  }

  @Override
  public Map<String, List<ColumnMetaData>> getPartitionsColumnStatistics(final String projectName, final String tableName,
                                                                         final List<String> partNames, final List<String> cols) {
    return executeByChained(new Command<Map<String, List<ColumnMetaData>>>() {
      @Override
      Map<String, List<ColumnMetaData>> run(Odps odps) throws MetaException {
        Map<String, List<ColumnMetaData>> cmdMap = null;
        Table tbl = getTable(odps, projectName, tableName);

        if (tbl != null) {
          cmdMap = Maps.newHashMap();
          for (String partName : partNames) {
            Partition pt = tbl.getPartition(PartitionUtils.getPartitionSpec(partName));
            // Partitions that are missing or have no metadata are left out of the map, while a
            // partition with none of the columns maps to an empty list.
            if (pt != null && pt.getMetaData() != null) {
              List<ColumnMetaData> cmds = Lists.newArrayList();
              for (String col : cols) {
                ColumnMetaData cmd = pt.getMetaData().getColumnMetaData(col);
                if (cmd != null) {
                  cmds.add(cmd);
                }
              }
              cmdMap.put(partName, cmds);
            }
          }
        }

        return cmdMap;
      }
    });
  }

  @Override
  public Function getFunction(final String projectName, final String funcName) {
    return executeByChained(new Command<Function>() {
      @Override
      Function run(Odps odps) throws MetaException {
        if (odps.getProjects().get(projectName) != null) {
          return odps.getProjects().get(projectName).getFunctions().get(funcName);
        }

        return null;
      }
    });
  }

  @Override
  public HboPlan getHBOPlan(final String projectName, final String hboPlanKey) {
    return executeByChained(new Command<HboPlan>() {
      @Override
      HboPlan run(Odps odps) throws MetaException {
        if (odps.getProjects().get(projectName) != null) {
          return odps.getProjects().get(projectName).getHboPlan(hboPlanKey);
        }

        return null;
      }
    });
  }

  @Override
  public Iterable<String> getPartitionNames(final String projectName, final String tableName) {
    return executeByChained(new Command<Iterable<String>>() {
      @Override
      Iterable<String> run(Odps odps) throws MetaException {
        List<String> partNames = null;
        Table tbl = getTable(odps, projectName, tableName);

        if (tbl != null) {
          partNames = Lists.newArrayList();
          List<String> finalPartNames = partNames;
          // partNames is reassigned above, so the lambda needs this effectively final copy.
          tbl.getPartitions().forEach(p -> finalPartNames.add(p.getPartSpecStr()));
        }

        return partNames;
      }
    });
  }

  @Override
  public Iterable<Partition> getPartitions(final String projectName, final String tableName, final List<String> partNames) {
    return executeByChained(new Command<Iterable<Partition>>() {
      @Override
      Iterable<Partition> run(Odps odps) throws MetaException {
        Table tbl = getTable(odps, projectName, tableName);

        if (tbl != null) {
          return tbl.getPartitionsByNames(partNames);
        }

        return null;
      }
    });
  }

  @Override
  public Partition getPartitionWithStat(final String projectName, final String tableName, final String partName) {
    return executeByChained(new Command<Partition>() {
      @Override
      Partition run(Odps odps) throws MetaException {
        Table tbl = getTable(odps, projectName, tableName);

        if (tbl != null) {
          return tbl.getPartition(PartitionUtils.getPartitionSpec(partName));
        }

        return null;
      }
    });
  }

  @Override
  public Resource getResource(final String projectName, final String resourceName) {
    return executeByChained(new Command<Resource>() {
      @Override
      Resource run(Odps odps) throws MetaException {
        if (odps.getProjects().get(projectName) != null) {
          Resource resource = odps.getProjects().get(projectName).getResources().get(resourceName);
          // The local path is set on the loaded object on each call; for example resourceDir "res"
          // and resourceName "a.jar" give "res/a.jar", and an empty resourceDir gives "./a.jar".
          if (resource instanceof ResourceModel) {
            String localPath =
                (StringUtils.isEmpty(resourceDir) ? "./" : resourceDir + "/") + resourceName;
            ResourceModel rm = (ResourceModel) resource;
            rm.setLocalPath(localPath);
          }
          return resource;
        }

        return null;
      }
    });
  }

  @Override
  public Shard getShard(final String projectName, final String tableName) {
    return executeByChained(new Command<Shard>() {
      @Override
      Shard run(Odps odps) throws MetaException {
        Table tbl = getTable(odps, projectName, tableName);

        if (tbl != null) {
          return tbl.getShard();
        }

        return null;
      }
    });
  }

  @Override
  public Table getTableWithStat(final String projectName, final String tableName) {
    // The chain result goes through marshallTable, so a found TableModel always comes back with
    // load mode "full".
    return marshallTable(executeByChained(new Command<Table>() {
      @Override
      Table run(Odps odps) throws MetaException {
        if (odps.getProjects().get(projectName) != null) {
          Table table = odps.getProjects().get(projectName).getTables().get(tableName);
          // Each partition is cast to PartitionModel and each metadata object to MetaDataModel, so
          // a TableModel here must hold those types. A byte count of 0 sets hasData to false, and
          // any positive count sets it to true.
          if (table instanceof TableModel) {
            ((TableModel) table).setLocation(table.getStorageDescriptor().getLocation());
            if (table.getMetaData() != null && table.getMetaData().getByteNumber() != null) {
              ((MetaDataModel) table.getMetaData()).setPanguByteNumber(table.getMetaData().getByteNumber());
              ((MetaDataModel) table.getMetaData()).setHasData(table.getMetaData().getByteNumber() > 0);
            }

            for (Partition partition : table.getPartitions()) {
              PartitionModel p = (PartitionModel) partition;
              if (p.getMetaData() != null && p.getMetaData().getByteNumber() != null) {
                ((MetaDataModel) p.getMetaData()).setPanguByteNumber(p.getMetaData().getByteNumber());
                ((MetaDataModel) p.getMetaData()).setHasData(p.getMetaData().getByteNumber() > 0);
              }
            }
          }

          return table;
        }

        return null;
      }
    }));
  }

  @Override
  public String getClusterMetaFilePath(String projectName, String tableName, Map<String, String> partSpec) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getProjectSqlSetting(final String project, final String settingKey) {
    return executeByChained(new Command<String>() {
      @Override
      String run(Odps odps) throws MetaException {
        if (odps.getProjects().get(project) != null) {
          return odps.getProjects().get(project).getParameters().get(settingKey);
        }

        return null;
      }
    });
  }

  /**
   * Marks a TableModel as fully loaded; other Table types, and null, are returned unchanged.
   */
  private Table marshallTable(Table table) {
    if (table instanceof TableModel) {
      ((TableModel) table).setLoadMode("full");
    }
    return table;
  }

  @Override
  public Table getTable4Read(final String projectName, final String tableName) {
    // Any table name with this prefix throws DataVersionException before any source is consulted.
    if (tableName.startsWith("dataversion"))
      throw new DataVersionException(DataVersionException.parseDataVersionExceptionMessage("ODPS-0110141:Data version exception - Table data is not the latest version,table=[" + projectName + "." + tableName + "] cluster=[AT-ODPS-TEST3]"));
    return marshallTable(executeByChained(new Command<Table>() {
      @Override
      Table run(Odps odps) throws MetaException {
        return getTable(odps, projectName, tableName);
      }
    }));
  }

  @Override
  public Partition getPartition4Read(final String projectName, final String tableName, final String partName) {
    return executeByChained(new Command<Partition>() {
      @Override
      Partition run(Odps odps) throws MetaException {
        Table tbl = getTable(odps, projectName, tableName);
        if (tbl != null) {
          return tbl.getPartition(PartitionUtils.getPartitionSpec(partName));
        }
        return null;
      }
    });
  }

  /**
   * Data-version checks in this class come only from the name prefix in getTable4Read.
   */
  @Override
  public void checkTableDataVersion(Table tbl) {

  }

  @Override
  public void checkPartitionDataVersion(Partition part) {

  }

  @Override
  public Iterable<Partition> getPartitionsByRange(String projectName, String tableName,
                                                  String min, String max, short maxPartition, boolean force) {
    // Loads every partition of the table by name, then filters them in memory.
    Iterable<Partition> allPartitions = getPartitionsByNames(projectName, tableName,
                                         Lists.newArrayList(getPartitionNames(projectName, tableName)));

    List<Partition> ret = new ArrayList<>();
    for (Partition p : allPartitions) {
      // For example, with min "ds=2" and max "ds=4", "ds=2" and "ds=3" are kept and "ds=4" is not,
      // as compareTo must be below zero for max.
      if (p.getPartSpecStr().compareTo(min) >= 0 && p.getPartSpecStr().compareTo(max) <= -1) {
        ret.add(p);
      }
    }

    return ret;
  }

  @Override
  public void updateUserStatValue(String projectName, String tableName, String filter, String value) {
    throw new UnsupportedOperationException();
  }

  /**
   * Returns the same size for every location, without reading storage.
   */
  @Override
  public long getSize(String location) {
    return 1000L;
  }

  @Override
  public Iterable<FileStatus> listFiles(String location) {
    // Gives the same single FileStatus for every location.
    return Collections.singletonList(new FileStatus(1000L, false, 0, 0L, 0L,
                                                    new Path("fake")));
  }

  @Override
  public Cluster getClusterDesc(String location, String clusterMetaPath) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void close() {
  }

  /**
   * Names with no matching partition are skipped, so the result can be shorter than partNames.
   */
  @Override
  public Iterable<Partition> getPartitionsByNames(final String projectName, final String tableName, final List<String> partNames) {
    return executeByChained(new Command<Iterable<Partition>>() {
      @Override
      Iterable<Partition> run(Odps odps) throws MetaException {
        List<Partition> parts = null;
        Table tbl = getTable(odps, projectName, tableName);

        if (tbl != null) {
          parts = Lists.newArrayList();
          for (String partName : partNames) {
            Partition pt = tbl.getPartition(PartitionUtils.getPartitionSpec(partName));
            if (pt != null) {
              parts.add(pt);
            }
          }
        }

        return parts;
      }
    });
  }

  @Override
  public void checkPartitionsVersion(List<Partition> part) {

  }

  @Override
  public Cluster.BucketBoundaryList getAlignedBoundaryList(String location, String clusterMetaPath, String id) {
    return null;
  }

  @Override
  public String downloadResource(String projectName, String resourceName) {
    return null;
  }
}
