/*
 * The resource reads of the service SDK's graph worker context, kept in a class without type
 * parameters so that their types hold where user code names WorkerContext as a raw type.
 */
package com.aliyun.odps.graph;

import java.io.BufferedInputStream;
import java.io.IOException;

import com.aliyun.odps.Record;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.io.WritableRecord;

abstract class WorkerResources {

  public abstract byte[] readCacheFile(String resourceName) throws IOException;

  public abstract BufferedInputStream readCacheFileAsStream(String resourceName)
      throws IOException;

  public abstract Iterable<byte[]> readCacheArchive(String resourceName) throws IOException;

  public abstract Iterable<byte[]> readCacheArchive(String resourceName, String relativePath)
      throws IOException;

  public abstract Iterable<Record> readCacheTable(String resourceName) throws IOException;

  public abstract TableInfo getCacheTableInfo(String resourceName) throws IOException;

  public abstract BufferedInputStream readResourceFileAsStream(String resourceName)
      throws IOException;

  public abstract Iterable<WritableRecord> readResourceTable(String resourceName)
      throws IOException;
}
