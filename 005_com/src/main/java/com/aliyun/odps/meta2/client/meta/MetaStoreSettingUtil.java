/*
 * Picks out a fixed set of meta-store settings from a Properties object, applying defaults where
 * one is defined. The map order matches the order the keys are added in the static block.
 */
package com.aliyun.odps.meta2.client.meta;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public class MetaStoreSettingUtil {

  /**
   * LinkedHashMap keeps insertion order, so filterSettings returns keys in this order; a null
   * value means the key has no default.
   */
  private static Map<String, String> metaStoreSettingsWithDefaultValue;

  static {
    metaStoreSettingsWithDefaultValue = new LinkedHashMap<>();
    metaStoreSettingsWithDefaultValue.put(MetaHiveClient.ODPS_DIRECT_READ_ROUTE,              "false");
    metaStoreSettingsWithDefaultValue.put(MetaHiveClient.ODPS_CHOOSE_CLUSTER_PARTITIONS_MAX,   "100000");
    metaStoreSettingsWithDefaultValue.put(MetaHiveClient.ODPS_READ_ROUTE_PARAMETER,            null);
    metaStoreSettingsWithDefaultValue.put(MetaHiveClient.ODPS_READ_ROUTE_DEFAULT_ALGORITHM,          null);
    metaStoreSettingsWithDefaultValue.put(MetaHiveClient.ODPS_REPLICATION_WAIT_TIMEOUT,          null);
    metaStoreSettingsWithDefaultValue.put(MetaHiveClient.ODPS_FINISH_REPLICATION_TIME_THRESHOLD,          null);
    metaStoreSettingsWithDefaultValue.put(MetaHiveClient.ODPS_INSTANCE_PRIORITY,          null);
    metaStoreSettingsWithDefaultValue.put(MetaHiveClient.COM_ALIYUN_ODPS_METASTORE_HEADER_TRACE_INSTANCEID,
        null);
    metaStoreSettingsWithDefaultValue.put(MetaHiveClient.COM_ALIYUN_ODPS_USER_NAME, null);
    metaStoreSettingsWithDefaultValue.put(MetaHiveClient.ODPS_REPLICATION_DEFAULT_CLUSTER_REPLICATED, "true");
  }

  /**
   * With empty properties the result is odps.direct.read.route=false,
   * odps.choose.cluster.partitions.max=100000 and odps.replication.default.replicated=true,
   * because every other key defaults to null.
   */
  static Map<String, String> filterSettings(Properties properties) {
    Map<String, String> ret = new LinkedHashMap<>(metaStoreSettingsWithDefaultValue.size());
    for (Map.Entry<String, String> it : metaStoreSettingsWithDefaultValue.entrySet()) {
      Object value = properties.getOrDefault(it.getKey(), it.getValue());
      // A key is left out when both its property and its default are null, or when the value's
      // string is empty.
      if (value != null) {
        String str = value.toString();
        if (!StringUtils.isEmpty(str)) {
          ret.put(it.getKey(), str);
        }
      }
    }
    return ret;
  }

}
