/*
 * Builds the SchemaProtos.Schema that describes a plan node's output columns during POT
 * conversion. The public schema method picks a builder by node type; each builder gives every
 * column its type, type info and a reference, either by position through
 * ProtoExpressions.reference(index, node, ctx) or by the node's op origin id plus a column name.
 * The column list is then narrowed and reordered by the prune info held in the ConvertContext. For
 * hash joins this step can redirect key columns and cancel the parent's removal mark. Unique key
 * sets are attached for non-prime hash-join inputs, and the built schema is recorded in the
 * context for the node.
 */
package com.aliyun.odps.lot.cbo.converter.pot;

import alsario.odps.ExpressionProtos;
import alsario.odps.pot.SchemaProtos;

import com.aliyun.odps.lot.cbo.converter.ConvertUtils;
import com.aliyun.odps.lot.cbo.rel.core.Spool;
import com.aliyun.odps.lot.cbo.rel.metadata.OdpsRelMetadataQuery;
import com.aliyun.odps.lot.cbo.rel.odps.AbstractAggregate;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsExpand;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsJoinItem;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsMultiJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalHashJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalMaterialize;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalMetaCollector;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalTableScan;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalTableScanFunctionScan;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalValues;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalWindow;
import com.aliyun.odps.lot.cbo.rel.odps.PhysicalQueryableTableScan;
import com.aliyun.odps.lot.cbo.rel.odps.UserDefinedMultiJoin;
import com.aliyun.odps.lot.cbo.type.OdpsSqlFunction;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.core.Union;
import org.apache.calcite.rel.core.Values;
import org.apache.calcite.rel.core.Window;
import org.apache.calcite.rel.metadata.RelColumnMapping;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.ImmutableBitSet;

public class Schemas {

  /**
   * Branches are tested in order, so a node matching several types takes the earliest one. Any
   * node not listed falls to the index-based builder (derived = true). Pruning runs before
   * attachProperties and build, so the schema stored through ctx.addSchema is the pruned,
   * annotated one.
   */
  public static SchemaProtos.Schema schema(RelNode parent, RelNode node, PotConverter.ConvertContext ctx) {
    SchemaProtos.Schema.Builder schema = SchemaProtos.Schema.newBuilder();

    if (node instanceof Project || node instanceof Union || node instanceof OdpsExpand) {
      schema(schema, node, ctx, false);
    } else if (node instanceof Window) {
      windowSchema(schema, node, ctx);
    } else if (node instanceof OdpsPhysicalTableScanFunctionScan) {
      applySchema(schema, (OdpsPhysicalTableScanFunctionScan) node, ctx);
    } else if (node instanceof AbstractAggregate) {
      aggregateSchema(schema, (AbstractAggregate) node, ctx);
    } else if (node instanceof TableScan || node instanceof Values) {
      tableScanSchema(schema, node, ctx);
    } else if (node instanceof OdpsPhysicalMetaCollector) {
      metaCollectorSchema(schema, (OdpsPhysicalMetaCollector) node, ctx);
    } else if (node instanceof UserDefinedMultiJoin) {
      userDefinedJoinSchema(schema, (UserDefinedMultiJoin) node, ctx);
    } else if (node instanceof Spool) {
      spoolSchema(schema, (Spool) node, ctx);
    } else if (node instanceof OdpsPhysicalMaterialize) {
      schema(schema, node, ctx, false);
    } else if (node instanceof OdpsMultiJoin) {
      joinSchema(schema, (OdpsMultiJoin) node, ctx);
    } else {
      schema(schema, node, ctx, true);
    }

    // Pruning may return a fresh builder rather than edit this one, so the result must be
    // reassigned.
    schema = applyColumnPrune(schema, parent, node, ctx);
    attachProperties(schema, parent, node, ctx);
    SchemaProtos.Schema s = schema.build();
    ctx.addSchema(node, s);

    return s;
  }

