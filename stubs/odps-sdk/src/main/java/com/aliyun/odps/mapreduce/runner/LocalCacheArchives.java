/*
 * Stand-in for the service's unpacking of archive resources for code outside a task context (the
 * resource cache of the old API): the files of a tar.gz, zip or jar resource, as the local host reads them.
 */
package com.aliyun.odps.mapreduce.runner;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

public final class LocalCacheArchives {

  private LocalCacheArchives() {
  }

  /** The files of the archive under the relative path (all files for an empty path). */
  public static List<byte[]> read(Path archive, String relativePath) throws IOException {
    return LocalArchives.read(archive, relativePath);
  }
}
