package com.aliyun.odps.sqltask.project;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Whether a project is released to outside users, and which guarded properties are enabled for it
 * then.
 */
public class ProjectReleaseRange {
  public boolean isExternal;
  public Map<String, String> properties = new HashMap<>();
  /** Settings a user of an external project may still set, upper-cased. */
  public Set<String> externalProperties = new HashSet<>();

  public boolean isExternalProperty(String name) {
    // Only the string "true", in any case, enables a property. A missing or other value does not,
    // and neither does a null map.
    return properties != null && "true".equalsIgnoreCase(properties.get(name));
  }
}