  /**
   * Returns the builder unchanged when the node has no prune info or an empty list. Otherwise it
   * returns a new builder holding the listed columns in list order, so the list can both drop and
   * reorder columns.
   */
  private static SchemaProtos.Schema.Builder applyColumnPrune(SchemaProtos.Schema.Builder builder, RelNode parent,
                                                              RelNode node, PotConverter.ConvertContext ctx) {
    List<Integer> inputRefs = ctx.getColumnPruneInfo(node);
    if(inputRefs != null && !inputRefs.isEmpty()) {
      SchemaProtos.Schema.Builder newSchemaBuilder = SchemaProtos.Schema.newBuilder();
      if(node instanceof OdpsPhysicalHashJoin) {
        OdpsPhysicalHashJoin hashJoin = (OdpsPhysicalHashJoin) node;
        // Indices are swapped through the join's key mapping before they are checked or used.
        List<Integer> redirected = optimizeForHashJoin(inputRefs, hashJoin);
        // a removed project's column is named by the join's: keep the project where a column has
        // another name than the project's, a key redirected to the other side's key or a column of a
        // join copied for a union's branch (UnionSplitTransformer), which keeps the union's names
        for (int i = 0; i < redirected.size() && ctx.markRemoveRelNode(parent); i++) {
          // Compares the unpruned column at the redirected index with the parent's i-th field
          // name. The loop condition asks markRemoveRelNode(parent) again on each pass, so
          // checking ends once the mark is gone.
          if (!builder.getColumns(redirected.get(i)).getReference().getName()
              .equals(parent.getRowType().getFieldNames().get(i))) {
            ctx.removeMarkRemoveRelNode(parent);
          }
        }
        inputRefs = redirected;
        // duplicated columns: give up pruning and keep the unpruned schema
        Set<Integer> refSet = new HashSet<>();
        // Redirection can create duplicates. For example, [0, 3] where input 3 is a non-prime key
        // equal to prime key 0 becomes [0, 0]. Then the join's prune info and the parent's mark
        // are both dropped, and the full schema is kept.
        for(Integer ref : inputRefs) {
          if(refSet.contains(ref)) {
            ctx.removeColumnPruneInfo(hashJoin);
            if(ctx.markRemoveRelNode(parent)) {
              ctx.removeMarkRemoveRelNode(parent);
            }
            return builder;
          }
          refSet.add(ref);
        }
      }

      // Every index must lie within the builder's columns, or get() throws.
      List<SchemaProtos.Schema.Columns> columns = builder.getColumnsList();
      for(Integer inputRef : inputRefs) {
        newSchemaBuilder.addColumns(columns.get(inputRef));
      }
      return newSchemaBuilder;
    }
    return builder;
  }

  // For inner join items, a column that references the join key of a non-prime input
  // is redirected to the equal join key of the prime input.
  // changes:  column = right.key -> column = left.key
  private static List<Integer> optimizeForHashJoin(List<Integer> columns, OdpsPhysicalHashJoin hashJoin) {
    // Semi joins are left alone, so their column indices pass through unchanged.
    if (hashJoin.hasSemiJoin()) {
      return columns;
    }

    // The prime input's columns occupy [start, end) in the concatenated row. For example, inputs
    // with 3 and 2 fields and prime index 1 give [3, 5).
    int primeIndex = hashJoin.getPrimeIdx();
    int primeStartIndex = 0;
    for (int i = 0; i < primeIndex; i++) {
      primeStartIndex += hashJoin.getInput(i).getRowType().getFieldCount();
    }
    int primeEndIndex = primeStartIndex + hashJoin.getInput(primeIndex).getRowType().getFieldCount();

    Map<Integer, Integer> joinKeyMapping = Maps.newHashMap();
    // Only INNER items are used, and both sides must be RexInputRef or the cast throws. For
    // example, with range [3, 5) and key pair (0, 4), 0 maps to 4. When both sides lie in the
    // prime range, right maps to left. When neither does, nothing is mapped. A later pair with the
    // same key overwrites an earlier one.
    for (OdpsJoinItem joinItem : hashJoin.getJoinItems()) {
      if (joinItem.getJoinType() == JoinRelType.INNER) {
        for (OdpsJoinItem.EqualExprs equalExprs : joinItem.getEqualExprs()) {
          int leftKey = ((RexInputRef) equalExprs.getLeftReference()).getIndex();
          int rightKey = ((RexInputRef) equalExprs.getRightReference()).getIndex();

          // left is prime index, means map right key to left key
          if (leftKey >= primeStartIndex && leftKey < primeEndIndex) {
            joinKeyMapping.put(rightKey, leftKey);
          } else if (rightKey >= primeStartIndex && rightKey < primeEndIndex) {
            joinKeyMapping.put(leftKey, rightKey);
          }
        }
      }
    }

    // The mapping is applied once per column and is not chained.
    List<Integer> newColumns = Lists.newArrayList();
    for (int i = 0; i < columns.size(); i++) {
      if (joinKeyMapping.containsKey(columns.get(i))) {
        newColumns.add(joinKeyMapping.get(columns.get(i)));
      } else {
        newColumns.add(columns.get(i));
      }
    }
    return newColumns;
  }

