/* Stand-in for the connector library's cursor-based record reader contract used by its parallel sources. */
package com.alibaba.ververica.connectors.common.source.reader;

import java.io.IOException;

import org.apache.flink.api.common.functions.RuntimeContext;
import org.apache.flink.core.io.InputSplit;

/**
 * Reads the records of one input split; the cursor is the position a checkpoint stores and
 * {@link #seek} returns to.
 */
public interface RecordReader<OUT, CURSOR> {

	void open(InputSplit split, RuntimeContext context) throws IOException;

	boolean next() throws IOException, InterruptedException;

	OUT getMessage();

	void close() throws IOException;

	void seek(CURSOR cursor) throws IOException;

	CURSOR getProgress() throws IOException;

	long getWatermark();

	boolean isHeartBeat();

	long getDelay();

	long getFetchedDelay();
}
