/*
 * Counts a table's records by reading per-file record counts from storage instead of running a
 * query. The constructor checks the execution plan and collects the storage locations of its
 * single scanned table or selected partitions. getTableCount then lists the data files under each
 * location and sums their record counts. Plans it cannot handle are rejected with an
 * OdpsSqlTaskException while the object is being built.
 */
package com.aliyun.odps.sqltask.operation;

import alsario.odps.PartitionSpecProtos;
import alsario.odps.pot.Pot;
import alsario.odps.pot.Tablescan;

import com.aliyun.odps.compiler.TableInfo;
import com.aliyun.odps.fs.FileStatus;
import com.aliyun.odps.fs.FileSystem;
import com.aliyun.odps.fs.Path;
import com.aliyun.odps.meta.client.jni.PanguFileStatus;
import com.aliyun.odps.sqltask.OdpsSqlTaskException;
import com.aliyun.odps.sqltask.PotProtoHelper;
import com.aliyun.odps.sqltask.dependency.DependencyProvider;
import com.aliyun.odps.sqltask.logging.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TableCountFetcher {
    private final Logger logger;
    /**
     * Filled only by the constructor, with one directory per selected partition or one for a
     * non-partitioned table; read by getTableCount.
     */
    private List<String> locations = new ArrayList<String>();

    public TableCountFetcher(Pot.ExecutionPlan pot, Logger logger, TableInfo targetTable) {
        this.logger = logger;
        String countLevel = null;
        // If the environment repeats the count-level key, the last value wins; if the key is
        // absent, the constructor fails.
        for (Pot.ExecutionPlan.Environment environment : pot.getEnvironmentList()) {
            if (environment.getKey().equals("internal.odps.sql.count.level")) {
                countLevel = environment.getValue();
            }
        }

        if (countLevel == null) {
            throw new OdpsSqlTaskException("ODPS-000000:System error - Get Count Level Failed. ");
        }

        boolean hasTableScan = false;
        for (Pot.Task task : pot.getPot().getTasksList()) {
            for (Pot.PhysicalOperator operator : task.getOperatorTreeList()) {
                // Any operator carrying a data source or a values list counts as a scan, and a
                // second one anywhere in the plan is rejected. A data source without a table scan
                // adds no location.
                if (operator.hasDataSource() || operator.hasValues()) {
                    if (hasTableScan) {
                        throw new OdpsSqlTaskException("Only 1 TableScan is allowed");
                    } else {
                        hasTableScan = true;
                    }
                    if (operator.hasDataSource()) {
                        if (operator.getDataSource().hasTableScan()) {
                            Tablescan.TableScan tableScan = operator.getDataSource()
                                    .getTableScan();
                            if (tableScan.getPartitionKeysCount() > 0) {
                                List<PartitionSpecProtos.PartitionSpec> partitionsList = tableScan
                                        .getPartitionsList();
                                // Pruning left no partitions. At partition level this is reported
                                // as a missing partition; at other levels nothing is added, and an
                                // empty locations list counts as zero.
                                if (partitionsList.isEmpty() && countLevel.equals("partition")) {
                                    throw new OdpsSqlTaskException(
                                            "ODPS-0130135 - Partition not found in table "
                                                    + targetTable.getProject() + "."
                                                    + targetTable.getName());
                                }
                                for (PartitionSpecProtos.PartitionSpec partitionSpec : partitionsList) {
                                    if (PotProtoHelper.isExstore(partitionSpec)) {
                                        throw new OdpsSqlTaskException(
                                                "ODPS-0110052 - Operation cannot be applied on exstore partitions.");
                                    }
                                    locations.add(partitionSpec.getSd().getLocation());
                                }
                            } else {
                                locations.add(tableScan.getSd().getLocation());
                            }
                        }
                    } else if (operator.hasValues()) {
                        // A values operator standing in for the table scan is reported as a
                        // missing partition.
                        throw new OdpsSqlTaskException("ODPS-0130135 - Partition not found in table "
                                + targetTable.getProject() + "." + targetTable.getName());
                    }
                }
            }
        }
    }

    /**
     * Sums the record counts of every data file found under each collected location, descending at
     * most one level into subdata_ directories. Listing IOExceptions are rethrown as
     * OdpsSqlTaskException, and with no locations the result is 0.
     */
    public long getTableCount() {
        long result = 0;
        for (String location : locations) {
            logger.logInfo("Accessing location " + location);
            List<String> panguFileList = null;
            try {
                panguFileList = getPanguFileList(location, 1, DependencyProvider.getDependencyFactory().getPanguFileSystem());
            } catch (IOException e) {
                throw new OdpsSqlTaskException(e);
            }
            for (String panguFile : panguFileList) {
                long recordCount = DependencyProvider.getDependencyFactory().getCFile().getRecordCount(panguFile);
                logger.logInfo("%d -> %s", recordCount, panguFile);
                result += recordCount;
            }
        }
        return result;
    }

    /**
     * Refuses to list a directory whose Pangu file count exceeds the
     * odps_pangu_max_list_permitted_file_count flag, failing with an error that points to select
     * count(*).
     */
    private List<String> getPanguFileList(String dir, int depth, FileSystem fileSystem) throws IOException {
        logger.logInfo("Enter Dir " + dir);
        Path p = new Path(dir);
        FileStatus parentFolder = fileSystem.getFileStatus(p);
        if (parentFolder instanceof PanguFileStatus) {
          long filenum = ((PanguFileStatus) parentFolder).getFileNum();
          if (filenum > DependencyProvider.getDependencyFactory().getGlobalFlag()
              .getIntValue("odps_pangu_max_list_permitted_file_count"))
            throw new OdpsSqlTaskException("ODPS-0110053 - count table failed, use select count(*) instead.");
        }
        FileStatus[] sub = fileSystem.listStatus(p);
        List<String> ret = new ArrayList<String>();
        for (FileStatus fileStatus : sub) {
            Path p2 = fileStatus.getPath();
            logger.logInfo("Processing " + p2.toString());
            // Directories and dot-prefixed entries are never returned as data files; of these,
            // only a subdata_ directory is descended into, and only while depth is positive.
            // Starting from depth 1, location/subdata_0/f is counted but
            // location/subdata_0/subdata_1/f is not.
            if (fileStatus.isDir() || p2.getName().startsWith(".")) {
                if (p2.getName().startsWith("subdata_") && depth > 0) {
                    ret.addAll(getPanguFileList(p2.toString(), depth - 1, fileSystem));
                }
            } else {
                ret.add(p2.toString());
            }
        }
        return ret;
    }
}
