package com.aliyun.odps.sqltask.operation;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serialized form of an action tree kept for task failover.
 */
public class SerializedFailoverInfo {
  int rootActionIdentifier;
  /**
   * 暂时无法将class序列化成json, 格式 id:classname -> json
   */
  public Map<String, String> actionsJsonStr = new LinkedHashMap<>();
  /**
   * Parent id to its children's ids. Insertion order is kept, so children are re-added in scan
   * order.
   */
  Map<Integer, List<Integer>> parentToChildRelationship = new LinkedHashMap<>();
}
