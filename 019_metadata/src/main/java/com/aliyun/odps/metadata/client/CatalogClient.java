/*
 * Requests table or partition statistics from the catalog server over Thrift. The Builder chooses
 * how server addresses are found and sets the selector's retry count. Each request then selects a
 * server from the lowercased project and table names, opens a fresh socket, runs one Thrift call
 * and closes the socket, so no connection is kept between calls. The context sent with each
 * request merges caller-supplied entries with the user name.
 */
package com.aliyun.odps.metadata.client;

import com.aliyun.odps.metadata.common.DDLException;
import com.aliyun.odps.metadata.common.EnvContext;
import com.aliyun.odps.metadata.common.MetadataConfig;
import com.aliyun.odps.metadata.common.QueryParser;

import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.apache.hadoop.hive.metastore.api.ResponseCode;
import org.apache.hadoop.hive.metastore.api.ThriftCatalog;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TTransport;

/**
 * Client of the catalog server (Thrift ThriftCatalog): statistics counted over a table's or a
 * partition's data. Each call opens its own connection; failures are DDLExceptions carrying a
 * ResponseCode value.
 */
public class CatalogClient extends ClientBase {

    public static class Builder extends AbstractBuilder<Builder> {
        public Builder() {
            this(MetadataConfig.defaultConfig());
        }

        /**
         * A configured host takes precedence; the name-service URL is used only when the catalog
         * section has no host, so a URL set alongside a host is ignored.
         */
        public Builder(MetadataConfig config) {
            super(config.Catalog);
            AddressSelector.Builder builder = getConfig().getHost() != null
                    ? new AddressSelector.Builder(getConfig().getHost(), getConfig().getPort())
                    : new AddressSelector.Builder(getConfig().getNuwaUrl());
            initAddressSelector(builder);
        }

        public Builder(String host, int port) {
            super(MetadataConfig.defaultConfig().Catalog);
            initAddressSelector(new AddressSelector.Builder(host, port));
        }

        private void initAddressSelector(AddressSelector.Builder builder) {
            // The builder's connect retry limit is reused as the number of address selection
            // attempts.
            builder.setLoader(MetaServerClient.metaserverAddressLoader)
                    .setMaxSelectRetryTimes(getMaxConnectRetryTimes());
            setAddrSelector(builder.build());
        }

        @Override
        public CatalogClient build() {
            return new CatalogClient(this);
        }
    }

    private final AddressSelector addrSelector;

    private CatalogClient(Builder builder) {
        super(builder);
        this.addrSelector = builder.getAddrSelector();
    }

    private interface Call<T> {
        T run(ThriftCatalog.Iface client) throws TException;
    }

    /**
     * Selection, opening and the call all sit inside the try, so a failure in any of them,
     * including a runtime exception, becomes a DDLException. NoSuchObjectException keeps its own
     * response code and every other failure is reported as Unknown. The finally block closes the
     * socket whether the call returned or threw.
     */
    private <T> T call(String projectName, String name, Call<T> call) throws DDLException {
        TTransport transport = null;
        try {
            AddressSelector.Address address =
                    addrSelector.selectAddress(new QueryParser.QueryObject(projectName, name));
            transport = new com.aliyun.odps.metadata.common.ThriftSocket(
                    address.host, address.port, connectTimeout, timeout);
            transport.open();
            return call.run(new ThriftCatalog.Client(new TBinaryProtocol(transport)));
        } catch (NoSuchObjectException e) {
            throw new DDLException(e.getMessage(), ResponseCode.NoSuchObjectException.getValue(), e);
        } catch (Exception e) {
            throw new DDLException(e.getMessage(), ResponseCode.Unknown.getValue(), e);
        } finally {
            if (transport != null) {
                transport.close();
            }
        }
    }

    /**
     * Copies the caller's entries, skipping any with a null key or value, then adds the user name
     * last so it overwrites an envMap entry with the same key; either argument may be null, giving
     * an empty or user-only map.
     */
    private static Map<String, String> context(EnvContext env, Map<String, String> envMap) {
        Map<String, String> context = new HashMap<>();
        if (envMap != null) {
            envMap.forEach((k, v) -> {
                if (k != null && v != null) {
                    context.put(k, v);
                }
            });
        }
        if (env != null && env.user != null) {
            context.put("com.aliyun.odps.user.name", env.user);
        }
        return context;
    }

    public Map<String, String> countTableStats(EnvContext env, String projectName, String tableName,
                                               boolean forceUpdate, Map<String, String> envMap)
            throws DDLException {
        // Names are split and lowercased first so the server is selected by the same names the
        // request carries; for example ("x", "Sales.Orders") becomes ("sales", "orders").
        String[] names = HiveMetastoreClient.FormatTableName(projectName, tableName);
        return call(names[0], names[1],
                c -> c.count_table_stats(names[0], names[1], forceUpdate, context(env, envMap)));
    }

    public Map<String, String> countPartitionStats(EnvContext env, String projectName, String tableName,
                                                   String partName, boolean forceUpdate,
                                                   Map<String, String> envMap) throws DDLException {
        String[] names = HiveMetastoreClient.FormatTableName(projectName, tableName);
        return call(names[0], names[1], c -> c.count_partition_stats(names[0], names[1], partName,
                forceUpdate, context(env, envMap)));
    }
}
