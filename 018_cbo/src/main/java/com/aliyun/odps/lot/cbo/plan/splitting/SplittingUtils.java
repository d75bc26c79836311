/*
 * Static helpers for split planning. They build marker DataInfo entries, reject table scans and
 * partitions whose storage cannot be split, run an external command with a timeout, collect the
 * table-scan and JDY data sources of every task in a plan, and add fixed entries to a settings
 * builder. The settings helpers write the keys that SplitterContext.create reads, so a "-1" split
 * size or file limit there becomes an unlimited value.
 */
package com.aliyun.odps.lot.cbo.plan.splitting;

import alsario.odps.PartitionSpecProtos;
import alsario.odps.pot.DataSourceProtos;
import alsario.odps.pot.Pot;
import alsario.odps.pot.Tablescan;

import com.aliyun.odps.lot.cbo.plan.splitting.disruptor.DataInfo;
import com.aliyun.odps.meta.util.PartitionUtils;
import com.aliyun.odps.meta2.util.MetaUtil;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SplittingUtils {
  private static final Log LOG = LogFactory.getLog(SplittingUtils.class);

  public static String POISON_URI = "I'm a poison uri";

  /**
   * Builds an otherwise empty DataInfo for the given group whose uri is POISON_URI, so it can be
   * told apart from real entries by comparing uris.
   */
  public static DataInfo getPoisonDataInfo(String group) {
    DataInfo dataInfo = new DataInfo();
    dataInfo.setGroup(group);
    dataInfo.setUri(POISON_URI);
    return dataInfo;
  }

  /**
   * Accepts a partition only if its location starts with "pangu", it has no buckets, and no
   * property marks it as exstore with the value "true" in any case. Otherwise it throws
   * UnsupportedOperationException.
   */
  public static void supportedDataSource(String project, String table, PartitionSpecProtos.PartitionSpec part) {
    String partSpecString = PartitionUtils.getPartitionSpecString(part.getItemsList());

    if (!part.getSd().getLocation().startsWith("pangu")) {
      throw new UnsupportedOperationException(String.format(
          "Unsupport the scheme of the location (%s)", part.getSd().getLocation()));
    }

    if (part.hasBuckets()) {
      throw new UnsupportedOperationException(String.format(
          "Unsupport the data source (%s.%s/%s) with buckets.",
          project, table, partSpecString));
    }

    for (int i = 0; i < part.getPropertiesCount(); ++i) {
      if (MetaUtil.IS_EXSTORE.equals(part.getProperties(i).getKey())
          && "true".equalsIgnoreCase(part.getProperties(i).getValue())) {
        throw new UnsupportedOperationException(String.format(
            "Unsupport the exstore partition %s.%s/%s", project, table, partSpecString));
      }
    }
  }

  /**
   * Check random access supported or not by data source,
   * Currently data source supported random access includes:
   *  1. internal table
   *  2. physical/virtual external table
   */
  public static void supportedDataSource(Tablescan.TableScan tableScan) {
    String project = tableScan.getProject();
    String table = tableScan.getTable();
    // The checks run in order, and the first match accepts the scan: in-memory, then jdbc, then
    // plain OSS. Only after all three fail must the location be Pangu with no buckets.
    if (tableScan.getParametersList().stream().anyMatch(
        kv -> kv.getKey().equals("in_memory") && kv.getValue().equalsIgnoreCase("true"))) {
      // in-memory table
      return;
    }
    if (tableScan.hasSd() && tableScan.getSd().hasLocation()
        && tableScan.getSd().getLocation().startsWith("jdbc")) {
      // jdbc table, data source is not located in OSS/Pangu
      return;
    }
    // The OSS prefix test ignores case, unlike the jdbc and pangu tests. A storage_handler
    // parameter with an empty value counts as no handler.
    if (tableScan.hasSd() && tableScan.getSd().hasLocation()
        && tableScan.getSd().getLocation().toLowerCase().startsWith("oss")
        && (tableScan.getParametersList().stream().allMatch(
            kv -> !kv.getKey().equals("storage_handler") || kv.getValue().isEmpty()))
        && !tableScan.getSd().getInputFormat().equals("com.aliyun.apsara.serde.AliOrcInputFormat")
        && !tableScan.getSd().getInputFormat().equals("com.aliyun.apsara.serde.CFileInputFormat")
        && !tableScan.getSd().getSerdeInfo().getSerializationLib()
                     .equals("com.aliyun.apsara.serde.AliOrcSerDe")
        && !tableScan.getSd().getSerdeInfo().getSerializationLib()
                     .equals("com.aliyun.apsara.serde.CFileSerDe")) {
      // OSS external table without storage handler and not in AliOrc/CFile format
      return;
    }
    // Without an sd or a location, the protobuf getters return the empty default, which does not
    // start with "pangu", so the scan is rejected.
    if (!tableScan.getSd().getLocation().startsWith("pangu")) {
      throw new UnsupportedOperationException(String.format(
          "Unsupport the scheme of the location (%s)", tableScan.getSd().getLocation()));
    }
    if (tableScan.hasBucketInfos()) {
      throw new UnsupportedOperationException(String.format(
          "Unsupport the data source (%s.%s) with buckets.", project, table));
    }
  }

  public static int executeCmd(List<String> cmd, StringBuilder out, long timeOut) {
    File outFile = null;
    try {
      final String outFileName = "split_execute_cmd_" + System.currentTimeMillis();
      // createTempFile appends its own unique part to the prefix, so the timestamp alone need not
      // be unique.
      outFile = File.createTempFile(outFileName, null);
      outFile.deleteOnExit();
      LOG.info("out file of cmd: " + outFile.getPath());
      Process process = new ProcessBuilder().command(cmd)
          .redirectErrorStream(true).redirectOutput(outFile).start();
      // timeOut is in seconds. On timeout, the process is killed and waited for before the
      // exception is thrown.
      boolean finished = process.waitFor(timeOut, TimeUnit.SECONDS);
      if (!finished) {
        process.destroyForcibly().waitFor();
        throw new RuntimeException("Command executed timedout.");
      }
      try (InputStream is = new FileInputStream(outFile)) {
        int c;
        // Each byte is appended as one char, with no charset decoding.
        while ((c = is.read()) != -1) {
          out.append((char) c);
        }
      }
      return process.exitValue();
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      // A failed delete makes the method return -100, which replaces both the exit value and any
      // exception being thrown.
      if (outFile != null && !outFile.delete()) {
        return -100;
      }
    }
  }

  public static Multimap<Pot.Task, DataSourceProtos.DataSource> loadDataSources(
      Pot.ExecutionPlan plan) {
    // LinkedHashMultimap keeps tasks and their sources in plan order, and stores an equal source
    // repeated within one task only once.
    Multimap<Pot.Task, DataSourceProtos.DataSource> dataSources = LinkedHashMultimap.create();
    Pot.TaskTree tree = plan.getPot();
    for (int i = 0; i < tree.getTasksCount(); ++i) {
      Pot.Task task = tree.getTasks(i);
      Iterator<Pot.PhysicalOperator> opIter = task.getOperatorTreeList().iterator();
      while (opIter.hasNext()) {
        Pot.PhysicalOperator op = opIter.next();
        if (op.hasDataSource() && (op.getDataSource().hasTableScan() || op.getDataSource().hasJdySource())) {
          dataSources.put(task, op.getDataSource());
        }
      }
    }
    return dataSources;
  }

  public static DataOutputStream generateDataOutputStreamOfFile(String fileName) throws FileNotFoundException {
    return new DataOutputStream(new FileOutputStream(fileName));
  }

  public static DataSourceDesc.Scheme getSchemeOfLocation(String uri) {
    return DataSourceDesc.Scheme.valueOf(uri.split(":", 2)[0].toUpperCase());
  }

  public static void addSequentialProcessSettings(ImmutableMap.Builder<String, String> settingBuilder) {
    settingBuilder.put("odps.sql.split.group.size", "1");
    settingBuilder.put("odps.sql.split.explorer.size", "1");
  }

  public static void addSingleFileInSingleSplitSettings(ImmutableMap.Builder<String, String> settingBuilder) {
    // Each data source file goes into its own split.
    settingBuilder.put("odps.sql.mapper.split.size", "-1");
    settingBuilder.put("odps.input.file.num.limit", "1");
  }

  public static void addAllFilesInSingleSplitSettings(ImmutableMap.Builder<String, String> settingBuilder) {
    // In SplitterContext these become no byte limit and no file limit, so all files can fall into
    // one split.
    settingBuilder.put("odps.sql.mapper.split.size", "-1");
    settingBuilder.put("odps.input.file.num.limit", "-1");
  }
}
