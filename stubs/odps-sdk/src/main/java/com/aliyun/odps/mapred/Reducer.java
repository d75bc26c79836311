/* Stand-in for the service SDK's Reducer (also a combiner): setup, reduce per key group, cleanup. */
package com.aliyun.odps.mapred;

import java.io.IOException;
import java.util.Iterator;

import com.aliyun.odps.data.Record;

public interface Reducer {

  /** The context a reduce (or combine) task hands its reducer. */
  interface TaskContext extends com.aliyun.odps.mapred.TaskContext {
  }

  void setup(TaskContext context) throws IOException;

  void reduce(Record key, Iterator<Record> values, TaskContext context) throws IOException;

  void cleanup(TaskContext context) throws IOException;
}
