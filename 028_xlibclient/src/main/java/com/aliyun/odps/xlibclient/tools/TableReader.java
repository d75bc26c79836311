/*
 * Reads a small ODPS table. create looks up the table and its record count and refuses more than
 * MAX_READ_ROW rows. open builds a reader for the partition using that count, and close closes it.
 * create must precede open, and open must precede close, since each relies on the field the
 * earlier call sets.
 */
package com.aliyun.odps.xlibclient.tools;

import com.aliyun.odps.xlib.common.io.OdpsTableReader;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlibclient.exception.ModelInternalErrorException;

import java.io.IOException;

public class TableReader {

	private String tableName;
	private String partition;
	private int totalSize;
	private OdpsTable table;
	private OdpsTableReader reader;
	
	/**
	 * Upper bound on rows read; it also keeps the cast of the count to int exact.
	 */
	private final static int MAX_READ_ROW = 10000;

	public TableReader(String tableName, String partition) {
		this.tableName = tableName;
		this.partition = partition;
	}

	public int getTotalSize() {
		return totalSize;
	}

	public OdpsTable create() throws ModelInternalErrorException {
		long recordCount;
		try {
			table = new OdpsTable(tableName);
			// The count comes from the table as a whole; the partition is passed only later, to
			// the reader.
			recordCount = table.getRecordCount();
		} catch (Exception e) {
			throw new ModelInternalErrorException(e.getMessage());
		}

		if (recordCount > MAX_READ_ROW) {
			throw new ModelInternalErrorException("table is too big to be read out, total record count:"
					+ recordCount);
		}

		totalSize = (int) recordCount;
		return table;
	}

	public OdpsTableReader open(String[] selectedCol) throws ModelInternalErrorException {
		try {
			reader = new OdpsTableReader(table, partition, totalSize, selectedCol);
		} catch (Exception e) {
			throw new ModelInternalErrorException(e.getMessage());
		}

		return reader;
	}

	public OdpsTableReader open() throws ModelInternalErrorException {
		try {
			reader = new OdpsTableReader(table, partition, totalSize);
		} catch (Exception e) {
			throw new ModelInternalErrorException(e.getMessage());
		}

		return reader;
	}

	public void close() throws ModelInternalErrorException {
		try {
			reader.close();
		} catch (IOException e) {
			throw new ModelInternalErrorException(e.getMessage());
		}
	}
}
