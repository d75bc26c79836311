/*
 * Holds a serializer's name, library, resources and parameters exactly as passed in; each getter
 * returns the very list or map given to the constructor, so later changes to it show through.
 */
package com.aliyun.odps.compiler.meta;

import java.util.List;
import java.util.Map;

/**
 * Serializer settings of a table as declared by DDL.
 */
public class DdlSerDeInfo implements SerDeInfo {

  private final String name;
  private final String serializationLib;
  private final List<ResourceReference> resources;
  private final Map<String, String> parameters;

  /**
   * Any argument may be null; FileSystemTable's default serializer passes null for all but the
   * parameter map.
   */
  public DdlSerDeInfo(String name, String serializationLib, List<ResourceReference> resources,
                      Map<String, String> parameters) {
    this.name = name;
    this.serializationLib = serializationLib;
    this.resources = resources;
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
    return resources;
  }
}
