/*
 * Picks one of four OdpsWriter implementations from two settings: whether the partition spec is
 * dynamic, and whether the streaming tunnel is used. A non-blank spec without "=", such as
 * "ds,hh", lists partition columns only and selects a dynamic writer. Any other spec, including
 * null or blank, selects a static writer. Within each branch, useStreamTunnel picks the
 * stream-tunnel variant.
 */
package com.alibaba.ververica.connectors.odps.sink;

import com.alibaba.ververica.connectors.odps.OdpsCompressOption;
import com.alibaba.ververica.connectors.odps.OdpsConf;
import com.alibaba.ververica.connectors.odps.sink.writer.DynamicPartitionOdpsWriter;
import com.alibaba.ververica.connectors.odps.sink.writer.DynamicStreamTunnelWriter;
import com.alibaba.ververica.connectors.odps.sink.writer.FlushOption;
import com.alibaba.ververica.connectors.odps.sink.writer.OdpsWriter;
import com.alibaba.ververica.connectors.odps.sink.writer.StaticPartitionOdpsWriter;
import com.alibaba.ververica.connectors.odps.sink.writer.StaticStreamTunnelWriter;

import org.apache.flink.util.StringUtils;

/**
 * Factory to create odps writer.
 */
public class OdpsWriterFactory {

	public static OdpsWriter createODPSWriter(
			String[] fieldNames, int dynamicPartitionLimit, FlushOption flushOption, OdpsConf odpsConf,
			String table, OdpsCompressOption compressOption, String partition, String zorderStrs,
			boolean useStreamTunnel, int slotNum, int numFlushThreads) {
		// A partition spec without "=" names partition columns only, so partitions are dynamic
		if (!StringUtils.isNullOrWhitespaceOnly(partition) && !partition.contains("=")) {

			// Both dynamic writers receive the field names and dynamic partition limit. Only the
			// stream-tunnel one also takes the zorder columns and slot count.
			return useStreamTunnel ?
					new DynamicStreamTunnelWriter(
							fieldNames, dynamicPartitionLimit, flushOption, odpsConf, table,
							compressOption, partition, zorderStrs, slotNum, numFlushThreads) :
					new DynamicPartitionOdpsWriter(
							fieldNames, dynamicPartitionLimit, flushOption, odpsConf, table,
							compressOption, partition, numFlushThreads);
		}

		// Reached for a spec with "=", such as "ds=a", or with no spec at all. The non-stream
		// static writer takes no zorder columns, slot count or flush thread count.
		return useStreamTunnel ?
				new StaticStreamTunnelWriter(
						partition, zorderStrs, flushOption, odpsConf, table, compressOption, slotNum, numFlushThreads) :
				new StaticPartitionOdpsWriter(
						flushOption, odpsConf, table, compressOption, partition);
	}
}
