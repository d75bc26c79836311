/*
 * Wraps one ODPS table or partition, named by a DatasetDescriptor, together with its table schema
 * and the Odps handle used to reach it. Readers and writers are built on new tunnel download or
 * upload sessions, and each session goes through a new TableTunnel that is pointed at the custom
 * tunnel endpoint when one was given. The descriptor is shared and mutable: opening a session
 * fills in the handle's default project when the descriptor has none, and every later user of the
 * descriptor sees that change. Instances come from the protected constructor, as Datasets.load
 * does.
 */
package com.aliyun.odps.etl.core.data;

import com.aliyun.odps.Column;
import com.aliyun.odps.Odps;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.data.ArrayRecord;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.tunnel.TableTunnel;
import com.aliyun.odps.tunnel.TunnelException;
import com.aliyun.odps.utils.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Dataset {

    private static final Logger LOGGER = LoggerFactory.getLogger(Dataset.class);

    /**
     * Connection used both to build tunnels and to supply the default project when the descriptor
     * lacks one.
     */
    private final Odps odpsHandle;
    /**
     * Optional tunnel endpoint; null or empty means the TableTunnel keeps its own endpoint.
     */
    private final String tunnelEndpoint;
    private final TableSchema tableSchema;
    private final DatasetDescriptor descriptor;

    /**
     * The schema is taken as given and never reloaded, so it reflects the table at the time the
     * caller fetched it.
     */
    protected Dataset(Odps odps, String tunnelEndpoint, TableSchema schema, DatasetDescriptor desc) {
        this.odpsHandle = odps;
        this.descriptor = desc;
        this.tableSchema = schema;
        this.tunnelEndpoint = tunnelEndpoint;
    }

    @Override
    public String toString() {
        // Descriptor URI followed by the schema literal, for example
        // "p.t/pt=1{a:BIGINT}#{pt:STRING}" as built by getPrettySchema.
        return descriptor + getPrettySchema();
    }

    public DatasetDescriptor getDescriptor() {
        return descriptor;
    }

    public String getURI() {
        return descriptor.toString();
    }

    public TableSchema getSchema() {
        return tableSchema;
    }

    /**
     * Builds an empty ArrayRecord over the non-partition columns only and wraps it, so values are
     * set by column index or name through RecordBuilder.
     */
    public RecordBuilder recordBuilder() {
        Record record = new ArrayRecord(tableSchema.getColumns().toArray(new Column[0]));
        return new RecordBuilder(record);
    }

    /**
     * Same column layout as recordBuilder but returned bare; each call gives a new record.
     */
    public Record newRecord() {
        return new ArrayRecord(tableSchema.getColumns().toArray(new Column[0]));
    }

    /**
     * Opens a new download session on every call; a TunnelException is wrapped as the unchecked
     * DatasetException naming this dataset.
     */
    public DatasetReader newReader() throws DatasetException {
        try {
            return new DatasetReader(descriptor, newDownloadSession());
        }
        catch (TunnelException e) {
            throw new DatasetException("Fail to new download session for " + descriptor, e);
        }
    }

    /**
     * Each writer owns a new upload session, and that session is committed when the writer is
     * closed.
     */
    public DatasetWriter newWriter() throws DatasetException {
        try {
            return new DatasetWriter(descriptor, newUploadSession());
        }
        catch (TunnelException e) {
            throw new DatasetException("Fail to new upload session for " + descriptor, e);
        }
    }

    /**
     * Literal representation of table schema
     */
    private String getPrettySchema() {
        // Data columns as {name:type} pairs, then '#', then partition columns. For columns a
        // BIGINT and b STRING and partition column pt STRING the result is
        // "{a:BIGINT}{b:STRING}#{pt:STRING}"; a table without partitions ends with '#'.
        StringBuilder sb = new StringBuilder();
        for (Column c : tableSchema.getColumns()) {
            sb.append(String.format("{%s:%s}", c.getName(), c.getType()));
        }
        sb.append('#');
        for (Column c : tableSchema.getPartitionColumns()) {
            sb.append(String.format("{%s:%s}", c.getName(), c.getType()));
        }
        return sb.toString();
    }

    private TableTunnel newTableTunnel() {
        TableTunnel tunnel = new TableTunnel(odpsHandle);
        // The endpoint is only overridden when a non-empty value was passed in.
        if (!StringUtils.isNullOrEmpty(tunnelEndpoint)) {
            tunnel.setEndpoint(tunnelEndpoint);
            LOGGER.debug("using customized tunnel endpoint: " + tunnelEndpoint);
        }
        return tunnel;
    }

    public TableTunnel.UploadSession newUploadSession() throws TunnelException {
        TableTunnel tunnel = newTableTunnel();

        // Writes the default project into the shared descriptor, so later URIs and log lines
        // include it.
        if (descriptor.getProject() == null)
            descriptor.setProject(odpsHandle.getDefaultProject());

        TableTunnel.UploadSession uploadSession;
        // A partition spec targets one partition; without one the session covers the whole table.
        if (descriptor.getPartitionSpec() != null) {
            uploadSession = tunnel.createUploadSession(
                descriptor.getProject(),
                descriptor.getTable(),
                descriptor.getPartitionSpec());
        }
        else {
            uploadSession = tunnel.createUploadSession(
                descriptor.getProject(),
                descriptor.getTable());
        }

        LOGGER.debug("New upload session for " + descriptor + ": " + uploadSession.getId());
        return uploadSession;
    }

    public TableTunnel.DownloadSession newDownloadSession() throws TunnelException {
        TableTunnel tunnel = newTableTunnel();

        // Same project fill-in as for uploads, which also changes what getURI returns afterwards.
        if (descriptor.getProject() == null)
            descriptor.setProject(odpsHandle.getDefaultProject());

        TableTunnel.DownloadSession downloadSession;
        if (descriptor.getPartitionSpec() != null) {
            downloadSession = tunnel.createDownloadSession(
                descriptor.getProject(),
                descriptor.getTable(),
                descriptor.getPartitionSpec());
        }
        else {
            downloadSession = tunnel.createDownloadSession(
                descriptor.getProject(),
                descriptor.getTable());
        }

        LOGGER.debug("New download session for " + descriptor + ": " + downloadSession.getId());
        return downloadSession;
    }

}
