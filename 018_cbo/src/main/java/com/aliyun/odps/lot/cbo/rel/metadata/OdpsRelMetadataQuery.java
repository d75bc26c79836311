/*
 * Extends Calcite's metadata query with ODPS-specific metadata kinds: column boundary, CPU,
 * memory, top-K values, pulled-up traits, confidence, table reference columns, confidence row
 * count and range trait. Each kind has a handler field that starts as an initial handler. Each
 * public method runs the same loop: call the handler, and if it throws NoHandler for the node's
 * class, replace the field with revise(...) for that class and the kind's DEF, then retry.
 * Handlers come from the Janino provider bound to the constructing thread.
 */
package com.aliyun.odps.lot.cbo.rel.metadata;

import com.aliyun.odps.lot.cbo.exec.Boundary;

import java.util.List;
import java.util.Map;

import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.metadata.JaninoRelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.util.ImmutableBitSet;

public class OdpsRelMetadataQuery extends RelMetadataQuery {
  /**
   * These initializers run after the superclass constructor, and each starts as Calcite's initial
   * handler. As a result, the first call of every kind always takes one pass through the catch
   * branch.
   */
  private OdpsMetadata.ColumnBoundary.Handler
      columnRangeHandler =
      initialHandler(OdpsMetadata.ColumnBoundary.Handler.class);
  /**
   * Shared by averageRowCpuCycles and cumulativeAverageRowCpuCycles, so a revision triggered by
   * either one also serves the other for the same node class.
   */
  private OdpsMetadata.CPU.Handler cpuHandler = initialHandler(OdpsMetadata.CPU.Handler.class);
  /**
   * Shared by memory and cumulativeMemoryWithinPhase, with the same revise-once effect as
   * cpuHandler.
   */
  private OdpsMetadata.Memory.Handler
      memoryHandler =
      initialHandler(OdpsMetadata.Memory.Handler.class);
  private OdpsMetadata.TopKValues.Handler
      topKHandler =
      initialHandler(OdpsMetadata.TopKValues.Handler.class);
  private OdpsMetadata.PulledUpTraits.Handler
      pudHandler =
      initialHandler(OdpsMetadata.PulledUpTraits.Handler.class);
  private OdpsMetadata.Confidence.Handler
      confidenceHandler =
      initialHandler(OdpsMetadata.Confidence.Handler.class);
  private OdpsMetadata.TableReferenceColumns.Handler
      referenceColumnsHandler =
      initialHandler(OdpsMetadata.TableReferenceColumns.Handler.class);
  private OdpsMetadata.ConfidenceRowCount.Handler
      confidenceRowCountHandler =
      initialHandler(OdpsMetadata.ConfidenceRowCount.Handler.class);
  private OdpsMetadata.RangeTrait.Handler
      rangeTraitHandler =
      initialHandler(OdpsMetadata.RangeTrait.Handler.class);

  /**
   * THREAD_PROVIDERS.get() supplies the Janino provider set for the calling thread. EMPTY is the
   * Calcite prototype whose built-in handlers are also initial ones, so nothing is resolved in
   * advance.
   */
  public OdpsRelMetadataQuery() {
    super(THREAD_PROVIDERS.get(), EMPTY);
  }

  /**
   * Each call builds a fresh query: an anonymous subclass that adds no members. Revised handlers
   * and any results the base class caches therefore stay with that one instance.
   */
  public static OdpsRelMetadataQuery instance() {
    return new OdpsRelMetadataQuery() {};
  }

  /**
   * Example: the first call for an OdpsPhysicalHashJoin gets NoHandler from the initial handler.
   * revise then regenerates topKHandler to cover that class using TopKValues.DEF, and the second
   * pass returns the map. Later calls for that class succeed on the first pass. The loop ends only
   * by returning or by an exception other than NoHandler.
   */
  public Map<Object, Double> getTopKValue(RelNode rel, ImmutableBitSet groupKey) {
    while (true) {
      try {
        return topKHandler.getTopKValues(rel, this, groupKey);
      } catch (JaninoRelMetadataProvider.NoHandler e) {
        topKHandler = revise(e.relClass, OdpsMetadata.TopKValues.DEF);
      }
    }
  }

