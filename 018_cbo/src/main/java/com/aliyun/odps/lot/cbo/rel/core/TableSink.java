/*
 * Represents a single-input node that writes input columns to a table, with an optional target
 * partition, a list of statistic entries and an overwrite flag. The projects list selects which
 * input columns are written; deriveRowType turns it into the output row. explainTerms prints the
 * table, the partition when its static spec is non-empty, and any statistics. StatisticEntry is a
 * plain holder of an id, a name, expressions and a predicate, and the generic copy passes every
 * field unchanged to the subclass's copy.
 */
package com.aliyun.odps.lot.cbo.rel.core;

import com.aliyun.odps.lot.cbo.rel.RelOptPartition;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelWriter;
import org.apache.calcite.rel.SingleRel;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;

/**
 * Relational expression that writes data records to a table, optionally
 * into a partition.
 */
public abstract class TableSink extends SingleRel {

  /**
   * Has no setters, so its values are fixed once built; of simply calls the constructor.
   */
  public static class StatisticEntry {
    private String id;
    private String name;
    private ImmutableList<RexNode> expressions;
    private RexNode predicate;

    public StatisticEntry(String id, String name, ImmutableList<RexNode> expressions, RexNode predicate) {
      this.id = id;
      this.name = name;
      this.expressions = expressions;
      this.predicate = predicate;
    }

    public static StatisticEntry of(String id, String name, ImmutableList<RexNode> expressions, RexNode predicate) {
      return new StatisticEntry(id, name, expressions, predicate);
    }

    public String getId() {
      return id;
    }

    public String getName() {
      return name;
    }

    public ImmutableList<RexNode> getExpressions() {
      return expressions;
    }

    public RexNode getPredicate() {
      return predicate;
    }

    /**
     * Expressions are shown only when non-null and non-empty, and the predicate only when
     * non-null; id and name are always shown and print as null when absent.
     */
    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("(id:").append(id)
        .append(", name:").append(name);
      if (expressions != null && !expressions.isEmpty()) {
        sb.append(", expressions:").append(expressions);
      }

      if (predicate != null) {
        sb.append(", predicate:").append(predicate);
      }
      return sb.toString();
    }
  }

  /**
   * Each project must be a RexInputRef, and both type and name come from the referenced input
   * field, so projects [$2, $0] on input (a, b, c) give a row (c, a).
   */
  protected RelDataType deriveRowType() {
    RelDataTypeFactory factory =
        getCluster().getTypeFactory();
    List<RelDataType> dataTypes = Lists.newArrayList();
    List<String> fields = Lists.newArrayList();
    List<RelDataTypeField> inputDataFields = input.getRowType().getFieldList();
    for (RexNode r : getProjects()) {
      assert r instanceof RexInputRef;
      RelDataTypeField f = inputDataFields.get(((RexInputRef) r).getIndex());
      dataTypes.add(f.getType());
      fields.add(f.getName());
    }

    return factory.createStructType(dataTypes, fields);
  }

  protected final RelOptTable table;
  protected final RelOptPartition partition;
  /**
   * May be null or empty; explainTerms then prints no stats item.
   */
  protected final ImmutableList<StatisticEntry> stats;
  protected final boolean isOverwrite;
  protected final List<RexNode> projects;


  protected TableSink(RelOptCluster cluster,
                      RelTraitSet traits,
                      RelNode input,
                      RelOptTable table,
                      RelOptPartition partition,
                      ImmutableList<StatisticEntry> stats,
                      boolean isOverwrite,
                      List<RexNode> projects) {
    super(cluster, traits, input);
    this.table = table;
    this.partition = partition;
    this.stats = stats;
    this.isOverwrite = isOverwrite;
    this.projects = projects;
  }

  @Override
  public RelWriter explainTerms(RelWriter pw) {
    RelWriter writer = super.explainTerms(pw);
    writer.item("table", table.getQualifiedName());
    // A partition with an empty static spec is left out; a non-null partition must return a
    // non-null static spec here.
    if (partition != null && !partition.getStaticPartitionSpec().isEmpty()) {
      writer.item("partition", partition.getQaulifiedName());
    }

    if (stats != null && !stats.isEmpty()) {
      writer.item("stats", stats);
    }

    return writer;
  }

  public RelOptTable getTable() {
    return table;
  }

  public RelOptPartition getPartition() {
    return partition;
  }

  public List<RexNode> getProjects() {
    return projects;
  }

  public ImmutableList<StatisticEntry> getStats() {
    return stats;
  }

  public boolean isOverwrite() {
    return isOverwrite;
  }

  @Override
  public RelNode copy(RelTraitSet traitSet, List<RelNode> inputs) {
    // Only the trait set and input change; table, partition, stats, overwrite flag and projects
    // are kept.
    return copy(traitSet, sole(inputs),
                table, partition, stats, isOverwrite, projects);
  }

  protected abstract RelNode copy(RelTraitSet traitSet, RelNode input,
                                  RelOptTable table, RelOptPartition partition,
                                  ImmutableList<StatisticEntry> stats,
                                  boolean isOverwrite, List<RexNode> projects);
}

// End TableSink.java
