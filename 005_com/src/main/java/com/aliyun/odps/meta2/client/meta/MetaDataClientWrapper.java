/*
 * Wraps a Hive-style metastore client and a catalog client so that compiler metadata lookups
 * (tables, partitions, column statistics, functions, resources, shards, storage locations, sizes)
 * return the compiler's own model types. Both clients are built lazily on first use under the
 * instance lock, and the metastore client also gets a connect and a context push. Each public
 * method escapes partition names on the way out, calls the client, and hands the raw result to
 * MetaMarshaller for conversion. Server failures become MetaException or DataVersionException
 * through handleMetaException, while many lookups turn a "no such" response code into a log line
 * and a null or empty result.
 */
package com.aliyun.odps.meta2.client.meta;

import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.compiler.exception.DataVersionException;
import com.aliyun.odps.compiler.meta.ColumnMetaData;
import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.meta.HboPlan;
import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.compiler.meta.Shard;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta.util.JsonUtils;
import com.aliyun.odps.meta.util.PartitionUtils;
import com.aliyun.odps.meta2.model.PartitionModel;
import com.aliyun.odps.meta2.util.MetaUtil;
import com.aliyun.odps.metadata.client.CatalogClient;
import com.aliyun.odps.metadata.client.HiveMetastoreClient;
import com.aliyun.odps.metadata.common.EnvContext;
import com.aliyun.odps.metadata.common.MetastoreServerConnectionException;
import com.aliyun.odps.metadata.common.MetastoreServerException;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.hive.metastore.api.ClusterVersion;
import org.apache.hadoop.hive.metastore.api.ColumnStatisticsObj;
import org.apache.hadoop.hive.metastore.api.ResponseCode;
import org.apache.hadoop.hive.metastore.api.SearchMode;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.StorageLocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 适配 MetaService 返回的内部对象
 */
@Singleton
public class MetaDataClientWrapper implements MetaHiveClient {
    private static final Logger LOG = LoggerFactory.getLogger(MetaDataClientWrapper.class);

    private MetaMarshaller metaMarshaller;
    private Parameters parameters;

    /**
     * Stays null until the first getClient() call, and close() resets it to null so that the next
     * call builds and initialises a fresh client.
     */
    private HiveMetastoreClient metastoreClient;
    /**
     * Built by getCatalogClient() together with catalogSettings, and close() leaves it unchanged.
     */
    private CatalogClient catalogClient;
    /**
     * Holds the trace instance id and user name that are sent with every catalog request; it is
     * filled in the same step that builds catalogClient.
     */
    private Map<String, String> catalogSettings;

    /**
     * Lazily builds the catalog client while holding the instance lock, so concurrent first
     * callers share one client. An autoAddress of exactly "true" uses the no-argument builder; any
     * other value, including "TRUE", uses the configured host and port.
     */
    private synchronized CatalogClient getCatalogClient() {
        if(catalogClient == null) {
            CatalogClient.Builder builder;
            if ("true".equals(parameters.autoAddress)) {
                builder = new CatalogClient.Builder();
            } else {
                builder = new CatalogClient.Builder(parameters.catalogHost, parameters.catalogPort);
            }
            catalogClient = builder.build();
            // Guava's ImmutableMap.of rejects null values, so metaSettings must define both
            // properties or this step throws.
            catalogSettings = ImmutableMap.of("com.aliyun.odps.metastore.header.trace.instanceid",
                    parameters.metaSettings.getProperty("com.aliyun.odps.metastore.header.trace.instanceid"),
                    "com.aliyun.odps.user.name",
                    parameters.metaSettings.getProperty("com.aliyun.odps.user.name"));
            LOG.info("Build Catalog Client(" + ("true".equals(parameters.autoAddress) ? "auto"
                    : String.format("host: %s, port: %s", parameters.catalogHost,
                            parameters.catalogPort)) + ")");
        }
        return this.catalogClient;
    }

