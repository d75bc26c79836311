/*
 * Local stand-in of the service's storage (the service itself runs jobs on other machines and can't
 * be had). A warehouse directory, chosen by the system property odps.local.warehouse (default:
 * odps-warehouse under java.io.tmpdir), holds one folder per project:
 *   <project>/tables/<table>/schema            columns, one per line: c|p <TAB> name <TAB> type [<TAB> comment]
 *   <project>/tables/<table>/data/k=v/...       one folder per partition (the table itself when unpartitioned)
 *   <project>/tables/<table>/data/.../*.rows    rows, written with Java serialization, one Object[] per row
 *   <project>/resources/<name>                  resource files
 *   <project>/uploads/<id>/<block>.rows         blocks of a tunnel upload session until its commit
 *   <project>/instances/<id>                    the tasks an instance ran, their status and results
 * Table, Partition, the tunnel sessions, resources and instances read and write it.
 */
package com.aliyun.odps;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.aliyun.odps.type.TypeInfoParser;

public final class Warehouse {

  public static final String PROPERTY = "odps.local.warehouse";

  private Warehouse() {
  }

  public static Path root() {
    String dir = System.getProperty(PROPERTY);
    if (dir == null || dir.isEmpty()) {
      dir = Paths.get(System.getProperty("java.io.tmpdir"), "odps-warehouse").toString();
    }
    return Paths.get(dir);
  }

  static Path projectDir(String project) throws OdpsException {
    if (project == null || project.isEmpty()) {
      throw new OdpsException("No project given and no default project set");
    }
    return root().resolve(project.toLowerCase());
  }

  static Path tableDir(String project, String table) throws OdpsException {
    return projectDir(project).resolve("tables").resolve(table.toLowerCase());
  }

  public static Path resourceDir(String project) throws OdpsException {
    return projectDir(project).resolve("resources");
  }

  public static Path uploadDir(String project, String id) throws OdpsException {
    return projectDir(project).resolve("uploads").resolve(id);
  }

  public static Path instanceDir(String project) throws OdpsException {
    return projectDir(project).resolve("instances");
  }

  public static boolean tableExists(String project, String table) throws OdpsException {
    return Files.isRegularFile(tableDir(project, table).resolve("schema"));
  }

  public static List<String> listTables(String project) throws OdpsException {
    Path dir = projectDir(project).resolve("tables");
    if (!Files.isDirectory(dir)) {
      return new ArrayList<>();
    }
    try (Stream<Path> s = Files.list(dir)) {
      return s.filter(p -> Files.isRegularFile(p.resolve("schema")))
          .map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
    } catch (IOException e) {
      throw new OdpsException(e.getMessage(), e);
    }
  }

