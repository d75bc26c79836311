package com.aliyun.openservices.odps.tables;

import org.json.JSONObject;

/**
 * A table's schema as the service describes it: a JSON object whose "columns" (and
 * "partitionKeys") are arrays of {"name", "type", "comment"}.
 */
public class TableSchema {

  private final JSONObject json;

  public TableSchema(String json) {
    // Text that is not a JSON object throws JSONException here, not on later use.
    this.json = new JSONObject(json);
  }

  public String toJson() {
    return json.toString();
  }
}
