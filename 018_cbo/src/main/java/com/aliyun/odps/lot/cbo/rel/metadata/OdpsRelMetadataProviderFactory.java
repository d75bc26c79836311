/*
 * Builds four metadata provider chains for the ODPS cost-based optimizer once, when the class is
 * initialized, and hands them out through static getters. The static block first registers a fixed
 * list of logical, physical and planner-wrapper node classes with Calcite's shared Janino
 * provider. It then assembles each chain from metadata sources in a fixed order. The JVM finishes
 * the static block before any getter can run, so the registration is always in place before a
 * caller receives a chain. Every getter returns the same shared object on each call and never
 * builds a new one.
 */
package com.aliyun.odps.lot.cbo.rel.metadata;

import com.aliyun.odps.lot.cbo.rel.logical.LogicalAdhocSink;
import com.aliyun.odps.lot.cbo.rel.logical.LogicalMapJoin;
import com.aliyun.odps.lot.cbo.rel.logical.LogicalOdpsSemiJoin;
import com.aliyun.odps.lot.cbo.rel.logical.LogicalSortExchange;
import com.aliyun.odps.lot.cbo.rel.logical.LogicalTableSink;
import com.aliyun.odps.lot.cbo.rel.logical.LogicalUserDefinedJoin;
import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalAggregate;
import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalFilter;
import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalJoin;
import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalProject;
import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalTableFunctionScan;
import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalTableScan;
import com.aliyun.odps.lot.cbo.rel.metadata.complete.OdpsCompleteRelMdRowCount;
import com.aliyun.odps.lot.cbo.rel.metadata.hbo.OdpsHBORelMdRowCount;
import com.aliyun.odps.lot.cbo.rel.metadata.naive.OdpsNaiveRelMdConfidence;
import com.aliyun.odps.lot.cbo.rel.metadata.naive.OdpsNaiveRelMdCumulativeCost;
import com.aliyun.odps.lot.cbo.rel.metadata.naive.OdpsNaiveRelMdDistinctRowCount;
import com.aliyun.odps.lot.cbo.rel.metadata.naive.OdpsNaiveRelMdParallelism;
import com.aliyun.odps.lot.cbo.rel.metadata.naive.OdpsNaiveRelMdPulledUpTraits;
import com.aliyun.odps.lot.cbo.rel.metadata.naive.OdpsNaiveRelMdRowCount;
import com.aliyun.odps.lot.cbo.rel.metadata.naive.OdpsNaiveRelMdSelectivity;
import com.aliyun.odps.lot.cbo.rel.metadata.naive.OdpsNaiveRelMdSize;
import com.aliyun.odps.lot.cbo.rel.metadata.naive.OdpsNaiveRelMdTopKValues;
import com.aliyun.odps.lot.cbo.rel.metadata.simple.OdpsSimpleRelMdRowCount;
import com.aliyun.odps.lot.cbo.rel.odps.LogicalUserDefinedMultiJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsMultiMapJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalAdhocSink;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalConditionalMapJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalFilter;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalHashAggregate;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalHashJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalLocalTableScan;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalMergeJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalMetaCollector;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalMetaSink;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalProject;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalSort;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalSortedAggregate;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineRead;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalStreamlineWrite;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalTableScan;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalTableScanFunctionScan;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalTableSink;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalUnion;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalUserDefinedHashJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalUserDefinedMergeJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalValues;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalWindow;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;

