package com.alibaba.ververica.connectors.odps.util;

import com.alibaba.ververica.connectors.odps.OdpsConf;
import com.aliyun.odps.Partition;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.tunnel.TableTunnel;
import com.aliyun.odps.tunnel.TunnelException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/** Lists partitions and opens download sessions. */
public class OdpsMetadataProvider {

	/**
	 * The table's partitions as specs like "dt=1,hr=2". With specified partitions only those a
	 * specified spec matches (every key it names has its value) are kept; sorted sorts them by
	 * name; maxPartitionOnly keeps only the last by name.
	 */
	public static List<String> getAllPartitions(
			OdpsConf odpsConf,
			String table,
			List<String> specifiedPartitions,
			boolean maxPartitionOnly,
			boolean sorted) {
		List<PartitionSpec> filters = new ArrayList<>();
		// An empty list leaves no filters, and then every partition is kept.
		for (String spec : specifiedPartitions) {
			filters.add(new PartitionSpec(spec));
		}
		List<String> partitions = new ArrayList<>();
		for (Partition partition : OdpsUtils.initOdps(odpsConf).tables()
				.get(odpsConf.getProject(), table).getPartitions()) {
			PartitionSpec spec = partition.getPartitionSpec();
			// A partition is kept when any one filter matches it.
			if (filters.isEmpty() || filters.stream().anyMatch(f -> matches(f, spec))) {
				partitions.add(spec.toString(false, true));
			}
		}
		if (sorted || maxPartitionOnly) {
			// The sort is by string, not by value: "dt=10" sorts before "dt=9", and the maximum
			// partition is the last string in that order.
			Collections.sort(partitions);
		}
		// With no partitions, an empty list is returned rather than a singleton.
		if (maxPartitionOnly && !partitions.isEmpty()) {
			return Collections.singletonList(partitions.get(partitions.size() - 1));
		}
		return partitions;
	}

	private static boolean matches(PartitionSpec filter, PartitionSpec spec) {
		for (String key : filter.keys()) {
			boolean found = false;
			for (String k : spec.keys()) {
				// Keys match ignoring case and values match exactly. A key the partition lacks
				// fails the filter, while a filter with no keys matches every partition.
				found |= k.equalsIgnoreCase(key) && spec.get(k).equals(filter.get(key));
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	/** A new download session of the partition (the whole table when it is empty). */
	public static TableTunnel.DownloadSession createDownloadSession(
			TableTunnel tunnel, String project, String table, String partition) {
		try {
			return StringUtils.isEmpty(partition)
					? tunnel.createDownloadSession(project, table)
					: tunnel.createDownloadSession(project, table, new PartitionSpec(partition));
		} catch (TunnelException e) {
			// Wrapped unchecked; ODPSInputSplitReader relies on catching RuntimeException to fall
			// back to a new session.
			throw new RuntimeException(
					"Fail to create download session of " + project + "." + table + " " + partition, e);
		}
	}

	/** The existing download session of that id. */
	public static TableTunnel.DownloadSession getDownloadSession(
			TableTunnel tunnel, String project, String table, String partition, String sessionId) {
		try {
			return StringUtils.isEmpty(partition)
					? tunnel.getDownloadSession(project, table, sessionId)
					: tunnel.getDownloadSession(project, table, new PartitionSpec(partition), sessionId);
		} catch (TunnelException e) {
			throw new RuntimeException(
					"Fail to get download session " + sessionId + " of " + project + "." + table, e);
		}
	}
}