  public Boundary getColumnBoundary(RelNode rel, int inputRef) {
    while (true) {
      try {
        return columnRangeHandler.getColumnBoundary(rel, this, inputRef);
      } catch (JaninoRelMetadataProvider.NoHandler e) {
        columnRangeHandler = revise(e.relClass, OdpsMetadata.ColumnBoundary.DEF);
      }
    }
  }

  public Double averageRowCpuCycles(RelNode rel) {
    while (true) {
      try {
        return cpuHandler.averageRowCpuCycles(rel, this);
      } catch (JaninoRelMetadataProvider.NoHandler e) {
        cpuHandler = revise(e.relClass, OdpsMetadata.CPU.DEF);
      }
    }
  }

  public Double cumulativeAverageRowCpuCycles(RelNode rel) {
    while (true) {
      try {
        return cpuHandler.cumulativeAverageRowCpuCycles(rel, this);
      } catch (JaninoRelMetadataProvider.NoHandler e) {
        cpuHandler = revise(e.relClass, OdpsMetadata.CPU.DEF);
      }
    }
  }

  public Double memory(RelNode rel) {
    while (true) {
      try {
        return memoryHandler.memory(rel, this);
      } catch (JaninoRelMetadataProvider.NoHandler e) {
        memoryHandler = revise(e.relClass, OdpsMetadata.Memory.DEF);
      }
    }
  }

  public Double cumulativeMemoryWithinPhase(RelNode rel) {
    while (true) {
      try {
        return memoryHandler.cumulativeMemoryWithinPhase(rel, this);
      } catch (JaninoRelMetadataProvider.NoHandler e) {
        memoryHandler = revise(e.relClass, OdpsMetadata.Memory.DEF);
      }
    }
  }

  public List<RelTraitSet> pulledUpTraits(RelNode rel) {
    while (true) {
      try {
        return pudHandler.traits(rel, this);
      } catch (JaninoRelMetadataProvider.NoHandler e) {
        pudHandler = revise(e.relClass, OdpsMetadata.PulledUpTraits.DEF);
      }
    }
  }

  public Double getConfidence(RelNode rel) {
    while (true) {
      try {
        return confidenceHandler.confidence(rel, this);
      } catch (JaninoRelMetadataProvider.NoHandler e) {
        confidenceHandler = revise(e.relClass, OdpsMetadata.Confidence.DEF);
      }
    }
  }

  /**
   * Unlike the other methods, the handler's result is not passed back. The explicit return is what
   * leaves the loop once the call succeeds.
   */
  public void tableReferenceColumns(RelNode rel, ImmutableBitSet keys) {
    while (true) {
      try {
        referenceColumnsHandler.reference(rel, this, keys);
        return;
      } catch (JaninoRelMetadataProvider.NoHandler e) {
        referenceColumnsHandler = revise(e.relClass, OdpsMetadata.TableReferenceColumns.DEF);
      }
    }
  }

  public Double getConfidenceRowCount(RelNode rel) {
    while (true) {
      try {
        return confidenceRowCountHandler.confidenceRowCount(rel, this);
      } catch (JaninoRelMetadataProvider.NoHandler e) {
        confidenceRowCountHandler = revise(e.relClass, OdpsMetadata.ConfidenceRowCount.DEF);
      }
    }
  }

  /**
   * Passes requiredTraitSet to the handler unchanged on every attempt, including the retry after a
   * revision.
   */
  public RelTraitSet deriveRangeTrait(RelNode rel, RelTraitSet requiredTraitSet) {
    while (true) {
      try {
        return rangeTraitHandler.derive(rel, this, requiredTraitSet);
      } catch (JaninoRelMetadataProvider.NoHandler e) {
        rangeTraitHandler = revise(e.relClass, OdpsMetadata.RangeTrait.DEF);
      }
    }
  }
}
