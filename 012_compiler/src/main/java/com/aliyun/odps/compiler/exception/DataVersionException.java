/*
 * Carries the tables or volumes hit by a data version error as a list of keys, each naming type,
 * project, object, partition and cluster. Constructors seed the list with one key or a batch, and
 * add appends more. getJsonResult renders a single key as a JSON object and any other count as a
 * JSON array. Two static parsers rebuild keys from task message text: one reads the bracketed
 * table or volume, partition and cluster fields, the other reads a JSON array placed after the
 * error prefix.
 */
package com.aliyun.odps.compiler.exception;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 访问的表/分区/volume 出现数据版本异常时抛出此异常
 */
public class DataVersionException extends RuntimeException {
  public List<DataVersionKey> getDataVersionKeys() {
    return taskResult;
  }

  /**
   * Assigned once and never replaced; getDataVersionKeys returns this same list, so changes made
   * through it show up here.
   */
  private final List<DataVersionKey> taskResult = new ArrayList<>();

  public DataVersionException(DataVersionKey taskResult) {
    this.taskResult.add(taskResult);
  }

  public DataVersionException(DataVersionKey taskResult, Throwable causedBy) {
    super(causedBy);
    this.taskResult.add(taskResult);
  }

  public DataVersionException(DataVersionKey taskResult, String errorMsg) {
    super(errorMsg);
    this.taskResult.add(taskResult);
  }

  public DataVersionException(List<DataVersionKey> taskResult, String errorMsg) {
    super(errorMsg);
    this.taskResult.addAll(taskResult);
  }

  public void add(DataVersionKey key) {
    taskResult.add(key);
  }

  /**
   * An empty list serializes as "[]".
   */
  public String getJsonResult() {
    if (taskResult != null && taskResult.size() == 1) {
      return new Gson().toJson(taskResult.get(0));
    } else {
      return new Gson().toJson(taskResult);
    }
  }

  /**
   * Returns null unless the text holds the error marker and a table or volume field whose content
   * splits on dots into exactly two non-empty parts. Example: "table=[p1.t1]" gives project p1 and
   * object t1, while "table=[p1.s.t1]" splits into three parts and returns null.
   */
  public static DataVersionKey parseDataVersionExceptionMessage(String taskResult) {
    if (taskResult != null && taskResult.contains("ODPS-0110141:Data version exception")) {
      DataVersionKey map = new DataVersionKey();
      map.type = "table";
      int start, end;
      boolean isTable = true;
      // A table field wins; volume is tried only when no table field exists.
      start = taskResult.indexOf("table=[");
      if (start == -1) {
        start = taskResult.indexOf("volume=[");
        map.type = "volume";
        isTable = false;
      }
      // With start at -1 the search begins at 0, so only the start == -1 test rejects a missing
      // field.
      end = taskResult.indexOf("]", start);
      if (start == -1 || end == -1 || end <= start) {
        return null;
      }
      if (isTable) {
        start += "table=[".length();
      } else {
        start += "volume=[".length();
      }
      String[] params = taskResult.substring(start, end).split("\\.");
      if (params.length != 2 || params[0].isEmpty() || params[1].isEmpty()) {
        return null;
      }
      map.project = params[0];
      map.objectName = params[1];
      map.partition = "";
      // Partition and cluster are searched from the start of the text and default to empty strings
      // when absent.
      start = taskResult.indexOf("partition=[");
      end = taskResult.indexOf("]", start);
      if (start == -1 || end == -1 || end <= start) {
        // No partition key
      } else {
        start += "partition=[".length();
        map.partition = taskResult.substring(start, end);
      }

      map.cluster = "";
      start = taskResult.indexOf("cluster=[");
      end = taskResult.indexOf("]", start);
      if (start == -1 || end == -1 || end <= start) {
        // No cluster key
      } else {
        start += "cluster=[".length();
        map.cluster = taskResult.substring(start, end);
      }
      return map;
    }
    return null;
  }

  /**
   * Returns null when the prefix is missing or the array is malformed, and an empty list for "[]".
   * The loop stops at the closing bracket, so text after it is not read.
   */
  public static List<DataVersionKey> parseDataVersionExceptionMessageArray(String input) {
    List<DataVersionKey> result = null;
    String prefix = "ODPS-0110141:Data version exception - ";
    int index = input.indexOf(prefix);
    if (index >= 0) {
      Gson gson = new Gson();
      result = new ArrayList<>();
      int start = index + prefix.length();
      String datakeysStr = input.substring(start);
      JsonReader jsonReader = new JsonReader(new StringReader(datakeysStr));
      try {
        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
          DataVersionKey k = gson.fromJson(jsonReader, DataVersionKey.class);
          result.add(k);
        }
        jsonReader.close();
      } catch (IOException | IllegalStateException | JsonParseException e) {
        try {
          jsonReader.close();
        } catch (IOException e1) {
          // ignore
        }
        return null;
      } finally {
        try {
          jsonReader.close();
        } catch (IOException e) {
          // ignore
        }
      }
    }
    return result;
  }


  public static class DataVersionKey implements Serializable {
    private static final long serialVersionUID = 1L;
    public String type;
    public String project;
    public String objectName;
    public String partition;
    public String cluster;
  }
}
