/* Stand-in for the service SDK's MapperBase: a Mapper whose steps do nothing until overridden. */
package com.aliyun.odps.mapred;

import java.io.IOException;

import com.aliyun.odps.data.Record;

public class MapperBase implements Mapper {

  public void setup(TaskContext context) throws IOException {
  }

  public void map(long recordNum, Record record, TaskContext context) throws IOException {
  }

  public void cleanup(TaskContext context) throws IOException {
  }
}
