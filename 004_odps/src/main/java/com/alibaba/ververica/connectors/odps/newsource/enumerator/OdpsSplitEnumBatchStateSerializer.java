/*
 * Turns the batch-mode enumerator state into bytes and back, delegating each split to
 * OdpsSourceSplitSerializer. serialize writes the outer list size, then for each inner list its
 * split count, the split serializer version and each split as a length-prefixed byte block.
 * deserialize reads the same fields in the same order and rebuilds the lists in their original
 * order.
 */
package com.alibaba.ververica.connectors.odps.newsource.enumerator;

import com.alibaba.ververica.connectors.odps.newsource.split.OdpsSourceSplit;
import com.alibaba.ververica.connectors.odps.newsource.split.OdpsSourceSplitSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

import org.apache.flink.core.io.SimpleVersionedSerializer;

/** Serializer for the {@link OdpsSplitEnumBatchState} in batch runtime mode. */
public class OdpsSplitEnumBatchStateSerializer implements SimpleVersionedSerializer<OdpsSplitEnumState> {

	private static final int CURRENT_VERSION = 0;
	private final SimpleVersionedSerializer<OdpsSourceSplit> splitSerializer = new OdpsSourceSplitSerializer();

	@Override
	public int getVersion() {
		return CURRENT_VERSION;
	}

	@Override
	public byte[] serialize(OdpsSplitEnumState state) throws IOException {
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream(); DataOutputStream out =
				new DataOutputStream(baos)) {

			ArrayList<LinkedList<OdpsSourceSplit>> batchAssignedSplits =
					((OdpsSplitEnumBatchState) state).getBatchAssignedSplits();
			out.writeInt(batchAssignedSplits.size());
			for (LinkedList<OdpsSourceSplit> splits : batchAssignedSplits) {
				out.writeInt(splits.size());
				// The version is written for every inner list, even an empty one. Two lists
				// holding one and zero splits give: count 2, then 1, version, length, bytes, then
				// 0, version.
				out.writeInt(splitSerializer.getVersion());

				for (OdpsSourceSplit split : splits) {
					byte[] serializedSplit = splitSerializer.serialize(split);
					out.writeInt(serializedSplit.length);
					out.write(serializedSplit);
				}
			}
			out.flush();
			return baos.toByteArray();
		}
	}

	@Override
	public OdpsSplitEnumState deserialize(int version, byte[] bytes) throws IOException {
		// Only version 0 is read; any other value fails instead of misreading the bytes.
		if (version != CURRENT_VERSION) {
			throw new IOException("Unrecognized OdpsSourceBatchSplitSerializer version: " + version);
		}
		try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes); DataInputStream in =
				new DataInputStream(bais)) {

			int numReaders = in.readInt();
			ArrayList<LinkedList<OdpsSourceSplit>> batchAssignedSplits = new ArrayList<>();
			for (int reader = 0; reader < numReaders; reader++) {
				int numSplits = in.readInt();
				int splitSerializerVersion = in.readInt();
				LinkedList<OdpsSourceSplit> splits = new LinkedList<>();
				for (int i = 0; i < numSplits; i++) {
					int len = in.readInt();
					byte[] bytesOneSplit = new byte[len];
					in.readFully(bytesOneSplit);
					OdpsSourceSplit split =
							splitSerializer.deserialize(splitSerializerVersion, bytesOneSplit);
					splits.add(split);
				}
				batchAssignedSplits.add(splits);
			}
			return new OdpsSplitEnumBatchState(batchAssignedSplits);
		}
	}

}
