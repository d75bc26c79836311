/*
 * Decides whether a task runs in an isolation sandbox and, if it does, which isolation package it
 * uses; it also finds the Java home path for a Java version. Settings come from three places: the
 * cached job setting read through ServiceMetaManagerCacheImpl, per-cluster values from
 * ClusterInfo, and per-project settings from ProjectMetaUtil. getIsolationPackageName first asks
 * getIsolationEnable, then picks a group key and maps it to a package through the job setting's
 * "Isolation Group" table. getJavaHome maps a version through the ALIAS entry of JAVA_CONFIG_MAP
 * and then reads that entry's JAVA_HOME.
 */
package com.aliyun.odps.sqltask.project;

import com.aliyun.odps.sqltask.JsonHelper;
import com.aliyun.odps.sqltask.OdpsSqlTaskException;

import java.util.HashMap;
import java.util.Map;

public class SandboxConfig {
  public static final String JAVA_CONFIG = "JAVA_CONFIG_MAP"; // name in key-value table
  public static final String ALIAS_KEY = "ALIAS";
  public static final String JAVA_HOME_KEY = "JAVA_HOME";
  public static final String SANDKING_KEY = "SANDKING_JAR";
  public static final String ISOLATION_KEY = "ISOLATION_ENABLE";
  public static final String ISOLATION_KEY_PREFIX = "ISOLATION_";
  public static final String ISOLATION_KEY_SUFFIX = "_ENABLE";
  // Cluster-wide isolation switch.
  public static final String ODPS_ISOLATION_ENABLE = "odps.isolation.enable";
  // Per task type cluster switch: odps.isolation.<taskType>.enable.
  public static final String ODPS_ISOLATION_PREFIX_ENABLE = "odps.isolation.";
  public static final String ODPS_ISOLATION_SUFFIX_ENABLE = ".enable";
  public static final String ISOLATION_GROUP = "Isolation Group";
  // Isolation group set on the cluster.
  public static final String ISOLATION_CLUSTER_GROUP = "odps.isolation.group";
  // Isolation group set in the project.
  public static final String ODPS_ISOLATION_GROUP = "Group";
  public static final String PACKAGE_NAME = "PACKAGE_NAME";

  /**
   * Returns the empty string when isolation is off, and otherwise the package mapped to the chosen
   * group key. A key with no entry in the group table throws OdpsSqlTaskException, and so does any
   * key when the table itself is absent.
   */
  public static String getIsolationPackageName(
      String clusterName, String taskType, String project, String sessionIsolationEnable) {
    JobSettingMeta jobSettingMeta = ServiceMetaManagerCacheImpl.getInstance().readJobSetting();
    Map<String, String> mIsolationConfigMap = new HashMap<>();
    Map<String, String> isolationGroupMap =
        jobSettingMeta.securityFlags.get(SandboxConfig.ISOLATION_GROUP);
    if (isolationGroupMap != null) {
      mIsolationConfigMap = isolationGroupMap;
    }
    if (!getIsolationEnable(clusterName, taskType, project, sessionIsolationEnable, jobSettingMeta)) {
      return "";
    }
    // Default value "default".
    String key = "default";
    // The cluster's odps.isolation.group replaces "default" only when it is non-empty after
    // trimming. It is lowercased so it matches the lowercased project values below.
    String isolationGroup = ClusterInfo.getSettingsValue(
        clusterName, SandboxConfig.ISOLATION_CLUSTER_GROUP);
    if (isolationGroup != null) {
      isolationGroup = ToLowerCaseString(TrimString(isolationGroup));
      if (!isolationGroup.isEmpty()) {
        key = isolationGroup;
      }
    }

    ProjectExtendedMeta projectExtendedMeta = ProjectMetaUtil.getProjectExtendedMeta(project);
    Map<String, String> sandboxSettings = projectExtendedMeta.getSetting("ISOLATION_SETTING");
    String[] keyVec = new String[0];
    String groupValue = sandboxSettings.get(SandboxConfig.ODPS_ISOLATION_GROUP);
    if (groupValue != null && !groupValue.isEmpty()) {
      // The project's Group value is lowercased and split on commas, so "G1, sql@g2" gives "g1"
      // and " sql@g2"; elements keep their spaces until they are trimmed later.
      keyVec = groupValue.toLowerCase().split(",");
    }
    int i;
    // The first element without "@" is a project-wide group and overrides the cluster group.
    for (i = 0; i < keyVec.length; i++) {
      if (!keyVec[i].contains("@")) {
        key = ToLowerCaseString(TrimString(keyVec[i]));
        break;
      }
    }

    // An element with "@" is task-specific and beats every other choice when its trimmed text
    // contains the task type. With task type "SQL", " sql@g2" contains "sql", so the key becomes
    // the trimmed part after "@", which is "g2". A null task type becomes "", which every string
    // contains, so the first "@" element is taken.
    for (i = 0; i < keyVec.length; i++) {
      if (keyVec[i].contains("@")
          && ToLowerCaseString(TrimString(keyVec[i])).contains(
          ToLowerCaseString(TrimString(taskType == null ? "" : taskType)))) {
        key = ToLowerCaseString(TrimString(SplitString(keyVec[i], "@")[1]));
        break;
      }
    }
    String packageName = mIsolationConfigMap.get(key);
    if (packageName != null) {
      return packageName;
    } else {
      throw new OdpsSqlTaskException("Failed to Get isolation package, key:" + key);
    }
  }

