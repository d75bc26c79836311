/*
 * Archive resources of the local MapReduce host: the files of a .zip/.jar, .tar or .tar.gz/.tgz
 * resource, optionally only those under a relative path, in archive order.
 */
package com.aliyun.odps.mapreduce.runner;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class LocalArchives {

  private LocalArchives() {
  }

  public static List<byte[]> read(Path archive, String relativePath) throws IOException {
    String prefix = relativePath == null ? "" : relativePath.replaceAll("^[./]+", "");
    String name = archive.getFileName().toString().toLowerCase();
    List<byte[]> files = new ArrayList<>();
    try (InputStream raw = new BufferedInputStream(Files.newInputStream(archive))) {
      if (name.endsWith(".zip") || name.endsWith(".jar")) {
        ZipInputStream zin = new ZipInputStream(raw);
        for (ZipEntry e = zin.getNextEntry(); e != null; e = zin.getNextEntry()) {
          if (!e.isDirectory() && under(e.getName(), prefix)) {
            files.add(zin.readAllBytes());
          }
        }
      } else if (name.endsWith(".tar") || name.endsWith(".tar.gz") || name.endsWith(".tgz")) {
        DataInputStream in = new DataInputStream(name.endsWith(".tar") ? raw
                                                                       : new GZIPInputStream(raw));
        byte[] header = new byte[512];
        while (true) {
          in.readFully(header);
          String entry = new String(header, 0, 100, StandardCharsets.UTF_8).replaceAll("\0.*", "");
          if (entry.isEmpty()) {
            break;
          }
          String size = new String(header, 124, 12, StandardCharsets.US_ASCII)
              .replaceAll("[\0 ]", "");
          byte[] data = new byte[(int) Long.parseLong(size.isEmpty() ? "0" : size, 8)];
          in.readFully(data);
          in.skipNBytes((512 - data.length % 512) % 512);
          entry = entry.replaceAll("^[./]+", "");
          if ((header[156] == '0' || header[156] == 0) && under(entry, prefix)) {
            files.add(data);
          }
        }
      } else {
        throw new IOException("ODPS-0720001: Resource " + archive.getFileName()
                              + " is not an archive (.zip, .jar, .tar, .tar.gz, .tgz)");
      }
    }
    return files;
  }

  /** The entry is the path itself or lies in its folder (an empty path: every entry). */
  private static boolean under(String entry, String path) {
    return path.isEmpty() || entry.equals(path)
           || entry.startsWith(path.endsWith("/") ? path : path + "/");
  }
}
