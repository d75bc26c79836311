// Stand-in for the Fuxi (cluster scheduler) DAG API class of the same name: only what 006 calls.
// The plan is kept as text sections of key=value lines instead of the scheduler's protobuf message.
package com.aliyun.fuxi.dag.api.records;

import java.nio.charset.StandardCharsets;
import java.util.Map;

public class DagProtos {
  public static class DagPlan {
    private final String text;

    private DagPlan(String text) {
      this.text = text;
    }

    public static Builder newBuilder(String name, String user) {
      return new Builder(name, user);
    }

    public byte[] toByteArray() {
      return text.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
      return text;
    }

    public static class Builder {
      private final StringBuilder sb = new StringBuilder();

      Builder(String name, String user) {
        sb.append("[plan]\nname=").append(name).append("\nuser=").append(user).append('\n');
      }

      public Builder section(String title, Map<String, String> values) {
        sb.append('[').append(title).append("]\n");
        values.forEach((k, v) -> sb.append(k).append('=').append(v).append('\n'));
        return this;
      }

      public DagPlan build() {
        return new DagPlan(sb.toString());
      }
    }
  }
}