  private static String ToLowerCaseString(String input) {
    if (null == input) {
      return null;
    }
    return input.toLowerCase();
  }

  private static String TrimString(String input) {
    if (input == null) {
      return null;
    }
    return input.trim();
  }

  private static String[] SplitString(String input, String delim) {
    if (input == null) {
      return null;
    }
    return input.split(delim);
  }

  /**
   * A session value of "true" or "all" (any case) enables isolation at once, and so does a project
   * SANDBOX_SETTING of "true". A project "false" does not disable it; the method falls through.
   * After that, each later source that is present overrides the earlier ones: JAVA_CONFIG_MAP
   * ISOLATION_ENABLE, then __COMMON__ ISOLATION_<TYPE>_ENABLE, then cluster odps.isolation.enable,
   * then cluster odps.isolation.<type>.enable. In a present source, any value other than "true"
   * sets false.
   */
  private static boolean getIsolationEnable(String clusterName, String taskTypeStr,
                                            String project, String sessoinIsolationEnable,
                                            JobSettingMeta jobSettingMeta) {
    if ("true".equalsIgnoreCase(sessoinIsolationEnable)
        || "all".equalsIgnoreCase(sessoinIsolationEnable)) {
      return true;
    }
    ProjectExtendedMeta projectExtendedMeta = ProjectMetaUtil.getProjectExtendedMeta(project);
    Map<String, String> sandboxSettings = projectExtendedMeta.getSetting("SANDBOX_SETTING");
    // Read the project's sandbox setting.
    String enableValue = sandboxSettings.get(SandboxConfig.ODPS_ISOLATION_ENABLE);
    if (enableValue != null && "true".equalsIgnoreCase(enableValue)) {
      return true;
    }

    // Read the global configuration of the task type in JOB_SETTING.
    boolean isolationEnbale = false;
    Map<String, String> commonSettings =
        jobSettingMeta.securityFlags.get("__COMMON__");
    // This value is parsed from JAVA_CONFIG_MAP and seeds the result.
    boolean isolationEnable = false;
    if (commonSettings != null) {
      String java_config_map = commonSettings.get(SandboxConfig.JAVA_CONFIG);
      Map<String, String> javaConfigMap;
      if (java_config_map != null) {
        javaConfigMap = JsonHelper.create().fromJson(java_config_map, Map.class);
      } else {
        javaConfigMap = new HashMap<>();
      }
      // The base stays false when the __COMMON__ entry, JAVA_CONFIG_MAP or the ISOLATION_ENABLE
      // key is missing.
      isolationEnable = "true".equalsIgnoreCase(javaConfigMap.get(SandboxConfig.ISOLATION_KEY));
    }
    isolationEnbale = isolationEnable;
    if (taskTypeStr == null) {
      taskTypeStr = "";
    } else {
      taskTypeStr = taskTypeStr.toLowerCase();
    }
    if (!taskTypeStr.isEmpty()) {
      // For task type "Sql" the tag is "ISOLATION_SQL_ENABLE", because the lowercased type is
      // uppercased here.
      String tag = SandboxConfig.ISOLATION_KEY_PREFIX + taskTypeStr.toUpperCase()
          + SandboxConfig.ISOLATION_KEY_SUFFIX;
      if (commonSettings != null) {
        String jobTypeEnable = commonSettings.get(tag);
        if (jobTypeEnable != null) {
          isolationEnbale = "true".equalsIgnoreCase(jobTypeEnable);
        }
      }
    }

    // The cluster-wide setting overrides the job setting.
    String isolationEnableStr = ClusterInfo.getSettingsValue(
        clusterName, SandboxConfig.ODPS_ISOLATION_ENABLE);
    if (isolationEnableStr != null) {
      isolationEnbale = "true".equalsIgnoreCase(isolationEnableStr);
    }

    // The cluster's odps.isolation.<taskType>.enable overrides both.
    if (!taskTypeStr.isEmpty()) {
      // Here the type stays lowercased, so "Sql" gives "odps.isolation.sql.enable".
      String tag = SandboxConfig.ODPS_ISOLATION_PREFIX_ENABLE
          + taskTypeStr + SandboxConfig.ODPS_ISOLATION_SUFFIX_ENABLE;
      isolationEnableStr = ClusterInfo.getSettingsValue(clusterName, tag);
      if (isolationEnableStr != null) {
        isolationEnbale = "true".equalsIgnoreCase(isolationEnableStr);
      }
    }
    return isolationEnbale;
  }

