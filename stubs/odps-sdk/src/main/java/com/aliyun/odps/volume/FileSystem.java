/*
 * Stand-in for the service SDK's volume file system: the files of one volume partition, kept in
 * a local folder (Volumes.dir(project, volume)/<partition>). Paths are taken relative to it; a
 * leading '/' means its root. An input volume's file system refuses create and append.
 */
package com.aliyun.odps.volume;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FileSystem {

  private final java.nio.file.Path root;
  private final boolean readOnly;

  public FileSystem(File root, boolean readOnly) {
    this.root = root.toPath();
    this.readOnly = readOnly;
  }

  private void checkWritable(Path p) {
    if (readOnly) {
      throw new IllegalStateException("Input volume is read only: " + p);
    }
  }

  private java.nio.file.Path local(Path p) throws IOException {
    String s = p.toString();
    while (s.startsWith("/")) {
      s = s.substring(1);
    }
    java.nio.file.Path l = root.resolve(s).normalize();
    if (!l.startsWith(root.normalize())) {
      throw new IOException("Path outside the volume: " + p);
    }
    return l;
  }

  private Path volumePath(java.nio.file.Path l) {
    return new Path("/" + root.relativize(l).toString().replace(File.separatorChar, '/'));
  }

  public FSDataOutputStream create(Path p) throws IOException {
    return create(p, true);
  }

  public FSDataOutputStream create(Path p, boolean overwrite) throws IOException {
    checkWritable(p);
    java.nio.file.Path l = local(p);
    if (!overwrite && Files.exists(l)) {
      throw new java.nio.file.FileAlreadyExistsException(p.toString());
    }
    Files.createDirectories(l.getParent());
    return new FSDataOutputStream(new BufferedOutputStream(Files.newOutputStream(l)));
  }

  public FSDataOutputStream append(Path p) throws IOException {
    checkWritable(p);
    java.nio.file.Path l = local(p);
    if (!Files.isRegularFile(l)) {
      throw new FileNotFoundException(p.toString());
    }
    return new FSDataOutputStream(new BufferedOutputStream(
        Files.newOutputStream(l, StandardOpenOption.APPEND)));
  }

  public FSDataInputStream open(Path p) throws IOException {
    java.nio.file.Path l = local(p);
    if (!Files.isRegularFile(l)) {
      throw new FileNotFoundException(p.toString());
    }
    return new FSDataInputStream(Files.newByteChannel(l));
  }

  public FSDataInputStream open(Path p, int bufferSize) throws IOException {
    return open(p);
  }

  public boolean exists(Path p) throws IOException {
    return Files.exists(local(p));
  }

  public boolean mkdirs(Path p) throws IOException {
    Files.createDirectories(local(p));
    return true;
  }

  public boolean delete(Path p) throws IOException {
    return delete(p, true);
  }

  public boolean delete(Path p, boolean recursive) throws IOException {
    java.nio.file.Path l = local(p);
    if (!Files.exists(l)) {
      return false;
    }
    if (Files.isDirectory(l) && recursive) {
      try (Stream<java.nio.file.Path> s = Files.walk(l)) {
        for (java.nio.file.Path x : s.sorted(Comparator.reverseOrder())
            .collect(Collectors.toList())) {
          Files.delete(x);
        }
      }
    } else {
      Files.delete(l);
    }
    return true;
  }

  public boolean rename(Path from, Path to) throws IOException {
    java.nio.file.Path a = local(from);
    java.nio.file.Path b = local(to);
    if (!Files.exists(a) || Files.exists(b)) {
      return false;
    }
    Files.createDirectories(b.getParent());
    Files.move(a, b);
    return true;
  }

  public FileStatus getFileStatus(Path p) throws IOException {
    java.nio.file.Path l = local(p);
    if (!Files.exists(l)) {
      throw new FileNotFoundException(p.toString());
    }
    return new FileStatus(volumePath(l), Files.isDirectory(l) ? 0 : Files.size(l),
                          Files.isDirectory(l), l.toFile().lastModified());
  }

  public FileStatus[] listStatus(Path p) throws IOException {
    return listStatus(p, null);
  }

  public FileStatus[] listStatus(Path[] paths) throws IOException {
    return listStatus(paths, null);
  }

  public FileStatus[] listStatus(Path[] paths, PathFilter filter) throws IOException {
    List<FileStatus> out = new ArrayList<>();
    for (Path p : paths) {
      out.addAll(java.util.Arrays.asList(listStatus(p, filter)));
    }
    return out.toArray(new FileStatus[0]);
  }

  public FileStatus[] listStatus(Path p, PathFilter filter) throws IOException {
    java.nio.file.Path l = local(p);
    if (!Files.exists(l)) {
      throw new FileNotFoundException(p.toString());
    }
    if (!Files.isDirectory(l)) {
      return new FileStatus[] {getFileStatus(p)};
    }
    List<FileStatus> out = new ArrayList<>();
    try (Stream<java.nio.file.Path> s = Files.list(l)) {
      for (java.nio.file.Path x : s.sorted().collect(Collectors.toList())) {
        FileStatus st = getFileStatus(volumePath(x));
        if (filter == null || filter.accept(st.getPath())) {
          out.add(st);
        }
      }
    }
    return out.toArray(new FileStatus[0]);
  }
}
