/*
 * Wraps the metastore server's Thrift API with one stored connection per client instance. The
 * first call, or an explicit connectByName, selects a server address, opens a socket and keeps the
 * transport and client in fields. Each public method formats names where tables are involved and
 * passes a lambda through call, which runs it on the stored client and turns Thrift errors into
 * MetastoreServerException with a response code. A lost connection closes the stored transport so
 * the next call reconnects; close() drops it explicitly.
 */
package com.aliyun.odps.metadata.client;

import com.aliyun.odps.metadata.common.MetadataConfig;
import com.aliyun.odps.metadata.common.MetastoreServerConnectionException;
import com.aliyun.odps.metadata.common.MetastoreServerException;
import com.aliyun.odps.metadata.common.QueryParser;
import com.aliyun.odps.metadata.common.SelectAddressException;
import com.aliyun.odps.metadata.common.ThriftSocket;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.metastore.api.ColumnStatisticsObj;
import org.apache.hadoop.hive.metastore.api.Function;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.NoSuchFunctionException;
import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.apache.hadoop.hive.metastore.api.NoSuchResourceException;
import org.apache.hadoop.hive.metastore.api.NoSuchShardException;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.PartitionsStatsRequest;
import org.apache.hadoop.hive.metastore.api.Resource;
import org.apache.hadoop.hive.metastore.api.ResponseCode;
import org.apache.hadoop.hive.metastore.api.SearchMode;
import org.apache.hadoop.hive.metastore.api.Shard;
import org.apache.hadoop.hive.metastore.api.StorageLocation;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.metastore.api.TableStatsRequest;
import org.apache.hadoop.hive.service.HiveServerException;
import org.apache.hadoop.hive.service.ThriftHive;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * Client of the metastore server (Thrift ThriftHive, which extends ThriftHiveMetastore, over a socket). Server errors become
 * MetastoreServerException with the matching ResponseCode value, lost connections
 * MetastoreServerConnectionException.
 */
public class HiveMetastoreClient extends ClientBase {
    private static final Log LOG = LogFactory.getLog(HiveMetastoreClient.class);

    /**
     * Mirrors CatalogClient.Builder but reads the metastore section of the configuration; a
     * configured host wins over the name-service URL.
     */
    public static class Builder extends AbstractBuilder<Builder> {
        public Builder() {
            this(MetadataConfig.defaultConfig());
        }

        public Builder(MetadataConfig config) {
            super(config.Metastore);
            AddressSelector.Builder builder = getConfig().getHost() != null
                    ? new AddressSelector.Builder(getConfig().getHost(), getConfig().getPort())
                    : new AddressSelector.Builder(getConfig().getNuwaUrl());
            initAddressSelector(builder);
        }

        public Builder(String host, int port) {
            super(MetadataConfig.defaultConfig().Metastore);
            initAddressSelector(new AddressSelector.Builder(host, port));
        }

        private void initAddressSelector(AddressSelector.Builder builder) {
            builder.setLoader(MetaServerClient.metaserverAddressLoader)
                    .setMaxSelectRetryTimes(getMaxConnectRetryTimes());
            setAddrSelector(builder.build());
        }

        @Override
        public HiveMetastoreClient build() {
            return new HiveMetastoreClient(this);
        }
    }

    /**
     * Sent as the last argument of the two table reads, get_table_with_stat and get_table_4_read.
     */
    private static final String CLIENT_VERSION = "0.0.1";

    private final AddressSelector addrSelector;
    /**
     * Both fields are null until connected, and again after close or a lost connection; call
     * treats a null client as the signal to connect.
     */
    private TTransport transport;
    private ThriftHive.Iface client;

    private HiveMetastoreClient(Builder builder) {
        super(builder);
        this.addrSelector = builder.getAddrSelector();
    }

    /**
     * Splits "project.table" given as the table name; both names are lower case.
     */
    public static String[] FormatTableName(String projectName, String tableName) {
        // Splits at the first dot, overriding whatever projectName was passed: a table name like
        // "Proj.Tab.X" gives project "proj" and table "tab.x". Without a dot the names are only
        // lowercased, and nulls stay null.
        if (tableName != null && tableName.contains(".")) {
            projectName = tableName.substring(0, tableName.indexOf('.'));
            tableName = tableName.substring(tableName.indexOf('.') + 1);
        }
        return new String[]{projectName == null ? null : projectName.toLowerCase(),
                tableName == null ? null : tableName.toLowerCase()};
    }

    public void connect() throws MetastoreServerConnectionException {
        connectByName(null, null);
    }

