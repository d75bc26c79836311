package com.alibaba.ververica.connectors.odps.source.split;

import java.io.Serializable;

/**
 * A range of records of one partition (null for a non-partitioned table): count records from
 * start, read through the given download session.
 */
public class ODPSPartitionSegmentDownloadDesc implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String partition;
	private final long start;
	private final long count;
	private final String downloadSessionID;

	/**
	 * start and count are record offsets within the download session. A reader resumes at start +
	 * readCount, so count must not exceed what the session holds from start. A null or empty
	 * partition means the whole table.
	 */
	public ODPSPartitionSegmentDownloadDesc(String partition, long start, long count, String downloadSessionID) {
		this.partition = partition;
		this.start = start;
		this.count = count;
		this.downloadSessionID = downloadSessionID;
	}

	public String getPartition() {
		return partition;
	}

	public long getStart() {
		return start;
	}

	public long getCount() {
		return count;
	}

	public String getDownloadSessionID() {
		return downloadSessionID;
	}

	@Override
	public String toString() {
		return "{partition=" + partition + ", start=" + start + ", count=" + count
				+ ", session=" + downloadSessionID + "}";
	}
}
