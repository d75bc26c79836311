package com.aliyun.odps.sqltask.project;

import java.util.HashMap;
import java.util.Map;

/**
 * The extended meta of a project: its settings by catalog (SQL_SETTING, COMMON, SANDBOX_SETTING,
 * ISOLATION_SETTING, ENCRYPTION_SETTING ...).
 */
public class ProjectExtendedMeta extends HashMap<String, Map<String, String>> {

  /** The settings of one catalog; empty when the project has none. */
  public Map<String, String> getSetting(String catalog) {
    Map<String, String> settings = get(catalog);
    // A missing catalog gives a new empty map on each call, so entries put into it are not kept in
    // this meta.
    return settings == null ? new HashMap<>() : settings;
  }
}
