/*
 * Holds one partition of an ODPS table as ordered key-to-value pairs and renders them as a path, a
 * quoted partition spec or an AND-joined condition. Pairs come either from fromPartitonStr parsing
 * "k1=v1/k2=v2" or from setPartitionPair. The LinkedHashMap keeps insertion order, which fixes the
 * key order in every rendered string. The location is set by fromPartitonStr or setLocation;
 * otherwise it is derived from the path on first read and cached.
 */
package com.aliyun.odps.xlib.common.table;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Odps表分区类，同时支持多级分区。每次仅仅对应单个指定分区。
 * 
 * OdpsTablePartition可以直接返回partitionKey对应的partitionValue，通过getPartitionValue方法。
 * 
 */
public class OdpsTablePartition {

	private LinkedHashMap<String, String> partitionPair = new LinkedHashMap<String, String>();

	
	private String location = null;

	public String getLocation() {
		if (location == null)
			location = getPartitionPath();
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}
	
	

	/**
	 * The map is replaced before parsing, so a string that fails partway leaves the pairs parsed
	 * so far. Each segment is cut at '=': "dt=" and "=01" throw, and "a=b=c" keeps only a→b.
	 */
	public void fromPartitonStr(String partition) throws Exception {
		if (partition == null || partition.isEmpty())
			throw new Exception("Partiton is empty.");

		partitionPair = new LinkedHashMap<String, String>();
		String[] splits = partition.split("/");
		for (String split : splits) {
			if (split == null || split.isEmpty())
				throw new Exception(
						"Partiton is illegal. Between / and / should not be empty.");

			String[] split1 = split.split("=");
			if (split1 == null || split1.length < 2 || split1[0] == null
					|| split1[0].isEmpty() || split1[1] == null
					|| split1[1].isEmpty())
				throw new Exception(
						"Partition is illegal. Key or value is empty.");

			partitionPair.put(split1[0], split1[1]);

		}
		this.location = partition;
	}

	public void setPartitionPair(LinkedHashMap<String, String> partitionPath) {
		partitionPair = partitionPath;
	}

	/**
	 * 返回这个分区的取值
	 * 
	 * @return
	 */
	public String getPartitionValue(String partitionKey) {
		return partitionPair.get(partitionKey);
	}

	public LinkedHashMap<String, String> getPartitionPair() {
		return partitionPair;
	}

	/**
	 * 获得创建分区的partition语句
	 * 
	 * @return
	 */
	public String getPartitionSpec() {

		String tmp = "";

		Set<String> keySet = partitionPair.keySet();
		for (String key : keySet) {
			tmp += key;
			tmp += "=";
			String value = partitionPair.get(key);
			tmp += "'";
			tmp += escapeLiteral(value);
			tmp += "'";

			tmp += ",";

		}
		// The trailing comma is cut off, so {dt=01, hour=02} gives dt='01',hour='02'; with no
		// pairs the substring end is -1 and the call throws.
		tmp = tmp.substring(0, tmp.length() - 1);
		return tmp;

	}

	/**
	 * 将OdpsPartition作为路径的一部分
	 * 
	 * @return
	 */
	public String getPartitionPath() {
		String tmp = "";

		Set<String> keySet = partitionPair.keySet();
		for (String key : keySet) {
			tmp += key;
			tmp += "=";
			String value = partitionPair.get(key);
			tmp += value;
			tmp += "/";

		}
		// Same trimming with a slash, giving dt=01/hour=02; values are written unquoted and
		// unescaped here.
		tmp = tmp.substring(0, tmp.length() - 1);
		return tmp;
	}

	/**
	 * 
	 * @return 构建分区查询的条件
	 */
	public String getPatitionCondition() {
		String tmp = "";

		Set<String> keySet = partitionPair.keySet();
		for (String key : keySet) {
			tmp += key;
			tmp += "=";
			String value = partitionPair.get(key);
			tmp += "'";
			tmp += escapeLiteral(value);
			tmp += "'";

			tmp += " AND ";

		}
		// Cutting 5 characters removes the final " AND ", giving dt='01' AND hour='02'.
		return tmp.substring(0, tmp.length() - 5);
	}

	private static String escapeLiteral(String value) {
		if (value == null)
			return null;
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	@Override
	public String toString() {
		return getPartitionPath();
	}

	/**
	 * Returns null for a null list and an empty array for an empty list; otherwise it returns each
	 * element's location, derived from its pairs when none was set.
	 */
	public static String[] toString(List<OdpsTablePartition> partitionsInfo) {
		if (partitionsInfo == null)
			return null;
		
		ArrayList<String> pts = new ArrayList<String>();
		
		if (!partitionsInfo.isEmpty()
				&& partitionsInfo.get(0).getLocation() != null) {
			for (OdpsTablePartition part : partitionsInfo) {
				pts.add(part.getLocation());
			}
		}
		return pts.toArray(new String[0]);
	}
}