  /**
   * Reads JAVA_CONFIG_MAP from the __COMMON__ job settings as a nested map and maps the version
   * through ALIAS. It returns that entry's JAVA_HOME without a trailing slash. It throws when
   * __COMMON__ is missing or the path is not an absolute local path.
   */
  public static String getJavaHome(String javaVersion) {
    JobSettingMeta jobSettingMeta = ServiceMetaManagerCacheImpl.getInstance().readJobSetting();
    // Get the Java path.
    Map<String, String> common = jobSettingMeta.securityFlags.get("__COMMON__");
    if (common != null) {
      NestStringMap javaConfigMap = NestStringMap.fromJsonString(common.get(SandboxConfig.JAVA_CONFIG));
      String key = SandboxConfig.getActualKey(javaConfigMap, javaVersion);
      String path = javaConfigMap.get(key, SandboxConfig.JAVA_HOME_KEY);
      if (isLocalPath(path)) {
        return nornalizePath(path);
      }
    }
    throw new OdpsSqlTaskException("Failed to Get Java path ,java.version:" + javaVersion);
  }

  /**
   * Accepts only paths that are longer than one character and start with '/', so "/" alone and
   * relative paths are rejected.
   */
  static boolean isLocalPath(String path) {
    if (null == path) {
      return false;
    } else {
      return path.length() > 1 && path.charAt(0) == '/';
    }
  }

  /**
   * Removes one trailing slash: "/opt/jdk/" becomes "/opt/jdk", while "/opt/jdk//" keeps one
   * slash.
   */
  static String nornalizePath(String path) {
    if (!path.isEmpty() && path.charAt(path.length() - 1) == '/') {
      return path.substring(0, path.length() - 1);
    } else {
      return path;
    }
  }

  // Alias to actual name.
  static String getActualKey(NestStringMap configMap, String javaVersion) {
    // With ALIAS {"8": "jdk8"}, version "8" becomes key "jdk8". A version with no alias, or a
    // config with no ALIAS table, is used as it is.
    String key = javaVersion;
    Map<String, String> aliasMap = configMap.get(ALIAS_KEY);
    if (null != aliasMap) {
      String aliasKey = aliasMap.get(key);
      if (null != aliasKey) {
        key = aliasKey;
      }
    }
    return key;
  }

}
