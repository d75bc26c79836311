/*
 * Stand-in for the maker's feature generation library (a native library behind this class, absent): generates the
 * features that fg.json lists from one input record whose columns are the FG inputs ("group__name", or the sequence
 * column's name). Kinds: id_feature (the value as is, multiple values kept with \u001D), raw_feature (the value as a
 * number), combo_feature (every combination of its inputs' values joined by '_'), and sequence entries (element k of
 * the sequence column, split by sequence_delim, gives sub feature "seq_k_fea" from its attribute "fea", attributes
 * split by attribute_delim, default '#', as key:value). Output: "name\003value" items joined by \002; a feature
 * whose inputs are all empty is left out.
 */
package com.taobao.gen_feature;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.odps.Column;
import com.aliyun.odps.data.Record;

public class FeatureGenerator {

  static final String FEATURE_SEP = "\002";
  static final String KV_SEP = "\003";
  static final String MULTI_VAL_SEP = "\u001D";

  private final JSONArray features;

  public FeatureGenerator(String fgJsonPath, Column[] cols) {
    try {
      String text = new String(Files.readAllBytes(Paths.get(fgJsonPath)), StandardCharsets.UTF_8);
      JSONObject conf = JSON.parseObject(text);
      features = conf.getJSONArray("features");
      if (features == null) {
        throw new IllegalArgumentException("fg.json has no features: " + fgJsonPath);
      }
    } catch (IOException e) {
      throw new IllegalArgumentException("cannot read fg.json " + fgJsonPath + ": " + e.getMessage(), e);
    }
    for (int i = 0; i < features.size(); i++) {
      JSONObject f = features.getJSONObject(i);
      String type = f.getString("feature_type");
      if (f.getString("feature_name") != null && !Arrays.asList("id_feature", "raw_feature", "combo_feature")
          .contains(type)) {
        throw new IllegalArgumentException("unsupported feature_type " + type + " of " + f.getString("feature_name"));
      }
    }
  }

  /** The FG input column of an expression "group:name". */
  static String inputColumn(String expression) {
    return expression.replace(":", "__");
  }

  static List<String> expressions(JSONObject feature) {
    List<String> list = new ArrayList<>();
    Object e = feature.get("expression");
    if (e instanceof JSONArray) {
      for (int i = 0; i < ((JSONArray) e).size(); i++) {
        list.add(((JSONArray) e).getString(i));
      }
    } else if (e instanceof List) {
      for (Object o : (List<?>) e) {
        list.add(String.valueOf(o));
      }
    } else if (e != null) {
      list.add(e.toString());
    }
    return list;
  }

  private static String value(Record record, String column) {
    for (int i = 0; i < record.getColumnCount(); i++) {
      if (record.getColumns()[i].getName().equals(column)) {
        Object v = record.get(i);
        return v == null || v.toString().isEmpty() ? null : v.toString();
      }
    }
    return null;
  }

  public String genFeatureStr(Record record) {
    List<String> out = new ArrayList<>();
    for (int i = 0; i < features.size(); i++) {
      JSONObject f = features.getJSONObject(i);
      String name = f.getString("feature_name");
      if (name != null) {
        String v = generate(f, record);
        if (v != null) {
          out.add(name + KV_SEP + v);
        }
      } else if (f.getString("sequence_name") != null) {
        generateSequence(f, record, out);
      }
    }
    return String.join(FEATURE_SEP, out);
  }

