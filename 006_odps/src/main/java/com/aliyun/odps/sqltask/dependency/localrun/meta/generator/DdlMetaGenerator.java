/*
 * Builds SQL DDL text for a table, view or partition of the local-run metadata area and works out
 * which file that text belongs in. generate picks one builder from the operation type of the
 * MetaOpInfo. Each builder appends to the metaBuffer inherited from MetaGenerator and sets
 * metaDataPath, so the path can only be read once generate has run. writeDdlMeta chains one CREATE
 * TABLE generator with one ADD PARTITION generator per partition and writes their joined text to
 * the table's meta path in a single write, replacing any earlier file.
 */
package com.aliyun.odps.sqltask.dependency.localrun.meta.generator;

import com.aliyun.odps.sqltask.dependency.localrun.LocalRunConfigs;
import com.aliyun.odps.sqltask.dependency.localrun.model.ColumnMeta;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class DdlMetaGenerator extends MetaGenerator {

  /**
   * Target file for the generated text; it stays null until a supported operation type has been
   * generated.
   */
  private String metaDataPath;

  public DdlMetaGenerator(MetaOpInfo metaOpInfo) {
    super(metaOpInfo);
  }

  @Override
  public void generate() {
    // DropPartition and any other type fall to the error branch, which only logs and leaves both
    // the buffer and the path untouched.
    if (metaOpInfo.opType == MetaOpInfo.MetaOpType.CreateTable) {
      generateCreateTable();
    } else if (metaOpInfo.opType == MetaOpInfo.MetaOpType.CreateViewAs) {
      generateCreateViewAs();
    } else if (metaOpInfo.opType == MetaOpInfo.MetaOpType.AddPartition) {
      generateAddPartition();
    } else {
      logger.logError("Failed to generate ddl meta for operation type: " + metaOpInfo.opType);
    }
  }

  public void generateAddPartition() {
    // Reduces each (column, value) pair to (column name, value), the shape
    // generateAddPartitionStmt takes; column types and comments are dropped here.
    List<ImmutablePair<String, Object>> partitionSpec =
        metaOpInfo.partitionsToAdd.stream()
            .map(part -> new ImmutablePair<String, Object>(part.getLeft().colName, part.getRight()))
            .collect(Collectors.toList());
    metaBuffer.append(DdlMetaGenerator.generateAddPartitionStmt(metaOpInfo.projectName,
            metaOpInfo.entityName,
            partitionSpec));
    // The partition statement targets the table's meta path, the same file the CREATE TABLE text
    // uses, so both can share one file.
    metaDataPath = LocalRunConfigs.getTableMetaPath(metaOpInfo.projectName, metaOpInfo.entityName);
  }

  /**
   * generate stmt by partition spec
   */
  public static String generateAddPartitionStmt(String projectName, String tableName, List<ImmutablePair<String, Object>> partitionSpec) {
    // Example: project p, table t and spec [(ds, "a"), (hr, 1)] give ALTER TABLE p.t ADD PARTITION
    // (`ds` = 'a', `hr` = '1'); followed by the line separator, because every value is quoted
    // through its toString whatever its type.
    StringBuilder buf = new StringBuilder();
    buf.append("ALTER TABLE ");
    buf.append(projectName + "." + tableName);
    buf.append(" ADD PARTITION (");
    for (int i = 0; i < partitionSpec.size(); i++) {
      ImmutablePair<String, Object> item = partitionSpec.get(i);
      buf.append("`" + item.getKey() + "` = ");
      buf.append("'" + item.getValue() + "'");
      // Only the last pair closes the parenthesis and ends the statement; each earlier pair is
      // followed by a comma.
      if (i == partitionSpec.size() - 1) {
        buf.append(");" + lineSeparator);
      } else {
        buf.append(", ");
      }
    }
    return buf.toString();
  }

  /**
   * Writes data columns inside the parentheses, then the optional table comment, then the
   * partition columns in their own PARTITIONED BY list, and ends with a semicolon and a line
   * separator.
   */
  public void generateCreateTable() {
    metaBuffer.append("CREATE TABLE ");
    metaBuffer.append(metaOpInfo.projectName + "." + metaOpInfo.entityName);
    metaBuffer.append("(" + lineSeparator);
    metaDataPath = LocalRunConfigs.getTableMetaPath(metaOpInfo.projectName, metaOpInfo.entityName);
    // Columns keep their order in metaData; this filter keeps the non-partition ones, and the
    // filter below keeps the partition ones.
    List<ColumnMeta> columns = metaOpInfo.metaData.columnMeta.stream()
        .filter(col -> col.colType != ColumnMeta.ColumnType.Partition).collect(Collectors.toList());
    for (int i = 0; i < columns.size(); i++) {
      generateColumnDesc(columns.get(i));
      // Every column but the last gets a trailing comma, so with columns a and b the body is one
      // line for `a` ending in a comma and one line for `b`.
      metaBuffer.append(i == columns.size() - 1 ? lineSeparator : "," + lineSeparator);
    }
    metaBuffer.append(")");
    // The COMMENT clause is left out for a null or empty comment.
    metaBuffer.append(metaOpInfo.comment == null || metaOpInfo.comment.isEmpty() ? "" :
        (lineSeparator + "COMMENT '" + metaOpInfo.comment + "'"));
    List<ColumnMeta> partColumns = metaOpInfo.metaData.columnMeta.stream()
        .filter(col -> col.colType == ColumnMeta.ColumnType.Partition).collect(Collectors.toList());
    // Without partition columns the PARTITIONED BY clause is omitted entirely.
    if (partColumns != null && partColumns.size() > 0) {
      metaBuffer.append("PARTITIONED BY (");
      for (int i = 0; i < partColumns.size(); i++) {
        generateColumnDesc(partColumns.get(i));
        metaBuffer.append(i == partColumns.size() - 1 ? lineSeparator : "," + lineSeparator);
      }
      metaBuffer.append(")");
    }
    metaBuffer.append(";" + lineSeparator);
  }

  public void generateCreateViewAs() {
    metaDataPath = LocalRunConfigs.getViewMetaPath(metaOpInfo.projectName, metaOpInfo.entityName);
    // A related query that starts with the word function, ignoring case and surrounding
    // whitespace, is not wrapped; the original SQL is written as it is plus a semicolon, with no
    // trailing line separator.
    if (metaOpInfo.relatedSql != null && metaOpInfo.relatedSql.toLowerCase().trim()
        .startsWith("function")) {
      // write orignal sql;
      metaBuffer.append(metaOpInfo.orignalSql + ";");
      return;
    }
    metaBuffer.append("CREATE VIEW ");
    metaBuffer.append(metaOpInfo.projectName + "." + metaOpInfo.entityName);
    metaBuffer.append("(");
    // Only the column names are listed, back-quoted and comma-separated; the query after AS
    // supplies the types.
    for (int i = 0; i < metaOpInfo.metaData.columnMeta.size(); i++) {
      metaBuffer.append("`"+metaOpInfo.metaData.columnMeta.get(i).colName+"`");
      if (i != metaOpInfo.metaData.columnMeta.size() - 1) {
        metaBuffer.append(", ");
      }
    }
    metaBuffer.append(") AS"+ lineSeparator);
    metaBuffer.append(metaOpInfo.relatedSql);
    metaBuffer.append(";" + lineSeparator);
  }

  /**
   * Appends one column as `name` type, with an optional COMMENT; the type text is the TypeInfo's
   * toString, and callers add the separators.
   */
  public void generateColumnDesc(ColumnMeta columnMeta) {
    metaBuffer.append("`");
    metaBuffer.append(columnMeta.colName);
    metaBuffer.append("` ");
    String typeInfoStr = columnMeta.typeInfo.toString();
    metaBuffer.append(typeInfoStr);
    metaBuffer.append(columnMeta.comment == null ||
            columnMeta.comment.isEmpty() ? "" : " COMMENT '" + columnMeta.comment + "'");
  }

  @Override
  public String getMetaDataPath() {
    return metaDataPath;
  }

  /**
   * Builds one combined DDL file: the CREATE TABLE text first, then each ADD PARTITION statement
   * on a new line, in list order.
   */
  public static void writeDdlMeta(MetaOpInfo createTableInfo, List<MetaOpInfo> addPartInfos) {
    StringBuilder content = new StringBuilder();
    DdlMetaGenerator tableGen = new DdlMetaGenerator(createTableInfo);
    tableGen.generate();
    content.append(tableGen.getContent());

    for (MetaOpInfo partInfo : addPartInfos) {
      DdlMetaGenerator partGen = new DdlMetaGenerator(partInfo);
      partGen.generate();
      // Skips a generator that produced nothing, such as one whose operation type was not
      // supported.
      if (!partGen.getContent().isEmpty()) {
        content.append(lineSeparator + partGen.getContent());
      }
    }
    // The path comes from the table generator alone, so every partition statement lands in the
    // table's file, which is overwritten; write errors are printed, not thrown.
    try (PrintWriter writer = new PrintWriter(tableGen.metaDataPath)) {
      writer.write(content.toString());
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