    /**
     * Opens the connection to the server chosen for this project and object.
     */
    public void connectByName(String projectName, String name)
            throws MetastoreServerConnectionException {
        // Closing first means a reconnect never leaves the previous socket open, and a failed
        // reconnect leaves the client disconnected rather than still talking to the old server.
        close();
        // Declared outside the try so the error message can name the chosen server; it prints as
        // null when selection itself failed.
        AddressSelector.Address address = null;
        try {
            address = addrSelector.selectAddress(new QueryParser.QueryObject(projectName, name));
            transport = new ThriftSocket(address.host, address.port, connectTimeout, timeout);
            transport.open();
            client = new ThriftHive.Client(new TBinaryProtocol(transport));
        } catch (SelectAddressException | TTransportException e) {
            // close() has already cleared the client field, so after this both fields are null and
            // the next call tries to connect again.
            transport = null;
            throw new MetastoreServerConnectionException(
                    "Connect failed. Server Address " + address + ": " + e.getMessage(), e);
        }
    }

    public void close() {
        if (transport != null) {
            transport.close();
        }
        transport = null;
        client = null;
    }

    private interface Call<T> {
        T run(ThriftHive.Iface client) throws TException;
    }

    /**
     * Connects lazily with no project or object name, which QueryObject turns into empty strings
     * for address selection. The catch clauses run from the most specific Thrift exception down to
     * TException. Each known metastore exception keeps its own response code, and
     * HiveServerException passes the server's code through. Only TTransportException drops the
     * connection; other errors leave it open for the next call.
     */
    private <T> T call(Call<T> call) throws MetastoreServerException {
        if (client == null) {
            connect();
        }
        try {
            return call.run(client);
        } catch (NoSuchObjectException e) {
            throw new MetastoreServerException(e.getMessage(), ResponseCode.NoSuchObjectException.getValue());
        } catch (NoSuchFunctionException e) {
            throw new MetastoreServerException(e.getMessage(), ResponseCode.NoSuchFunctionException.getValue());
        } catch (NoSuchResourceException e) {
            throw new MetastoreServerException(e.getMessage(), ResponseCode.NoSuchResourceException.getValue());
        } catch (NoSuchShardException e) {
            throw new MetastoreServerException(e.getMessage(), ResponseCode.NoSuchShardException.getValue());
        } catch (MetaException e) {
            throw new MetastoreServerException(e.getMessage(), ResponseCode.MetaException.getValue());
        } catch (HiveServerException e) {
            throw new MetastoreServerException(e.getMessage(), e.getErrorCode());
        } catch (TTransportException e) {
            LOG.error("Metastore connection lost: " + e.getMessage());
            close();
            // MetastoreServerConnectionException is a subclass of MetastoreServerException, so
            // callers catching the latter also receive lost connections but can tell them apart by
            // type.
            throw new MetastoreServerConnectionException(e.getMessage(), e);
        } catch (TException e) {
            throw new MetastoreServerException(e.getMessage(), ResponseCode.Unknown.getValue());
        }
    }

    /**
     * Sends the whole map in one batchSet call. Any failure, including a connection failure, is
     * rethrown as MetaException with only the message, so the response code is lost.
     */
    public void setContext(Map<String, String> context) throws MetaException {
        try {
            call(c -> {
                c.batchSet(context);
                return null;
            });
        } catch (MetastoreServerException e) {
            throw new MetaException(e.getMessage());
        }
    }

    public Table getTableWithStat(String projectName, String tableName) throws MetastoreServerException {
        // Every table or partition method formats names this way, so the server receives
        // lowercased project and table names.
        String[] names = FormatTableName(projectName, tableName);
        return call(c -> c.get_table_with_stat(names[0], names[1], CLIENT_VERSION));
    }

    public Table getTable4Read(String projectName, String tableName) throws MetastoreServerException {
        String[] names = FormatTableName(projectName, tableName);
        return call(c -> c.get_table_4_read(names[0], names[1], CLIENT_VERSION));
    }

    public Partition getPartitionWithStat(String projectName, String tableName, String partName)
            throws MetastoreServerException {
        String[] names = FormatTableName(projectName, tableName);
        return call(c -> c.get_partition_with_stat(names[0], names[1], partName));
    }

    public Partition getPartition4Read(String projectName, String tableName, List<String> partValues)
            throws MetastoreServerException {
        String[] names = FormatTableName(projectName, tableName);
        return call(c -> c.get_partition_4_read(names[0], names[1], partValues));
    }

    public List<String> getPartitionNames(String projectName, String tableName) throws MetastoreServerException {
        String[] names = FormatTableName(projectName, tableName);
        return call(c -> c.get_partition_names(names[0], names[1], (short) -1));
    }

    public List<Partition> getPartitionsByNames(String projectName, String tableName, List<String> partNames)
            throws MetastoreServerException {
        String[] names = FormatTableName(projectName, tableName);
        return call(c -> c.get_partitions_by_names(names[0], names[1], partNames));
    }

    public List<Partition> getPartitionsByNames(String projectName, String tableName, List<String> partNames,
                                                boolean withStat, SearchMode mode) throws MetastoreServerException {
        String[] names = FormatTableName(projectName, tableName);
        return call(c -> c.get_partitions_by_names_with_mode(names[0], names[1], partNames, withStat, mode));
    }

    public List<Partition> getPartitionsByRange(String projectName, String tableName, String min, String max,
                                                short maxParts, boolean force) throws MetastoreServerException {
        String[] names = FormatTableName(projectName, tableName);
        return call(c -> c.get_partitions_by_range(names[0], names[1], min, max, maxParts, force));
    }

