/*
 * Turns a physical table-sink node into a DataSink operator whose TableSink payload names the
 * target table and carries its partitions, storage descriptor, partition keys, parameters and
 * counters, then registers that operator with the conversion context. The sink is linked to its
 * producer through the context's node-to-id mapping. Extra parameters are appended when statistic
 * collection is enabled, when the table is in memory and when the node has an origin id. If the
 * relation context holds a CREATE TABLE AS whose target is this table and the context has no DDL
 * yet, the method also stores a CREATE TABLE AS DDL describing the table's columns and properties.
 */
package com.aliyun.odps.lot.cbo.converter.pot;

import alsario.odps.KeyValuePropertyProtos;
import alsario.odps.pot.CreateTableAsProtos;
import alsario.odps.pot.DataSinkProtos;
import alsario.odps.pot.Expression;
import alsario.odps.pot.Pot;
import alsario.odps.pot.SchemaProtos;
import alsario.odps.pot.Tablesink;

import com.aliyun.odps.compiler.meta.StorageDescriptor;
import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.converter.ConvertUtils;
import com.aliyun.odps.lot.cbo.freeride.LogicalStatistics;
import com.aliyun.odps.lot.cbo.freeride.LogicalStatisticsBuilder;
import com.aliyun.odps.lot.cbo.plan.CreateTableAs;
import com.aliyun.odps.lot.cbo.rel.core.TableSink;
import com.aliyun.odps.lot.cbo.rel.metadata.OdpsRelMdUtils;
import com.aliyun.odps.lot.cbo.rel.metadata.OdpsRelMetadataQuery;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalTableSink;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsRelOptUtils;
import com.aliyun.odps.lot.cbo.type.OdpsCache;
import com.aliyun.odps.lot.cbo.type.OdpsRelOptTable;
import com.aliyun.odps.lot.cbo.type.OdpsTable;
import com.aliyun.odps.optimizer.GsonUtils;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.type.RelDataType;

