/*
 * Stand-in: the Pangu distributed file system is reached through a native library of the service
 * (loaded by the callers, e.g. "planner_pangu_file_system"), which is not shipped. The Java side is
 * written up to the native calls; without the library each call throws UnsatisfiedLinkError.
 */
package com.aliyun.odps.meta.client.jni;

import com.aliyun.odps.common.Progressable;
import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.fs.FSDataInputStream;
import com.aliyun.odps.fs.FSDataOutputStream;
import com.aliyun.odps.fs.FileStatus;
import com.aliyun.odps.fs.FileSystem;
import com.aliyun.odps.fs.Path;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;

/**
 * The "pangu://" file system. Listings come back from the native side as
 * "path\tlength\tisDir\tmodificationTime\tfileNum" lines.
 */
public class PanguFileSystem extends FileSystem {
  /**
   * Set by initialize and null before it, so getUri gives a useful answer only after initialize
   * has run.
   */
  private URI uri;
  /**
   * Starts at the root. It is read and written only through setWorkingDirectory and
   * getWorkingDirectory.
   */
  private Path workingDir = new Path("/");

  @Override
  public void initialize(URI uri, Configuration conf) throws IOException {
    // The base class is initialized first. The native side then gets the URI string and the
    // pangu.access.check flag, which is true when the setting is absent.
    super.initialize(uri, conf);
    this.uri = uri;
    nativeInit(uri.toString(), conf.getBoolean("pangu.access.check", true));
  }

  /** Hands the capability of the paths about to be touched to the native client. */
  public void initCap(String capability, boolean append, String role) {
    nativeInitCap(capability, append, role);
  }

  public boolean isDirectory(String path) throws IOException {
    // Goes through getFileStatus, so a missing path raises FileNotFoundException instead of
    // returning false.
    return getFileStatus(new Path(path)).isDir();
  }

  @Override
  public URI getUri() {
    return uri;
  }

  @Override
  public FSDataInputStream open(Path path, int bufferSize) throws IOException {
    throw new IOException("Reading pangu files needs the native pangu client: " + path);
  }

  @Override
  public FSDataOutputStream create(Path path, boolean overwrite, int bufferSize, short replication,
                                   long blockSize, Progressable progress) throws IOException {
    throw new IOException("Writing pangu files needs the native pangu client: " + path);
  }

  @Override
  public FSDataOutputStream append(Path path, int bufferSize, Progressable progress)
      throws IOException {
    throw new IOException("Writing pangu files needs the native pangu client: " + path);
  }

  @Override
  public boolean rename(Path src, Path dst) throws IOException {
    // Both paths reach native code in their string form. Failure shows up as the native boolean
    // result, not as an exception.
    return nativeRename(src.toString(), dst.toString());
  }

  @Override
  public boolean delete(Path path, boolean recursive) throws IOException {
    // The recursive flag and the result pass through unchanged.
    return nativeDelete(path.toString(), recursive);
  }

  @Override
  public FileStatus[] listStatus(Path path) throws IOException {
    // One native call returns all entries. Each tab-separated line is parsed into a
    // PanguFileStatus, and the result keeps the native order and count.
    String[] entries = nativeList(path.toString());
    FileStatus[] result = new FileStatus[entries.length];
    for (int i = 0; i < entries.length; i++) {
      result[i] = parse(entries[i]);
    }
    return result;
  }

  @Override
  public void setWorkingDirectory(Path dir) {
    workingDir = dir;
  }

  @Override
  public Path getWorkingDirectory() {
    return workingDir;
  }

  @Override
  public boolean mkdirs(Path path) throws IOException {
    return nativeMkdirs(path.toString());
  }

  @Override
  public FileStatus getFileStatus(Path path) throws IOException {
    // A null answer from the native status call means the path does not exist. It becomes
    // FileNotFoundException, which isDirectory passes on to its callers.
    String entry = nativeStatus(path.toString());
    if (entry == null) {
      throw new FileNotFoundException(path.toString());
    }
    return parse(entry);
  }

  private static FileStatus parse(String entry) {
    // For example, "/d\t0\ttrue\t1000\t5" gives a directory of length 0 with modification time
    // 1000 holding 5 files. PanguFileStatus adds replication 3 and a 64 MB block size. Any isDir
    // text other than "true" (in any case) means a file. A line with fewer than five fields throws
    // ArrayIndexOutOfBoundsException, and non-numeric numbers throw NumberFormatException.
    String[] f = entry.split("\t");
    return new PanguFileStatus(Long.parseLong(f[1]), Boolean.parseBoolean(f[2]),
        Long.parseLong(f[3]), Long.parseLong(f[4]), new Path(f[0]));
  }

  /**
   * These are JNI-bound methods. Calling any of them before the native library is loaded throws
   * UnsatisfiedLinkError.
   */
  private native void nativeInit(String uri, boolean accessCheck);

  private native void nativeInitCap(String capability, boolean append, String role);

  private native boolean nativeRename(String src, String dst);

  private native boolean nativeDelete(String path, boolean recursive);

  private native String[] nativeList(String path);

  private native boolean nativeMkdirs(String path);

  private native String nativeStatus(String path);
}
