/*
 * Writes ODPS records into a dataset through one tunnel upload session, using a buffered writer
 * with ODPS_SNAPPY compression. Records are written one at a time with write, and close closes the
 * writer and then commits the upload session. An IOException from write becomes a
 * DatasetException, and a commit failure is rethrown as an IOException.
 */
package com.aliyun.odps.etl.core.data;

import com.aliyun.odps.data.Record;
import com.aliyun.odps.data.RecordWriter;
import com.aliyun.odps.tunnel.TableTunnel;
import com.aliyun.odps.tunnel.TunnelException;
import com.aliyun.odps.tunnel.io.CompressOption;

import java.io.Closeable;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatasetWriter implements Closeable {

    private static final Logger LOGGER = LoggerFactory.getLogger(DatasetWriter.class);

    private final DatasetDescriptor desciptor;

    private final TableTunnel.UploadSession uploadSession;
    private final RecordWriter writer;

    /**
     * Opens the buffered writer at once, so a failure to open shows up here as a DatasetException
     * rather than on the first write.
     */
    protected DatasetWriter(DatasetDescriptor desciptor, TableTunnel.UploadSession session) {
        this.desciptor = desciptor;
        this.uploadSession = session;
        CompressOption option = new CompressOption(CompressOption.CompressAlgorithm.ODPS_SNAPPY, 1, 0);
        try {
            writer = uploadSession.openBufferedWriter(option);
        }
        catch (TunnelException e) {
            throw new DatasetException("Can not open writer", e);
        }
    }

    public void write(Record r) {
        try {
            writer.write(r);
        }
        catch (IOException e) {
            throw new DatasetException("Write record error", e);
        }
    }

    @Override
    public void close() throws IOException {
        // The writer is closed before the session is committed.
        if (writer != null)
            writer.close();
        try {
            LOGGER.debug("Commit session for " + desciptor + ": " + uploadSession.getId());
            uploadSession.commit();
        }
        catch (TunnelException e) {
            // The TunnelException from commit is wrapped so close keeps the IOException signature
            // of Closeable.
            throw new IOException("Fail to commit session", e);
        }
    }

}
