/*
 * Parses, builds and escapes partition names. split is the single parser: every String-based
 * method goes through it, so they all share its rules on blank input and malformed pairs. Escaping
 * is applied to each key and value separately, so the "/" and "=" separators stay literal, while
 * the same characters inside a key or value become %2F and %3D.
 */
package com.aliyun.odps.meta.util;

import alsario.odps.PartitionSpecProtos;
import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.meta2.util.MetaUtil;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.BitSet;
import java.util.List;
import java.util.Map;

/**
 * Partition names as the metastore keeps them: "key=value" pairs joined by "/", e.g.
 * "ds=20200101/hr=01". Escaped names have the characters that can't stand in a path written as
 * "%XX".
 */
public class PartitionUtils {
  /**
   * A table over ASCII codes 0 to 127 that marks the control characters, DEL and the listed
   * punctuation for escaping.
   */
  private static final BitSet CHARS_TO_ESCAPE = new BitSet(128);

  static {
    for (char c = 0; c < ' '; c++) {
      CHARS_TO_ESCAPE.set(c);
    }
    for (char c : "\u007F\"#%'*/:=?\\{[]^".toCharArray()) {
      CHARS_TO_ESCAPE.set(c);
    }
  }

  public static String escapePathName(String path) {
    if (path == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    for (char c : path.toCharArray()) {
      // size() limits the lookup to the table's bits, so characters above ASCII pass through
      // unescaped.
      if (c < CHARS_TO_ESCAPE.size() && CHARS_TO_ESCAPE.get(c)) {
        // Writes two uppercase hex digits. For example, '/' becomes "%2F" and ':' becomes "%3A".
        sb.append('%').append(String.format("%1$02X", (int) c));
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  public static String unescapePathName(String path) {
    if (path == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < path.length(); i++) {
      char c = path.charAt(i);
      // Decoding needs two characters after the '%'. A '%' near the end, or one followed by
      // non-hex text, is kept as is. For example, "a%2Fb" gives "a/b", while "50%" and "%zz" stay
      // unchanged.
      if (c == '%' && i + 2 < path.length()) {
        try {
          sb.append((char) Integer.parseInt(path.substring(i + 1, i + 3), 16));
          // Skips the two digits just decoded, and the continue keeps the '%' itself from being
          // appended.
          i += 2;
          continue;
        } catch (NumberFormatException e) {
          // not an escape: keep the '%'
        }
      }
      sb.append(c);
    }
    return sb.toString();
  }

  /**
   * [key, value] pairs of a partition name, in order.
   */
  public static List<String[]> split(String partSpecStr) {
    List<String[]> parts = Lists.newArrayList();
    // Null or blank input gives an empty list. As a result, getSpecMap and getValues return empty
    // collections, and getPartitionSpec returns an empty spec.
    if (partSpecStr == null || partSpecStr.trim().isEmpty()) {
      return parts;
    }
    for (String pc : partSpecStr.split("/")) {
      int eq = pc.indexOf('=');
      // A piece with no '=' or with an empty key is rejected, and so is an empty piece such as the
      // one between the slashes in "a=1//b=2". Only the first '=' splits, so "k=a=b" gives key "k"
      // and value "a=b". Keys and values are trimmed.
      if (eq <= 0) {
        throw new IllegalArgumentException("Invalid partition spec: " + partSpecStr);
      }
      parts.add(new String[]{pc.substring(0, eq).trim(), pc.substring(eq + 1).trim()});
    }
    return parts;
  }

  public static PartitionSpec getPartitionSpec(String partSpecStr) {
    PartitionSpec spec = new PartitionSpec();
    for (String[] pt : split(partSpecStr)) {
      spec.set(pt[0], pt[1]);
    }
    return spec;
  }

  public static PartitionSpec getPartitionSpec(Map<String, String> partSpec) {
    PartitionSpec spec = new PartitionSpec();
    partSpec.forEach(spec::set);
    return spec;
  }

  /**
   * "k1=v1/k2=v2", or null for a null or empty spec.
   */
  public static String getPartSpecStr(PartitionSpec spec) {
    // Returns null rather than an empty string, so escapePartSpec also returns null for an empty
    // spec.
    if (spec == null || spec.isEmpty()) {
      return null;
    }
    List<String> parts = Lists.newArrayList();
    for (String key : spec.keys()) {
      parts.add(key + "=" + spec.get(key));
    }
    return String.join("/", parts);
  }

  /**
   * "k1=v1/k2=v2" of a plan's partition items, or null when there are none.
   */
  public static String getPartitionSpecString(List<PartitionSpecProtos.PartitionSpec.Items> items) {
    if (items == null || items.isEmpty()) {
      return null;
    }
    List<String> parts = Lists.newArrayList();
    for (PartitionSpecProtos.PartitionSpec.Items item : items) {
      parts.add(item.getKey() + "=" + item.getValue().getString());
    }
    return String.join("/", parts);
  }

  public static Map<String, String> getSpecMap(String partSpecStr) {
    // A LinkedHashMap keeps the keys in name order. A repeated key keeps its first position but
    // takes its last value: "a=1/b=2/a=3" gives {a=3, b=2}.
    Map<String, String> map = Maps.newLinkedHashMap();
    for (String[] pt : split(partSpecStr)) {
      map.put(pt[0], pt[1]);
    }
    return map;
  }

  public static List<String> getValues(String partSpecStr) {
    List<String> values = Lists.newArrayList();
    for (String[] pt : split(partSpecStr)) {
      values.add(pt[1]);
    }
    return values;
  }

  public static String escapePartName(String partSpecStr) {
    // A null name stays null. A blank name becomes the empty string, because split yields no pairs
    // to join.
    if (partSpecStr == null) {
      return null;
    }
    List<String> parts = Lists.newArrayList();
    for (String[] pt : split(partSpecStr)) {
      parts.add(escapePathName(pt[0]) + "=" + escapePathName(pt[1]));
    }
    return String.join("/", parts);
  }

  public static String unescapePartName(String partName) {
    if (partName == null) {
      return null;
    }
    List<String> parts = Lists.newArrayList();
    for (String[] pt : split(partName)) {
      parts.add(unescapePathName(pt[0]) + "=" + unescapePathName(pt[1]));
    }
    return String.join("/", parts);
  }

  public static List<String> escapePartNames(List<String> partSpecStrs) {
    List<String> names = Lists.newArrayList();
    // Keeps the order and size of the input list. Null entries come out as null.
    for (String s : partSpecStrs) {
      names.add(escapePartName(s));
    }
    return names;
  }

  public static List<String> unescapePartNames(List<String> partNames) {
    List<String> names = Lists.newArrayList();
    for (String s : partNames) {
      names.add(unescapePartName(s));
    }
    return names;
  }

  public static String escapePartSpec(PartitionSpec spec) {
    return escapePartName(getPartSpecStr(spec));
  }

  public static boolean isExstore(Partition partition) {
    // Missing parameters, or a missing flag, count as false. Only a value that parses as "true"
    // (in any case) marks the partition as exstore.
    return partition.getParameters() != null
        && Boolean.parseBoolean(partition.getParameters().getOrDefault(MetaUtil.IS_EXSTORE, "false"));
  }
}
