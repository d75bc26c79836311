/*
 * Supplies the Calcite factory callbacks that turn generic node requests into this optimizer's
 * logical nodes, plus a RelBuilderFactory wired to them. Project, filter, join, table scan and
 * values requests go to the OdpsLogical create methods. Sort requests in the builder context go to
 * Calcite's default sort factory, while the distribution-aware sort factory and the sort-exchange
 * factory here are separate fields for direct use. The builder factory and its context are static
 * fields built from the fields above them, so their order in the class matters.
 */
package com.aliyun.odps.lot.cbo.rel;

import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalFilter;
import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalJoin;
import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalProject;
import com.google.common.collect.ImmutableList;
import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalValues;
import com.aliyun.odps.lot.cbo.rel.logical.LogicalSortExchange;
import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalTableScan;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.apache.calcite.plan.Context;
import org.apache.calcite.plan.Contexts;
import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.CorrelationId;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.RelFactories;
import org.apache.calcite.rel.core.SortExchange;
import org.apache.calcite.rel.logical.LogicalSort;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.tools.RelBuilderFactory;

/**
 * Factories that build the ODPS logical nodes, and a builder that uses them.
 */
public class OdpsRelFactories {

  /** Creates a sort that may also require a distribution of its input. */
  public interface SortFactory {
    /**
     * Offset and fetch follow Calcite's convention of null for none; the ODPS implementation below
     * also accepts a null distribution and then keeps the sort's own traits.
     */
    RelNode createSort(RelNode input, RelCollation collation, RelDistribution distribution,
        RexNode offset, RexNode fetch);
  }

  /** Creates a node that redistributes its input and sorts each part. */
  public interface SortExchangeFactory {
    /**
     * The input is redistributed by the distribution and each resulting part is then sorted by the
     * collation, so there is no single global order across parts.
     */
    RelNode createSortExchange(RelNode input, RelDistribution distribution,
        RelCollation collation);
  }

  /**
   * Calcite's RelBuilder calls this for every project it builds, so the expressions and names
   * reach OdpsLogicalProject unchanged.
   */
  public static final RelFactories.ProjectFactory ODPS_LOGICAL_PROJECT_FACTORY =
      (input, childExprs, fieldNames) -> OdpsLogicalProject.create(input, childExprs, fieldNames);

  public static final RelFactories.FilterFactory ODPS_LOGICAL_FILTER_FACTORY =
      OdpsLogicalFilter::create;

  public static final RelFactories.TableScanFactory ODPS_LOGICAL_TABLESCAN_FACTORY =
      OdpsLogicalTableScan::create;

  /**
   * Written as a class because it overrides both createJoin overloads, which a single lambda could
   * not provide.
   */
  public static final RelFactories.JoinFactory ODPS_LOGICAL_JOIN_FACTORY =
      new RelFactories.JoinFactory() {
        @Override
        public RelNode createJoin(RelNode left, RelNode right, RexNode condition,
            Set<CorrelationId> variablesSet, JoinRelType joinType, boolean semiJoinDone) {
          // Only reorders the arguments: OdpsLogicalJoin.create takes the join type before the
          // correlation set.
          return OdpsLogicalJoin.create(left, right, condition, joinType, variablesSet,
              semiJoinDone);
        }

        @Override
        public RelNode createJoin(RelNode left, RelNode right, RexNode condition,
            JoinRelType joinType, Set<String> variablesStopped, boolean semiJoinDone) {
          // The stopped-variable names are dropped and an empty correlation set is passed, so
          // joins built through this overload never carry correlation variables.
          return createJoin(left, right, condition, ImmutableSet.of(), joinType, semiJoinDone);
        }
      };

  /** The distribution goes into the sort's traits when the cluster knows distributions. */
  public static final SortFactory ODPS_LOGICAL_SORT_FACTORY =
      (input, collation, distribution, offset, fetch) -> {
        // LogicalSort.create derives the trait set from the input's cluster, collation included;
        // the distribution can only be swapped in afterwards through copy.
        LogicalSort sort = LogicalSort.create(input, collation, offset, fetch);
        if (distribution == null) {
          return sort;
        }
        // copy rebuilds the sort with the same collation, offset and fetch and changes only the
        // trait set; for example, a sort on field 0 asked for hash on field 1 keeps collation [0]
        // and gains the hash[1] distribution trait.
        return sort.copy(sort.getTraitSet().replace(distribution), input, collation, offset,
            fetch);
      };

  /**
   * The node starts from Convention.NONE, and the distribution and collation are set both in its
   * trait set and as constructor arguments, so the traits and the node's own fields describe the
   * same layout.
   */
  public static final SortExchangeFactory DEFAULT_SORT_EXCHANGE_FACTORY =
      (input, distribution, collation) -> new LogicalSortExchange(input.getCluster(),
          input.getCluster().traitSetOf(Convention.NONE).replace(distribution).replace(collation),
          input, distribution, collation);

  /** Values with the plain traits of the other logical nodes (the stock ones carry collations). */
  public static final RelFactories.ValuesFactory ODPS_LOGICAL_VALUES_FACTORY =
      (cluster, rowType, tuples) -> OdpsLogicalValues.create(cluster, rowType,
          ImmutableList.copyOf(tuples));

  /** The optimizer's logical nodes, the factories an OdpsRelBuilder uses unless told otherwise. */
  static final Context LOGICAL_FACTORIES =
      Contexts.of(ODPS_LOGICAL_PROJECT_FACTORY, ODPS_LOGICAL_FILTER_FACTORY,
          ODPS_LOGICAL_JOIN_FACTORY, ODPS_LOGICAL_TABLESCAN_FACTORY, ODPS_LOGICAL_VALUES_FACTORY,
          RelFactories.DEFAULT_SORT_FACTORY);

  /**
   * proto makes every builder from this factory look up its node factories in LOGICAL_FACTORIES;
   * that field is declared above, so it is already set when this initializer runs, and moving it
   * below would hand proto a null.
   */
  public static final RelBuilderFactory LOGICAL_BUILDER = OdpsRelBuilder.proto(LOGICAL_FACTORIES);
}
