package com.aliyun.odps.sqltask.project;

import java.util.HashMap;
import java.util.Map;

/**
 * Whether a project is released to outside users, and which guarded properties are enabled for it
 * then.
 */
public class ProjectReleaseRange {
  public boolean isExternal;
  public Map<String, String> properties = new HashMap<>();

  public boolean isExternalProperty(String name) {
    return properties != null && "true".equalsIgnoreCase(properties.get(name));
  }
}
