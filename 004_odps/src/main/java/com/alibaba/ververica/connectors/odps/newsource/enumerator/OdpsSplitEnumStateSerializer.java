/*
 * Writes an OdpsSplitEnumState as one flat byte record and reads it back, delegating splits to
 * OdpsSourceSplitSerializer. The layout starts with a pending split count, one split serializer
 * version, and each split as a length plus its bytes. Pending and then finished partition names
 * follow, each group as a count and then UTF strings, and the offset comes last as a long.
 * deserialize must consume the fields in exactly this order.
 */
package com.alibaba.ververica.connectors.odps.newsource.enumerator;

import com.alibaba.ververica.connectors.odps.newsource.split.OdpsSourceSplit;
import com.alibaba.ververica.connectors.odps.newsource.split.OdpsSourceSplitSerializer;
import com.alibaba.ververica.connectors.odps.newsource.split.OdpsSourceSplitState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;

import org.apache.flink.core.io.SimpleVersionedSerializer;

/** Serializer for the {@link OdpsSplitEnumState}. */
public class OdpsSplitEnumStateSerializer implements SimpleVersionedSerializer<OdpsSplitEnumState> {

	private static final int CURRENT_VERSION = 0;
	private final SimpleVersionedSerializer<OdpsSourceSplit> splitSerializer = new OdpsSourceSplitSerializer();

	@Override
	public int getVersion() {
		return CURRENT_VERSION;
	}

	@Override
	public byte[] serialize(OdpsSplitEnumState odpsSplitEnumState) throws IOException {
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream(); DataOutputStream out =
				new DataOutputStream(baos)) {

			Queue<OdpsSourceSplitState> pendingSplits = odpsSplitEnumState.getPendingSplits();
			Queue<String> pendingPartitions = odpsSplitEnumState.getPendingPartitions();
			Set<String> finishedPartitions = odpsSplitEnumState.getFinishedPartitions();

			out.writeInt(pendingSplits.size());
			out.writeInt(splitSerializer.getVersion());

			// Pending entries go through the split serializer, which is typed on OdpsSourceSplit,
			// and come back wrapped in new OdpsSourceSplitState objects.
			for (OdpsSourceSplit split : pendingSplits) {
				byte[] serializedSplit = splitSerializer.serialize(split);
				out.writeInt(serializedSplit.length);
				out.write(serializedSplit);
			}

			out.writeInt(pendingPartitions.size());
			for (String pt : pendingPartitions) {
				// writeUTF limits each name to 65535 bytes of modified UTF-8 and throws
				// UTFDataFormatException above that.
				out.writeUTF(pt);
			}

			out.writeInt(finishedPartitions.size());
			for (String pt : finishedPartitions) {
				out.writeUTF(pt);
			}

			out.writeLong(odpsSplitEnumState.getCurrentOffset());
			out.flush();

			// An empty state takes 24 bytes: four ints for the split count, the version and the
			// two partition counts, plus the 8-byte offset.
			return baos.toByteArray();
		}
	}

	@Override
	public OdpsSplitEnumState deserialize(int version, byte[] bytes) throws IOException {
		if (version != CURRENT_VERSION) {
			throw new IOException("Unrecognized OdpsSourceSplitSerializer version: " + version);
		}
		try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes); DataInputStream in =
				new DataInputStream(bais)) {

			int pendingSplitsSize = in.readInt();
			// One version covers all splits, because serialize writes it only once, before them.
			int splitSerializerVersion = in.readInt();
			Queue<OdpsSourceSplitState> pendingSplits = new ArrayDeque<>();
			for (int i = 0; i < pendingSplitsSize; i++) {
				int serializedSplitSize = in.readInt();
				byte[] serializedSplit = new byte[serializedSplitSize];
				in.readFully(serializedSplit);
				OdpsSourceSplit split =
						splitSerializer.deserialize(splitSerializerVersion, serializedSplit);
				pendingSplits.add(new OdpsSourceSplitState(split));
			}

			int pendingPartitionsSize = in.readInt();
			// Pending partitions come back in their written order in an ArrayDeque. Finished ones
			// go into a HashSet, where order is not kept.
			Queue<String> pendingPartitions = new ArrayDeque<>();
			for (int i = 0; i < pendingPartitionsSize; i++) {
				pendingPartitions.add(in.readUTF());
			}

			int finishedPartitionsSize = in.readInt();
			Set<String> finishedPartitions = new HashSet<>();
			for (int i = 0; i < finishedPartitionsSize; i++) {
				finishedPartitions.add(in.readUTF());
			}

			long currentOffset = in.readLong();

			return new OdpsSplitEnumState(
					pendingSplits, pendingPartitions, finishedPartitions, currentOffset);
		}
	}
}
