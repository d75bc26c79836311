package com.aliyun.odps.optimizer;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.lang.reflect.Type;
import java.util.Map;

/**
 * JSON form of the logical statistics map (combined column names to serialized column stats)
 * that the optimizer writes into a table sink's parameters and the SQL task reads back.
 */
public class GsonUtils {

  private static final Gson GSON = new Gson();
  /**
   * The full type keeps the byte[] values as arrays on the way back. Gson writes them as number
   * arrays such as [1,-2,3].
   */
  private static final Type STAT_MAP = new TypeToken<Map<String, byte[]>>() {}.getType();

  public static String toJson(Map<String, byte[]> stats) {
    return GSON.toJson(stats, STAT_MAP);
  }

  public static Map<String, byte[]> fromJson(String json) {
    return GSON.fromJson(json, STAT_MAP);
  }
}
