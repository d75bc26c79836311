/*
 * Sends Thrift metastore requests to a metadata server and lists the committed files of tables and
 * partitions. Builder settings fix the timeouts and retry limits and create an AddressSelector
 * whose pool, in pool mode, is filled by the static loader below. Each listing call builds a
 * MetastoreRequest, stamps its header through setRequestHeader, and hands it to process. process
 * opens a fresh connection per attempt and retries on connection errors or an Unknown response
 * code. Paging works by feeding the returned token back into the next call.
 */
package com.aliyun.odps.metadata.client;

import com.aliyun.odps.metadata.common.MetadataConfig;
import com.aliyun.odps.metadata.common.MetastoreServerConnectionException;
import com.aliyun.odps.metadata.common.MetastoreServerException;
import com.aliyun.odps.metadata.common.NuwaAddressHelper;
import com.aliyun.odps.metadata.common.SelectAddressException;
import com.aliyun.odps.metadata.common.ThriftSocket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.metastore.api.GetObjectCommitedFilesRequest;
import org.apache.hadoop.hive.metastore.api.MetastoreRequest;
import org.apache.hadoop.hive.metastore.api.MetastoreResponse;
import org.apache.hadoop.hive.metastore.api.OperationType;
import org.apache.hadoop.hive.metastore.api.RequestHeader;
import org.apache.hadoop.hive.metastore.api.ResponseCode;
import org.apache.hadoop.hive.metastore.api.ThriftOdpsMetastore;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public class MetaServerClient extends ClientBase {

    private static final Log LOG = LogFactory.getLog(MetaServerClient.class);

    private final Builder builder;
    private final AddressSelector addrSelector;

    /**
     * Shared by every builder here. A null or blank URL falls back to the metaserver Thrift ports
     * from the service config instead of querying endpoints.
     */
    public static AddressSelector.Loader metaserverAddressLoader = new AddressSelector.Loader() {
        @Override
        public String[] loadAddresses(String nuwaUrl) throws Exception {
            String[] addresses;
            NuwaAddressHelper helper = NuwaAddressHelper.getAddressHelper();

            if (nuwaUrl != null && nuwaUrl.trim().length() > 0) {
                addresses = helper.getEndPoints(nuwaUrl);
            } else {
                addresses = helper.getMetaServerThriftPortsFromServiceConfig();
            }

            return addresses;
        }
    };

    /**
     * Each constructor loads the Catalog section of a config, defaulting to
     * MetadataConfig.defaultConfig(), and builds the address selector at once. Host and port give
     * a fixed address, a single string is used as the pool server URL, and the other two forms use
     * pool mode with a null URL.
     */
    public static class Builder extends AbstractBuilder<Builder> {
        public Builder() {
            super(MetadataConfig.defaultConfig().Catalog);
            this.initAddressSelector(new AddressSelector.Builder());
        }

        public Builder(String serverIP, int port) {
            super(MetadataConfig.defaultConfig().Catalog);
            this.initAddressSelector(new AddressSelector.Builder(serverIP, port));
        }

        public Builder(String serverIP) {
            super(MetadataConfig.defaultConfig().Catalog);
            this.initAddressSelector(new AddressSelector.Builder(serverIP));
        }

        public Builder(MetadataConfig config) {
            super(config.Catalog);
            this.initAddressSelector(new AddressSelector.Builder());
        }

        /**
         * Runs inside the constructors after super, so the connect-retry limit comes from the
         * config; a value of zero or below lets address selection retry forever.
         */
        private void initAddressSelector(AddressSelector.Builder builder) {
            builder.setLoader(metaserverAddressLoader).setMaxSelectRetryTimes(
                    getMaxConnectRetryTimes());
            this.setAddrSelector(builder.build());
        }

        @Override
        public MetaServerClient build() {
            return new MetaServerClient(this);
        }
    }

    private final String clientHost;
    private final String clientName;

    private MetaServerClient(Builder builder) {
        super(builder);

        this.builder = builder;
        this.addrSelector = builder.getAddrSelector();

        // Falls back to an empty host name if the local host cannot be resolved; the working
        // directory is used as the client name.
        String host = new String("");
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // ignore;
        }

        clientHost = host;
        clientName = System.getProperty("user.dir");
    }

    /**
     * Reuses any header and info map already on the request, and overwrites the host, name and
     * send-time entries. It then reads the context: the user-name key sets the header user, keys
     * with the metastore header prefix are copied into the infos, and all other keys are ignored.
     * context must not be null, since it is iterated.
     */
    private MetastoreRequest setRequestHeader(String cmdType, Map<String, String> context,
            MetastoreRequest request) {
        RequestHeader header = (request.isSetRequestHeader() && request.getRequestHeader() != null) ? request
                .getRequestHeader() : new RequestHeader();
        header.setOperationType(cmdType);

        Map<String, String> infos = (header.isSetInfos() && header.getInfos() != null) ? header
                .getInfos() : new HashMap<String, String>();

        infos.put("com.aliyun.odps.metrics.client.host", clientHost);
        infos.put("com.aliyun.odps.metrics.client.name", clientName);
        infos.put("com.aliyun.odps.metastore.header.trace.gtime",
                String.valueOf(System.currentTimeMillis()));

        // if context set user, then put extra info to MetastoreRequest
        for (Map.Entry<String, String> entry : context.entrySet()) {
            // For example, a context holding the user-name key and
            // com.aliyun.odps.metastore.header.x=1 yields that user and an x info entry.
            if (entry.getKey().equals("com.aliyun.odps.user.name")) {
                header.setUser(entry.getValue());
            } else {
                if (entry.getKey().startsWith("com.aliyun.odps.metastore.header.")) {
                    infos.put(entry.getKey(), entry.getValue());
                }
            }
        }

        header.setInfos(infos);

        request.setRequestHeader(header);
        return request;
    }

    /*
     * Process MetastoreRequest
     * 
     * @param request to be sent to metastore
     * 
     * @return metastore response
     */
    private MetastoreResponse process(MetastoreRequest request) throws MetastoreServerException {
        // Counts retries after the first attempt. With maxRetryTimes 2, attempts run with counts
        // 0, 1 and 2 and the third failure is thrown; a limit of 0 or below gives a single
        // attempt.
        int retryCount = 0;

        while (true) {
            MetastoreServerException caughtException = null;
            MetastoreResponse response = null;
            AddressSelector.Address address = null;
            TTransport transport = null;

            try {
                // In pool mode this can block, sleeping ten seconds per failed load, until an
                // address is found or the connect-retry limit ends it with SelectAddressException.
                address = addrSelector.selectAddress();
                // A new socket is made for every attempt and closed in finally, so no connection
                // outlives a call.
                ThriftSocket sock = new ThriftSocket(address.host, address.port, connectTimeout,
                        timeout);
                sock.getSocket().setKeepAlive(true);
                transport = sock;

                TProtocol protocol = new TBinaryProtocol(transport);
                ThriftOdpsMetastore.Iface thriftClient = new ThriftOdpsMetastore.Client(protocol);
                transport.open();

                response = thriftClient.process(request);
            } catch (SocketException e) {
                // Connection failures, address selection included, become
                // MetastoreServerConnectionException, and other Thrift errors become a plain
                // MetastoreServerException. TTransportException has to be caught ahead of
                // TException, its superclass.
                LOG.error("Connect failed. Server Address " + (address == null ? "" : address
                        .toString()) + " SocketException " + e.getStackTrace());
                caughtException = new MetastoreServerConnectionException(e.getMessage(), e);
            } catch (TTransportException e) {
                LOG.error("Connect failed. Server Address " + (address == null ? "" : address
                        .toString()) + " TTransportException " + e.getStackTrace());
                caughtException = new MetastoreServerConnectionException(e.getMessage(), e);
            } catch (SelectAddressException e) {
                LOG.error("Connect failed. Server Address " + (address == null ? "" : address
                        .toString()) + " SelectAddressException " + e.getStackTrace());
                caughtException = new MetastoreServerConnectionException(e.getMessage(), e);
            } catch (TException e) {
                caughtException = new MetastoreServerException(e.getMessage());
            } finally {
                if (transport != null) {
                    transport.close();
                    transport = null;
                }
            }

            // A Success code returns at once. Any code other than Success or Unknown throws at
            // once without retry, so only Unknown responses and caught exceptions reach the retry
            // logic.
            if (response != null) {
                // return result
                if (response.getResponseCode() == ResponseCode.Success) {
                    return response;
                }

                if (response.getResponseCode() != ResponseCode.Unknown) {
                    throw new MetastoreServerException(response.getResponseMessage(), response
                            .getResponseCode().getValue());
                }
            }

            // retry for retryable error
            if (retryCount >= maxRetryTimes) {
                // At the limit, a caught exception is thrown in preference to an Unknown response.
                // One of the two is always set here, since a response is null only when a listed
                // exception was caught.
                if (caughtException != null) {
                    throw caughtException;
                }

                if (response != null) {
                    throw new MetastoreServerException(response.getResponseMessage(), response
                            .getResponseCode().getValue());
                }
            }

            ++retryCount;

            LOG.error(String.format(
                    "request failed Retrying metaserver command after %d ms (attempt %d of %d)",
                    retryInterval, retryCount, maxRetryTimes));

            // Waits retryInterval milliseconds; an interrupt ends the wait early and the next
            // attempt follows.
            try {
                Thread.sleep(retryInterval);
            } catch (InterruptedException e) {
            }
        }
    }

    /*
     * Get Table commited files listing from MetaServer
     * 
     * @param ctx contains user and querytask name
     * 
     * @param cluster cluster name
     * 
     * @param dbName database name
     * 
     * @param tableName table name
     * 
     * @param token to find position
     * 
     * @return commited file meta: FileMeta
     */
    public ListFilesResult getTableFileLists(Map<String, String> ctx, String cluster,
            String dbName, String tableName, ListFilesResult.ListFileToken token)
            throws MetastoreServerException, IOException {
        ListFilesResult result = null;

        GetObjectCommitedFilesRequest req = new GetObjectCommitedFilesRequest();
        req.setCluster(cluster);
        req.setDbName(dbName);
        req.setTableName(tableName);
        // Sends an empty string when no token is held, as on a first call.
        req.setToken(token == null || token.clusterMetaToken == null ? "" : token.clusterMetaToken);

        MetastoreRequest request = new MetastoreRequest();
        request.setGetObjectCommitedFiles(req);
        request.setOperationType(OperationType.GET_OBJECT_COMMITED_FILES);

        request = setRequestHeader("GET_OBJECT_COMMITED_FILES", ctx, request);

        // process returns only Success responses and throws otherwise, so the check below always
        // passes and result is not null here.
        MetastoreResponse response = process(request);

        if (response.getResponseCode() == ResponseCode.Success) {
            result = new ListFilesResult();
            result.fileList = response.getGetObjectCommitedFiles().getFileList();
            result.listFileToken = result.new ListFileToken();
            result.listFileToken.clusterMetaToken = response.getGetObjectCommitedFiles().getToken();
            // hasMore is true whenever this page held entries, so a caller keeps passing the
            // returned token until a page comes back null or empty.
            result.listFileToken.hasMore = !(result.fileList == null || result.fileList.isEmpty());
        }

        return result;
    }

    /*
     * Get Partition commited files listing from MetaServer
     * 
     * @param ctx contains user and querytask name
     * 
     * @param cluster cluster name
     * 
     * @param dbName database name
     * 
     * @param tableName table name
     * 
     * @param partSpec partition name
     * 
     * @param token to find position
     * 
     * @return partition commited file meta: FileMeta
     */
    public ListFilesResult getPartitionFileLists(Map<String, String> ctx, String cluster,
            String dbName, String tableName, Map<String, String> partSpec,
            ListFilesResult.ListFileToken token) throws MetastoreServerException, IOException {
        ListFilesResult result = null;

        GetObjectCommitedFilesRequest req = new GetObjectCommitedFilesRequest();
        req.setCluster(cluster);
        req.setDbName(dbName);
        req.setTableName(tableName);
        // Same request as the table listing, narrowed by the partition spec map.
        req.setPartSpec(partSpec);
        req.setToken(token == null || token.clusterMetaToken == null ? "" : token.clusterMetaToken);

        MetastoreRequest request = new MetastoreRequest();
        request.setGetObjectCommitedFiles(req);
        request.setOperationType(OperationType.GET_OBJECT_COMMITED_FILES);
        request = setRequestHeader("GET_OBJECT_COMMITED_FILES", ctx, request);

        MetastoreResponse response = process(request);

        if (response.getResponseCode() == ResponseCode.Success) {
            result = new ListFilesResult();
            result.fileList = response.getGetObjectCommitedFiles().getFileList();
            result.listFileToken = result.new ListFileToken();
            result.listFileToken.clusterMetaToken = response.getGetObjectCommitedFiles().getToken();
            // As for tables, a null or empty file map marks the end of the listing.
            result.listFileToken.hasMore = !(result.fileList == null || result.fileList.isEmpty());
        }

        return result;
    }

}
