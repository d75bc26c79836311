/*
 * Presents one table folder as a Table. The constructor reads schema.ddl once, through a separate
 * odpsql-ddl metadata instance, and keeps the name, comment, columns and partition columns;
 * partitions, sizes and dates are read from the disk again on every call. Partitions come from
 * walking the k1=v1/k2=v2 sub-folders in partition-column order, and only when that walk finds
 * none are the partitions from the schema file's ADD PARTITION statements returned, by reading the
 * file again. writeSchema and loadPartitions work the other way, turning a Table into a schema
 * file and empty partition folders.
 */
package com.aliyun.odps.compiler.meta.provider.fs;

import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.compiler.meta.Cluster;
import com.aliyun.odps.compiler.meta.Column;
import com.aliyun.odps.compiler.meta.ColumnMetaData;
import com.aliyun.odps.compiler.meta.DdlSerDeInfo;
import com.aliyun.odps.compiler.meta.DdlStorageDescriptor;
import com.aliyun.odps.compiler.meta.MetaData;
import com.aliyun.odps.compiler.meta.OdpsFactory;
import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.compiler.meta.SerDeInfo;
import com.aliyun.odps.compiler.meta.Shard;
import com.aliyun.odps.compiler.meta.StatisticCounter;
import com.aliyun.odps.compiler.meta.StorageDescriptor;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.compiler.meta.TableSchema;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A table folder of a {@link FileSystemProject}: its schema.ddl file (the table's CREATE TABLE
 * statement; none for a table known by its name alone) and one sub-folder per partition
 * (k1=v1/k2=v2), whose files are the partition's data; without those, the partitions the file's
 * ADD PARTITION statements name, as the local run records them.
 */
public class FileSystemTable implements Table {

  /**
   * The one file in a table folder that is metadata rather than data; sizeOf skips it wherever it
   * appears.
   */
  public static final String SCHEMA_FILE = "schema.ddl";

  /**
   * The default serializer, without parameters (the plan generator reads them).
   */
  private static final SerDeInfo SERDE =
      new DdlSerDeInfo(null, null, null, Collections.<String, String>emptyMap());

  private final File dir;
  private String project;
  private final String name;
  private final String comment;
  /**
   * Filled once by the constructor and never changed afterwards; getSchema and the storage
   * descriptors hand out these same lists.
   */
  private final List<Column> columns = new ArrayList<>();
  private final List<Column> partitionColumns = new ArrayList<>();

  public FileSystemTable(File dir, String project) {
    this.dir = dir;
    this.project = project;
    File schema = new File(dir, SCHEMA_FILE);
    // The schema is looked up under the folder's name. When there is no file, or the lookup yields
    // null, the table keeps the folder's name and has no columns.
    Table ddl = schema.exists() ? readSchema(schema, project, dir.getName()) : null;
    this.name = ddl == null ? dir.getName() : ddl.getName();
    this.comment = ddl == null ? null : ddl.getComment();
    if (ddl != null) {
      columns.addAll(ddl.getSchema().getColumns());
      partitionColumns.addAll(ddl.getSchema().getPartitionColumns());
    }
  }

  /**
   * The table that the file's CREATE TABLE statement declares, read by the odpsql-ddl provider.
   */
  private static Table readSchema(File f, String project, String name) {
    if (!f.isFile()) {
      throw new UncheckedIOException(new FileNotFoundException("cannot read table schema " + f));
    }
    Properties props = new Properties();
    // Each call builds a separate metadata instance over this single file, so every read sees the
    // file's current content, with schema comments not ignored.
    props.setProperty("odps_meta_provider", "odpsql-ddl");
    props.setProperty("ddl_files", f.getPath());
    props.setProperty("project_name", project);
    props.setProperty("ignore.schema.comment", "false");
    return OdpsFactory.create(props).getProjects().get(project).getTables().get(name);
  }