import org.apache.calcite.plan.hep.HepRelVertex;
import org.apache.calcite.plan.volcano.AbstractConverter;
import org.apache.calcite.plan.volcano.RelSubset;
import org.apache.calcite.rel.AbstractRelNode;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.convert.ConverterImpl;
import org.apache.calcite.rel.logical.LogicalAggregate;
import org.apache.calcite.rel.logical.LogicalCalc;
import org.apache.calcite.rel.logical.LogicalCorrelate;
import org.apache.calcite.rel.logical.LogicalExchange;
import org.apache.calcite.rel.logical.LogicalFilter;
import org.apache.calcite.rel.logical.LogicalIntersect;
import org.apache.calcite.rel.logical.LogicalMinus;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.logical.LogicalSort;
import org.apache.calcite.rel.logical.LogicalTableFunctionScan;
import org.apache.calcite.rel.logical.LogicalTableModify;
import org.apache.calcite.rel.logical.LogicalTableScan;
import org.apache.calcite.rel.logical.LogicalUnion;
import org.apache.calcite.rel.logical.LogicalValues;
import org.apache.calcite.rel.logical.LogicalWindow;
import org.apache.calcite.rel.metadata.ChainedRelMetadataProvider;
import org.apache.calcite.rel.metadata.JaninoRelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMdCollation;
import org.apache.calcite.rel.metadata.RelMdColumnOrigins;
import org.apache.calcite.rel.metadata.RelMdExplainVisibility;
import org.apache.calcite.rel.metadata.RelMdPopulationSize;
import org.apache.calcite.rel.metadata.RelMdUniqueKeys;
import org.apache.calcite.rel.metadata.RelMetadataProvider;
import org.apache.calcite.rel.rules.MultiJoin;
import org.apache.calcite.rel.stream.LogicalChi;
import org.apache.calcite.rel.stream.LogicalDelta;

/**
 * Holds only static state, written solely inside the static initializer. Because class
 * initialization is serialized by the JVM, every thread sees the same four fully built provider
 * objects.
 */
public class OdpsRelMetadataProviderFactory {

  /**
   * Written only in the static block; naive() returns this same instance to every caller.
   */
  private static RelMetadataProvider NAIVE;
  private static RelMetadataProvider SIMPLE;
  /**
   * Package-private, unlike its three siblings, so other classes in this package can read it
   * directly. complete() returns the same object.
   */
  static RelMetadataProvider COMPLETE;
  /**
   * Written only in the static block; hybird() hands it out unchanged.
   */
  private static RelMetadataProvider HYBIRD;

