/*
 * Streams the rows of a dataset from one tunnel download session, working as both a one-pass
 * Iterator and an Iterable over itself. The constructor reads the session's record count and opens
 * a reader over rows 0 up to that count, or no reader at all when the count is zero. hasNext reads
 * one record ahead into nextRecord and next hands that buffered record out and clears it, so
 * alternating hasNext and next returns each row once; the reader must be closed when done.
 */
package com.aliyun.odps.etl.core.data;

import com.aliyun.odps.data.Record;
import com.aliyun.odps.tunnel.TableTunnel;
import com.aliyun.odps.tunnel.TunnelException;
import com.aliyun.odps.tunnel.io.TunnelRecordReader;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatasetReader implements Iterator<Record>, Closeable, Iterable<Record> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DatasetWriter.class);

    private final TunnelRecordReader reader;
    private final DatasetDescriptor descriptor;
    /**
     * Read-ahead buffer filled by hasNext; null means nothing is buffered.
     */
    private Record nextRecord;

    public DatasetReader(DatasetDescriptor descriptor, TableTunnel.DownloadSession downloadSession) {
        this.descriptor = descriptor;
        // The row count is fixed when the reader is built, so rows added to the table later are
        // not read.
        long count = downloadSession.getRecordCount();

        // With zero rows no tunnel reader is opened, and hasNext reports false straight away.
        if (count > 0) {
            try {
                // Reads the whole range: start 0, count rows.
                reader = downloadSession.openRecordReader(0, count);
            }
            catch (IOException e) {
                throw new DatasetException("Can not open record reader, count= " + count + ": " + descriptor, e);
            }
            catch (TunnelException e) {
                throw new DatasetException("Can not open record reader, count= " + count + ": " + descriptor, e);
            }
        }
        else {
            reader = null;
        }
    }

    @Override
    public Record next() {
        // Nothing buffered, so a record is read straight from the tunnel; that happens when next
        // is called without a preceding hasNext.
        if (nextRecord == null) {
            try {
                return reader.read(nextRecord);
            }
            catch (IOException e) {
                throw new DatasetException("Fetch next record fail: " + descriptor, e);
            }
        }
        else {
            // A record prefetched by hasNext is returned and the buffer is cleared, so the next
            // hasNext reads again.
            Record record = nextRecord;
            nextRecord = null;
            return record;
        }
    }

    @Override
    public boolean hasNext() throws DatasetException {
        try {
            if (reader == null)
                return false;
            if (nextRecord != null)
                return true;
            // Only reached with no record buffered, so the tunnel reads into a new record; keep no
            // reference to a returned record across calls.
            nextRecord = reader.read(nextRecord);
            // The tunnel reader returns null at the end of the data, which ends iteration.
            return nextRecord != null;
        }
        catch (IOException e) {
            throw new DatasetException("Fetch next record fail: " + descriptor, e);
        }
    }

    @Override
    public void close() throws IOException {
        // A dataset with no rows has no reader, so there is nothing to close.
        if (reader != null)
            reader.close();
    }

    @Override
    public Iterator<Record> iterator() {
        // Returns this same object, so the rows can be walked only once and a second for-each sees
        // no more rows.
        return this;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("remove");
    }

}
