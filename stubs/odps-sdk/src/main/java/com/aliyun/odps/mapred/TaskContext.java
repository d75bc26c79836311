/*
 * Stand-in for the service SDK's MapReduce task context: the job configuration, the task id,
 * counters, record factories for the map output and the job outputs, writes, and job resources.
 */
package com.aliyun.odps.mapred;

import java.io.BufferedInputStream;
import java.io.IOException;

import com.aliyun.odps.counter.Counter;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.data.TableInfo;
import com.aliyun.odps.mapred.conf.JobConf;
import com.aliyun.odps.volume.FileSystem;

public interface TaskContext {

  JobConf getJobConf();

  TaskId getTaskID();

  Counter getCounter(Enum<?> name);

  Counter getCounter(String group, String name);

  void progress();

  int getNumReduceTasks();

  TableInfo getInputTableInfo();

  TableInfo[] getOutputTableInfo() throws IOException;

  Record createOutputRecord() throws IOException;

  Record createOutputRecord(String label) throws IOException;

  /** A key record of this task's output to the next stage. */
  Record createMapOutputKeyRecord() throws IOException;

  Record createMapOutputValueRecord() throws IOException;

  /** In a pipeline reducer: a key record of its output to the next stage. */
  Record createOutputKeyRecord() throws IOException;

  Record createOutputValueRecord() throws IOException;

  void write(Record record) throws IOException;

  void write(Record record, String label) throws IOException;

  void write(Record key, Record value) throws IOException;

  FileSystem getInputVolumeFileSystem() throws IOException;

  FileSystem getInputVolumeFileSystem(String label) throws IOException;

  FileSystem getOutputVolumeFileSystem() throws IOException;

  FileSystem getOutputVolumeFileSystem(String label) throws IOException;

  BufferedInputStream readResourceFileAsStream(String resourceName) throws IOException;

  BufferedInputStream readCacheFileAsStream(String resourceName) throws IOException;

  byte[] readResourceFile(String resourceName) throws IOException;

  Iterable<Record> readResourceTable(String resourceName) throws IOException;
}