  static {
    // Registers these node classes with the shared Janino provider so that the next handler code
    // it generates can dispatch on each of them directly. The list includes planner wrappers such
    // as RelSubset, HepRelVertex and the converter classes, not only concrete operators. A node
    // class left off this list does not break metadata lookups: OdpsRelMetadataQuery catches the
    // NoHandler its handler throws for that class and revises the handler to cover it. Listing a
    // new node type here lets the generated handlers cover it from the start.
    JaninoRelMetadataProvider.DEFAULT.register(
        Arrays.asList(
            RelNode.class,
            AbstractRelNode.class,
            RelSubset.class,
            HepRelVertex.class,
            ConverterImpl.class,
            AbstractConverter.class,
            LogicalAggregate.class,
            LogicalCalc.class,
            LogicalCorrelate.class,
            LogicalExchange.class,
            LogicalFilter.class,
            LogicalIntersect.class,
            OdpsLogicalJoin.class,
            LogicalMinus.class,
            LogicalProject.class,
            LogicalSort.class,
            LogicalTableFunctionScan.class,
            LogicalTableModify.class,
            LogicalTableScan.class,
            LogicalUnion.class,
            LogicalValues.class,
            LogicalWindow.class,
            LogicalChi.class,
            LogicalDelta.class,
            LogicalAdhocSink.class,
            LogicalMapJoin.class,
            LogicalOdpsSemiJoin.class,
            LogicalSortExchange.class,
            LogicalTableSink.class,
            LogicalUserDefinedJoin.class,
            OdpsLogicalAggregate.class,
            OdpsLogicalJoin.class,
            OdpsLogicalFilter.class,
            OdpsLogicalProject.class,
            OdpsLogicalTableScan.class,
            OdpsLogicalTableFunctionScan.class,
            LogicalUserDefinedMultiJoin.class,
            OdpsMultiMapJoin.class,
            OdpsPhysicalAdhocSink.class,
            OdpsPhysicalConditionalMapJoin.class,
            OdpsPhysicalFilter.class,
            OdpsPhysicalHashAggregate.class,
            OdpsPhysicalHashJoin.class,
            OdpsPhysicalLocalTableScan.class,
            OdpsPhysicalMergeJoin.class,
            OdpsPhysicalMetaCollector.class,
            OdpsPhysicalMetaSink.class,
            OdpsPhysicalProject.class,
            OdpsPhysicalSort.class,
            OdpsPhysicalSortedAggregate.class,
            OdpsPhysicalStreamlineRead.class,
            OdpsPhysicalStreamlineWrite.class,
            OdpsPhysicalTableScan.class,
            OdpsPhysicalTableScanFunctionScan.class,
            OdpsPhysicalTableSink.class,
            OdpsPhysicalUnion.class,
            OdpsPhysicalUserDefinedHashJoin.class,
            OdpsPhysicalUserDefinedMergeJoin.class,
            OdpsPhysicalValues.class,
            OdpsPhysicalWindow.class,
            MultiJoin.class));

    // Mostly uses the naive-package sources for row count, distinct row count, size, selectivity,
    // cumulative cost, parallelism, pulled-up traits, top-K values and confidence. It has no CPU,
    // memory, column-boundary, column-origin or percentage-of-original-rows source, so those
    // metadata kinds get no ODPS-specific answer from this chain. ChainedRelMetadataProvider
    // consults its sources in list order. When two sources answer the same kind, their position
    // therefore decides which one is used. Keep this in mind before reordering or inserting
    // entries.
    NAIVE = ChainedRelMetadataProvider.of(ImmutableList.of(
        OdpsNaiveRelMdRowCount.SOURCE,
        OdpsRelMdMaxRowCount.SOURCE,
        OdpsNaiveRelMdDistinctRowCount.SOURCE,
        OdpsNaiveRelMdSize.SOURCE,
        OdpsNaiveRelMdSelectivity.SOURCE,
        OdpsRelMdPredicates.SOURCE,
        OdpsRelMdColumnUniqueness.SOURCE,
        OdpsNaiveRelMdCumulativeCost.SOURCE,
        OdpsNaiveRelMdParallelism.SOURCE,
        OdpsRelMdNonCumulativeCost.SOURCE,
        RelMdExplainVisibility.SOURCE,
        RelMdCollation.SOURCE,
        OdpsRelMdDistribution.SOURCE,
        OdpsRelMdTopKValues.SOURCE,
        RelMdPopulationSize.SOURCE,
        OdpsNaiveRelMdPulledUpTraits.SOURCE,
        OdpsRelMdRangeTrait.SOURCE,
        RelMdUniqueKeys.SOURCE,
        OdpsRelMdColumnUniqueness.SOURCE,
        OdpsNaiveRelMdTopKValues.SOURCE,
        OdpsNaiveRelMdConfidence.SOURCE,
        OdpsRelMdTableReferenceColumns.SOURCE,
        OdpsRelMdConfidenceRowCount.SOURCE));

    // SIMPLE, COMPLETE and HYBIRD each hold 25 sources, and the 24 after the first are identical
    // in content and order. Only the leading row-count source differs: OdpsSimpleRelMdRowCount
    // here, OdpsCompleteRelMdRowCount in COMPLETE and OdpsHBORelMdRowCount in HYBIRD. A change to
    // the shared tail must be copied into all three lists to keep them aligned. Because the
    // row-count source comes first, it is consulted before any other source for the same kind.
    SIMPLE = ChainedRelMetadataProvider.of(ImmutableList.of(
        OdpsSimpleRelMdRowCount.SOURCE,
        OdpsRelMdNonCumulativeCost.SOURCE,
        OdpsRelMdMaxRowCount.SOURCE,
        OdpsRelMdCPU.SOURCE,
        OdpsRelMdMemory.SOURCE,
        OdpsRelMdSelectivity.SOURCE,
        OdpsRelMdPercentageOriginalRows.SOURCE,
        OdpsRelMdDistinctRowCount.SOURCE,
        RelMdCollation.SOURCE,
        RelMdExplainVisibility.SOURCE,
        OdpsRelMdColumnBoundary.SOURCE,
        OdpsRelMdParallelism.SOURCE,
        OdpsRelMdPredicates.SOURCE,
        RelMdColumnOrigins.SOURCE,
        OdpsRelMdColumnUniqueness.SOURCE,
        OdpsRelMdDistribution.SOURCE,
        OdpsRelMdSize.SOURCE,
        OdpsRelMdTopKValues.SOURCE,
        RelMdPopulationSize.SOURCE,
        OdpsRelMdPulledUpTraits.SOURCE,
        OdpsRelMdRangeTrait.SOURCE,
        RelMdUniqueKeys.SOURCE,
        OdpsRelMdConfidence.SOURCE,
        OdpsRelMdTableReferenceColumns.SOURCE,
        OdpsRelMdConfidenceRowCount.SOURCE));

    // Differs from SIMPLE only in its first entry, OdpsCompleteRelMdRowCount; every later entry
    // matches SIMPLE one for one.
    COMPLETE = ChainedRelMetadataProvider.of(ImmutableList.of(
        OdpsCompleteRelMdRowCount.SOURCE,
        OdpsRelMdNonCumulativeCost.SOURCE,
        OdpsRelMdMaxRowCount.SOURCE,
        OdpsRelMdCPU.SOURCE,
        OdpsRelMdMemory.SOURCE,
        OdpsRelMdSelectivity.SOURCE,
        OdpsRelMdPercentageOriginalRows.SOURCE,
        OdpsRelMdDistinctRowCount.SOURCE,
        RelMdCollation.SOURCE,
        RelMdExplainVisibility.SOURCE,
        OdpsRelMdColumnBoundary.SOURCE,
        OdpsRelMdParallelism.SOURCE,
        OdpsRelMdPredicates.SOURCE,
        RelMdColumnOrigins.SOURCE,
        OdpsRelMdColumnUniqueness.SOURCE,
        OdpsRelMdDistribution.SOURCE,
        OdpsRelMdSize.SOURCE,
        OdpsRelMdTopKValues.SOURCE,
        RelMdPopulationSize.SOURCE,
        OdpsRelMdPulledUpTraits.SOURCE,
        OdpsRelMdRangeTrait.SOURCE,
        RelMdUniqueKeys.SOURCE,
        OdpsRelMdConfidence.SOURCE,
        OdpsRelMdTableReferenceColumns.SOURCE,
        OdpsRelMdConfidenceRowCount.SOURCE));

    // just a complete metadata provider with hbo estimation
    HYBIRD = ChainedRelMetadataProvider.of(ImmutableList.of(
        OdpsHBORelMdRowCount.SOURCE,
        OdpsRelMdNonCumulativeCost.SOURCE,
        OdpsRelMdMaxRowCount.SOURCE,
        OdpsRelMdCPU.SOURCE,
        OdpsRelMdMemory.SOURCE,
        OdpsRelMdSelectivity.SOURCE,
        OdpsRelMdPercentageOriginalRows.SOURCE,
        OdpsRelMdDistinctRowCount.SOURCE,
        RelMdCollation.SOURCE,
        RelMdExplainVisibility.SOURCE,
        OdpsRelMdColumnBoundary.SOURCE,
        OdpsRelMdParallelism.SOURCE,
        OdpsRelMdPredicates.SOURCE,
        RelMdColumnOrigins.SOURCE,
        OdpsRelMdColumnUniqueness.SOURCE,
        OdpsRelMdDistribution.SOURCE,
        OdpsRelMdSize.SOURCE,
        OdpsRelMdTopKValues.SOURCE,
        RelMdPopulationSize.SOURCE,
        OdpsRelMdPulledUpTraits.SOURCE,
        OdpsRelMdRangeTrait.SOURCE,
        RelMdUniqueKeys.SOURCE,
        OdpsRelMdConfidence.SOURCE,
        OdpsRelMdTableReferenceColumns.SOURCE,
        OdpsRelMdConfidenceRowCount.SOURCE));
  }

  /**
   * Returns the shared chain led by OdpsCompleteRelMdRowCount. Calling any getter triggers class
   * initialization, so the Janino registration has already run by the time it returns.
   */
  public static RelMetadataProvider complete() {
    return OdpsRelMetadataProviderFactory.COMPLETE;
  }

  /**
   * Returns the shared chain led by OdpsSimpleRelMdRowCount.
   */
  public static RelMetadataProvider simple() {
    return OdpsRelMetadataProviderFactory.SIMPLE;
  }

  /**
   * Returns the shared chain built mainly from the naive-package sources.
   */
  public static RelMetadataProvider naive() {
    return NAIVE;
  }

  /**
   * Returns the shared chain led by OdpsHBORelMdRowCount, with the same remaining sources as
   * complete().
   */
  public static RelMetadataProvider hybird() {
    return HYBIRD;
  }
}