  public static void createTable(String project, String table, TableSchema schema, String comment,
                                 boolean ifNotExists) throws OdpsException {
    if (tableExists(project, table)) {
      if (ifNotExists) {
        return;
      }
      throw new OdpsException("Table or view already exists: " + project + "." + table, null,
                              "ODPS-0110061");
    }
    StringBuilder sb = new StringBuilder();
    sb.append("comment\t").append(comment == null ? "" : comment.replace('\n', ' ')).append('\n');
    for (Column c : schema.getColumns()) {
      appendColumn(sb, "c", c);
    }
    for (Column c : schema.getPartitionColumns()) {
      appendColumn(sb, "p", c);
    }
    try {
      Path dir = tableDir(project, table);
      Files.createDirectories(dir.resolve("data"));
      Files.write(dir.resolve("schema"), sb.toString().getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new OdpsException(e.getMessage(), e);
    }
  }

  private static void appendColumn(StringBuilder sb, String kind, Column c) {
    sb.append(kind).append('\t').append(c.getName()).append('\t')
        .append(c.getTypeInfo().getTypeName()).append('\t')
        .append(c.getComment() == null ? "" : c.getComment().replace('\n', ' ')).append('\n');
  }

  public static void dropTable(String project, String table, boolean ifExists) throws OdpsException {
    if (!tableExists(project, table)) {
      if (ifExists) {
        return;
      }
      throw new NoSuchObjectException("Table not found: " + project + "." + table);
    }
    delete(tableDir(project, table));
  }

  public static void renameTable(String project, String table, String newTable) throws OdpsException {
    if (!tableExists(project, table)) {
      throw new NoSuchObjectException("Table not found: " + project + "." + table);
    }
    if (tableExists(project, newTable)) {
      throw new OdpsException("Table or view already exists: " + project + "." + newTable, null,
                              "ODPS-0110061");
    }
    try {
      Files.move(tableDir(project, table), tableDir(project, newTable));
    } catch (IOException e) {
      throw new OdpsException(e.getMessage(), e);
    }
  }

  /** Renames a data column in the schema; the rows keep their values by position. */
  public static void renameColumn(String project, String table, String column, String newName)
      throws OdpsException {
    List<String> lines = schemaLines(project, table);
    for (int i = 0; i < lines.size(); i++) {
      String[] f = lines.get(i).split("\t", -1);
      if (f[0].equals("c") && f[1].equalsIgnoreCase(column)) {
        f[1] = newName;
        lines.set(i, String.join("\t", f));
        try {
          Files.write(tableDir(project, table).resolve("schema"), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
          throw new OdpsException(e.getMessage(), e);
        }
        return;
      }
    }
    throw new OdpsException("Column not found: " + column + " in " + project + "." + table);
  }

  static void delete(Path dir) throws OdpsException {
    if (!Files.exists(dir)) {
      return;
    }
    try (Stream<Path> s = Files.walk(dir)) {
      for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
        Files.delete(p);
      }
    } catch (IOException e) {
      throw new OdpsException(e.getMessage(), e);
    }
  }

  private static List<String> schemaLines(String project, String table) throws OdpsException {
    if (!tableExists(project, table)) {
      throw new NoSuchObjectException("Table not found: " + project + "." + table);
    }
    try {
      return Files.readAllLines(tableDir(project, table).resolve("schema"), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new OdpsException(e.getMessage(), e);
    }
  }

  public static TableSchema readSchema(String project, String table) throws OdpsException {
    TableSchema schema = new TableSchema();
    for (String line : schemaLines(project, table)) {
      String[] f = line.split("\t", -1);
      if (f[0].equals("c") || f[0].equals("p")) {
        Column c = new Column(f[1], TypeInfoParser.getTypeInfoFromTypeString(f[2]),
                              f.length > 3 && !f[3].isEmpty() ? f[3] : null);
        if (f[0].equals("c")) {
          schema.addColumn(c);
        } else {
          schema.addPartitionColumn(c);
        }
      }
    }
    return schema;
  }

  static String readComment(String project, String table) throws OdpsException {
    for (String line : schemaLines(project, table)) {
      if (line.startsWith("comment\t")) {
        return line.substring("comment\t".length());
      }
    }
    return "";
  }

  /** The partition's folder; the spec is put in the order of the table's partition columns. */
  public static Path partitionDir(String project, String table, PartitionSpec spec)
      throws OdpsException {
    List<Column> pcols = readSchema(project, table).getPartitionColumns();
    Path dir = tableDir(project, table).resolve("data");
    int given = spec == null ? 0 : spec.keys().size();
    if (given != pcols.size()) {
      throw new OdpsException("Partition spec '" + spec + "' does not match the partition columns "
                              + pcols + " of " + project + "." + table, null, "ODPS-0130071");
    }
    for (Column c : pcols) {
      String value = null;
      for (String k : spec.keys()) {
        if (k.equalsIgnoreCase(c.getName())) {
          value = spec.get(k);
        }
      }
      if (value == null) {
        throw new OdpsException("Partition column " + c.getName() + " missing in '" + spec + "'",
                                null, "ODPS-0130071");
      }
      dir = dir.resolve(c.getName().toLowerCase() + "=" + encode(value));
    }
    return dir;
  }

  private static String encode(String s) {
    return URLEncoder.encode(s, StandardCharsets.UTF_8);
  }

  public static List<PartitionSpec> listPartitions(String project, String table)
      throws OdpsException {
    int depth = readSchema(project, table).getPartitionColumns().size();
    List<PartitionSpec> result = new ArrayList<>();
    if (depth == 0) {
      return result;
    }
    Path data = tableDir(project, table).resolve("data");
    try (Stream<Path> s = Files.walk(data, depth)) {
      for (Path p : s.filter(Files::isDirectory).sorted().collect(Collectors.toList())) {
        Path rel = data.relativize(p);
        if (rel.getNameCount() != depth || rel.toString().isEmpty()) {
          continue;
        }
        PartitionSpec spec = new PartitionSpec();
        for (Path part : rel) {
          String[] kv = part.toString().split("=", 2);
          spec.set(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        result.add(spec);
      }
    } catch (IOException e) {
      throw new OdpsException(e.getMessage(), e);
    }
    return result;
  }

  public static boolean partitionExists(String project, String table, PartitionSpec spec)
      throws OdpsException {
    return Files.isDirectory(partitionDir(project, table, spec));
  }

  public static void createPartition(String project, String table, PartitionSpec spec,
                                     boolean ifNotExists) throws OdpsException {
    Path dir = partitionDir(project, table, spec);
    if (Files.isDirectory(dir)) {
      if (ifNotExists) {
        return;
      }
      throw new OdpsException("Partition already exists: " + spec, null, "ODPS-0130111");
    }
    try {
      Files.createDirectories(dir);
    } catch (IOException e) {
      throw new OdpsException(e.getMessage(), e);
    }
  }

  public static void dropPartition(String project, String table, PartitionSpec spec,
                                   boolean ifExists) throws OdpsException {
    Path dir = partitionDir(project, table, spec);
    if (!Files.isDirectory(dir)) {
      if (ifExists) {
        return;
      }
      throw new NoSuchObjectException("Partition not found: " + spec);
    }
    delete(dir);
  }

  /** Empties the table, or the given partition (null: every partition, which stay). */
  public static void truncate(String project, String table, PartitionSpec spec)
      throws OdpsException {
    List<Path> dirs = new ArrayList<>();
    if (spec != null && !spec.isEmpty()) {
      dirs.add(partitionDir(project, table, spec));
    } else if (readSchema(project, table).getPartitionColumns().isEmpty()) {
      dirs.add(partitionDir(project, table, new PartitionSpec()));
    } else {
      for (PartitionSpec p : listPartitions(project, table)) {
        dirs.add(partitionDir(project, table, p));
      }
    }
    for (Path dir : dirs) {
      for (Path f : rowFiles(dir)) {
        try {
          Files.delete(f);
        } catch (IOException e) {
          throw new OdpsException(e.getMessage(), e);
        }
      }
    }
  }

  private static List<Path> rowFiles(Path dir) throws OdpsException {
    List<Path> files = new ArrayList<>();
    if (!Files.isDirectory(dir)) {
      return files;
    }
    try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "*.rows")) {
      ds.forEach(files::add);
    } catch (IOException e) {
      throw new OdpsException(e.getMessage(), e);
    }
    files.sort(null);
    return files;
  }

  /** Writes rows to a new file of the partition folder, which is created when missing. */
  public static void appendRows(String project, String table, PartitionSpec spec,
                                List<Object[]> rows) throws OdpsException {
    Path dir = partitionDir(project, table, spec);
    Path file = dir.resolve(String.format("%016x-%s.rows", System.currentTimeMillis(),
                                          UUID.randomUUID()));
    try {
      Files.createDirectories(dir);
      writeRows(file, rows);
    } catch (IOException e) {
      throw new OdpsException(e.getMessage(), e);
    }
  }

  public static void writeRows(Path file, List<Object[]> rows) throws IOException {
    Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
    try (OutputStream os = new BufferedOutputStream(Files.newOutputStream(tmp));
         ObjectOutputStream out = new ObjectOutputStream(os)) {
      for (Object[] row : rows) {
        out.writeObject(row);
      }
    }
    Files.move(tmp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
  }

  public static List<Object[]> readRowFile(Path file) throws IOException {
    List<Object[]> rows = new ArrayList<>();
    try (InputStream is = new BufferedInputStream(Files.newInputStream(file));
         ObjectInputStream in = new ObjectInputStream(is)) {
      while (true) {
        try {
          rows.add((Object[]) in.readObject());
        } catch (EOFException e) {
          break;
        } catch (ClassNotFoundException e) {
          throw new IOException(e);
        }
      }
    }
    return rows;
  }

  /** The rows of one partition (an empty spec for an unpartitioned table). */
  public static List<Object[]> readRows(String project, String table, PartitionSpec spec)
      throws OdpsException {
    Path dir = partitionDir(project, table, spec);
    if (!Files.isDirectory(dir)) {
      throw new NoSuchObjectException("Partition not found: " + spec);
    }
    List<Object[]> rows = new ArrayList<>();
    for (Path f : rowFiles(dir)) {
      try {
        rows.addAll(readRowFile(f));
      } catch (IOException e) {
        throw new OdpsException(e.getMessage(), e);
      }
    }
    return rows;
  }

  /** Size in bytes of the row files under the table or one of its partitions. */
  static long size(Path dir) {
    if (!Files.isDirectory(dir)) {
      return 0;
    }
    try (Stream<Path> s = Files.walk(dir)) {
      return s.filter(p -> p.toString().endsWith(".rows")).mapToLong(p -> p.toFile().length()).sum();
    } catch (IOException e) {
      return 0;
    }
  }

  static long modified(Path p) {
    return p.toFile().lastModified();
  }
}
