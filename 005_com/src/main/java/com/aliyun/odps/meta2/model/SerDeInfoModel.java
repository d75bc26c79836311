/*
 * Mutable serialization settings: a name, a serialization library and a parameter map, filled by
 * setters and read through the SerDeInfo interface. It reports no resources.
 */
package com.aliyun.odps.meta2.model;

import com.aliyun.odps.compiler.meta.ResourceReference;
import com.aliyun.odps.compiler.meta.SerDeInfo;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SerDeInfoModel implements SerDeInfo {
  private String name;
  private String serializationLib;
  /**
   * Starts as an empty HashMap, so getParameters is non-null until setParameters stores the
   * caller's map. That map is kept as given, without a copy, and may be null.
   */
  private Map<String, String> parameters = Maps.newHashMap();

  public void setName(String name) {
    this.name = name;
  }

  public void setSerializationLib(String serializationLib) {
    this.serializationLib = serializationLib;
  }

  public void setParameters(Map<String, String> parameters) {
    this.parameters = parameters;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getSerializationLib() {
    return serializationLib;
  }

  @Override
  public Map<String, String> getParameters() {
    return parameters;
  }

  @Override
  public List<ResourceReference> getResources() {
    // Always an immutable empty list, so any attempt to add to it throws
    // UnsupportedOperationException.
    return Collections.emptyList();
  }
}
