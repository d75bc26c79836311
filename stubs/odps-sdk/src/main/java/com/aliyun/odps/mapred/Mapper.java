/* Stand-in for the service SDK's Mapper: setup, map per input record, cleanup. */
package com.aliyun.odps.mapred;

import java.io.IOException;

import com.aliyun.odps.data.Record;

public interface Mapper {

  /** The context a map task hands its mapper. */
  interface TaskContext extends com.aliyun.odps.mapred.TaskContext {
  }

  void setup(TaskContext context) throws IOException;

  void map(long recordNum, Record record, TaskContext context) throws IOException;

  void cleanup(TaskContext context) throws IOException;
}