  /**
   * Acts only when the parent is a hash join. It looks up this node's key indices for that join.
   */
  private static void attachProperties(SchemaProtos.Schema.Builder schema, RelNode parent, RelNode node,
                                       PotConverter.ConvertContext ctx) {
    // TODO 继续attach一些有用的属性，方便后面做优化
    // uniqueSets，在node节点上如果能够推出join key列的唯一性，添加一个uniqueSets
    if (parent != null && parent instanceof OdpsPhysicalHashJoin) {
      OdpsPhysicalHashJoin join = (OdpsPhysicalHashJoin) parent;

      // Uses the first equal input, so a node appearing twice in the join resolves to its first
      // position.
      int idxInput = join.getInputs().indexOf(node);
      assert idxInput >= 0;
      List<Integer> keys = join.getInputKeyIndex().get(idxInput);
      // 只检查非主表（被驱动表）的输入
      if (join.getPrimeIdx() != idxInput) {
        RelMetadataQuery mq = OdpsRelMetadataQuery.instance();
        // Uniqueness comes from the metadata query. A null answer is treated as unknown, and no
        // set is added.
        Boolean unique = mq.areColumnsUnique(node, ImmutableBitSet.of(keys));
        if (unique != null && unique) {
          schema.addUniqueSets(SchemaProtos.Schema.ReferenceSet.newBuilder().addAllRefs(keys));
        }
      }
    }
  }

  // join 节点特殊处理，semi join 的右侧输入不输出列
  private static void joinSchema(SchemaProtos.Schema.Builder schema, OdpsMultiJoin join, PotConverter.ConvertContext ctx) {
    // Two counters are kept. fieldIndexBase walks the concatenated inputs and feeds the reference;
    // typeFieldIndex walks the join's own row type, which lacks semi-join right inputs. For
    // example, inputs A(2), B(3, semi) and C(1) give references 0, 1, 5 with types 0, 1, 2.
    int fieldIndexBase = 0;
    int typeFieldIndex = 0;
    for (int i = 0; i < join.getInputs().size(); i++) {
      RelNode input = join.getInput(i);
      // Join item i-1 describes how input i is joined, so the first input is never treated as a
      // semi-join right side.
      boolean rightInputOfSemiJoin = (i > 0) && (join.getJoinItems().get(i -1).getSemiJoinType() != null);
      if (!rightInputOfSemiJoin) {
        for (int j = 0; j < input.getRowType().getFieldCount(); j++) {
          ExpressionProtos.Reference ref = ProtoExpressions.reference(fieldIndexBase + j, join, ctx);
          RelDataTypeField field = join.getRowType().getFieldList().get(typeFieldIndex);
          schema.addColumns(SchemaProtos.Schema.Columns.newBuilder()
            .setType(ConvertUtils.convertType(field.getType()))
            .setTypeInfo(ConvertUtils.convertType2(field.getType()))
            .setReference(ref));
          typeFieldIndex++;
        }
      }

      // Advances even for skipped inputs, so later references keep their offset in the
      // concatenated row.
      fieldIndexBase += input.getRowType().getFieldCount();
    }
  }

