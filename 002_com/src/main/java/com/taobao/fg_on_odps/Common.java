package com.taobao.fg_on_odps;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reading of fg.json and the FG input/output formats shared by {@link EasyRecFGMapper} and
 * {@link Test}. Features in the FeatureGenerator output are "name\003value" items joined by
 * "\002"; the normalised output lists every configured feature in fg.json order the same way,
 * missing ones with their default value.
 */
public class Common {

  /**
   * Separates one "name\003value" item from the next in both the FeatureGenerator output and the
   * normalised output.
   */
  private static final String FEATURE_SEP = "\002";
  private static final String KV_SEP = "\003";
  /**
   * The FG's separator between the items of one multi-value input; buildInput rewrites the
   * caller's multiSep to it.
   */
  private static final String MULTI_VAL_SEP = "\u001D";

  public static JSONObject readFgConfig(String fgPath) throws IOException {
    return JSON.parseObject(new String(Files.readAllBytes(Paths.get(fgPath)), StandardCharsets.UTF_8));
  }

  /**
   * An expression is a single input or, as for a combo feature, a list of them; a feature without
   * one gives an empty list.
   */
  private static List<String> expressions(JSONObject feature) {
    List<String> list = new ArrayList<String>();
    Object e = feature.get("expression");
    if (e instanceof List) {
      for (Object o : (List<?>) e) {
        list.add(String.valueOf(o));
      }
    } else if (e != null) {
      list.add(e.toString());
    }
    return list;
  }

  /**
   * Adds the inputs "group:name" of every feature to inputSet, and "sequence:column" for each
   * sequence; with a group given, only that group's inputs.
   */
  public static void getGroupInput(String fgPath, Set<String> inputSet, String group) throws IOException {
    JSONArray features = readFgConfig(fgPath).getJSONArray("features");
    for (int i = 0; i < features.size(); i++) {
      JSONObject feature = features.getJSONObject(i);
      List<String> inputs = new ArrayList<String>();
      // A feature with neither feature_name nor sequence_name adds no input.
      if (feature.getString("feature_name") != null) {
        inputs.addAll(expressions(feature));
      } else if (feature.getString("sequence_name") != null) {
        String column = feature.getString("sequence_column");
        inputs.add("sequence:" + (column != null ? column : feature.getString("sequence_name")));
      }
      for (String input : inputs) {
        // Matching on group + ":" keeps group "user" from taking the inputs of a group such as
        // "user2".
        if (group == null || input.startsWith(group + ":")) {
          inputSet.add(input);
        }
      }
    }
  }

  /** The input columns copied unchanged to the output ("reserves" of fg.json). */
  public static void getReserveColNames(String fgPath, List<String> reserveColNames) throws IOException {
    JSONArray reserves = readFgConfig(fgPath).getJSONArray("reserves");
    if (reserves != null) {
      for (int i = 0; i < reserves.size(); i++) {
        reserveColNames.add(reserves.getString(i));
      }
    }
  }

  /** The default_value of each feature that has one, by feature name. */
  public static void getDefaultResult(String fgPath, Map<String, String> defaultFeaMap) throws IOException {
    JSONArray features = readFgConfig(fgPath).getJSONArray("features");
    for (int i = 0; i < features.size(); i++) {
      JSONObject feature = features.getJSONObject(i);
      // A feature without default_value is not put in the map, so NormOutput leaves it out when
      // the FG gives no value.
      if (feature.getString("feature_name") != null && feature.getString("default_value") != null) {
        defaultFeaMap.put(feature.getString("feature_name"), feature.getString("default_value"));
      }
    }
  }

  /**
   * Splits a sparse feature string "k1:v1{sep}k2:v2" of a group into FG inputs "group__k"; values
   * holding several items separated by multiSep get the FG's multi-value separator.
   */
  public static void buildInput(String raw, String group, Map<String, String> fgInMap, String separator,
      String multiSep) {
    if (raw == null || raw.isEmpty()) {
      return;
    }
    // The separator is quoted so it is taken literally, even for "|" or ".".
    for (String kv : raw.split(java.util.regex.Pattern.quote(separator))) {
      int p = kv.indexOf(':');
      // Skips items without a colon, with an empty key (":5") or with an empty value ("k:"). The
      // split is at the first colon, so "age:20" in group "user" becomes "user__age" = "20".
      if (p <= 0 || p == kv.length() - 1) {
        continue;
      }
      String value = kv.substring(p + 1);
      if (multiSep != null && !multiSep.equals(MULTI_VAL_SEP)) {
        value = value.replace(multiSep, MULTI_VAL_SEP);
      }
      fgInMap.put(group + "__" + kv.substring(0, p), value);
    }
  }

  /**
   * Orders the FeatureGenerator output by the configured feature names: a sequence's sub feature
   * values ("seq_k_fea") are joined into their father feature ("seq__fea") with the sequence's
   * delimiter, and a feature the FG did not give gets its default value, or is left out.
   */
  public static String NormOutput(String fgOut, List<String> featureNames, Map<String, String> defaultFeaMap,
      ArrayList<ArrayList<String>> subFeatureToFatherFeature, Map<String, String> subSeqFeatureToSeqDelim) {
    Map<String, String> values = new HashMap<String, String>();
    if (fgOut != null && !fgOut.isEmpty()) {
      // String.split drops trailing empty items, so a trailing "\002" adds nothing.
      for (String item : fgOut.split(FEATURE_SEP)) {
        int p = item.indexOf(KV_SEP);
        // Items with no KV_SEP or an empty name are dropped; "name\003" gives the empty value.
        if (p > 0) {
          values.put(item.substring(0, p), item.substring(p + 1));
        }
      }
    }
    Map<String, String> fathers = new LinkedHashMap<String, String>();
    // Sub values are joined in list order, with ";" when the father has no delimiter. For example,
    // seq_0_fea=a and seq_1_fea=b with delimiter "|" give seq__fea=a|b.
    for (ArrayList<String> pair : subFeatureToFatherFeature) {
      String value = values.get(pair.get(0));
      if (value == null) {
        continue;
      }
      String father = pair.get(1);
      String delim = subSeqFeatureToSeqDelim.get(father);
      fathers.put(father, fathers.containsKey(father)
          ? fathers.get(father) + (delim == null ? ";" : delim) + value : value);
    }
    // A joined father value replaces any value the FG gave under the same name.
    values.putAll(fathers);
    List<String> out = new ArrayList<String>();
    for (String name : featureNames) {
      // The default is used only when the FG gave no entry at all; an empty FG value is kept as it
      // is.
      String value = values.containsKey(name) ? values.get(name) : defaultFeaMap.get(name);
      if (value != null) {
        out.add(name + KV_SEP + value);
      }
    }
    return String.join(FEATURE_SEP, out);
  }
}
