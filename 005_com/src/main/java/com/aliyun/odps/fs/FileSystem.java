/*
 * Subclasses supply the abstract operations. This class adds default buffer and block settings for
 * open and create, a recursive delete, and an exists check built on getFileStatus. Each get call
 * builds a new instance through the no-argument constructor, so nothing is cached between calls.
 */
package com.aliyun.odps.fs;

import com.aliyun.odps.common.Progressable;
import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.conf.Configured;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;

/**
 * A file system reached by URI scheme. FileSystem.get picks the implementation class set under
 * "fs.<scheme>.impl", creates it and initializes it with the URI and the configuration.
 */
public abstract class FileSystem extends Configured {

  public static FileSystem get(URI uri, Configuration conf) throws IOException {
    String scheme = uri.getScheme();
    // A URI with scheme hdfs looks up fs.hdfs.impl. A URI without a scheme looks up fs.null.impl.
    Class<?> clazz = conf.getClass("fs." + scheme + ".impl", null);
    if (clazz == null) {
      throw new IOException("No FileSystem for scheme: " + scheme);
    }
    FileSystem fs;
    try {
      // A missing or failing no-argument constructor becomes an IOException. A class that is not a
      // FileSystem fails the cast with ClassCastException instead.
      fs = (FileSystem) clazz.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IOException(e);
    }
    // setConf runs before initialize, so an overriding initialize can already read getConf.
    fs.setConf(conf);
    fs.initialize(uri, conf);
    return fs;
  }

  public void initialize(URI uri, Configuration conf) throws IOException {
    setConf(conf);
  }

  public abstract URI getUri();

  public abstract FSDataInputStream open(Path path, int bufferSize) throws IOException;

  public FSDataInputStream open(Path path) throws IOException {
    // The buffer size is io.file.buffer.size from the configuration, or 4096 when it is unset or
    // no configuration was set.
    return open(path, getConf() == null ? 4096 : getConf().getInt("io.file.buffer.size", 4096));
  }

  public abstract FSDataOutputStream create(Path path, boolean overwrite, int bufferSize,
                                            short replication, long blockSize,
                                            Progressable progress) throws IOException;

  public FSDataOutputStream create(Path path) throws IOException {
    // Defaults are overwrite, a 4096-byte buffer, replication 3, blocks of 64 × 1024 × 1024 =
    // 67108864 bytes and no progress callback.
    return create(path, true, 4096, (short) 3, 64L * 1024 * 1024, null);
  }

  public abstract FSDataOutputStream append(Path path, int bufferSize, Progressable progress)
      throws IOException;

  public abstract boolean rename(Path src, Path dst) throws IOException;

  public boolean delete(Path path) throws IOException {
    // Deletes recursively, so a directory goes with its contents.
    return delete(path, true);
  }

  public abstract boolean delete(Path path, boolean recursive) throws IOException;

  public abstract FileStatus[] listStatus(Path path) throws IOException;

  public abstract void setWorkingDirectory(Path dir);

  public abstract Path getWorkingDirectory();

  public abstract boolean mkdirs(Path path) throws IOException;

  public abstract FileStatus getFileStatus(Path path) throws IOException;

  public boolean exists(Path path) throws IOException {
    try {
      // A null status also counts as absent; any other IOException propagates.
      return getFileStatus(path) != null;
    } catch (FileNotFoundException e) {
      return false;
    }
  }
}
