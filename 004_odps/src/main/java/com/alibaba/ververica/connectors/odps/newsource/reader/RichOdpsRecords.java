package com.alibaba.ververica.connectors.odps.newsource.reader;

import com.aliyun.odps.data.Record;

import java.io.Serializable;
import java.util.List;

/**
 * The immutable records to store a batch records of an OdpsSplit, which also contains
 * the some meta info such as startOffset, splitId.
 */
public class RichOdpsRecords implements Serializable {

	/**
	 * A batch of records read from one split, with the offset of the first record so callers can
	 * work out each record's position.
	 */
	private static final long serialVersionUID = 1L;

	private final List<Record> records;

	private final String splitId;

	// the ordinal of the first event in the records
	private final long startOffset;

	/**
	 * The list is kept as given, not copied.
	 */
	public RichOdpsRecords(List<Record> records, String splitId, long startOffset) {
		this.records = records;
		this.splitId = splitId;
		this.startOffset = startOffset;
	}

	public long getStartOffset() {
		return startOffset;
	}

	public String getSplitId() {
		return splitId;
	}

	public List<Record> getRecords() {
		return records;
	}
}