    /**
     * Lazily builds, connects and initialises the metastore client under the instance lock; every
     * metastore-backed method in this class reaches the server through here.
     */
    private synchronized HiveMetastoreClient getClient() {
        if(metastoreClient == null) {
            HiveMetastoreClient.Builder builder;
            if ("true".equals(parameters.autoAddress)) {
                builder = new HiveMetastoreClient.Builder();
            } else {
                builder = new HiveMetastoreClient.Builder(parameters.metastoreHost, parameters.metastorePort);
            }
            // Converts minutes to milliseconds, so the default of 20 minutes becomes 20 * 1000 *
            // 60 = 1,200,000 ms.
            int timeout = parameters.timeoutMinutes * 1000 * 60;
            builder.setTimeout(timeout);
            builder.setClusterName(parameters.clusterName);
            builder.setClusterNuwa(parameters.nuwaAddress);
            metastoreClient = builder.build();
            LOG.info(String.format("Build Metastore Client(%s): clusterName: %s, " +
                            "nuwaAddress: %s, timeout: %d(minutes)",
                    ("true".equals(parameters.autoAddress))
                            ? "auto" : String.format("host: %s, port: %d",
                            parameters.metastoreHost, parameters.metastorePort),
                    parameters.clusterName,
                    parameters.nuwaAddress,
                    parameters.timeoutMinutes));
            // If connecting or pushing the settings fails, close() drops the half-built client, so
            // the next call retries from scratch instead of reusing an unconnected client.
            try {
                setInitFlags();
            } catch (RuntimeException e) {
                close();
                throw e;
            }
        }
        return this.metastoreClient;
    }

    /**
     * The client must be connected before setContext is called. The filtered metaSettings are sent
     * as session context, and both checked failures are rethrown as unchecked MetaException.
     */
    private void setInitFlags() {
        Map<String, String> settings = MetaStoreSettingUtil.filterSettings(parameters.metaSettings);
        try {
            metastoreClient.connect();
            LOG.info("batchSet" + new Gson().toJson(settings));
            metastoreClient.setContext(settings);
        } catch (org.apache.hadoop.hive.metastore.api.MetaException e) {
            throw new MetaException("Failed to set init flags", e);
        } catch (MetastoreServerConnectionException e) {
            throw new MetaException("Failed to connect", e);
        }
    }

    /**
     * Guice fills these fields from named bindings. Optional fields keep their initial values when
     * unbound, so ports default to 0, autoAddress to "true" and the timeout to 20 minutes, while
     * metaSettings must be bound.
     */
    public static class Parameters {
        @Inject(optional = true)
        @Named("metaservice.metastore.host")
        private String metastoreHost;
        @Inject(optional = true)
        @Named("metaservice.metastore.port")
        private int metastorePort;
        @Inject(optional = true)
        @Named("metaservice.catalog.host")
        private String catalogHost;
        @Inject(optional = true)
        @Named("metaservice.catalog.port")
        private int catalogPort;
        @Inject(optional = true)
        @Named("metaservice.running.cluster")
        private String clusterName;
        @Inject(optional = true)
        @Named("metaservice.nuwa.addr")
        private String nuwaAddress;
        @Inject(optional = true)
        @Named("metaservice.auto.address.enable")
        private String autoAddress = "true";
        @Inject(optional = true)
        @Named("odps.meta.timeout")
        private int timeoutMinutes = 20;
        @Inject @Named("metaSettings")
        private Properties metaSettings;
    }

    /**
     * Only stores its collaborators; no client is built or connected until the first call that
     * needs one.
     */
    @Inject
    public MetaDataClientWrapper(final MetaMarshaller metaMarshaller, final Parameters parameters) {
        this.metaMarshaller = metaMarshaller;
        this.parameters = parameters;
    }

    /**
     * Closes only the metastore client and logs any failure instead of rethrowing it; the field is
     * cleared even after a failed close, so a later getClient() builds a new client.
     */
    @Override
    public void close() {
        if (metastoreClient != null) {
            try {
                metastoreClient.close();
            } catch (Exception e) {
                LOG.error(String.format("Failed to shutdown local MetaStore Client: %s",
                        e.getMessage()));
            }
            metastoreClient = null;
        }
    }

