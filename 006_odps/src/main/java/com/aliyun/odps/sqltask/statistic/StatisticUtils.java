/*
 * Holds the registry of eight supported statistics by name. It reads a table's statistic
 * definitions from its de_stat_def parameter, which is expected as {"defs":[...]}. It also writes
 * computed values back through updateUserStatValue. The value list is encoded as a JSON array
 * string, placed under de_stat_val next to last_stat_time in epoch seconds. StatisticCmdService
 * calls getMapStatsDefs and updateStatsVals in that order for each table or partition it saves.
 */
package com.aliyun.odps.sqltask.statistic;

import com.aliyun.odps.compiler.meta.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatisticUtils {

  // define all supported statistic class
  private static final Map<String, Statistic> name_statistics = new HashMap<String, Statistic>();

  static {
    Statistic stat;

    stat = new Statistic("table_count", "count", "1", null, "bigint", "1");
    name_statistics.put(stat.getName(), stat);

    stat = new Statistic("null_value", "count",
        "case when %expr% is null then 1 else null end", "column", "bigint", "1");
    name_statistics.put(stat.getName(), stat);

    stat = new Statistic("expression_condition", "count",
        "case when %expr% then 1 else null end", null, "bigint", "1");
    name_statistics.put(stat.getName(), stat);

    stat = new Statistic("column_sum", "sum", null, "digital_column", null, "1");
    name_statistics.put(stat.getName(), stat);

    stat = new Statistic("column_max", "max", null, "digital_date_column", null, "1");
    name_statistics.put(stat.getName(), stat);

    stat = new Statistic("column_min", "min", null, "digital_date_column", null, "1");
    name_statistics.put(stat.getName(), stat);

    stat = new Statistic("distinct_value", "count", "distinct %expr%", null, "bigint", "0");
    name_statistics.put(stat.getName(), stat);

    stat = new Statistic("topk", "topk", "cast(%expr% as string)", "column", "string", "1");
    name_statistics.put(stat.getName(), stat);
  }

  /**
   * Matches without regard to case and surrounding spaces, so " TopK " finds topk. Null or unknown
   * names throw, with the name as given in the message.
   */
  public static Statistic getStatistic(String name) {
    if (name == null || !name_statistics.containsKey(name.trim().toLowerCase())) {
      throw new RuntimeException(String.format("invalid statistic: %s", name));
    }
    name = name.trim().toLowerCase();
    return name_statistics.get(name);
  }

  /**
   * A blank or absent parameter yields an empty list. Entries missing required fields are skipped.
   * Malformed JSON becomes a RuntimeException. An unknown statistic name throws from getStatistic
   * without being wrapped.
   */
  public static List<StatisticDef> getStatsDefs(Table table) {
    String s = table.getParameters().get("de_stat_def");
    List<StatisticDef> defs = new ArrayList<StatisticDef>();

    if (StringUtils.isBlank(s)) {
      return defs;
    }

    try {
      JSONObject obj = new JSONObject(s);
      JSONArray array = obj.getJSONArray("defs");

      for (int i = 0; i < array.length(); i++) {
        StatisticDef def = jsonToDef(array.getJSONObject(i));
        if (def != null) {
          defs.add(def);
        }
      }
    } catch (JSONException e) {
      throw new RuntimeException("Table [" + table.getName()
          + "] Can't convert statisitc defs from json : " + e.getMessage());
    }

    return defs;
  }

  /**
   * If two definitions share an id, the later one in the array wins.
   */
  public static Map<Integer, StatisticDef> getMapStatsDefs(Table table) {
    List<StatisticDef> defs = getStatsDefs(table);
    Map<Integer, StatisticDef> map = new HashMap<Integer, StatisticDef>();
    for (StatisticDef def : defs) {
      map.put(def.getId(), def);
    }
    return map;
  }

  /**
   * Requires id, name and expr; fil is optional. Example: {"id":3,"name":"topk","expr":"c1"} gives
   * definition 3 of kind topk on c1 with no filter.
   */
  static StatisticDef jsonToDef(JSONObject jsonObj) throws JSONException {
    if (!jsonObj.has("id") || !jsonObj.has("name") || !jsonObj.has("expr")) {
      return null;
    }

    int id = jsonObj.getInt("id");
    Statistic statistic = getStatistic(jsonObj.getString("name"));
    String expr = jsonObj.getString("expr");
    String filExpr = null;
    if (jsonObj.has("fil")) {
      filExpr = jsonObj.getString("fil");
    }

    return new StatisticDef(id, statistic, expr, filExpr);
  }


  static JSONObject toJson(StatisticValue val) throws JSONException {
    JSONObject jsonObj = new JSONObject();
    jsonObj.put("def_id", val.getStatisticDef().getId());
    jsonObj.put("value", val.getValue());
    return jsonObj;
  }

  static String toJson(List<StatisticValue> vals) throws JSONException {
    JSONArray array = new JSONArray();
    for (StatisticValue val : vals) {
      array.put(toJson(val));
    }
    return array.toString();
  }

  public static void updateStatsVals(Table table, List<StatisticValue> vals) {
    try {
      // The array is put into the outer object as a string, so de_stat_val holds JSON text inside
      // JSON.
      String propVal = toJson(vals);

      JSONObject statContent = new JSONObject();
      statContent.put("de_stat_val", propVal);
      statContent.put("last_stat_time", System.currentTimeMillis() / 1000);
      // Passes null as the partition name for the table-level update.
      table.updateUserStatValue(null, statContent.toString());
    } catch (JSONException e) {
      throw new RuntimeException("Table [" + table.getName()
          + "] Can't convert statisitc values to json: " + e.getMessage());
    }
  }

  public static void updateStatsVals(Table table, String  partitionName, List<StatisticValue> vals) {
    try {
      String propVal = toJson(vals);

      JSONObject statContent = new JSONObject();
      statContent.put("de_stat_val", propVal);
      statContent.put("last_stat_time", System.currentTimeMillis() / 1000);
      // partitionName is expected in the k=v/k=v form built by getPartSpecStr.
      table.updateUserStatValue(partitionName, statContent.toString());
    } catch (JSONException e) {
      throw new RuntimeException("Table [" + table.getName()
          + "] Can't convert statisitc values to json: " + e.getMessage());
    }
  }

}
