/*
 * Exposes file length and directory listing from a native Pangu client that is created on first
 * use, wrapping its checked IO and URI errors in MetaException. As a Guice singleton, one instance
 * and its native client serve every injection of this class within an injector.
 */
package com.aliyun.odps.meta2.client.meta;

import com.aliyun.odps.fs.FileStatus;
import com.aliyun.odps.meta.exception.MetaException;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class JniPanguClient implements PanguClient {
  private static final Logger LOG = LoggerFactory.getLogger(JniPanguClient.class);
  private com.aliyun.odps.meta.client.JniPanguClient client;

  @Inject
  public JniPanguClient() {
  }

  private com.aliyun.odps.meta.client.JniPanguClient getClient() {
    if (client == null) {
      client = new com.aliyun.odps.meta.client.JniPanguClient();
    }
    return client;
  }

  @Override
  public long getSize(String path) {
    try {
      return getClient().getLen(path);
    } catch (IOException | URISyntaxException e) {
      throw new MetaException(e);
    }
  }

  @Override
  public Iterable<FileStatus> listFiles(String path) {
    try {
      return getClient().listFiles(path);
    } catch (IOException | URISyntaxException ex) {
      throw new MetaException(ex);
    }
  }

  @Override
  public void close(){
    // Close can be called more than once. An error from the native close is only logged, and the
    // field is reset, so a later getSize or listFiles creates a fresh client.
    if (client != null) {
      try {
        client.close();
      } catch (IOException e) {
        LOG.warn(e.getMessage());
      }
      client = null;
    }
  }
}
