/*
 * A serializable property bag keyed by Text names with Writable values, where removeProperty
 * returns the value it removed.
 */
package com.aliyun.odps.graph.udf;

import com.aliyun.odps.io.Text;
import com.aliyun.odps.io.Writable;

import java.util.Map;
import java.util.Set;

public interface UDFProperties extends Writable {

  Writable getProperty(Text name);

  void setProperty(Text name, Writable value);

  Writable removeProperty(Text name);

  int size();

  Set<Writable> keySet();

  Set<Map.Entry<Writable, Writable>> entrySet();

  void clear();

  boolean isEmpty();
}