  // spool common 部分按下标引用, 非公共部分使用空引用
  private static void spoolSchema(SchemaProtos.Schema.Builder schema, Spool node, PotConverter.ConvertContext ctx) {
    // Every field still gets a column with its type, so positions match the spool's row type even
    // where the reference is empty.
    for (RelDataTypeField field : node.getRowType().getFieldList()) {
      ExpressionProtos.Reference ref;
      if (node.getCommonProjects().contains(field.getIndex())) {
        //TODO 待CBO改成名字之后，去掉reference反转的适配
        ref = ProtoExpressions.reference(field.getIndex(), node, ctx);
      } else {
        ref = ProtoExpressions.reference("","");
      }
      schema.addColumns(SchemaProtos.Schema.Columns.newBuilder()
        .setType(ConvertUtils.convertType(field.getType()))
        .setTypeInfo(ConvertUtils.convertType2(field.getType()))
        .setReference(ref));
    }
  }

  /**
   * Builds references from names or from positions. With derived false, references use the node's
   * op origin id and a name made unique within this node's schema. With derived true, each column
   * is referenced by its index.
   */
  private static void schema(SchemaProtos.Schema.Builder schema, RelNode node,
                             PotConverter.ConvertContext ctx, boolean derived) {
    Set<String> names = Sets.newLinkedHashSet();
    for (RelDataTypeField field : node.getRowType().getFieldList()) {
      ExpressionProtos.Reference ref;
      // derived ref用表达式反解，非derived使用名字查找
      if (derived) {
        //TODO 待CBO改成名字之后，去掉reference反转的适配
        ref = ProtoExpressions.reference(field.getIndex(), node, ctx);
      } else {
        String name = ConvertUtils.getReferenceName(field.getName());
        // Deduplication is applied after ConvertUtils.getReferenceName, so distinct field names
        // that convert to the same name are also split. For example, three fields named a become
        // a, a_0 and a_1.
        name = generateNonConflictName(name, names);
        names.add(name);

        ref = ProtoExpressions.reference(ctx.getNode2OpIdMapping().getOpOriginId(node), name);
      }

      schema.addColumns(SchemaProtos.Schema.Columns.newBuilder()
        .setType(ConvertUtils.convertType(field.getType()))
        .setTypeInfo(ConvertUtils.convertType2(field.getType()))
        .setReference(ref));
    }
  }

  /**
   * Tries origin, then origin_0, origin_1 and so on, restarting from 0 on each call. It throws
   * once origin_0 through origin_9999 are all taken, without testing origin_10000.
   */
  private static String generateNonConflictName(String origin, Set<String> names) {
    String name = origin;
    int tryCount = 0;
    while (names.contains(name)) {
      name = origin + "_" + String.valueOf(tryCount);
      tryCount++;
      if (tryCount > 10000) {
        // 预估不会出现的case
        throw new RuntimeException("Unexpected recursive generation, tries 10000 times.");
      }
    }
    return name;
  }

