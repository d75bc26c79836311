/* Stand-in for the service SDK's ReducerBase: a Reducer whose steps do nothing until overridden. */
package com.aliyun.odps.mapred;

import java.io.IOException;
import java.util.Iterator;

import com.aliyun.odps.data.Record;

public class ReducerBase implements Reducer {

  public void setup(TaskContext context) throws IOException {
  }

  public void reduce(Record key, Iterator<Record> values, TaskContext context) throws IOException {
  }

  public void cleanup(TaskContext context) throws IOException {
  }
}
