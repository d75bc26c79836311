/*
 * Describes one metadata operation, a table, view or partition to create, and holds the public
 * fields the generators read. Two factories build instances from a live table fetched through the
 * context's Odps client: one turns the table's schema into a CreateTable operation, and the other
 * yields one AddPartition operation per existing partition. Which fields matter depends on the
 * type: table operations use metaData and comment, views use metaData, relatedSql and orignalSql,
 * and partitions use partitionsToAdd.
 */
package com.aliyun.odps.sqltask.dependency.localrun.meta.generator;

import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.compiler.meta.Project;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.dependency.localrun.model.ColumnMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataSetMeta;
import com.aliyun.odps.type.TypeInfo;
import com.aliyun.odps.type.TypeInfoParser;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class MetaOpInfo {

  public static enum MetaOpType {
    CreateTable, CreateViewAs, AddPartition, DropPartition;
  }


  public static MetaOpInfo loadTableMetaFromOdps(String projectName, String tableName) {
    MetaOpInfo ret = new MetaOpInfo(projectName, tableName, MetaOpType.CreateTable);

    Odps odps = Context.getInstance().getOdps();
    Project project = odps.getProjects().get(projectName);
    Table table = project.getTables().get(tableName);

    ret.comment = table.getComment();
    // Each column type is rebuilt by parsing its type name into a TypeInfo; the first ColumnMeta
    // constructor argument is passed as null.
    List<ColumnMeta> cols = table.getSchema().getColumns().stream().map(col -> {
      TypeInfo colTypeInfo = TypeInfoParser.getTypeInfoFromTypeString(col.getType().getName());
      ColumnMeta colMeta = new ColumnMeta(null, col.getName(), colTypeInfo);
      colMeta.comment = col.getComment();
      return colMeta;
    }).collect(Collectors.toList());
    ret.metaData = new DataSetMeta(cols);
    // Partition columns are appended after the data columns and marked Partition, so the
    // generators can separate them again by colType.
    if (table.getSchema().getPartitionColumns() != null) {
      table.getSchema().getPartitionColumns().stream().forEach(partCol -> {
        TypeInfo colTypeInfo = TypeInfoParser.getTypeInfoFromTypeString(partCol.getType().getName());
        ColumnMeta colMeta = new ColumnMeta(null, partCol.getName(), colTypeInfo);
        colMeta.colType = ColumnMeta.ColumnType.Partition;
        colMeta.comment = partCol.getComment();
        cols.add(colMeta);
      });
    }
    ret.metaData = new DataSetMeta(cols);
    return ret;
  }

  public static List<MetaOpInfo> loadPartitionMetaFromOdps(String projectName, String tableName) {
    List<MetaOpInfo> opInfos = new ArrayList<>();
    Odps odps = Context.getInstance().getOdps();
    Project project = odps.getProjects().get(projectName);
    Table table = project.getTables().get(tableName);
    // A table with no partition columns yields an empty list.
    if (table.getSchema().getPartitionColumns() != null) {
      for (Partition partition : table.getPartitions()) {
        MetaOpInfo ret = new MetaOpInfo(projectName, tableName, MetaOpType.AddPartition);
        PartitionSpec spec = partition.getPartitionSpec();
        // Each partition gets one pair per partition column: that column's meta and this
        // partition's value for it, looked up by column name in the partition spec.
        ret.partitionsToAdd = table.getSchema().getPartitionColumns().stream().map(partCol -> {
          TypeInfo colTypeInfo = TypeInfoParser.getTypeInfoFromTypeString(partCol.getType().getName());
          ColumnMeta colMeta = new ColumnMeta(null, partCol.getName(), colTypeInfo);
          colMeta.colType = ColumnMeta.ColumnType.Partition;
          colMeta.comment = partCol.getComment();
          return new ImmutablePair<ColumnMeta, Object>(colMeta, spec.get(colMeta.colName));
        }).collect(Collectors.toList());
        opInfos.add(ret);
      }
    }
    return opInfos;
  }

  public MetaOpType opType;

  public String projectName;

  public String entityName;

  public String comment;

  public DataSetMeta metaData;

  public String relatedSql;

  public String orignalSql;

  /**
   * Pairs of partition column and value, in the schema's partition column order.
   */
  public List<ImmutablePair<ColumnMeta, Object>> partitionsToAdd;

  /**
   * Only identity and type are set; the other fields stay null until a factory or caller fills
   * them.
   */
  public MetaOpInfo(String projectName, String entityName, MetaOpType opType) {
    this.projectName = projectName;
    this.entityName = entityName;
    this.opType = opType;
  }
}
