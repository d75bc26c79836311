/*
 * Saves counter results sent as a JSON object. Each key is Base64 text for "table statId" with an
 * optional partition spec, and each value is a counter. A first pass groups the values by table,
 * or by table plus partition. A second pass looks up each id in that table's statistic
 * definitions, checks each value through StatisticCheck and writes the list at table or partition
 * level.
 */
package com.aliyun.odps.sqltask.statistic;

import com.aliyun.odps.compiler.meta.Project;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.meta.model.PartitionSpec;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class StatisticCmdService {

  private static final Log LOG = LogFactory.getLog(StatisticCmdService.class);
  /**
   * Supplies the tables, looked up by the table name taken from each key.
   */
  Project project;

  public StatisticCmdService(Project project) {
    this.project = project;
  }

  //map
  // key: base64(tbl_name stat_id table_spec)
  // value: counter_value
  public void saveCounterResult(String jsonStr) throws Exception {
    // The key format is space-separated, so a decoded key without at least one space fails at
    // ary[1].
    LOG.info("Try to save counter result:" + jsonStr);
    try {
      JSONObject counters = new JSONObject(jsonStr);
      // Maps the group key to a map of statId to value; a repeated statId within one group keeps
      // the last value.
      HashMap<String, HashMap<String, String>> tableMap = new HashMap<String, HashMap<String, String>>();

      // base64 formated key
      Iterator iter = counters.keys();
      while (iter.hasNext()) {
        String sKey = (String) iter.next();
        String statValue = counters.getString(sKey);

        // base64 decode
        String tableInfo = new String(Base64.getDecoder().decode(sKey));

        // get table info
        String[] ary = tableInfo.split(" ");
        String tableName = ary[0];
        String statId = ary[1];
        String tKey = tableName;

        if (ary.length > 2) {
          // Takes everything after the second space rather than ary[2], so a spec that contains
          // spaces survives. Example: "sales 5 region=east" gives "region=east" and the group key
          // "sales region=east".
          String partSpec = tableInfo.substring(tableName.length() + statId.length() + 2);
          tKey = tKey + " " + partSpec;
        }

        if (!tableMap.containsKey(tKey)) {
          tableMap.put(tKey, new HashMap<String, String>());
        }
        tableMap.get(tKey).put(statId, statValue);
      }

      for (Map.Entry<String, HashMap<String, String>> tableEntry : tableMap.entrySet()) {
        String tableInfo = tableEntry.getKey();
        HashMap<String, String> statResultMap = tableEntry.getValue();

        String[] ary = tableInfo.split(" ");
        String tableName = ary[0];
        PartitionSpec partitionSpec = null;

        Table table = project.getTables().get(tableName);
        if (ary.length > 1) {
          // Same recovery as the first pass: the spec is all text after the first space.
          String partSpecName = tableInfo.substring(tableName.length() + 1);
          partitionSpec = PartitionSpec.create(partSpecName);
        }

        Map<Integer, StatisticDef> defs = StatisticUtils.getMapStatsDefs(table);
        List<StatisticValue> statVals = new ArrayList<StatisticValue>();
        for (Map.Entry<String, String> statEntry : statResultMap.entrySet()) {
          String statId = statEntry.getKey();
          String value = statEntry.getValue();
          // A non-numeric id throws NumberFormatException, which aborts the save.
          int def_id = Integer.parseInt(statId);
          // Blank values are stored as the literal text null.
          if (StringUtils.isBlank(value)) {
            value = "null";
          }

          StatisticDef def = defs.get(def_id);
          // Groups are written one at a time in HashMap order, so groups handled before this
          // failure stay written.
          if (def == null) {
            throw new RuntimeException("invalid StatisticDef id: " + def_id);
          }
          StatisticValue sv = new StatisticValue(def, value);
          StatisticCheck.checkStatisticValue(sv);
          statVals.add(sv);
        }

        if (partitionSpec == null) {
          //update table
          StatisticUtils.updateStatsVals(table, statVals);
        } else {
          //update partition
          StatisticUtils.updateStatsVals(table, getPartSpecStr(partitionSpec), statVals);
        }
      }
      LOG.info("finish saveCounterResult");
    } catch (Exception e) {
      // The same exception is rethrown after printing its stack trace.
      e.printStackTrace();
      throw e;
    }
  }

  // Assume the partition field values not contain / and =
  public static String getPartSpecStr(com.aliyun.odps.PartitionSpec spec) {
    StringBuilder sb = new StringBuilder();

    for (String k : spec.keys()) {
      sb.append(k).append("=").append(spec.get(k)).append("/");
    }

    // Drops the trailing slash; a spec with no keys makes this substring(0, -1), which throws.
    return sb.substring(0, sb.length() - 1);
  }
}
