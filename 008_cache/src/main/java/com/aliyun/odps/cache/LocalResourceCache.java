/*
 * Serves a local job's resources from the warehouse resource directory of the project named in
 * OdpsConf. Every read goes through resource(), which resolves the name and requires a regular
 * file there. Archives are read by LocalCacheArchives into byte arrays. A table resource is a text
 * file whose content, split at its first slash, names a table and partition that LocalTables reads
 * into records. Results are built fully in memory before they are returned.
 */
package com.aliyun.odps.cache;

import com.aliyun.odps.OdpsException;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.Record;
import com.aliyun.odps.Warehouse;
import com.aliyun.odps.io.TableInfo;
import com.aliyun.odps.mapreduce.OdpsConf;
import com.aliyun.odps.mapreduce.runner.LocalCacheArchives;
import com.aliyun.odps.mapreduce.runner.LocalRecord;
import com.aliyun.odps.mapreduce.runner.LocalTables;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The resource cache of a local run: the resources of the current project (OdpsConf) in the
 * warehouse. A file resource is read as is, an archive as its files, a table resource (whose file
 * names "[project.]table[/partition]") as the rows of that table or partition, each a new Record.
 */
public class LocalResourceCache extends DistributedResourceCache {

  /**
   * An OdpsException from the directory lookup is rewrapped as an IOException that keeps its
   * message and cause.
   */
  private Path resource(String name) throws IOException {
    Path p;
    try {
      p = Warehouse.resourceDir(OdpsConf.getInstance().getProjName()).resolve(name);
    } catch (OdpsException e) {
      throw new IOException(e.getMessage(), e);
    }
    // An empty name would resolve to the directory itself, so it is rejected outright; a missing
    // file or a directory fails the same way, with the resource named in the message.
    if (name.isEmpty() || !Files.isRegularFile(p)) {
      throw new IOException("Resource not found '" + name
                            + "' - Make sure it is included in resource list before job submission.");
    }
    return p;
  }

  @Override
  public BufferedInputStream readCacheFileAsStream(String resourceName) throws IOException {
    // The stream reads the file directly, and the caller must close it.
    return new BufferedInputStream(Files.newInputStream(resource(resourceName)));
  }

  @Override
  public byte[] readCacheFile(String resourceName) throws IOException {
    return Files.readAllBytes(resource(resourceName));
  }

  @Override
  public Iterable<BufferedInputStream> readCacheArchiveAsStream(String resourceName)
      throws IOException {
    return readCacheArchiveAsStream(resourceName, "");
  }

  @Override
  public Iterable<BufferedInputStream> readCacheArchiveAsStream(String resourceName,
                                                                String relativePath)
      throws IOException {
    List<BufferedInputStream> list = new ArrayList<BufferedInputStream>();
    // Each entry's bytes get their own in-memory stream, so no file stays open once this returns.
    for (byte[] b : readCacheArchive(resourceName, relativePath)) {
      list.add(new BufferedInputStream(new ByteArrayInputStream(b)));
    }
    return list;
  }

  @Override
  public Iterable<Record> readCacheTable(String resourceName) throws IOException {
    TableInfo info = getCacheTableInfo(resourceName);
    // The table name may carry a project prefix, so it is qualified against the current project
    // before the two parts are handed to readInput.
    String[] pt = LocalTables.qualify(null, OdpsConf.getInstance().getProjName(),
                                      info.getTableName());
    List<Record> records = new ArrayList<Record>();
    // Every split is read, and each row becomes a LocalRecord over that split's columns.
    for (LocalTables.Split s : LocalTables.readInput(pt[0], pt[1],
                                                     new PartitionSpec(info.getPartSpec()), null)) {
      for (Object[] row : s.rows) {
        records.add(new LocalRecord(s.columns, row));
      }
    }
    return records;
  }

  @Override
  public TableInfo getCacheTableInfo(String resourceName) throws IOException {
    // Example: content "src/pt=1\n" trims to "src/pt=1"; the slash is at index 3, giving table
    // "src" and partition "pt=1", while plain "src" uses the one-argument TableInfo.
    String spec = new String(readCacheFile(resourceName), StandardCharsets.UTF_8).trim();
    int slash = spec.indexOf('/');
    return slash < 0 ? new TableInfo(spec)
                     : new TableInfo(spec.substring(0, slash), spec.substring(slash + 1));
  }

  @Override
  public Iterable<byte[]> readCacheArchive(String resourceName) throws IOException {
    return readCacheArchive(resourceName, "");
  }

  @Override
  public Iterable<byte[]> readCacheArchive(String resourceName, String relativePath)
      throws IOException {
    // resource() runs before the archive is opened, so a missing archive fails with the same
    // not-found message.
    return LocalCacheArchives.read(resource(resourceName), relativePath);
  }
}
