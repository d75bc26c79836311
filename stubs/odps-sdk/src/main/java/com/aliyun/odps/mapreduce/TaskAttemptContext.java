/* Stand-in for the old MapReduce API's task context: configuration, task id, counters, outputs and job resources. */
package com.aliyun.odps.mapreduce;

import java.io.BufferedInputStream;
import java.io.IOException;

import com.aliyun.odps.Record;
import com.aliyun.odps.io.OutputBlobWritable;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.volume.FileSystem;

public interface TaskAttemptContext {

  JobConf getConfiguration();

  TaskAttemptID getTaskAttemptID();

  Counter getCounter(Enum<?> name);

  Counter getCounter(String group, String name);

  void progress();

  int getNumMapTasks();

  int getNumReduceTasks();

  Class<? extends Mapper> getMapperClass() throws ClassNotFoundException;

  Record createOutputRecord() throws IOException;

  Record createOutputRecord(String label) throws IOException;

  OutputBlobWritable createOutputBlobWritable() throws IOException;

  TableInfo getOutputTableInfo() throws IOException;

  TableInfo getOutputTableInfo(String label) throws IOException;

  void write(Record record) throws IOException;

  void write(Record record, String label) throws IOException;

  FileSystem getInputVolumeFileSystem() throws IOException;

  FileSystem getInputVolumeFileSystem(String label) throws IOException;

  FileSystem getOutputVolumeFileSystem() throws IOException;

  FileSystem getOutputVolumeFileSystem(String label) throws IOException;

  byte[] readCacheFile(String resourceName) throws IOException;

  BufferedInputStream readCacheFileAsStream(String resourceName) throws IOException;

  Iterable<byte[]> readCacheArchive(String resourceName) throws IOException;

  Iterable<byte[]> readCacheArchive(String resourceName, String relativePath) throws IOException;

  Iterable<BufferedInputStream> readCacheArchiveAsStream(String resourceName) throws IOException;

  Iterable<BufferedInputStream> readCacheArchiveAsStream(String resourceName, String relativePath)
      throws IOException;

  Iterable<Record> readCacheTable(String resourceName) throws IOException;

  TableInfo getCacheTableInfo(String resourceName) throws IOException;
}
