/*
 * Carries a split number and the partition segments it covers, read in array order. The
 * constructor keeps the varargs array as given, and getPartitions returns that same array, so
 * callers share it.
 */
package com.alibaba.ververica.connectors.odps.source.split;

import java.util.Arrays;

import org.apache.flink.core.io.InputSplit;

/** An input split made of partition segments, read one after another. */
public class ODPSInputSplit implements InputSplit {

	private static final long serialVersionUID = 1L;

	private final int splitNumber;
	private final ODPSPartitionSegmentDownloadDesc[] partitions;

	public ODPSInputSplit(int splitNumber, ODPSPartitionSegmentDownloadDesc... partitions) {
		this.splitNumber = splitNumber;
		this.partitions = partitions;
	}

	@Override
	public int getSplitNumber() {
		return splitNumber;
	}

	public ODPSPartitionSegmentDownloadDesc[] getPartitions() {
		return partitions;
	}

	@Override
	public String toString() {
		// Arrays.toString prints each segment through its own toString.
		return "ODPSInputSplit{" + splitNumber + ", " + Arrays.toString(partitions) + "}";
	}
}