    public List<ColumnStatisticsObj> getTableColumnStats(String projectName, String tableName,
                                                         List<List<String>> colNames)
            throws MetastoreServerException {
        String[] names = FormatTableName(projectName, tableName);
        return call(c -> c.get_table_statistics_req(
                new TableStatsRequest(names[0], names[1], combinedNames(colNames))).getTableStats());
    }

    public Map<String, List<ColumnStatisticsObj>> getPartitionsColumnStats(
            String projectName, String tableName, List<String> partNames, List<List<String>> colNames)
            throws MetastoreServerException {
        String[] names = FormatTableName(projectName, tableName);
        return call(c -> c.get_partitions_column_statistics_req(new PartitionsStatsRequest(
                names[0], names[1], combinedNames(colNames), partNames)).getPartStats());
    }

    /**
     * A combined column is named by its columns joined with commas.
     */
    private static List<String> combinedNames(List<List<String>> colNames) {
        // Each inner list is joined with commas, so single and combined columns can be requested
        // together; for example [["a","b"],["c"]] becomes ["a,b","c"].
        List<String> names = new java.util.ArrayList<>();
        for (List<String> cols : colNames) {
            names.add(String.join(",", cols));
        }
        return names;
    }

    public Function getFunction(String projectName, String funcName) throws MetastoreServerException {
        // The function, resource, HBO plan and SQL setting lookups pass the project name
        // unchanged, without the lowercasing that the table methods apply.
        return call(c -> c.get_function_info(projectName, funcName, true));
    }

    public Resource getResource(String projectName, String resourceName) throws MetastoreServerException {
        return call(c -> c.get_resource_info(projectName, resourceName));
    }

    public Shard getShard(String projectName, String tableName) throws MetastoreServerException {
        String[] names = FormatTableName(projectName, tableName);
        return call(c -> c.get_shard(names[0], names[1]));
    }

    public String getHBOPlan(String projectName, String planKey) throws MetastoreServerException {
        return call(c -> c.get_hbo_plan(projectName, planKey));
    }

    public String getClusterMetaFileName(String projectName, String tableName, Map<String, String> partSpec)
            throws MetastoreServerException {
        String[] names = FormatTableName(projectName, tableName);
        return call(c -> c.get_cluster_meta_file_path(names[0], names[1], partSpec));
    }

    public String getProjectSqlSetting(String projectName, String key) throws MetastoreServerException {
        return call(c -> c.get_project_sql_setting(projectName, key));
    }

    public void checkTableVersion(Table table) throws MetastoreServerException {
        call(c -> {
            c.check_table_version(table);
            return null;
        });
    }

    public void checkPartitionVersion(Partition partition) throws MetastoreServerException {
        call(c -> {
            c.check_partition_version(partition);
            return null;
        });
    }

    public void checkPartitionsVersion(List<Partition> partitions, short batchSize) throws MetastoreServerException {
        // Sends the partitions in slices of batchSize, one round trip each; for example, 5
        // partitions with batchSize 2 are checked as [0,2), [2,4) and [4,5). An exception stops
        // the loop, so earlier slices have been checked and later ones are never sent.
        for (int i = 0; i < partitions.size(); i += batchSize) {
            // subList is a view of the caller's list, so the list must not change structurally
            // while the loop runs.
            List<Partition> batch = partitions.subList(i, Math.min(partitions.size(), i + batchSize));
            call(c -> {
                c.check_partitions_version(batch);
                return null;
            });
        }
    }

    public void updateTableStatValue(String projectName, String tableName, String value)
            throws MetastoreServerException {
        String[] names = FormatTableName(projectName, tableName);
        call(c -> {
            // A null partition name makes this the table-level form of update_stat_value;
            // updatePartitionStatValue sends the same call with a partition name.
            c.update_stat_value(names[0], names[1], null, value);
            return null;
        });
    }

    public void updatePartitionStatValue(String projectName, String tableName, String partName, String value)
            throws MetastoreServerException {
        String[] names = FormatTableName(projectName, tableName);
        call(c -> {
            c.update_stat_value(names[0], names[1], partName, value);
            return null;
        });
    }

    public StorageLocation getPartitionLocation4Overwrite(String cluster, String projectName, String tableName,
                                                          Map<String, String> partSpec)
            throws MetastoreServerException {
        String[] names = FormatTableName(projectName, tableName);
        // Overwrite and append differ only in the last argument: true here and false in
        // getPartitionLocation4Append.
        return call(c -> c.get_partition_location(cluster, names[0], names[1], partSpec, true));
    }

    public StorageLocation getPartitionLocation4Append(String cluster, String projectName, String tableName,
                                                       Map<String, String> partSpec)
            throws MetastoreServerException {
        String[] names = FormatTableName(projectName, tableName);
        return call(c -> c.get_partition_location(cluster, names[0], names[1], partSpec, false));
    }
}
