/*
 * Holds a map of string maps, with a two-key lookup that returns null when the outer key is
 * absent, and a JSON factory that returns an empty map for null input.
 */
package com.aliyun.odps.sqltask.project;

import com.aliyun.odps.sqltask.JsonHelper;

import java.util.HashMap;
import java.util.Map;

public class NestStringMap extends HashMap<String, Map<String, String>>{
  public String get(String key1, String key2) {
    if(!containsKey(key1))
      return null;
    Map<String, String> it = get(key1);
    return it.get(key2);
  }

  public static NestStringMap fromJsonString(String str) {
    if (str == null)
      return new NestStringMap();
    return JsonHelper.create().fromJson(str, NestStringMap.class);
  }
}