    /**
     * Always yields an exception for the caller to throw: a message that lists several data
     * version keys is thrown here directly as a DataVersionException, and a single key is returned
     * wrapped the same way. An existing MetaException is returned unchanged, and anything else is
     * wrapped in a new MetaException.
     */
    private RuntimeException handleMetaException(final Exception e) {
        String errorMsg = e.getMessage();
        List<DataVersionException.DataVersionKey> dataVersionKeys = DataVersionException
                .parseDataVersionExceptionMessageArray(errorMsg);
        if (dataVersionKeys != null) {
            throw new DataVersionException(dataVersionKeys, errorMsg);
        }

        DataVersionException.DataVersionKey dataVersionKey = DataVersionException.parseDataVersionExceptionMessage(e.getMessage());
        if (dataVersionKey != null) {
            return new DataVersionException(dataVersionKey, e);
        } else if (e instanceof MetaException) {
            return (MetaException) e;
        } else {
            return new MetaException(e);
        }
    }

    /**
     * Escapes the requested names before the lookup and marshals the returned metastore partitions
     * into the compiler's Partition type.
     */
    @Override
    public Iterable<Partition> getPartitionsByNames(
            String projectName, String tableName, final List<String> partitionSpecs) {
        try {
            List<org.apache.hadoop.hive.metastore.api.Partition> parts;
            // Up to 90 names use a plain by-name lookup; at 91 or more the RANGE search mode is
            // used instead. For example, 150 specs take the RANGE path and log the count.
            if (partitionSpecs.size() <= 90) {
                parts = getClient().getPartitionsByNames(projectName, tableName, PartitionUtils.escapePartNames(partitionSpecs));
            } else {
                parts = getClient().getPartitionsByNames(projectName, tableName, PartitionUtils.escapePartNames(partitionSpecs), false, SearchMode.RANGE);
                LOG.info(projectName + "." + tableName + " " + partitionSpecs.size() + " partitions, use 'RANGE' mode");
            }
            return metaMarshaller.marshallPartitions(parts);
        } catch (MetastoreServerException e) {
            throw handleMetaException(e);
        }
    }

    /**
     * Builds the minimal metastore Partition needed for a version check: the project, the table,
     * the escaped partition name, a cluster version parsed from JSON in the parameters, up to two
     * flags, and the storage location. The cast means only PartitionModel instances are accepted;
     * any other Partition type throws ClassCastException.
     */
    private org.apache.hadoop.hive.metastore.api.Partition generateInnerPartition(Partition part) {
        org.apache.hadoop.hive.metastore.api.Partition partition = new org.apache.hadoop.hive.metastore.api.Partition();
        PartitionModel pt = (PartitionModel) part;
        partition.setDbName(pt.getProjectName());
        partition.setTableName(pt.getTableName());
        partition.setPartitionName(PartitionUtils.escapePartName(pt.getPartSpecStr()));
        ClusterVersion cv = JsonUtils.fromJson(pt.getParameters().get(MetaUtil.CLUSTER_VERSION), ClusterVersion.class);
        partition.setClusterVersion(cv);
        Map<String, String> parameters = Maps.newHashMap();
        // Only the latest-version and external-store flags are copied, and only when present; all
        // other partition parameters are left out of the check request.
        if(part.getParameters().containsKey(MetaUtil.IS_LASTEST_VERSION)) {
            parameters.put(MetaUtil.IS_LASTEST_VERSION, part.getParameters().get(MetaUtil.IS_LASTEST_VERSION));
        }
        if(part.getParameters().containsKey(MetaUtil.IS_EXSTORE)) {
            parameters.put(MetaUtil.IS_EXSTORE, part.getParameters().get(MetaUtil.IS_EXSTORE));
        }
        partition.setParameters(parameters);

        StorageDescriptor sd = new StorageDescriptor();
        sd.setLocation(pt.getStorageDescriptor().getLocation());
        partition.setSd(sd);
        return partition;
    }

    /**
     * Converts every partition with generateInnerPartition and checks them in a single server
     * call; a version mismatch surfaces through handleMetaException.
     */
    @Override
    public void checkPartitionsVersion(List<Partition> parts) {
        try {
            List<org.apache.hadoop.hive.metastore.api.Partition> partitions =
                    parts.stream().map(p -> generateInnerPartition(p)).collect(Collectors.toList());
            getClient().checkPartitionsVersion(partitions, (short)20);
        } catch (MetastoreServerException e) {
            throw handleMetaException(e);
        }
    }