  // 任一join item 的 schemaFromSelf 为 true 时按名字引用本节点输出列，否则按派生列处理
  private static void userDefinedJoinSchema(SchemaProtos.Schema.Builder schema, UserDefinedMultiJoin node,
                                            PotConverter.ConvertContext ctx) {
    // One item with schemaFromSelf set is enough to switch to name references. If no item sets it,
    // including an empty list when assertions are off, the index-based builder is used.
    assert (node.getJoinItems().size() >= 1);
    boolean schemaFromSelf = false;
    for (OdpsJoinItem joinItem : node.getJoinItems()) {
      schemaFromSelf = joinItem.getUserDefineJoinInfo().isSchemaFromSelf();
      if (schemaFromSelf) {
        break;
      }
    }

    if (!schemaFromSelf) {
      schema(schema, node, ctx, true);
    } else {
      // Unlike the name path of the shared schema helper, these names are not deduplicated.
      for (RelDataTypeField field : node.getRowType().getFieldList()) {
        ExpressionProtos.Reference ref = ProtoExpressions.reference(ctx.getNode2OpIdMapping().getOpOriginId(node),
          ConvertUtils.getReferenceName(field.getName()));
        schema.addColumns(SchemaProtos.Schema.Columns.newBuilder()
          .setType(ConvertUtils.convertType(field.getType()))
          .setTypeInfo(ConvertUtils.convertType2(field.getType()))
          .setReference(ref));
      }
    }
  }


  // meta collector 按名字引用本节点输出列
  private static void metaCollectorSchema(SchemaProtos.Schema.Builder schema, OdpsPhysicalMetaCollector node,
                                          PotConverter.ConvertContext ctx) {
    // Each column is referenced by this node's op origin id and its converted field name.
    for (RelDataTypeField field : node.getRowType().getFieldList()) {
      ExpressionProtos.Reference ref = ProtoExpressions.reference(ctx.getNode2OpIdMapping().getOpOriginId(node),
        ConvertUtils.getReferenceName(field.getName()));
      schema.addColumns(SchemaProtos.Schema.Columns.newBuilder()
        .setType(ConvertUtils.convertType(field.getType()))
        .setTypeInfo(ConvertUtils.convertType2(field.getType()))
        .setReference(ref));
    }
  }


  // tableScan使用名字
  private static void tableScanSchema(SchemaProtos.Schema.Builder schema, RelNode node,
                                      PotConverter.ConvertContext ctx) {
    // Values nodes also come here, and the assertion accepts only the listed physical scan and
    // values kinds.
    assert (node instanceof OdpsPhysicalTableScan || node instanceof PhysicalQueryableTableScan ||
      node instanceof OdpsPhysicalValues);
    for (RelDataTypeField field : node.getRowType().getFieldList()) {
      ExpressionProtos.Reference ref = ProtoExpressions.reference(ctx.getNode2OpIdMapping().getOpOriginId(node),
        ConvertUtils.getReferenceName(field.getName()));
      schema.addColumns(SchemaProtos.Schema.Columns.newBuilder()
        .setType(ConvertUtils.convertType(field.getType()))
        .setTypeInfo(ConvertUtils.convertType2(field.getType()))
        .setReference(ref));
    }
  }

  // 输入列通过列映射引用输入，UDTF输出列按名字引用
  private static void applySchema(SchemaProtos.Schema.Builder schema, OdpsPhysicalTableScanFunctionScan node,
                                  PotConverter.ConvertContext ctx){
    // The leading columns are pass-through input columns; the trailing ones are the outputs of the
    // wrapped functions.
    assert (node.getInputs().size() == 1); // apply后只有一个input
    OdpsSqlFunction.WrapApplySqlFunction function =
      (OdpsSqlFunction.WrapApplySqlFunction)((RexCall)node.getCall()).getOperator();
    Iterable<RexNode> calls = function.getFunctions();
    // 统计UDTF输出的列数
    int totalField = 0;
    for (RexNode rexNode : calls) {
      totalField += rexNode.getType().getFieldCount();
    }
    // For example, a 5-field row whose functions yield 2 and 1 fields leaves inputCnt 2. Fields 0
    // and 1 then use column mappings, and fields 2 to 4 use names.
    int inputCnt = node.getRowType().getFieldCount() - totalField;
    for (int i = 0; i < node.getRowType().getFieldList().size(); ++i) {

      RelDataTypeField field = node.getRowType().getFieldList().get(i);
      ExpressionProtos.Reference ref;
      if (i < inputCnt) {
        assert (i == field.getIndex());
        RelColumnMapping targetColumnMapping = null;
        // The first mapping whose output column equals i supplies the input index. A pass-through
        // column without a mapping aborts with a RuntimeException.
        for (RelColumnMapping columnMapping : node.getColumnMappings()) {
          if (columnMapping.iOutputColumn == i) {
            targetColumnMapping = columnMapping;
            break;
          }
        }

        if (targetColumnMapping == null) {
          throw new RuntimeException("UDTF function exception");
        }
        ref = ProtoExpressions.reference(targetColumnMapping.iInputColumn, node, ctx);
      } else {
        ref = ProtoExpressions.reference(ctx.getNode2OpIdMapping().getOpOriginId(node),
          ConvertUtils.getReferenceName(field.getName()));
      }
      schema.addColumns(SchemaProtos.Schema.Columns.newBuilder()
        .setType(ConvertUtils.convertType(field.getType()))
        .setTypeInfo(ConvertUtils.convertType2(field.getType()))
        .setReference(ref));
    }
  }


