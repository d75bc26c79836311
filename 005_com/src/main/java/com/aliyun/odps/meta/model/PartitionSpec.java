/*
 * Holds a partition spec parsed from a spec string and stores its pairs in the inherited key/value
 * map. Equality and hashing both rest on the inherited toString() text.
 */
package com.aliyun.odps.meta.model;

import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta.util.PartitionUtils;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class PartitionSpec extends com.aliyun.odps.PartitionSpec {

  transient String partitionSpecString = null;
  transient Integer code;

  private PartitionSpec(String partSpecStr) {
    partitionSpecString = partSpecStr;
    // Each element from PartitionUtils.split is a key/value pair, set in the order returned.
    for (String[] pt : PartitionUtils.split(partSpecStr)) {
      set(pt[0], pt[1]);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof PartitionSpec) {
      PartitionSpec ps = (PartitionSpec) o;
      return ps.toString().equals(toString());
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    // The hash is cached on first use, so values set afterwards do not change it.
    if (code == null) {
      code = toString().hashCode();
    }
    return code;
  }

  /**
   * Takes the text after '=' in each '/'-separated piece, e.g. "a=1/b=2" gives [1, 2]; a piece
   * without '=' throws ArrayIndexOutOfBoundsException.
   */
  public static List<String> getValues(String partSpecStr) {
    List<String> values = Lists.newArrayList();
    for (String pc : StringUtils.split(partSpecStr, "/")) {
      values.add(StringUtils.split(pc, "=")[1]);
    }
    return values;
  }

  public Object getUnescapedVal(String unescapedKey) {
    Object val = super.get(unescapedKey);
    if (!(val instanceof String)) {
      throw new MetaException("It's not a String value");
    }
    return PartitionUtils.unescapePartName((String) val);
  }

  @Override
  public Set<String> keys() {
    return super.keys();
  }

  /**
   * True when spec has an equal value for every key of this spec; an empty spec includes any
   * other.
   */
  public boolean includes(PartitionSpec spec) {
    for (String k : super.keys()) {
      if (!super.get(k).equals(spec.get(k))) {
        return false;
      }
    }
    return true;
  }

  static public PartitionSpec create(com.aliyun.odps.PartitionSpec spec){
    return create(PartitionUtils.getPartSpecStr(spec));
  }

  static public PartitionSpec create(String partSpecStr) {
    return new PartitionSpec(partSpecStr);
  }
}
