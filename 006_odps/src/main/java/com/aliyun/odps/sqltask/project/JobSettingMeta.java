/*
 * Holds securityFlags, a public two-level string map with no behaviour.
 */
package com.aliyun.odps.sqltask.project;

import java.util.Map;

public class JobSettingMeta {
  public Map<String, Map<String, String>> securityFlags;
}
