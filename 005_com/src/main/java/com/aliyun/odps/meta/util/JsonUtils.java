/*
 * Converts metadata values to and from JSON with one shared Gson instance. A null input gives a
 * null output in both directions, instead of the text "null".
 */
package com.aliyun.odps.meta.util;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * JSON form of metadata values (Gson); null stays null.
 */
public class JsonUtils {
  private static final Gson GSON = new Gson();

  /**
   * The explicit Type keeps generic arguments, such as the element type of a List<String>, which
   * obj.getClass() would lose.
   */
  public static String toJson(Object obj, Type type) {
    return obj == null ? null : GSON.toJson(obj, type);
  }

  public static <T> T fromJson(String json, Class<T> clz) {
    return json == null ? null : GSON.fromJson(json, clz);
  }

  public static <T> T fromJson(String json, Type type) {
    return json == null ? null : GSON.fromJson(json, type);
  }
}