  static void writeSchema(File tableDir, String project, Table table) {
    TableSchema schema = table.getSchema();
    // With project p, table t, column a, comment it's and partition column ds, this gives CREATE
    // TABLE p.t (`a` and its type's text) COMMENT 'it\'s' PARTITIONED BY (`ds` and its type's
    // text); on one line.
    String text = "CREATE TABLE " + project + "." + table.getName() + " ("
                  + columnsText(schema.getColumns()) + ")"
                  + (table.getComment() == null ? "" : " COMMENT " + literal(table.getComment()))
                  + (table.isPartitioned() ? " PARTITIONED BY ("
                                             + columnsText(schema.getPartitionColumns()) + ")" : "")
                  + ";\n";
    // Files.write does not create parent folders, so the table folder is made first; an existing
    // schema file is overwritten.
    tableDir.mkdirs();
    try {
      Files.write(new File(tableDir, SCHEMA_FILE).toPath(), text.getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static String literal(String s) {
    // Backslashes are doubled before quotes are escaped, so the added escapes are not doubled
    // again: it's becomes 'it\'s' and a\b becomes 'a\\b'.
    return "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'";
  }

  private static String columnsText(List<Column> cols) {
    StringBuilder sb = new StringBuilder();
    // A null list gives empty text; each name is back-quoted and followed by a space and its
    // type's text.
    for (int i = 0; cols != null && i < cols.size(); i++) {
      sb.append(i > 0 ? ", " : "").append('`').append(cols.get(i).getName()).append("` ")
          .append(cols.get(i).getType());
    }
    return sb.toString();
  }

  /**
   * A partition folder found on disk; apart from its spec, everything it reports is read from the
   * folder on each call.
   */
  private final class FsPartition implements Partition {
    private final File partDir;
    private final PartitionSpec spec;

    FsPartition(File partDir, PartitionSpec spec) {
      this.partDir = partDir;
      this.spec = spec;
    }

    @Override
    public long getSize() {
      return sizeOf(partDir);
    }

    @Override
    public long countSize() {
      return getSize();
    }

    @Override
    public PartitionSpec getPartitionSpec() {
      return spec;
    }

    @Override
    public String getPartSpecStr() {
      // Commas in the spec's text become slashes, which gives the same k1=v1/k2=v2 form as the
      // folder path.
      return spec.toString(false, true).replace(",", "/");
    }

    @Override
    public StorageDescriptor getStorageDescriptor() {
      // Same columns and default serializer as the table, located at the partition folder, with no
      // formats, buckets or sort columns and a bucket count of 0.
      return new DdlStorageDescriptor(columns, partDir.getAbsolutePath(), null, null, SERDE, null,
                                      null, null, 0, null);
    }

    @Override
    public Map<String, String> getParameters() {
      return Collections.emptyMap();
    }

    @Override
    public String getLocation4Read() {
      return partDir.getAbsolutePath();
    }

    @Override
    public void checkDataVersion() {
    }

    @Override
    public boolean isLoaded() {
      // An FsPartition exists only for a folder found on disk, so it always counts as loaded.
      return true;
    }

    @Override
    public Date getCreationTime() {
      return new Date(partDir.lastModified());
    }

    @Override
    public Date getLastModifiedTime() {
      return new Date(partDir.lastModified());
    }
  }

  private static long sizeOf(File f) {
    if (f.isFile()) {
      // Counts data bytes only: schema.ddl adds 0, and so does a path that is neither a file nor a
      // listable folder, where listFiles returns null.
      return f.getName().equals(SCHEMA_FILE) ? 0 : f.length();
    }
    long size = 0;
    File[] children = f.listFiles();
    for (int i = 0; children != null && i < children.length; i++) {
      size += sizeOf(children[i]);
    }
    return size;
  }

  private File partitionDir(PartitionSpec spec) {
    File d = dir;
    for (Column c : partitionColumns) {
      // Nests one level per partition column in declared order, whatever the order of the spec's
      // keys: columns ds, hr and spec ds=20,hr=1 give dir/ds=20/hr=1.
      d = new File(d, c.getName() + "=" + spec.get(c.getName()));
    }
    return d;
  }

  private void collect(File d, int level, PartitionSpec spec, List<Partition> out) {
    // Every partition level has been matched, so d is a leaf partition folder.
    if (level == partitionColumns.size()) {
      out.add(new FsPartition(d, spec));
      return;
    }
    String key = partitionColumns.get(level).getName();
    for (String child : FileSystemProject.list(d, true)) {
      // Only sub-folders named for this level's column count: ds=1/hr=2 yields the spec ds=1,
      // hr=2, while a folder other=3 at this level is skipped. Children come in sorted name order.
      if (child.startsWith(key + "=")) {
        // A fresh spec for each branch, so sibling folders do not share or overwrite each other's
        // values.
        PartitionSpec next = new PartitionSpec();
        for (String k : spec.keys()) {
          next.set(k, spec.get(k));
        }
        next.set(key, child.substring(key.length() + 1));
        collect(new File(d, child), level + 1, next, out);
      }
    }
  }

  /**
   * True for a partitioned table whose partition folders are not there yet.
   */
  public boolean needLoadPartitionData() {
    // getPartitions falls back to the schema file's partitions, so this is true only when neither
    // the folders nor those statements yield any.
    return isPartitioned() && !getPartitions().iterator().hasNext();
  }

  /**
   * Creates the folders of the source table's partitions; unless forced, only when there are
   * none yet.
   */
  public void loadPartitions(Table source, boolean force) {
    // && binds tighter than ||: without force, an existing partition stops the load, and a null
    // source or an unpartitioned table always stops it.
    if (source == null || !isPartitioned() || !force && !needLoadPartitionData()) {
      return;
    }
    Iterable<Partition> partitions = source.getPartitions();
    for (Partition p : partitions == null ? Collections.<Partition>emptyList() : partitions) {
      // mkdirs creates only what is absent, so repeating a load leaves existing folders and their
      // files alone.
      partitionDir(p.getPartitionSpec()).mkdirs();
    }
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getProject() {
    return project;
  }

  @Override
  public String getOwner() {
    return null;
  }

  @Override
  public Date getCreationTime() {
    return new Date(dir.lastModified());
  }

  @Override
  public Date getLastModifiedTime() {
    // Dated by the schema file rather than the folder; with no schema file this is 0, the epoch.
    return new Date(new File(dir, SCHEMA_FILE).lastModified());
  }

  @Override
  public Category getCategory() {
    return Category.OFFLINE;
  }

  @Override
  public String getComment() {
    return comment;
  }

  @Override
  public String getTableId() {
    return project + "." + name;
  }

  @Override
  public TableSchema getSchema() {
    // Checked on each call, so a schema file written later makes a schema appear. It carries the
    // columns the constructor read, which are empty lists for a table built before the file
    // existed.
    if (!new File(dir, SCHEMA_FILE).exists()) {
      return null;
    }
    return new TableSchema() {
      @Override
      public List<Column> getColumns() {
        return columns;
      }

      @Override
      public List<Column> getPartitionColumns() {
        return partitionColumns;
      }
    };
  }

  @Override
  public StorageDescriptor getStorageDescriptor() {
    return new DdlStorageDescriptor(columns, dir.getAbsolutePath(), null, null, SERDE, null, null,
                                    null, 0, null);
  }

  @Override
  public long getSize() {
    return sizeOf(dir);
  }

  @Override
  public long countSize() {
    return getSize();
  }

  /**
   * Kept until deleted.
   */
  @Override
  public int getRetention() {
    return -1;
  }

  @Override
  public Iterable<Partition> getPartitions() {
    List<Partition> out = new ArrayList<>();
    if (isPartitioned()) {
      collect(dir, 0, new PartitionSpec(), out);
    }
    // The schema file's partitions are read only when the folders yield none; ddl() is null for an
    // unpartitioned table or when the file is absent.
    Table ddl = out.isEmpty() ? ddl() : null;
    if (ddl != null) {
      ddl.getPartitions().forEach(out::add);
    }
    return out;
  }

  @Override
  public Partition getPartition(PartitionSpec partitionSpec) {
    // A folder takes precedence; otherwise the schema file is read again and asked for the
    // partition, which may also give null.
    File d = partitionDir(partitionSpec);
    if (d.isDirectory()) {
      return new FsPartition(d, partitionSpec);
    }
    Table ddl = ddl();
    return ddl == null ? null : ddl.getPartition(partitionSpec);
  }

  /**
   * The table its schema file declares now, with the partitions of its ADD PARTITION statements,
   * as the local run records them; read again on each call, as the folders are.
   */
  private Table ddl() {
    File schema = new File(dir, SCHEMA_FILE);
    // For an unpartitioned table the file is not read at all, so the fallback never applies there.
    return isPartitioned() && schema.exists() ? readSchema(schema, project, dir.getName()) : null;
  }

  @Override
  public Shard getShard() {
    return null;
  }

  @Override
  public boolean isVirtualView() {
    return false;
  }

  @Override
  public String getViewText() {
    return null;
  }

  @Override
  public String getViewExpandedText() {
    return null;
  }

  @Override
  public Map<String, String> getParameters() {
    return Collections.emptyMap();
  }

  @Override
  public boolean isExternal() {
    return false;
  }

  @Override
  public boolean isExstorePhysical() {
    return false;
  }

  @Override
  public List<StatisticCounter> getUserStats() {
    return Collections.emptyList();
  }

  @Override
  public String getLocation4Read() {
    return dir.getAbsolutePath();
  }

  /**
   * Sizes come from the files; record counts and column statistics are not kept.
   */
  @Override
  public MetaData getMetaData() {
    return new MetaData() {
      @Override
      public Long getRecordNumber() {
        return null;
      }

      @Override
      public Long getFileNumber() {
        return null;
      }

      @Override
      public Long getByteNumber() {
        // Computed on each call by walking the whole table folder.
        return getSize();
      }

      @Override
      public ColumnMetaData getColumnMetaData(String column) {
        return null;
      }
    };
  }

  @Override
  public Cluster getCluster() {
    return Cluster.DUMMY;
  }

  @Override
  public void checkDataVersion() {
  }

  @Override
  public void reset() {
  }

  @Override
  public Boolean updateUserStatValue(String statName, String value) {
    // Nothing is stored, and the update is reported as not made.
    return false;
  }
}
