/*
 * Keeps a mutable string-to-integer counter map; the getter returns the live map, so callers
 * update it in place.
 */
package com.aliyun.odps.compiler;

import java.util.HashMap;
import java.util.Map;

public class QueryContext {

  private Map<String, Integer> opIdCounter = new HashMap<String, Integer>();

  public Map<String, Integer> getOpIdCounter() {
    return opIdCounter;
  }

}
