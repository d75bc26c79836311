/* Stand-in for the service SDK's key/value job configuration. */
package com.aliyun.odps.conf;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class Configuration implements Iterable<Map.Entry<String, String>> {

  private final Map<String, String> props = new LinkedHashMap<>();

  public Configuration() {
  }

  public Configuration(Configuration other) {
    props.putAll(other.props);
  }

  public String get(String name) {
    return props.get(name);
  }

  public String get(String name, String defaultValue) {
    String v = props.get(name);
    return v == null ? defaultValue : v;
  }

  public void set(String name, String value) {
    if (value == null) {
      props.remove(name);
    } else {
      props.put(name, value);
    }
  }

  public int getInt(String name, int defaultValue) {
    String v = get(name);
    return v == null ? defaultValue : Integer.parseInt(v.trim());
  }

  public void setInt(String name, int value) {
    set(name, Integer.toString(value));
  }

  public long getLong(String name, long defaultValue) {
    String v = get(name);
    return v == null ? defaultValue : Long.parseLong(v.trim());
  }

  public void setLong(String name, long value) {
    set(name, Long.toString(value));
  }

  public float getFloat(String name, float defaultValue) {
    String v = get(name);
    return v == null ? defaultValue : Float.parseFloat(v.trim());
  }

  public boolean getBoolean(String name, boolean defaultValue) {
    String v = get(name);
    return v == null ? defaultValue : Boolean.parseBoolean(v.trim());
  }

  public void setBoolean(String name, boolean value) {
    set(name, Boolean.toString(value));
  }

  public void setClass(String name, Class<?> theClass, Class<?> xface) {
    if (!xface.isAssignableFrom(theClass)) {
      throw new RuntimeException(theClass + " not " + xface.getName());
    }
    set(name, theClass.getName());
  }

  public Class<?> getClass(String name, Class<?> defaultValue) {
    String v = get(name);
    if (v == null) {
      return defaultValue;
    }
    try {
      return Class.forName(v.trim(), true, Thread.currentThread().getContextClassLoader());
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  /** Writes the settings: their count, then each name and value. */
  public void write(DataOutput out) throws IOException {
    out.writeInt(props.size());
    for (Map.Entry<String, String> e : props.entrySet()) {
      for (String text : new String[]{e.getKey(), e.getValue()}) {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
      }
    }
  }

  /** Reads settings written by write, adding them to these. */
  public void readFields(DataInput in) throws IOException {
    for (int n = in.readInt(); n > 0; n--) {
      String[] kv = new String[2];
      for (int i = 0; i < 2; i++) {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        kv[i] = new String(b, StandardCharsets.UTF_8);
      }
      props.put(kv[0], kv[1]);
    }
  }

  public Iterator<Map.Entry<String, String>> iterator() {
    return props.entrySet().iterator();
  }
}
