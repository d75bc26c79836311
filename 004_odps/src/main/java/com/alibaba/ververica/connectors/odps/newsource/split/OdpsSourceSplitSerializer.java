/*
 * Converts splits to and from bytes for Flink to store or send. DataOutputStream writes the split
 * id, start offset, end offset and session id in that order, and deserialize reads them back in
 * the same order.
 */
package com.alibaba.ververica.connectors.odps.newsource.split;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.flink.core.io.SimpleVersionedSerializer;

/**
 * The {@link org.apache.flink.core.io.SimpleVersionedSerializer Serializer} for
 * the {@link OdpsSourceSplit}.
 */
public class OdpsSourceSplitSerializer implements SimpleVersionedSerializer<OdpsSourceSplit> {

	private static final int CURRENT_VERSION = 1;

	@Override
	public int getVersion() {
		return CURRENT_VERSION;
	}

	@Override
	public byte[] serialize(OdpsSourceSplit sourceSplit) throws IOException {
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
			 DataOutputStream out = new DataOutputStream(baos)) {

			// writeUTF fails for strings longer than 65535 encoded bytes, and the order of fields
			// here must match deserialize.
			out.writeUTF(sourceSplit.splitId());
			out.writeLong(sourceSplit.getStartOffset());
			out.writeLong(sourceSplit.getEndOffset());
			out.writeUTF(sourceSplit.getSessionId());

			out.flush();
			return baos.toByteArray();
		}
	}

	@Override
	public OdpsSourceSplit deserialize(int version, byte[] bytes) throws IOException {
		// Bytes from a newer serializer version are rejected rather than misread.
		if (version > CURRENT_VERSION) {
			throw new IOException("Unrecognized OdpsSourceSplitSerializer version: " + version);
		}

		try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			 DataInputStream in = new DataInputStream(bais)) {

			String splitId = in.readUTF();
			long startOffset = in.readLong();
			long endOffset = in.readLong();
			// Data written under any version other than 1 keeps this default.
			String sessionId = "";
			// only version 1 carries a session id
			if (version == 1) {
				sessionId = in.readUTF();
			}

			return new OdpsSourceSplit(splitId, startOffset, endOffset, sessionId);
		}
	}
}