  // 输入列按下标引用，窗口函数输出列按名字引用
  private static void windowSchema(SchemaProtos.Schema.Builder schema, RelNode node,
                                   PotConverter.ConvertContext ctx) {
    // Columns up to the input's field count pass through by index, and later columns are window
    // outputs referenced by name. For example, with an input of 3 fields and 5 output fields,
    // fields 0 to 2 use indices and fields 3 and 4 use names.
    assert (node instanceof OdpsPhysicalWindow);
    assert (node.getInputs().size() == 1);

    RelNode input = node.getInput(0);
    for (int i = 0; i < node.getRowType().getFieldList().size(); ++i) {
      RelDataTypeField field = node.getRowType().getFieldList().get(i);
      ExpressionProtos.Reference ref;
      if (i >= input.getRowType().getFieldCount()) {
        ref = ProtoExpressions.reference(ctx.getNode2OpIdMapping().getOpOriginId(node),
          ConvertUtils.getReferenceName(field.getName()));
      } else {
        assert (i == field.getIndex());
        ref = ProtoExpressions.reference(i, node, ctx);
      }
      schema.addColumns(SchemaProtos.Schema.Columns.newBuilder()
        .setType(ConvertUtils.convertType(field.getType()))
        .setTypeInfo(ConvertUtils.convertType2(field.getType()))
        .setReference(ref)
        .build());
    }
  }

  private static void aggregateSchema(SchemaProtos.Schema.Builder schema, AbstractAggregate aggregate,
                                      PotConverter.ConvertContext ctx) {
    for (int i = 0; i < aggregate.getRowType().getFieldList().size(); i++) {
      RelDataTypeField field = aggregate.getRowType().getFieldList().get(i);
      ExpressionProtos.Reference ref;

      // Fields below getGroupCount are group keys; the rest are aggregate outputs.
      if (field.getIndex() >= aggregate.getGroupCount()) {
        // An aggregate output listed in the distinct column map is referenced by the mapped index
        // instead of by name.
        if (aggregate.getDistinctColumnMap().containsKey(field.getIndex())) {
          ref = ProtoExpressions.reference(aggregate.getDistinctColumnMap().get(field.getIndex()), aggregate, ctx);
        } else {
          // The raw field name is used here, without ConvertUtils.getReferenceName.
          ref = ProtoExpressions.reference(ctx.getNode2OpIdMapping().getOpOriginId(aggregate), field.getName());
        }
      } else {
        // nth picks the input column of the index-th set bit. For example, group set {1, 4} maps
        // field 0 to input 1 and field 1 to input 4.
        ref = ProtoExpressions.reference(aggregate.getGroupSet().nth(field.getIndex()), aggregate, ctx);
      }

      schema.addColumns(SchemaProtos.Schema.Columns.newBuilder()
        .setType(ConvertUtils.convertType(field.getType()))
        .setTypeInfo(ConvertUtils.convertType2(field.getType()))
        .setReference(ref)
        .build());
    }
  }
}
