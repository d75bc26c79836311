/*
 * Mirrors the job status JSON: tasks by name, each with progress, times, fatal instance names and
 * instances. Each instance carries a history of worker runs with resource usage. Custom
 * deserializers accept looser shapes: the error field may be null, a bare string or an object with
 * Message, and InputCounter reads only the keys it knows.
 */
package com.aliyun.odps.sqltask.job;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

public class JobStatus {
  public Map<String, Task> tasks;

  public static class Task {
    public String progress;
    /**
     * Package-private, so only code in this package, such as ErrorMessageCollector, sets them
     * directly.
     */
    long taskStartTime;
    long taskFinishTime;

    public List<String> fatalInstance;
    public Map<String, Instance> instances;

    public long instanceCount;

    public String taskFailCause;
  }

  public static class Instance {
    public List<JobStatus.History> history;

    /**
     * Returns the final history entry; an empty list throws IndexOutOfBoundsException and a null
     * list throws NullPointerException.
     */
    public JobStatus.History getLastHistory() {
      int lastIndex = this.history.size() - 1;
      return this.history.get(lastIndex);
    }

    public String progress;
  }




  public static class History {
    public RuntimeResourceUsage runtimeResourceUsage;
    public long iEndTimeOnWorker;
    public long iStartTimeOnWorker;
    public long iEndTimeOnMaster;
    public E e;
    public String RootCause;
    public String progress;
  }

  public static class RuntimeResourceUsage {
    @SerializedName("cpu.average_usage")
    public long cpuAverageUsage;
    @SerializedName("memory.average_usage")
    public long memoryAverageUsage;
    @SerializedName("cpu.max_usage")
    public long cpuMaxUsage;
    @SerializedName("memory.max_usage")
    public long memoryMaxUsage;
    @SerializedName("memory.ceiling_usage")
    public long memoryCeilingUsage;
    /**
     * Transient, so Gson neither reads nor writes it, and it stays zero after parsing.
     */
    public transient long instanceRunningTime;
  }

  public static class ETypeAdapter implements JsonDeserializer<E> {
    @Override public E deserialize(JsonElement jsonElement, Type type,
        JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
      // Returns a fresh E whose message stays null for JSON null or for an object lacking Message.
      // A primitive such as a number is taken in its string form.
      E res = new E();
      if (jsonElement.isJsonNull()) {
        return res;
      }
      if (jsonElement.isJsonPrimitive()) {
        res.message = jsonElement.getAsString();
        return res;
      }
      JsonObject obj = jsonElement.getAsJsonObject();
      if (obj.has("Message")) {
        res.message = obj.get("Message").getAsString();
      }
      return res;
    }
  }

  @JsonAdapter(ETypeAdapter.class)
  public static class E {
    public String message;

  }

  static class CustomInfo {
    String UserCounters;
  }
  public static class RuntimeCounters {
    public Map<String, InputCounter> InputCounters;
    public Map<String, InputCounter> OutputCounters;

    public List<CounterValue> Counters;
    public String Message;
    public JobStatus.CustomInfo CustomInfo;

    public Map<String, List<Long>> Metrics;
  }

  public static class InputCounter {

    public Long bytes;
    public Long records;
    public Long merges;
    public Long dumps;
    public String output_mem_files;
    public String table;
    public String cluster;
    public String part;

    /**
     * Reads a counter object key by key instead of by reflection. Gson uses it only where it is
     * registered as an adapter for InputCounter.
     */
    public static final
    JsonDeserializer<InputCounter> DESERIALIZER =
        new JsonDeserializer<InputCounter>() {
      @Override
      public InputCounter deserialize(JsonElement jsonElement, Type type,
                                      JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        if (jsonElement.isJsonNull()) {
          return null;
        }

        InputCounter res = new InputCounter();
        JsonObject obj = jsonElement.getAsJsonObject();
        // Unknown keys are ignored, and a non-numeric bytes, records, merges or dumps value makes
        // getAsLong throw.
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
          String key = entry.getKey();
          if (key.equals("bytes")) {
            res.bytes = entry.getValue().getAsLong();
            continue;
          }
          if (key.equals("records")) {
            res.records = entry.getValue().getAsLong();
            continue;
          }
          if (key.equals("merges")) {
            res.merges = entry.getValue().getAsLong();
            continue;
          }
          if (key.equals("dumps")) {
            res.dumps = entry.getValue().getAsLong();
            continue;
          }
          if (key.equals("table")) {
            res.table = entry.getValue().getAsString();
            continue;
          }
          if (key.equals("cluster")) {
            res.cluster = entry.getValue().getAsString();
            continue;
          }
          if (key.equals("part")) {
            res.part = entry.getValue().getAsString();
            continue;
          }
          // Matched by prefix, so any key starting with output_mem_files fills the field, and a
          // later such key overwrites an earlier one.
          if (key.startsWith("output_mem_files")) {
            res.output_mem_files = entry.getValue().getAsString();
          }
        }
        return res;
      }
    };
  }
}