    /**
     * Requests statistics for each column as its own group, so ["a", "b"] is sent as [["a"],
     * ["b"]]. A missing table gives an empty immutable list rather than an error.
     */
    @Override
    public List<ColumnMetaData> getTableStatistics(String projectName, String tableName, List<String> cols) {

        List<ColumnMetaData> cmds = null;
        try {
            cmds = metaMarshaller.marshallColumnMetaDatas(getClient()
                    .getTableColumnStats(projectName, tableName,
                            cols.stream().map(c -> Lists.newArrayList(c)).collect(Collectors.toList())));
        } catch (MetastoreServerException e) {
            if (e.getErrorCode() == ResponseCode.NoSuchObjectException.getValue()) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("No the table '%s.%s'", projectName, tableName));
                }
                cmds = ImmutableList.of();
            } else {
                throw handleMetaException(e);
            }
        }
        return cmds;
    }

    /**
     * The min and max bounds are escaped separately, while maxPartition and force are passed to
     * the server unchanged.
     */
    @Override
    public Iterable<Partition> getPartitionsByRange(String projectName, String tableName,
                                                    String min, String max, short maxPartition,  boolean force){
        try {
            List<org.apache.hadoop.hive.metastore.api.Partition> parts = getClient()
                    .getPartitionsByRange(projectName, tableName, PartitionUtils.escapePartName(min), PartitionUtils.escapePartName(max), maxPartition, force);
            return metaMarshaller.marshallPartitions(parts);
        } catch (MetastoreServerException e) {
            throw handleMetaException(e);
        }
    }

    /**
     * Returns one converted statistics list per partition key reported by the server. A null or
     * empty reply gives an empty HashMap, but a missing table gives an immutable empty map, so
     * callers must not modify the result.
     */
    @Override
    public Map<String, List<ColumnMetaData>> getPartitionsColumnStatistics(String projectName,
                                                                           String tableName,
                                                                           List<String> partNames,
                                                                           List<String> cols) {
        Map<String, List<ColumnMetaData>> cmds;
        try {
            cmds = Maps.newHashMap();
            Map<String, List<ColumnStatisticsObj>> partsColStats = getClient().
                    getPartitionsColumnStats(projectName, tableName, PartitionUtils.escapePartNames(partNames),
                            cols.stream().map(c -> Lists.newArrayList(c)).collect(Collectors.toList()));
            if (partsColStats != null && !partsColStats.isEmpty()) {
                for (Map.Entry<String, List<ColumnStatisticsObj>> entry : partsColStats.entrySet()) {
                    cmds.put(entry.getKey(), metaMarshaller.marshallColumnMetaDatas(entry.getValue()));
                }
            }
        } catch (MetastoreServerException e) {
            if (e.getErrorCode() == ResponseCode.NoSuchObjectException.getValue()) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("No the table '%s.%s(%s)'", projectName, tableName, String.join(",", partNames)));
                }
                cmds = ImmutableMap.of();
            } else {
                throw handleMetaException(e);
            }
        }
        return cmds;
    }

    /**
     * Only NoSuchFunctionException is turned into a warning and a null result. Other failures are
     * wrapped directly in MetaException, bypassing handleMetaException, so no DataVersionException
     * comes from here.
     */
    @Override
    public Function getFunction(String projectName, String funcName) {
        Function func = null;
        try {
            func = metaMarshaller.marshallFunction(getClient().getFunction(projectName, funcName));
        } catch (MetastoreServerException e) {
            if (e.getErrorCode() == ResponseCode.NoSuchFunctionException.getValue()) {
                LOG.warn(String.format("No the function '%s.%s'", projectName, funcName));
            } else {
                throw new MetaException(e);
            }
        }
        return func;
    }

    /**
     * A missing plan is logged and yields null; other failures become a plain MetaException
     * without data version parsing.
     */
    @Override
    public HboPlan getHBOPlan(String projectName, String hboPlanKey) {
        try {
            HboPlan plan = metaMarshaller.marshallHboPlan(hboPlanKey, getClient().
                    getHBOPlan(projectName, hboPlanKey));
            return plan;
        } catch (MetastoreServerException e) {
            if (e.getErrorCode() == ResponseCode.NoSuchObjectException.getValue()) {
                LOG.warn(String.format("No the hboPlan '%s.%s'", projectName, hboPlanKey));
            } else {
                throw new MetaException(e);
            }
        }
        return null;
    }

    /**
     * Names arrive from the server in escaped form and are unescaped here, which reverses the
     * escaping the other methods apply before sending.
     */
    @Override
    public Iterable<String> getPartitionNames(String projectName, String tableName) {
        try {
            List<String> parts = getClient().getPartitionNames(projectName, tableName);
            return PartitionUtils.unescapePartNames(parts);
        } catch (MetastoreServerException e) {
            throw handleMetaException(e);
        }
    }

    /**
     * Same by-name lookup as getPartitionsByNames, but without the 90-name switch to RANGE mode,
     * whatever the list size.
     */
    @Override
    public Iterable<Partition> getPartitions(String projectName, String tableName, List<String> partNames){
        try {
            return metaMarshaller.marshallPartitions(getClient().getPartitionsByNames(projectName, tableName, PartitionUtils.escapePartNames(partNames)));
        } catch (MetastoreServerException e) {
            throw handleMetaException(e);
        }
    }

    /**
     * A missing partition is logged and yields null; other failures go through
     * handleMetaException.
     */
    @Override
    public Partition getPartitionWithStat(String projectName, String tableName, String partName) {
        try {
            Partition part = metaMarshaller.marshallPartition(getClient().
                    getPartitionWithStat(projectName, tableName, PartitionUtils.escapePartName(partName)));
            return part;
        } catch (MetastoreServerException e) {
            if (e.getErrorCode() == ResponseCode.NoSuchObjectException.getValue()) {
                LOG.warn(String.format("No the partition '%s.%s(%s)'", projectName, tableName, partName));
            } else {
                throw handleMetaException(e);
            }
        }
        return null;
    }

    /**
     * A missing resource gives null; the project name is passed to the marshaller as well as to
     * the lookup.
     */
    @Override
    public Resource getResource(String projectName, String resourceName){
        try {
            Resource res = metaMarshaller.marshallResource(projectName,
                    getClient().getResource(projectName, resourceName));
            return res;
        } catch (MetastoreServerException e) {
            if (e.getErrorCode() == ResponseCode.NoSuchResourceException.getValue()) {
                LOG.warn(String.format("No the resource '%s.%s'", projectName, resourceName));
            } else {
                throw new MetaException(e);
            }
        }
        return null;
    }

    /**
     * A missing shard gives null; other failures are wrapped directly in MetaException.
     */
    @Override
    public Shard getShard(String projectName, String tableName) {
        try {
            Shard shard = metaMarshaller.marshallShard(getClient().
                    getShard(projectName, tableName));
            return shard;
        } catch (MetastoreServerException e) {
            if (e.getErrorCode() == ResponseCode.NoSuchShardException.getValue()) {
                LOG.warn(String.format("No the shard '%s.%s'", projectName, tableName));
            } else {
                throw new MetaException(e);
            }
        }
        return null;
    }

    /**
     * A missing table is logged and yields null; other failures go through handleMetaException and
     * may therefore surface as a DataVersionException.
     */
    @Override
    public Table getTableWithStat(String projectName, String tableName) {
        try {
            Table tbl = metaMarshaller.marshallTable(getClient().
                    getTableWithStat(projectName, tableName));
            return tbl;
        } catch (MetastoreServerException e) {
            if (e.getErrorCode() == ResponseCode.NoSuchObjectException.getValue()) {
                LOG.warn(String.format("No the table: '%s.%s'", projectName, tableName));
            } else {
                throw handleMetaException(e);
            }
        }
        return null;
    }

    /**
     * Returns the server's file name for the given table and partition spec, or null when the
     * object does not exist.
     */
    @Override
    public String getClusterMetaFilePath(String projectName, String tableName,
                                         Map<String, String> partSpec) {
        try {
            String filePath = getClient().getClusterMetaFileName(projectName,
                    tableName, partSpec);
            return filePath;
        } catch (MetastoreServerException e) {
            if (e.getErrorCode() == ResponseCode.NoSuchObjectException.getValue()) {
                // The spec is copied into a new map only to format a readable partition string for
                // the log; a null string is printed as nothing.
                String partSpecStr = PartitionUtils.getPartSpecStr(
                        PartitionUtils.getPartitionSpec(Maps.newHashMap(partSpec)));
                LOG.warn(String.format("No the cluster meta file: '%s.%s%s'",
                        projectName, tableName, partSpecStr == null ? "" : partSpecStr));
            } else {
                throw new MetaException(e);
            }
        }
        return null;
    }

    /**
     * Unlike the other lookups, a missing project or setting is never turned into null: it is
     * logged as an error and thrown like any other failure.
     */
    @Override
    public String getProjectSqlSetting(String project, String settingKey) {
        try {
            return getClient().getProjectSqlSetting(project, settingKey);
        } catch (MetastoreServerException e) {
            if (e.getErrorCode() == ResponseCode.NoSuchObjectException.getValue()) {
                LOG.error(String.format("No the project '%s' setting %s", project, settingKey));
            }
            throw new MetaException(e);
        }
    }

    /**
     * Same null-on-missing handling as getTableWithStat, but it uses the server's read-oriented
     * table call.
     */
    @Override
    public Table getTable4Read(String projectName, String tableName) {
        try {
            Table tbl = metaMarshaller.marshallTable(getClient().
                    getTable4Read(projectName, tableName));
            return tbl;
        } catch (MetastoreServerException e) {
            if (e.getErrorCode() == ResponseCode.NoSuchObjectException.getValue()) {
                LOG.warn(String.format("No the table: '%s.%s'", projectName, tableName));
            } else {
                throw handleMetaException(e);
            }
        }
        return null;
    }

    /**
     * Sends the list of values extracted from partName rather than an escaped partition name.
     */
    @Override
    public Partition getPartition4Read(String projectName, String tableName, String partName) {
        try {
            Partition part = metaMarshaller.marshallPartition(getClient().
                    getPartition4Read(projectName, tableName, PartitionUtils.getValues(partName)));
            return part;
        } catch (MetastoreServerException e) {
            if (e.getErrorCode() == ResponseCode.NoSuchObjectException.getValue()) {
                LOG.warn(String.format("No the partition '%s.%s(%s)'", projectName, tableName, partName));
            } else {
                throw handleMetaException(e);
            }
        }
        return null;
    }
    /**
     * Builds a minimal metastore Table that carries the cluster version parsed from JSON in the
     * table parameters and the storage location, then asks the server to confirm that the version
     * is current.
     */
    @Override
    public void checkTableDataVersion(Table table) {
        try {
            org.apache.hadoop.hive.metastore.api.Table tbl = new org.apache.hadoop.hive.metastore.api.Table();
            tbl.setDbName(table.getProject());
            tbl.setTableName(table.getName());
            tbl.setParameters(table.getParameters());
            ClusterVersion cv = JsonUtils.fromJson(table.getParameters().get(MetaUtil.CLUSTER_VERSION), ClusterVersion.class);
            tbl.setClusterVersion(cv);
            // This map replaces the parameters set above, so only the latest-version flag, and
            // only when present, reaches checkTableVersion.
            Map<String, String> parameters = Maps.newHashMap();
            if(table.getParameters().containsKey(MetaUtil.IS_LASTEST_VERSION)) {
                parameters.put(MetaUtil.IS_LASTEST_VERSION, table.getParameters().get(MetaUtil.IS_LASTEST_VERSION));
            }
            tbl.setParameters(parameters);
            StorageDescriptor sd = new StorageDescriptor();
            sd.setLocation(table.getStorageDescriptor().getLocation());
            tbl.setSd(sd);
            getClient().checkTableVersion(tbl);
        } catch (MetastoreServerException e) {
            throw handleMetaException(e);
        }
    }

    /**
     * Single-partition form of checkPartitionsVersion; it uses the same conversion and the same
     * exception mapping.
     */
    @Override
    public void checkPartitionDataVersion(final Partition part) {
        try {
            getClient().checkPartitionVersion(generateInnerPartition(part));
        } catch (MetastoreServerException e) {
            throw handleMetaException(e);
        }
    }

    /**
     * A null or empty partName updates the table-level value; otherwise the escaped partition name
     * selects the partition. Failures become MetaException without data version parsing.
     */
    @Override
    public void updateUserStatValue(String projectName, String tableName, String partName, String statValue) {
        try {
            if (StringUtils.isEmpty(partName)) {
                getClient().updateTableStatValue(projectName, tableName, statValue);
            } else {
                String escapedPartName = partName == null ? null : PartitionUtils.escapePartName(partName);
                getClient().updatePartitionStatValue(projectName, tableName, escapedPartName, statValue);
            }
        } catch (MetastoreServerException e) {
            throw new MetaException(e);

        }
    }

    /**
     * Asks the server where an overwrite of the given table or partition should write. A reply
     * that is null or has no location set is treated as a failure.
     */
    @Override
    public String getTableLocation4OverWrite(String runningCluster, String projectName, String tableName, Map<String, String> partSpec){
        StorageLocation location;
        try {
            location = getClient().getPartitionLocation4Overwrite(runningCluster, projectName, tableName, partSpec);
            if (location == null || !location.isSetDbLocation()){
                // Builds a descriptor from the non-null parts. For example, cluster "c1", project
                // "p", table "t" and spec {ds=1} give "c1:p.t/{ds=1}".
                StringBuilder builder = new StringBuilder();
                if(runningCluster != null){
                    builder.append(runningCluster);
                    builder.append(":");
                }
                if(projectName != null){
                    builder.append(projectName);
                    builder.append(".");
                }
                if (tableName != null){
                    builder.append(tableName);
                }
                if (partSpec != null){
                    builder.append("/");
                    builder.append(partSpec.toString());
                }
                LOG.error("getTableLocation4OverWrite failed, return empty location. " + builder.toString());
                // The exception thrown here is caught by the surrounding catch below, so the
                // caller receives it after handleMetaException has converted it.
                throw new MetastoreServerException("getTableLocation4OverWrite failed, return empty location. " + builder.toString());
            }
            return location.getDbLocation();
        } catch (MetastoreServerException e) {
            throw handleMetaException(e);
        }
    }

    /**
     * Mirrors getTableLocation4OverWrite, using the append location call and its own error text.
     */
    @Override
    public String getTableLocation4Append(String runningCluster, String projectName, String tableName, Map<String, String> partSpec){
        StorageLocation location;
        try {
            location = getClient().getPartitionLocation4Append(runningCluster, projectName, tableName, partSpec);
            if (location == null || !location.isSetDbLocation()){
                StringBuilder builder = new StringBuilder();
                if(runningCluster != null){
                    builder.append(runningCluster);
                    builder.append(":");
                }
                if(projectName != null){
                    builder.append(projectName);
                    builder.append(".");
                }
                if (tableName != null){
                    builder.append(tableName);
                }
                if (partSpec != null){
                    builder.append("/");
                    builder.append(partSpec.toString());
                }
                LOG.error("getTableLocation4Append failed, return empty location. " + builder.toString());
                throw new MetastoreServerException("getTableLocation4Append failed, return empty location. " + builder.toString());
            }
            return location.getDbLocation();
        } catch (MetastoreServerException e) {
            throw handleMetaException(e);
        }
    }

    /**
     * Counts table statistics when spec is null, and otherwise counts statistics for the partition
     * given by the escaped spec. In both cases the catalog client is used, not the metastore
     * client.
     */
    @Override
    public Long countSize(String projectName, String tableName, PartitionSpec spec) {
        try {
            Map<String, String> parameters;
            if (spec == null) {
                // The receiver getCatalogClient() is evaluated before the arguments, so
                // catalogSettings is already filled in when it is read here.
                parameters = getCatalogClient().countTableStats(
                        new EnvContext(),
                        projectName,
                        tableName,
                        false,
                        catalogSettings);
            } else {
                String partName = PartitionUtils.escapePartSpec(spec);
                parameters = getCatalogClient().countPartitionStats(
                        new EnvContext(),
                        projectName,
                        tableName,
                        partName,
                        false,
                        catalogSettings);
            }
            // A reply without a "size" entry gives -1; a value that does not parse as a long
            // throws, and the broad catch below turns that into a MetaException.
            return Long.parseLong(parameters.getOrDefault("size", "-1"));
        } catch (Exception e) {
            throw handleMetaException(e);
        }
    }
}
