/*
 * Wraps the native size and listing calls on file-system paths, turning each listing line into a
 * FileStatus.
 */
package com.aliyun.odps.meta.client;

import com.aliyun.odps.fs.FileStatus;
import com.aliyun.odps.fs.Path;
import com.aliyun.odps.meta.client.jni.MetaClientJni;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * The distributed file system through the native metadata client.
 */
public class JniPanguClient implements Closeable {
  private final MetaClientJni client = new MetaClientJni();

  public long getLen(String path) throws IOException, URISyntaxException {
    // Passing the path through URI first rejects a malformed path with URISyntaxException before
    // any native call is made.
    return client.getLen(new URI(path).toString());
  }

  public Iterable<FileStatus> listFiles(String path) throws IOException, URISyntaxException {
    List<FileStatus> files = new ArrayList<>();
    for (String entry : client.listFiles(new URI(path).toString())) {
      // Each entry has the form "path\tlength\tisDir". For example, "/a/b\t42\tfalse" becomes a
      // file of length 42 at /a/b. Replication, block size and modification time are all set to 0.
      String[] f = entry.split("\t");
      files.add(new FileStatus(Long.parseLong(f[1]), Boolean.parseBoolean(f[2]), 0, 0, 0, new Path(f[0])));
    }
    return files;
  }

  @Override
  public void close() throws IOException {
  }
}
