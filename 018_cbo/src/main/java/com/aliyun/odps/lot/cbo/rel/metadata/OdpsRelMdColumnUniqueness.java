/*
 * Answers column-uniqueness queries for the metadata query through SOURCE, which binds this
 * handler's areColumnsUnique overloads by reflection. Planner wrappers, a Volcano subset or a Hep
 * vertex, are unwrapped and asked again; aggregates and single-input nodes whose row type equals
 * their input's are decided here; every other node gets null, meaning unknown rather than false.
 */
package com.aliyun.odps.lot.cbo.rel.metadata;

import org.apache.calcite.plan.hep.HepRelVertex;
import org.apache.calcite.plan.volcano.RelSubset;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.SingleRel;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.metadata.BuiltInMetadata;
import org.apache.calcite.rel.metadata.MetadataDef;
import org.apache.calcite.rel.metadata.MetadataHandler;
import org.apache.calcite.rel.metadata.ReflectiveRelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.util.BuiltInMethod;
import org.apache.calcite.util.ImmutableBitSet;

/**
 * Whether a set of columns is unique: an aggregate's group keys are; nodes that keep their input's
 * columns (filters, sorts, exchanges, streamline read/write) keep its answer; else unknown (null).
 */
public class OdpsRelMdColumnUniqueness
    implements MetadataHandler<BuiltInMetadata.ColumnUniqueness> {

  public static final RelMetadataProvider SOURCE =
      ReflectiveRelMetadataProvider.reflectiveSource(BuiltInMethod.COLUMN_UNIQUENESS.method,
          new OdpsRelMdColumnUniqueness());

  protected OdpsRelMdColumnUniqueness() {
  }

  public MetadataDef<BuiltInMetadata.ColumnUniqueness> getDef() {
    return BuiltInMetadata.ColumnUniqueness.DEF;
  }

  public Boolean areColumnsUnique(RelNode rel, RelMetadataQuery mq, ImmutableBitSet columns,
                                  boolean ignoreNulls) {
    if (rel instanceof Aggregate) {
      Aggregate agg = (Aggregate) rel;
      // Group keys sit in the first getGroupCount output columns, so a set covering all of them is
      // unique: with 2 group keys, {0, 1, 3} gives true and {0} gives null; with none, every set,
      // even empty, gives true.
      return columns.contains(ImmutableBitSet.range(agg.getGroupCount())) ? true : null;
    }
    // Projects are excluded as they can reorder or compute columns; for other single-input nodes
    // an equal row type is taken to mean column i is still the input's column i.
    if (rel instanceof SingleRel && !(rel instanceof Project)
        && rel.getRowType().equals(((SingleRel) rel).getInput().getRowType())) {
      return mq.areColumnsUnique(((SingleRel) rel).getInput(), columns, ignoreNulls);
    }
    return null;
  }

  public Boolean areColumnsUnique(RelSubset rel, RelMetadataQuery mq, ImmutableBitSet columns,
                                  boolean ignoreNulls) {
    // A subset with no best plan yet falls back to its original node; if both are missing the
    // answer is null, unknown.
    RelNode best = rel.getBest() != null ? rel.getBest() : rel.getOriginal();
    return best == null ? null : mq.areColumnsUnique(best, columns, ignoreNulls);
  }

  public Boolean areColumnsUnique(HepRelVertex rel, RelMetadataQuery mq, ImmutableBitSet columns,
                                  boolean ignoreNulls) {
    return mq.areColumnsUnique(rel.getCurrentRel(), columns, ignoreNulls);
  }
}
