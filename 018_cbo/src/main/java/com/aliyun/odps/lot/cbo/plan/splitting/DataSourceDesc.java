/*
 * A value created only through create that describes one input location for splitting: its scheme,
 * an optional group such as a partition spec string, the location string and a property map.
 */
package com.aliyun.odps.lot.cbo.plan.splitting;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

public final class DataSourceDesc {

  public enum Scheme {
    DUMMY, PANGU, MEMORY, TABLESTORE, JDBC, JDY, OSS
  }

  /**
   * A shared placeholder with the DUMMY scheme and an empty group and location.
   */
  public static final DataSourceDesc EMPTY =
      new DataSourceDesc(Scheme.DUMMY, "", "", null);

  private Scheme scheme;
  private String group;
  private String uri;
  private ImmutableMap<String, String> properties;

  private DataSourceDesc(Scheme scheme, String group, String uri, ImmutableMap<String, String> properties) {
    this.scheme = scheme;
    this.group = group;
    this.uri = uri;
    // A null map becomes an empty one, so getProperties never returns null.
    this.properties = (properties == null ? ImmutableMap.of() : properties);
  }

  public static DataSourceDesc create(Scheme scheme, String group, String uri, ImmutableMap<String, String> properties) {
    return new DataSourceDesc(scheme, group, uri, properties);
  }

  public Map<String, String> getProperties() {
    return properties;
  }

  public String getGroup() {
    return group;
  }

  public Scheme getSchemeOfLocation() {
    return scheme;
  }

  public String getLocation() {
    return uri;
  }
}
