/*
 * Loads build information once per process from two global flags holding JSON objects and renders
 * it as a readable version report. The single instance is created lazily by getInstance, and its
 * constructor reads DependencyProvider's global flags, so those flags must be available before the
 * first call. Framework and SQL task info are kept as separate string maps.
 */
package com.aliyun.odps.sqltask;

import com.aliyun.odps.sqltask.dependency.DependencyProvider;
import com.aliyun.odps.sqltask.dependency.GlobalFlag;
import com.google.gson.reflect.TypeToken;

import java.util.LinkedHashMap;
import java.util.Map;

public class BuildInfoLoader {
  private static BuildInfoLoader instance = null;
  private Map<String, String> sqlBuildInfo;
  private Map<String, String> frameworkBuildInfo;
  
  private BuildInfoLoader() {
    GlobalFlag globalFlag = DependencyProvider.getDependencyFactory().getGlobalFlag();
    try {
      String odps_framework_version = globalFlag.getStringValue("odps_framework_version");
      frameworkBuildInfo = JsonHelper
              .create()
              .fromJson(odps_framework_version,
                      new TypeToken<Map<String, String>>() {
                      }.getType());
    } catch (Exception e) {
      // A failed framework read leaves an empty map, which makes getBuildInfoString omit that
      // section.
      frameworkBuildInfo = new LinkedHashMap<String, String>();
    }

    // Assigned first so that, when parsing throws, the catch below has a map in which to record
    // the failure.
    sqlBuildInfo = new LinkedHashMap<String, String>();
    try {
      String odps_sql_version = globalFlag.getStringValue("odps_taskserver_version");
      sqlBuildInfo = JsonHelper
          .create()
          .fromJson(odps_sql_version,
              new TypeToken<Map<String, String>>() {
              }.getType());
    } catch (Exception e) {
      sqlBuildInfo.put("exception", OdpsSqlTaskException.getStackTraceString(e));
    }
  }
  
  public static BuildInfoLoader getInstance() {
    if (instance == null) {
      synchronized (BuildInfoLoader.class) {
        if (instance == null) {
          instance = new BuildInfoLoader();
        }
      }
    }
    return instance;
  }
  
  public Map<String, String> getSqlBuildInfo() {
    return sqlBuildInfo;
  }
  
  /**
   * Each section is written only when its map has entries; for example, key k with value v becomes
   * the line "  k: v ". The blank separator line is always present, so the result is never empty.
   */
  public String getBuildInfoString() {
    StringBuilder ret = new StringBuilder();
    if( !frameworkBuildInfo.isEmpty() ) {
      ret.append("Framework version:\n");
      for (Map.Entry<String, String> it : frameworkBuildInfo.entrySet()) {
        ret.append("  " ).append( it.getKey() ).append(": ").append(it.getValue()).append(" \n");
      }
    }

    ret.append("\n");

    if (!sqlBuildInfo.isEmpty()) {
      ret.append("SQLTask version:\n");
      for (Map.Entry<String, String> it : sqlBuildInfo.entrySet()) {
        ret.append("  " ).append( it.getKey() ).append(": ").append(it.getValue()).append(" \n");
      }
    }
    
    return ret.toString();
  }
}
