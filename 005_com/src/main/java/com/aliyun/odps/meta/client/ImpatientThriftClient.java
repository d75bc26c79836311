/*
 * Wraps the Thrift metadata client so that a run of consecutive failures makes later calls fail
 * fast instead of reaching the service. Each overridden call first runs preAdvice, which refuses
 * the call once failCount is above the configured limit, and then delegates to the superclass. A
 * MetaException from the superclass adds one to failCount and is rethrown, while a success resets
 * failCount to zero. Most overrides also add one to the META_COUNT metric before delegating, and
 * the four partition-list and version-check calls time the superclass call and add its latency to
 * two metrics. Methods not overridden here go to the superclass without any of this.
 */
package com.aliyun.odps.meta.client;

import com.aliyun.odps.lot.cbo.monitor.MonitorFactory;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta.model.Cache;
import com.aliyun.odps.meta.model.ColumnMetaData;
import com.aliyun.odps.meta.model.Function;
import com.aliyun.odps.meta.model.Partition;
import com.aliyun.odps.meta.model.Resource;
import com.aliyun.odps.meta.model.Shard;
import com.aliyun.odps.meta.model.Table;
import com.aliyun.odps.profiling.MetaMetrics;

import java.io.InputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImpatientThriftClient extends ThriftClient {

    private static final Logger LOG = LoggerFactory.getLogger(ImpatientThriftClient.class);

    /**
     * Called after preAdvice, so a refused call is not counted, but a call that then fails is.
     */
    private void counterMetaThrift() {
        MonitorFactory.getMetricsMonitor().increment(MetaMetrics.META_COUNT.name(), 1);
    }

    /**
     * Counts consecutive MetaException failures across all overridden methods. Any single success
     * resets it, so failures mixed with successes never reach the limit. Being private, it is
     * changed only by this class's own methods.
     */
    private int failCount;
    /**
     * Read once from MetaConf at construction. The comparison in preAdvice is strict: with a value
     * of 3, four straight failures bring failCount to 4, and the fifth call is refused.
     */
    private final int maxFailCount;

    ImpatientThriftClient(MetaConf metaConf) {
        super(metaConf);
        this.maxFailCount = metaConf.getIntVar(MetaConf.ConfVar.MERASERVICE_MAX_FAIL_COUNT);
    }

    /**
     * Returns the base type, so callers such as ChainedClient depend only on ThriftClient.
     */
    public static ThriftClient create(MetaConf conf) {
        return new ImpatientThriftClient(conf);
    }

    /**
     * Throws before any remote call or metric update. A refused call does not change failCount,
     * and only a successful overridden call resets it, so once the limit is passed every
     * overridden method keeps refusing for the life of this instance.
     */
    private void preAdvice() throws MetaException {
        if (failCount > maxFailCount) {
            throw new MetaException(
                "Impatient thrift client gave up retry because previous failed attempts exceeded threshold "
                + maxFailCount);
        }
    }

    @Override
    public Table getTable(String projectName, String tableName) throws MetaException {
        preAdvice();
        counterMetaThrift();
        try {
            Table table = super.getTable(projectName, tableName);
            failCount = 0;
            return table;
        } catch (MetaException e) {
            failCount ++;
            throw e;
        }
    }

    @Override
    public String getHBOPlan(String dbName, String hboPlanKey) throws MetaException {
        preAdvice();
        counterMetaThrift();
        try {
            String hboPlan = super.getHBOPlan(dbName, hboPlanKey);
            failCount = 0;
            return hboPlan;
        } catch (MetaException e) {
            failCount++;
            throw e;
        }
    }

    @Override
    public Function getFunction(String projectName, String name) throws MetaException {
        // getFunction, getReasourceAsStream, downloadResource and the column-metadata updates skip
        // counterMetaThrift but still take part in failure counting.
        preAdvice();
        try {
            Function function = super.getFunction(projectName, name);
            failCount = 0;
            return function;
        } catch (MetaException e) {
            failCount ++;
            throw e;
        }
    }

    @Override
    public Resource getResource(String projectName, String name) throws MetaException {
        preAdvice();
        counterMetaThrift();
        try {
            Resource resource = super.getResource(projectName, name);
            failCount = 0;
            return resource;
        } catch (MetaException e) {
            failCount ++;
            throw e;
        }
    }

    @Override
    public InputStream getReasourceAsStream(String projectName, String name) throws MetaException {
        preAdvice();
        try {
            InputStream reasourceAsStream = super.getReasourceAsStream(projectName, name);
            failCount = 0;
            return reasourceAsStream;
        } catch (MetaException e) {
            failCount ++;
            throw e;
        }
    }

    @Override
    public Shard getShard(String projectName, String tableName) throws MetaException {
        preAdvice();
        counterMetaThrift();
        try {
            Shard shard = super.getShard(projectName, tableName);
            failCount = 0;
            return shard;
        } catch (MetaException e) {
            failCount ++;
            throw e;
        }
    }

    @Override
    public String downloadResource(Long taskResourceHelperHandler, String project, String resourceName, String tmpdir) throws MetaException {
        preAdvice();
        try {
            // The path returned by the superclass is passed back unchanged; tmpdir is only
            // forwarded.
            String locaPath = super.downloadResource(taskResourceHelperHandler,project,resourceName,tmpdir);
            failCount = 0;
            return locaPath;
        } catch (MetaException e) {
            failCount ++;
            throw e;
        }
    }

    @Override
    public Cache getCache(String cacheName) throws MetaException {
        preAdvice();
        counterMetaThrift();
        try {
            // Guarded like the other methods, although ChainedClient serves getCache from its own
            // cache client and not from this one.
            Cache cache = super.getCache(cacheName);
            failCount = 0;
            return cache;
        } catch (MetaException e) {
            failCount ++;
            throw e;
        }
    }

    @Override
    public List<Partition> getPartitionsByRange(String projectName, String tableName, String min, String max, int maxPartitionCount, boolean force) throws MetaException
    {
        preAdvice();
        counterMetaThrift();
        try {
            // Latency is measured only when the call succeeds, so a failing call records none. A
            // call that takes 120 ms adds 120 through increment to both META_PARTITIONS_LATENCY
            // and META_LATENCY.
            long start = System.currentTimeMillis();
            List<Partition> partitions = super.getPartitionsByRange(projectName,tableName,min,max,maxPartitionCount,force);
            long latency =  System.currentTimeMillis()- start;
            LOG.info("Latency getPartitions by range: " + latency);
            MonitorFactory.getMetricsMonitor().increment(
                MetaMetrics.META_PARTITIONS_LATENCY.name(), latency);
            MonitorFactory.getMetricsMonitor().increment(
                MetaMetrics.META_LATENCY.name(), latency);
            failCount = 0;
            return partitions;
        } catch (MetaException e) {
            failCount ++;
            throw e;
        }
    }

    @Override
    public List<Partition> getPartitions(String projectName, String tableName)
            throws MetaException {
        preAdvice();
        counterMetaThrift();
        try {
            long start = System.currentTimeMillis();
            // Uses the same timing as getPartitionsByRange. Each log line names its operation so
            // the different partition paths can be told apart.
            List<Partition> partitions = super.getPartitions(projectName, tableName);
            long latency = System.currentTimeMillis() - start;
            LOG.info("Latency getPartitions: " + latency);
            MonitorFactory.getMetricsMonitor().increment(
                MetaMetrics.META_PARTITIONS_LATENCY.name(), latency);
            MonitorFactory.getMetricsMonitor().increment(
                MetaMetrics.META_LATENCY.name(), latency);
            failCount = 0;
            return partitions;
        } catch (MetaException e) {
            failCount++;
            throw e;
        }
    }

    @Override
    public List<Partition> getPartitionsByNames(String project, String table, List<String> partitionSpecList)
        throws MetaException {
        preAdvice();
        counterMetaThrift();
        try {
            long start = System.currentTimeMillis();
            List<Partition> partitions = super.getPartitionsByNames(project,table,partitionSpecList);
            long latency =  System.currentTimeMillis()- start;
            LOG.info("Latency getPartitions by Names: " + latency);
            MonitorFactory.getMetricsMonitor().increment(
                MetaMetrics.META_PARTITIONS_LATENCY.name(), latency);
            MonitorFactory.getMetricsMonitor().increment(
                MetaMetrics.META_LATENCY.name(), latency);
            failCount = 0;
            return partitions;
        } catch (MetaException e) {
            failCount ++;
            throw e;
        }
    }

    @Override
    public void checkPartitionsVersion(List<org.apache.hadoop.hive.metastore.api.Partition> partitions)
            throws MetaException {
        preAdvice();
        counterMetaThrift();
        try {
            long start = System.currentTimeMillis();
            // Returns nothing, so success is just the absence of a MetaException. The latency
            // still goes to the partitions metric even though no partitions are fetched.
            super.checkPartitionsVersion(partitions);
            long latency =  System.currentTimeMillis()- start;
            LOG.info("Latency check partitions version: " + latency);
            MonitorFactory.getMetricsMonitor().increment(
                MetaMetrics.META_PARTITIONS_LATENCY.name(), latency);
            MonitorFactory.getMetricsMonitor().increment(
                MetaMetrics.META_LATENCY.name(), latency);
            failCount = 0;
        } catch (MetaException e) {
            failCount ++;
            throw e;
        }
    }

    @Override
    public List<Partition> getPartitions(String projectName, String tableName, String partSpecStr) throws MetaException {
        preAdvice();
        counterMetaThrift();
        try {
            // This three-argument variant is counted but not timed, unlike the two-argument
            // getPartitions.
            List<Partition> partitions = super.getPartitions(projectName, tableName, partSpecStr);
            failCount = 0;
            return partitions;
        } catch (MetaException e) {
            failCount++;
            throw e;
        }
    }

    @Override
    public List<ColumnMetaData> getColumnMetaDatas(String projectName, String tableName, String partSpecStr, List<String> cols)
        throws MetaException {
        preAdvice();
        counterMetaThrift();
        try {
            List<ColumnMetaData> columnMetaDatas = super.getColumnMetaDatas(projectName, tableName, partSpecStr, cols);
            failCount = 0;
            return columnMetaDatas;
        } catch (MetaException e) {
            failCount++;
            throw e;
        }
    }

    @Override
    public Partition getPartition(String projectName, String tableName, String partitionName) throws MetaException
    {
        preAdvice();
        counterMetaThrift();
        try {
            // getPartition is guarded and counted. getPartition4Read is not overridden, so it is
            // neither guarded nor counted.
            Partition partition = super.getPartition(projectName, tableName, partitionName);
            failCount = 0;
            return partition;
        } catch (MetaException e) {
            failCount++;
            throw e;
        }
    }
    @Override
    public boolean updateColumnMetaData(String projectName, String tableName, String colName,
        com.aliyun.odps.compiler.meta.ColumnMetaData colMeta) throws MetaException {
        preAdvice();
        try {
            // Updates share the same failure count, so a failed update moves reads toward the
            // limit and a successful update clears earlier read failures.
            boolean result = super.updateColumnMetaData(projectName, tableName, colName, colMeta);
            failCount = 0;
            return result;
        } catch (MetaException e) {
            failCount++;
            throw e;
        }
    }

    @Override
    public boolean updateColumnMetaDatas(String projectName, String tableName,
        List<String> colNames, List<com.aliyun.odps.compiler.meta.ColumnMetaData> colMetas) throws MetaException {
        preAdvice();
        try {
            boolean result = super.updateColumnMetaDatas(projectName, tableName, colNames, colMetas);
            failCount = 0;
            return result;
        } catch (MetaException e) {
            failCount++;
            throw e;
        }
    }

    @Override
    public boolean updateColumnMetaData(String projectName, String tableName, String partSpecStr,
        String colName, com.aliyun.odps.compiler.meta.ColumnMetaData colMeta) throws MetaException {
        preAdvice();
        try {
            boolean result = super.updateColumnMetaData(projectName, tableName, partSpecStr, colName, colMeta);
            failCount = 0;
            return result;
        } catch (MetaException e) {
            failCount++;
            throw e;
        }
    }

    @Override
    public boolean updateColumnMetaDatas(String projectName, String tableName, String partSpecStr,
        List<String> colNames,  List<com.aliyun.odps.compiler.meta.ColumnMetaData> colMetas) throws MetaException {
        preAdvice();
        try {
            // Partition-level bulk update, with the same guard, reset and failure counting as the
            // other three update overrides.
            boolean result = super.updateColumnMetaDatas(projectName, tableName, partSpecStr,
                colNames, colMetas);
            failCount = 0;
            return result;
        } catch (MetaException e) {
            failCount++;
            throw e;
        }
    }
}
