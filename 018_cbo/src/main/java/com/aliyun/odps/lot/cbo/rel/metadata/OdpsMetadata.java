package com.aliyun.odps.lot.cbo.rel.metadata;

import com.aliyun.odps.lot.cbo.exec.Boundary;
import java.util.List;
import java.util.Map;
import org.apache.calcite.linq4j.tree.Types;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.metadata.Metadata;
import org.apache.calcite.rel.metadata.MetadataDef;
import org.apache.calcite.rel.metadata.MetadataHandler;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.util.ImmutableBitSet;

/**
 * The optimizer's own kinds of relational metadata, answered by the OdpsRelMd* handlers through
 * {@link OdpsRelMetadataQuery}.
 */
public abstract class OdpsMetadata {

  /** The most frequent values of a group of columns, with their frequencies. */
  public interface TopKValues extends Metadata {
    /**
     * DEF binds this kind to its handler. The name and parameter types given to lookupMethod must
     * match getTopKValues exactly, since the method is looked up by reflection.
     */
    MetadataDef<TopKValues> DEF = MetadataDef.of(TopKValues.class, TopKValues.Handler.class,
        Types.lookupMethod(TopKValues.class, "getTopKValues", ImmutableBitSet.class));

    Map<Object, Double> getTopKValues(ImmutableBitSet groupKey);

    interface Handler extends MetadataHandler<TopKValues> {
      /**
       * A handler method takes the node and the query, then the same arguments as the metadata
       * method; Calcite dispatches on that shape.
       */
      Map<Object, Double> getTopKValues(RelNode r, RelMetadataQuery mq, ImmutableBitSet groupKey);
    }
  }

  /** The lower and upper value of one output column. */
  public interface ColumnBoundary extends Metadata {
    /**
     * int.class must match the primitive parameter of getColumnBoundary; Integer.class would not
     * find it.
     */
    MetadataDef<ColumnBoundary> DEF = MetadataDef.of(ColumnBoundary.class,
        ColumnBoundary.Handler.class,
        Types.lookupMethod(ColumnBoundary.class, "getColumnBoundary", int.class));

    /**
     * inputRef is an index into the node's output columns.
     */
    Boundary getColumnBoundary(int inputRef);

    interface Handler extends MetadataHandler<ColumnBoundary> {
      Boundary getColumnBoundary(RelNode r, RelMetadataQuery mq, int inputRef);
    }
  }

  /** CPU cycles per row, of the node alone and of the node with its inputs. */
  public interface CPU extends Metadata {
    /**
     * One DEF lists both methods, so one handler class answers both of them.
     */
    MetadataDef<CPU> DEF = MetadataDef.of(CPU.class, CPU.Handler.class,
        Types.lookupMethod(CPU.class, "averageRowCpuCycles"),
        Types.lookupMethod(CPU.class, "cumulativeAverageRowCpuCycles"));

    Double averageRowCpuCycles();

    Double cumulativeAverageRowCpuCycles();

    interface Handler extends MetadataHandler<CPU> {
      Double averageRowCpuCycles(RelNode r, RelMetadataQuery mq);

      Double cumulativeAverageRowCpuCycles(RelNode r, RelMetadataQuery mq);
    }
  }

  /** Memory of the node, and of the nodes of its phase (task) up to it. */
  public interface Memory extends Metadata {
    /**
     * One DEF lists both methods, so one handler class answers both of them.
     */
    MetadataDef<Memory> DEF = MetadataDef.of(Memory.class, Memory.Handler.class,
        Types.lookupMethod(Memory.class, "memory"),
        Types.lookupMethod(Memory.class, "cumulativeMemoryWithinPhase"));

    Double memory();

    Double cumulativeMemoryWithinPhase();

    interface Handler extends MetadataHandler<Memory> {
      Double memory(RelNode r, RelMetadataQuery mq);

      Double cumulativeMemoryWithinPhase(RelNode r, RelMetadataQuery mq);
    }
  }

  /** The trait sets (distribution, collation) the node's output already has. */
  public interface PulledUpTraits extends Metadata {
    MetadataDef<PulledUpTraits> DEF = MetadataDef.of(PulledUpTraits.class,
        PulledUpTraits.Handler.class, Types.lookupMethod(PulledUpTraits.class, "traits"));

    List<RelTraitSet> traits();

    interface Handler extends MetadataHandler<PulledUpTraits> {
      List<RelTraitSet> traits(RelNode r, RelMetadataQuery mq);
    }
  }

  /** How far the node's statistics can be trusted, from 0 to 1. */
  public interface Confidence extends Metadata {
    MetadataDef<Confidence> DEF = MetadataDef.of(Confidence.class, Confidence.Handler.class,
        Types.lookupMethod(Confidence.class, "confidence"));

    Double confidence();

    interface Handler extends MetadataHandler<Confidence> {
      Double confidence(RelNode r, RelMetadataQuery mq);
    }
  }

  /** Marks the table columns that the given output columns come from as referenced. */
  public interface TableReferenceColumns extends Metadata {
    /**
     * The name and ImmutableBitSet parameter here must match reference exactly for the lookup to
     * find it.
     */
    MetadataDef<TableReferenceColumns> DEF = MetadataDef.of(TableReferenceColumns.class,
        TableReferenceColumns.Handler.class,
        Types.lookupMethod(TableReferenceColumns.class, "reference", ImmutableBitSet.class));

    Boolean reference(ImmutableBitSet keys);

    interface Handler extends MetadataHandler<TableReferenceColumns> {
      Boolean reference(RelNode r, RelMetadataQuery mq, ImmutableBitSet keys);
    }
  }

  /** The row count when the statistics behind it are trusted, else a negative value. */
  public interface ConfidenceRowCount extends Metadata {
    /**
     * Callers must check the sign: a negative value, not null, marks an untrusted count.
     */
    MetadataDef<ConfidenceRowCount> DEF = MetadataDef.of(ConfidenceRowCount.class,
        ConfidenceRowCount.Handler.class,
        Types.lookupMethod(ConfidenceRowCount.class, "confidenceRowCount"));

    Double confidenceRowCount();

    interface Handler extends MetadataHandler<ConfidenceRowCount> {
      Double confidenceRowCount(RelNode r, RelMetadataQuery mq);
    }
  }

  /** The range-distribution traits the node can deliver for a required trait set. */
  public interface RangeTrait extends Metadata {
    /**
     * The RelTraitSet parameter here must match derive, since the method is looked up by
     * reflection.
     */
    MetadataDef<RangeTrait> DEF = MetadataDef.of(RangeTrait.class, RangeTrait.Handler.class,
        Types.lookupMethod(RangeTrait.class, "derive", RelTraitSet.class));

    RelTraitSet derive(RelTraitSet requiredTraitSet);

    interface Handler extends MetadataHandler<RangeTrait> {
      RelTraitSet derive(RelNode r, RelMetadataQuery mq, RelTraitSet requiredTraitSet);
    }
  }
}