  private String generate(JSONObject f, Record record) {
    List<String> exprs = expressions(f);
    String type = f.getString("feature_type");
    if ("combo_feature".equals(type)) {
      List<String> combos = null;
      for (String expr : exprs) {
        String v = value(record, inputColumn(expr));
        if (v == null) {
          return null;
        }
        List<String> next = new ArrayList<>();
        for (String part : v.split(MULTI_VAL_SEP)) {
          if (combos == null) {
            next.add(part);
          } else {
            for (String c : combos) {
              next.add(c + "_" + part);
            }
          }
        }
        combos = next;
      }
      return combos == null ? null : String.join(MULTI_VAL_SEP, combos);
    }
    String v = exprs.isEmpty() ? null : value(record, inputColumn(exprs.get(0)));
    if (v == null) {
      return null;
    }
    if ("raw_feature".equals(type)) {
      List<String> nums = new ArrayList<>();
      for (String part : v.split(MULTI_VAL_SEP)) {
        nums.add(String.valueOf(Double.parseDouble(part.trim())));
      }
      return String.join(MULTI_VAL_SEP, nums);
    }
    return v;
  }

  private void generateSequence(JSONObject f, Record record, List<String> out) {
    String seqName = f.getString("sequence_name");
    String column = f.getString("sequence_column") != null ? f.getString("sequence_column") : seqName;
    String delim = f.getString("sequence_delim") != null ? f.getString("sequence_delim") : ";";
    String attrDelim = f.getString("attribute_delim") != null ? f.getString("attribute_delim") : "#";
    Integer length = f.getInteger("sequence_length");
    String v = value(record, column);
    if (v == null) {
      return;
    }
    String[] elements = v.split(java.util.regex.Pattern.quote(delim));
    JSONArray subs = f.getJSONArray("features");
    int n = length == null ? elements.length : Math.min(length, elements.length);
    for (int k = 0; k < n; k++) {
      for (int j = 0; j < subs.size(); j++) {
        JSONObject sub = subs.getJSONObject(j);
        List<String> exprs = expressions(sub);
        String expr = exprs.isEmpty() ? sub.getString("feature_name") : exprs.get(0);
        String attr = expr.substring(expr.indexOf(':') + 1);
        for (String kv : elements[k].split(java.util.regex.Pattern.quote(attrDelim))) {
          int p = kv.indexOf(':');
          if (p > 0 && kv.substring(0, p).equals(attr)) {
            out.add(seqName + "_" + k + "_" + sub.getString("feature_name") + KV_SEP + kv.substring(p + 1));
          }
        }
      }
    }
  }

  /** The features as a JSON array of {feature_name, feature_type, type, inputs} or sequence configs. */
  public String getFeatureDependency() {
    JSONArray deps = new JSONArray();
    for (int i = 0; i < features.size(); i++) {
      JSONObject f = features.getJSONObject(i);
      JSONObject dep = new JSONObject(true);
      if (f.getString("sequence_name") != null) {
        dep.put("type", "sequence");
        dep.put("feature_name", f.getString("sequence_name"));
        for (String key : Arrays.asList("sequence_name", "sequence_column", "sequence_delim", "attribute_delim",
            "sequence_table", "sequence_pk")) {
          dep.put(key, f.getString(key));
        }
        dep.put("sequence_length", f.getInteger("sequence_length") == null ? null
            : String.valueOf(f.getInteger("sequence_length")));
        JSONArray subs = new JSONArray();
        for (int j = 0; j < f.getJSONArray("features").size(); j++) {
          subs.add(dependency(f.getJSONArray("features").getJSONObject(j)));
        }
        dep.put("sub_feature_configs", subs);
      } else {
        dep = dependency(f);
      }
      deps.add(dep);
    }
    return deps.toJSONString();
  }

  private static JSONObject dependency(JSONObject f) {
    JSONObject dep = new JSONObject(true);
    dep.put("feature_name", f.getString("feature_name"));
    dep.put("feature_type", f.getString("feature_type"));
    dep.put("type", f.getString("feature_type"));
    JSONArray inputs = new JSONArray();
    for (String expr : expressions(f)) {
      JSONObject input = new JSONObject(true);
      int p = expr.indexOf(':');
      input.put("group", p < 0 ? "" : expr.substring(0, p));
      input.put("name", expr.substring(p + 1));
      inputs.add(input);
    }
    dep.put("inputs", inputs);
    return dep;
  }
}
