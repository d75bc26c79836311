/*
 * Local client that implements the cache, cluster-meta, Pangu and resource-script interfaces. Only
 * getClusterDesc does real work: it reads a protobuf ClusterDesc file named after the cluster id
 * from a directory, and converts it with MetaMarshaller. The other methods return null, zero or an
 * empty list, or do nothing.
 */
package com.aliyun.odps.meta2.client;

import alsario.odps.pot.Clusterdescription;

import com.aliyun.odps.compiler.meta.Cache;
import com.aliyun.odps.compiler.meta.Cluster;
import com.aliyun.odps.fs.FileStatus;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta2.client.meta.CacheClient;
import com.aliyun.odps.meta2.client.meta.ClusterMetaClient;
import com.aliyun.odps.meta2.client.meta.MetaMarshaller;
import com.aliyun.odps.meta2.client.meta.PanguClient;
import com.aliyun.odps.meta2.client.meta.ResourceScriptClient;
import com.aliyun.odps.meta2.util.LocalUtil;
import com.google.protobuf.CodedInputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;

public class LocalClient implements CacheClient, ClusterMetaClient, PanguClient, ResourceScriptClient {

  private MetaMarshaller metaMarshaller;
  @Inject
  public LocalClient(MetaMarshaller metaMarshaller) {

    this.metaMarshaller = metaMarshaller;
  }

  @Override
  public Cache getCache(String cacheName) throws MetaException {
    return null;
  }

  @Override
  public void deleteCache(String cacheName) {
    return;
  }

  @Override
  public Cluster getClusterDesc(String configClusterLocation, String clusterID) {
    // A null or non-existent location falls back to LocalUtil.getLocalDir(). For example, a null
    // location with cluster id "c1" reads the file c1 inside that local directory.
    if(configClusterLocation == null || !new File(configClusterLocation).exists()){
      configClusterLocation = LocalUtil.getLocalDir();
    }

    try (InputStream inputStream = FileUtils.openInputStream(
        new File(String.format("%s/%s", configClusterLocation, clusterID)))) {
      CodedInputStream codedInputStream = CodedInputStream.newInstance(inputStream);
      // The protobuf recursion limit is raised from the library's default of 100 to 4096, so
      // deeply nested cluster descriptions parse instead of failing.
      codedInputStream.setRecursionLimit(1024*4);
      return metaMarshaller.marshallCluster(
          Clusterdescription.ClusterDesc.newBuilder().mergeFrom(codedInputStream).build());
    } catch (IOException e) {
      // A missing or unreadable file, or malformed protobuf data, surfaces as MetaException
      // wrapping the IOException.
      throw new MetaException(e);
    }
  }

  @Override
  public long getSize(String location) {
    return 0;
  }

  @Override
  public Iterable<FileStatus> listFiles(String location) {
    // The list is always empty whatever the location, and getSize always reports 0.
    return Collections.EMPTY_LIST;
  }

  @Override
  public void close() {

  }

  @Override
  public Cluster.BucketBoundaryList getAlignedBoundaryList(String configClusterLocation, String clusterID, String clusterAlignedName) {
    return null;
  }

  @Override
  public String downloadResource(String projectName, String resourceName) {
    return null;
  }
}