public class TableSinkToPot implements PotConverter.ConvertFunction<OdpsPhysicalTableSink> {
  @Override
  public void apply(OdpsPhysicalTableSink node, int ordinal, RelNode parent, PotConverter.ConvertContext ctx) {
    // The sink's own id comes from the origin mapping, while the parent id is the target id of
    // input 0, which ties this operator to the one feeding it rows.
    String opId = ctx.getNode2OpIdMapping().getOpOriginId(node);
    // The assertion only rejects a sink with no inputs; only input 0 is read below.
    assert !node.getInputs().isEmpty() : "Data sink have multiple input which is not expected.";
    String parentId = ctx.getNode2OpIdMapping().getOpTargetId(node.getInput(0));
    OdpsRelOptTable relOptTable = (OdpsRelOptTable) node.getTable();
    OdpsTable odpsTable = relOptTable.getTable();
    SchemaProtos.Schema schema = Schemas.schema(parent, node, ctx);
    DataSinkProtos.DataSink.Builder ds = DataSinkProtos.DataSink.newBuilder().setId(opId).setParentId(parentId)
        .setSchema(schema);
    Tablesink.TableSink.Builder ts = Tablesink.TableSink.newBuilder().setIsOverwrite(node.isOverwrite())
        .setProject(odpsTable.getProject()).setTable(odpsTable.getName().toLowerCase());
    // Static and dynamic specs are checked separately, so a sink can carry both, either or
    // neither; an empty spec leaves its field unset.
    if (null != node.getPartition()) {
      if (node.getPartition().getStaticPartitionSpec().size() > 0) {
        ts.setPartition(ConvertUtils.convertPartition(node.getPartition()));
      }
      if (node.getPartition().getDynamicPartitionSpec().size() > 0) {
        ts.setDynamicPartition(ProtoExpressions.convertDynamicPartition(node,
            node.getPartition().getDynamicPartitionSpec(), ctx));
      }
    }
    StorageDescriptor sd = odpsTable.getStorageDescriptor();
    if (null != sd) {
      ts.setSd(SdToPot.buildTableStorageDescriptor(sd));
    }
    List<String> partitionkeys = odpsTable.getPartitionColumnNames();
    List<RelDataType> partTypes = odpsTable.getPartitionColumnTypes();
    // When there are no partition column names, no partition keys are added; the types list is
    // passed alongside the names.
    if (null != partitionkeys) {
      ts.addAllPartitionKeys(SdToPot.buildColumns(partitionkeys, partTypes));
    }
    if (null != odpsTable.getProperties()) {
      for (Map.Entry prop : odpsTable.getProperties().entrySet()) {
        // Values whose string form exceeds 10240 characters are skipped entirely; keys and values
        // are cast to String, so a non-String entry would throw ClassCastException.
        if (prop.getValue().toString().length() > 10240) {
          continue;
        }
        ts.addParameters(
            KeyValuePropertyProtos.KeyValueProperty.newBuilder().setKey((String) prop.getKey()).setValue(
                (String) prop.getValue()));
      }
    }

    OdpsRelContext odpsRelContext = OdpsRelContext.getInstance(node.getCluster());
    // Collection is off unless the config flag is true; deduction is told whether a CTAS is
    // present, and the result is attached as JSON of its protobuf form only if density, lower
    // bound or upper bound is non-empty.
    if (odpsRelContext.getConfig().getBool("odps.optimizer.stat.collect.auto", false)) {
      RelMetadataQuery mq = OdpsRelMetadataQuery.instance();
      LogicalStatistics ls = OdpsRelMdUtils.deduceStatistics(mq, node, (odpsRelContext.getCtas() != null));
      if (null != ls && ((null != ls.getDensity() && !ls.getDensity().isEmpty()) ||
          (null != ls.getLowerBound() && !ls.getLowerBound().isEmpty()) ||
          (null != ls.getUpperBound() && !ls.getUpperBound().isEmpty()))) {
        ts.addParameters(
            KeyValuePropertyProtos.KeyValueProperty.newBuilder().setKey("odps.optimizer.logical.statistics").setValue(
                GsonUtils.toJson(LogicalStatisticsBuilder.toPb(ls))));
      }
    }
    // A memory table is cast to OdpsCache below, so isMemory must only be true for that type.
    if (odpsTable.isMemory()) {
      ts.addParameters(KeyValuePropertyProtos.KeyValueProperty.newBuilder().setKey("in_memory").setValue("true"));
      String cacheStatRouter = OdpsRelOptUtils.getStatRouter(node);
      if (null != cacheStatRouter) {
        ts.addParameters(KeyValuePropertyProtos.KeyValueProperty.newBuilder()
            .setKey("cache_stat")
            .setValue(cacheStatRouter));
      }

      String variableName = ((OdpsCache) odpsTable).getVariableName();
      // The variable name parameter is emitted only when the name is non-null and non-empty.
      if (variableName != null && variableName.length() > 0) {
        ts.addParameters(
            KeyValuePropertyProtos.KeyValueProperty.newBuilder().setKey("cache_variable_name").setValue(variableName));
      }
    }
    if (node.getOriginId() != null) {
      ts.addParameters(
          KeyValuePropertyProtos.KeyValueProperty.newBuilder().setKey("origin_id").setValue(node.getOriginId()
              .toString()));
    }
    if (null != node.getStats() && !node.getStats().isEmpty()) {
      for (TableSink.StatisticEntry e : node.getStats()) {
        List<Expression.ScalarExpression> exprs = e.getExpressions().stream()
            .map(n -> ProtoExpressions.convertRexNode2ScalarExpr(n, node, ctx))
            .collect(Collectors.toList());

        // The counter id is parsed with Long.parseLong, so a non-numeric id throws
        // NumberFormatException; expressions keep their list order.
        Tablesink.StatisticCounter.Builder stats = Tablesink.StatisticCounter.newBuilder()
            .setId(Long.parseLong(e.getId())).setName(e.getName()).addAllExprs(exprs);

        // The predicate is optional; when present it becomes the counter's filter.
        if (e.getPredicate() != null) {
          stats.setFilter(ProtoExpressions.convertRexNode2ScalarExpr(e.getPredicate(), node, ctx));
        }

        ts.addCounters(stats);
      }
    }
    // Passing the builder builds the TableSink at this point, so later edits to ts would not reach
    // the operator; ds.getId() equals opId.
    ds.setTableSink(ts);
    ctx.addPhysicalOperator(Pot.PhysicalOperator.newBuilder().setDataSink(ds), ds.getId(), node);

    // create table as
    CreateTableAs createTableAs = odpsRelContext.getCtas();
    // The hasDdl check makes only the first matching sink emit the DDL; the name comparison is
    // exact and case-sensitive, unlike the lower-cased name stored in the sink.
    if (odpsRelContext.hasCtas() && !ctx.hasDdl() &&
        odpsTable.getProject().equals(createTableAs.getProjectName()) &&
        odpsTable.getName().equals(createTableAs.getTableName())
    ) {
      List<CreateTableAsProtos.CreateTableAs.Columns> columns = Lists.newArrayList();
      // One column entry is built per table column, in schema order, each with both type
      // encodings.
      for (int i = 0; i < odpsTable.numColumns(); ++i) {
        columns.add(CreateTableAsProtos.CreateTableAs.Columns.newBuilder()
            .setName(odpsTable.getFieldName(i))
            .setType(ConvertUtils.convertType(odpsTable.getDataType(i)))
            .setTypeInfo(ConvertUtils.convertType2(odpsTable.getDataType(i)))
            .build());
      }
      List<CreateTableAsProtos.CreateTableAs.Properties> prop = Lists.newArrayList();
      for (Map.Entry<String, String> e : createTableAs.getProperties().entrySet()) {
        prop.add(CreateTableAsProtos.CreateTableAs.Properties.newBuilder()
            .setKey(e.getKey()).setValue(e.getValue())
            .build());
      }

      // The DDL uses the table name as stored, without lower-casing.
      ctx.setDdl(CreateTableAsProtos.DDL.newBuilder().setCreateTableAs(
          CreateTableAsProtos.CreateTableAs.newBuilder().setProject(odpsTable.getProject())
              .setTable(odpsTable.getName())
              .addAllColumns(columns)
              .addAllProperties(prop)
              .build()
      ).build());
    }
  }
}
