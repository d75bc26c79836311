/*
 * Groups Calcite planner rules under short upper-case codes so callers can switch them on or off
 * by name and seed a rule set for each optimize phase. Each RuleConfig constant holds a rule set,
 * the phases it belongs to and a default flag. The enum's static block turns these into a
 * phase-to-rules multimap of defaults and a name-to-constant dictionary. RuleCollectionBuilder
 * starts from an empty set, a caller's collection or one phase's defaults, then adds or removes
 * whole rule sets by code, so when sets share rules the order of with and without calls decides
 * the result.
 */
package com.aliyun.odps.lot.cbo.rules;

import com.aliyun.odps.lot.cbo.rel.OdpsRelFactories;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalAdhocSink;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalExpand;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalFilter;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalMaterialize;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalProject;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalSpool;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalTableScanFunctionScan;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalTableSink;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalUnion;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalValues;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalVirtualNode;
import com.aliyun.odps.lot.cbo.rel.odps.PhysicalQueryableTableScan;
import com.aliyun.odps.lot.cbo.rules.df.DynamicFilterInjectRule;
import com.aliyun.odps.lot.cbo.rules.jo.GooJoinOrderingRule;
import com.aliyun.odps.lot.cbo.rules.spool.FilterSpoolTransposeRule;
import com.aliyun.odps.lot.cbo.rules.spool.ProjectSpoolTransposeRule;
import com.aliyun.odps.lot.cbo.rules.udj.UserDefinedJoinMultiJoinRule;
import com.aliyun.odps.lot.cbo.rules.udj.UserDefinedJoinProjectTransposeRule;
import com.aliyun.odps.lot.cbo.rules.udj.UserDefinedJoinToMultiRule;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.rel.rules.AggregateExpandDistinctAggregatesRule;
import org.apache.calcite.rel.rules.AggregateFilterTransposeRule;
import org.apache.calcite.rel.rules.AggregateProjectMergeRule;
import org.apache.calcite.rel.rules.AggregateProjectPullUpConstantsRule;
import org.apache.calcite.rel.rules.AggregateRemoveRule;
import org.apache.calcite.rel.rules.AggregateStarTableRule;
import org.apache.calcite.rel.rules.AggregateUnionAggregateRule;
import org.apache.calcite.rel.rules.AggregateUnionTransposeRule;
import org.apache.calcite.rel.rules.CalcMergeRule;
import org.apache.calcite.rel.rules.CalcRemoveRule;
import org.apache.calcite.rel.rules.CalcSplitRule;
import org.apache.calcite.rel.rules.FilterAggregateTransposeRule;
import org.apache.calcite.rel.rules.FilterCalcMergeRule;
import org.apache.calcite.rel.rules.FilterCorrelateRule;
import org.apache.calcite.rel.rules.FilterMultiJoinMergeRule;
import org.apache.calcite.rel.rules.FilterRemoveIsNotDistinctFromRule;
import org.apache.calcite.rel.rules.FilterTableScanRule;
import org.apache.calcite.rel.rules.FilterToCalcRule;
import org.apache.calcite.rel.rules.JoinAddRedundantSemiJoinRule;
import org.apache.calcite.rel.rules.JoinAssociateRule;
import org.apache.calcite.rel.rules.JoinCommuteRule;
import org.apache.calcite.rel.rules.JoinExtractFilterRule;
import org.apache.calcite.rel.rules.JoinPushExpressionsRule;
import org.apache.calcite.rel.rules.JoinPushThroughJoinRule;
import org.apache.calcite.rel.rules.JoinToCorrelateRule;
import org.apache.calcite.rel.rules.JoinUnionTransposeRule;
import org.apache.calcite.rel.rules.MultiJoinOptimizeBushyRule;
import org.apache.calcite.rel.rules.ProjectCalcMergeRule;
import org.apache.calcite.rel.rules.ProjectMultiJoinMergeRule;
import org.apache.calcite.rel.rules.ProjectRemoveRule;
import org.apache.calcite.rel.rules.ProjectToCalcRule;
import org.apache.calcite.rel.rules.ReduceDecimalsRule;
import org.apache.calcite.rel.rules.SemiJoinRemoveRule;
import org.apache.calcite.rel.rules.SemiJoinRule;
import org.apache.calcite.rel.rules.SortJoinTransposeRule;
import org.apache.calcite.rel.rules.SortProjectTransposeRule;
import org.apache.calcite.rel.rules.SortRemoveRule;
import org.apache.calcite.rel.rules.SortUnionTransposeRule;
import org.apache.calcite.rel.rules.TableScanRule;
import org.apache.calcite.rel.rules.UnionEliminatorRule;
import org.apache.calcite.rel.rules.UnionMergeRule;
import org.apache.calcite.rel.rules.UnionToDistinctRule;
import org.apache.calcite.rel.rules.ValuesReduceRule;
import org.apache.calcite.tools.RelBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RuleCollection {
  /**
   * Used only to warn when a builder is given a code that matches no RuleConfig constant.
   */
  private static final Log LOG = LogFactory.getLog(RuleCollection.class);


  /**
   * Each constant names a set of rules, the phases it is registered under (OPTIMIZE when none is
   * given) and whether it is on by default; the constant's name is the code accepted by the
   * builder.
   */
  public enum RuleConfig {
    OSMR(SortExchangeMergeRules.SORT, true),
    /**
     * A false flag keeps the entry out of every default set, so its rules are reached only by
     * naming it through with().
     */
    AEDA(AggregateExpandDistinctAggregatesRule.INSTANCE, false),
    AFT(AggregateFilterTransposeRule.INSTANCE, false),
    OAFT(OdpsAggregateFilterTransposeRule.INSTANCE, false),
    AJT(OdpsAggregateJoinTransposeRule.INSTANCE, true),
    APM(AggregateProjectMergeRule.INSTANCE, true),
    APPC(AggregateProjectPullUpConstantsRule.INSTANCE, false),
    /**
     * Registered under P1, and because it is a default entry the static block also files its rule
     * under OPTIMIZE.
     */
    ARF(OdpsAggregateReduceFunctionsRule.INSTANCE, OptimizePhase.P1, true),
    AR(AggregateRemoveRule.INSTANCE, false),
    AST(AggregateStarTableRule.INSTANCE, false),
    AUA(AggregateUnionAggregateRule.INSTANCE, false),
    AUT(AggregateUnionTransposeRule.INSTANCE, false),
    CM(CalcMergeRule.INSTANCE, false),
    CR(CalcRemoveRule.INSTANCE, false),
    CS(CalcSplitRule.INSTANCE, false),
    FAT(FilterAggregateTransposeRule.INSTANCE, false),
    FCM(FilterCalcMergeRule.INSTANCE, false),
    FC(FilterCorrelateRule.INSTANCE, false),
    FMJM(FilterMultiJoinMergeRule.INSTANCE, false),
    FRND(FilterRemoveIsNotDistinctFromRule.INSTANCE, false),
    FT(FilterTableScanRule.INSTANCE, false),
    FTC(FilterToCalcRule.INSTANCE, false),
    JASJ(JoinAddRedundantSemiJoinRule.INSTANCE, false),
    JA(JoinAssociateRule.INSTANCE, false),
    JC(JoinCommuteRule.INSTANCE, false),
    JEF(JoinExtractFilterRule.INSTANCE, false),
    /**
     * The default rule set for TOMULTIJOIN is made up of this entry's three rules plus those of
     * TMJ, MJG and PM, the only default entries placed in that phase.
     */
    JPT(ImmutableSet.of(
        OdpsJoinProjectTransposeRule.BOTH_PROJECT,
        OdpsJoinProjectTransposeRule.LEFT_PROJECT,
        OdpsJoinProjectTransposeRule.RIGHT_PROJECT
    ), OptimizePhase.TOMULTIJOIN, true),
    JPE(JoinPushExpressionsRule.INSTANCE, false),
    JPTJ(ImmutableSet.of(
        JoinPushThroughJoinRule.LEFT,
        JoinPushThroughJoinRule.RIGHT
    ), false),
    JTC(JoinToCorrelateRule.INSTANCE, false),
    JUT(ImmutableSet.of(
        JoinUnionTransposeRule.LEFT_UNION,
        JoinUnionTransposeRule.RIGHT_UNION
    ), false),
    TMJ(OdpsJoinToMultiJoinRule.INSTANCE, OptimizePhase.TOMULTIJOIN, true),
    MJG(MapJoinGroupRule.INSTANCE, OptimizePhase.TOMULTIJOIN, true),
    UTMJ(UserDefinedJoinToMultiRule.INSTANCE, OptimizePhase.TOUDJMULTIJOIN, true),
    /**
     * Builds its own rule instances when the enum initializes, each given a RelBuilder factory
     * made from the four ODPS logical factories.
     */
    OPOJR(ImmutableSet.of(
        new OdpsLoptOptimizeJoinRule(RelBuilder.proto(
            OdpsRelFactories.ODPS_LOGICAL_PROJECT_FACTORY,
            OdpsRelFactories.ODPS_LOGICAL_JOIN_FACTORY,
            OdpsRelFactories.ODPS_LOGICAL_TABLESCAN_FACTORY,
            OdpsRelFactories.ODPS_LOGICAL_FILTER_FACTORY
        )),
        new MultiJoinOptimizeBushyRule(
            RelBuilder.proto(
                OdpsRelFactories.ODPS_LOGICAL_PROJECT_FACTORY,
                OdpsRelFactories.ODPS_LOGICAL_JOIN_FACTORY,
                OdpsRelFactories.ODPS_LOGICAL_TABLESCAN_FACTORY,
                OdpsRelFactories.ODPS_LOGICAL_FILTER_FACTORY
            )
        )
    ), false),
    POJR(ImmutableSet.of(
        GooJoinOrderingRule.UNGROUP,
        GooJoinOrderingRule.GROUP
    ), true),
    JG(JoinGroupRule.INSTANCE, true),
    JS(OdpsMultiJoinSplitRule.INSTANCE, false),
    MJOB(MultiJoinOptimizeBushyRule.INSTANCE, false),
    PCM(ProjectCalcMergeRule.INSTANCE, false),
    PMJM(ProjectMultiJoinMergeRule.INSTANCE, false),
    /**
     * Several of these rules also appear in other entries: JOIN_RESOLVE_RULE is in CP, PBUILD and
     * NPBUILD, and the queryable-scan filter rule is in LSPD. Removing any of those entries
     * therefore also removes the shared rule from a set that PPD filled.
     */
    PPD(ImmutableSet.of(
        OdpsFilterProjectTransposeRule.INSTANCE,
        OdpsFilterAggregateTransposeRule.INSTANCE,
        OdpsFilterSetOpTransposeRule.INSTANCE,
        OdpsFilterMergeRule.INSTANCE,
        OdpsFilterJoinRuleV2.FILTER_JOIN_RULE,
        OdpsFilterJoinRuleV2.JOIN_RULE,
        OdpsFilterJoinRuleV2.JOIN_RESOLVE_RULE,
        OdpsFilterSortTransposeRule.INSTANCE,
        FilterExchangeTransposeRule.FILTER_EXCHANGE_TRANSPOSE_RULE,
        FilterExchangeTransposeRule.FILTER_SORT_EXCHANGE_TRANSPOSE_RULE,
        OdpsFilterWindowTransposeRule.INSTANCE,
        OdpsFilterTableFunctionScanRule.INSTANCE,
        OdpsFilterIntoQueryableTableScanRule.INSTANCE,
        OdpsFilterTableFunctionScanRule.INSTANCE,
        FilterSpoolTransposeRule.INSTANCE
    ), OptimizePhase.P1, true),
    JTP(ImmutableSet.of(
        OdpsJoinPushTransitivePredicatesRule.JOIN_INSTANCE,
        OdpsJoinPushTransitivePredicatesRule.MAPJOIN_INSTANCE,
        OdpsJoinPushTransitivePredicatesRule.SEMIJOIN_INSTANCE
    ), OptimizePhase.TRANSITIVE, true),
    /**
     * With this entry, PE, N2U, RPPR, TPPD, STPPD and LSPPD make up all the default entries listed
     * under P2. SJNU and SKJ are also in P2 but are not default, so defaultRuleSet(P2) leaves them
     * out.
     */
    SJU(SemiJoinToInnerJoinRule.WITH_UNIQUE, OptimizePhase.P2, true),
    SJNU(SemiJoinToInnerJoinRule.WITHOUT_UNIQUE, OptimizePhase.P2, false),
    PPR(ImmutableSet.of(TableScanRules.PPR_OPT_RULE), OptimizePhase.P1, true),
    PTC(ProjectToCalcRule.INSTANCE, false),
    /**
     * Uses the constructor that takes a phase set, so as a default entry its rules are filed under
     * P2, CP and OPTIMIZE alike.
     */
    PE(
        ImmutableSet.of(
            OdpsPruneEmptyRules.AGGREGATE_INSTANCE,
            OdpsPruneEmptyRules.FILTER_INSTANCE,
            OdpsPruneEmptyRules.JOIN_LEFT_INSTANCE,
            OdpsPruneEmptyRules.JOIN_RIGHT_INSTANCE,
            OdpsPruneEmptyRules.PROJECT_INSTANCE,
            OdpsPruneEmptyRules.SORT_FETCH_ZERO_INSTANCE,
            OdpsPruneEmptyRules.SORT_INSTANCE,
            OdpsPruneEmptyRules.WINDOW_INSTANCE,
            OdpsUnionPruneEmptyRule.INSTANCE
        ),
        ImmutableSet.of(OptimizePhase.P2, OptimizePhase.CP),
        true
    ),
    RD(ReduceDecimalsRule.INSTANCE, false),
    PM(ImmutableSet.of(OdpsProjectMergeRule.INSTANCE), OptimizePhase.TOMULTIJOIN, true),
    /**
     * OdpsProjectIntoLSTableScanRule is shared with LSPD. Calling without("LSPD") therefore takes
     * it out of a set built with CP as well.
     */
    CP(ImmutableSet.of(
        OdpsProjectMergeRule.INSTANCE,
        ProjectRemoveRule.INSTANCE,
        OdpsProjectFilterTransposeRule.INSTANCE,
        OdpsProjectWindowTransposeRule.INSTANCE,
        OdpsProjectSetOpTransposeRule.INSTANCE,
        OdpsProjectTableScanTransposeRule.INSTANCE,
        OdpsAggregateAddProjectRule.INSTANCE,
        OdpsProjectTableFunctionScanTransposeRule.INSTANCE,
        OdpsProjectExchangeTransposeRules.EXCHANGE,
        OdpsProjectExchangeTransposeRules.SORT,
        OdpsProjectSemiJoinTransposeRule.INSTANCE,
        ProjectOdpsMultiJoinTransposeRule.INSTANCE,
        UserDefinedJoinProjectTransposeRule.INSTANCE,
        OdpsProjectIntoLSTableScanRule.INSTANCE,
        ProjectSpoolTransposeRule.INSTANCE,
        OdpsFilterJoinRuleV2.JOIN_RESOLVE_RULE,
        OdpsProjectJoinTransposeRule.INSTANCE
    ), OptimizePhase.CP, true),
    TS2V(ImmutableSet.of(TableScanToValuesRule.INSTANCE), OptimizePhase.TS2V, true),
    LM(
        ImmutableSet.of(
            OdpsLocalModeRule.INSTANCE,
            OdpsLocalModeWithLimitRule.INSTANCE,
            OdpsLocalModeWithProjectRule.INSTANCE,
            OdpsLocalModeWithProjectLimitRule.INSTANCE
        ),
        true
    ),
    RE(
        ImmutableSet.of(
            OdpsReduceExpressionsRule.ODPS_FILTER_INSTANCE,
            OdpsReduceExpressionsRule.ODPS_JOIN_INSTANCE,
            OdpsReduceExpressionsRule.ODPS_PROJECT_INSTANCE,
            OdpsReduceExpressionsRule.ODPS_EXCHANGE_INSTANCE,
            OdpsReduceExpressionsRule.ODPS_SORT_INSTANCE,
            OdpsReduceExpressionsRule.ODPS_SORT_EXCHANGE_INSTANCE,
            OdpsReduceExpressionsRule.ODPS_WINDOW_INSTANCE
        ),
        ImmutableSet.of(OptimizePhase.P1, OptimizePhase.CP),
        true
    ),
    /**
     * BroadcastJoinRules.AUTO and HINT are also members of PBUILD, so without("HJ") or
     * without("HHJ") strips them from the physical build rules too.
     */
    HJ(ImmutableSet.of(BroadcastJoinRules.AUTO), true),
    CJ(ImmutableSet.of(BroadcastJoinRules.CONDITIONAL), true),
    HHJ(ImmutableSet.of(BroadcastJoinRules.HINT), true),
    MJR(PartitionedJoinRule.SORTED_MERGE_JOIN, true),
    PHJ(PartitionedJoinRule.HASH_JOIN, false),
    MU(OdpsUdtMergeRule.INSTANCE, OptimizePhase.P1, true),
    N2U(NativeFunctionToUdtRule.INSTANCE, OptimizePhase.P2, true),
    FPO(OdpsFilterPredicateOrderingRule.INSTANCE, OptimizePhase.P1, false),
    OJPO(OdpsOuterJoinPredicateOrderingRule.INSTANCE, OptimizePhase.P1, false),
    SPD(
        ImmutableSet.of(
                OdpsSemiJoinJoinTransposeRule.INSTANCE,
                OdpsSemiJoinFilterTransposeRule.INSTANCE,
                OdpsSemiJoinProjectTransposeRule.INSTANCE
        ),
        OptimizePhase.SPD,
        false
    ),
    SJ(ImmutableSet.of(SemiJoinRule.JOIN, SemiJoinRule.PROJECT), false),
    SJR(SemiJoinRemoveRule.INSTANCE, false),
    SJT(SortJoinTransposeRule.INSTANCE, false),
    LPD(ImmutableSet.of(
        OdpsLimitProjectTransposeRule.INSTANCE,
        OdpsLimitSetopTransposeRule.INSTANCE,
        OdpsLimitMultiJoinTransposeRule.INSTANCE
    ), true),
    SPT(SortProjectTransposeRule.INSTANCE, false),
    SR(SortRemoveRule.INSTANCE, false),
    SUT(SortUnionTransposeRule.INSTANCE, false),
    T(TableScanRule.INSTANCE, false),
    UE(UnionEliminatorRule.INSTANCE, OptimizePhase.CP, true),
    UM(UnionMergeRule.INSTANCE, false),
    UTD(UnionToDistinctRule.INSTANCE, false),
    VR(ImmutableSet.of(
        ValuesReduceRule.FILTER_INSTANCE,
        ValuesReduceRule.PROJECT_FILTER_INSTANCE,
        ValuesReduceRule.PROJECT_INSTANCE
    ), OptimizePhase.P1, true),
    SKJ(SkewJoinRule.INSTANCE, OptimizePhase.P2, false),
    OAR(OdpsAggregateReuseRule.INSTANCE, true),
    CE(RexCallExtractRule.INSTANCE, false),
    /**
     * Not default, yet PBUILD contains ONE_PASS, so a set seeded from OPTIMIZE defaults already
     * holds this rule and hasAdded("A1") returns true for it.
     */
    A1(AggregateRules.ONE_PASS, false),
    A2(AggregateRules.TWO_PASS, false),
    A3(AggregateRules.THREE_PASS, false),
    HA1(AggregateRules.FINAL_HASH_1PASS, false),
    HA2(AggregateRules.FINAL_HASH_2PASS, false),
    HA3(AggregateRules.FINAL_HASH_3PASS, false),
    GR(ImmutableSet.of(
        DecomposeGroupingSetsRule.INSTANCE,
        ExpandTransformRule.INSTANCE,
        OdpsPhysicalExpand.ODPS_PHYSICAL_EXPAND_RULE), true),
    RPPR(ImmutableSet.of(
        FilterTableScanClusterPruneRule.INSTANCE
    ), OptimizePhase.P2, true),
    TPPD(ImmutableSet.of(
        FilterTableScanPredicatePushDownRule.INSTANCE
    ), OptimizePhase.P2, true),
    STPPD(ImmutableSet.of(
        StoreTableScanPredicatePushDownRule.INSTANCE
    ), OptimizePhase.P2, true),
    LSPPD(ImmutableSet.of(
        FilterQueryableTableScanPredicatePushDownRule.INSTANCE
    ), OptimizePhase.P2, true),
    LSPD(ImmutableSet.of(
        OdpsFilterIntoQueryableTableScanRule.INSTANCE,
        OdpsProjectIntoLSTableScanRule.INSTANCE
    ), true),
    LSLM(TableScanFilterLMRule.INSTANCE, false),
    /**
     * Enforcer.INSTANCE is also listed in PBUILD and NPBUILD, so removing E removes it from those
     * build sets as well.
     */
    E(Enforcer.INSTANCE, true),
    DF(ImmutableSet.of(
        DynamicFilterInjectRule.INSTANCE
    ), false),
    PBUILD(ImmutableSet.of(
        GreedyWindowOrderingRule.INSTANCE,
        OdpsFilterJoinRuleV2.FILTER_JOIN_RULE,
        OdpsFilterJoinRuleV2.JOIN_RULE,
        OdpsFilterJoinRuleV2.JOIN_RESOLVE_RULE,
        AggregateRules.ONE_PASS,
        AggregateRules.TWO_PASS,
        AggregateRules.THREE_PASS,
        JoinToOdpsMultiJoinRuleS1.INSTANCE,
        JoinToOdpsMultiJoinRuleS1.INSTANCE,
        ExchangeRules.EXCHANGE,
        ExchangeRules.SORT,
        ExchangeRules.SORT_EXCHANGE_RULE,
        TableScanRules.PHYSICAL_BUILD_RULE,
        OdpsPhysicalProject.ODPS_PHYSICAL_PROJECT_RULE,
        OdpsPhysicalProject.ODPS_PROJECT_PROPAGATE_TRAIT_RULE,
        OdpsPhysicalFilter.ODPS_PHYSICAL_FILTER_RULE,
        OdpsPhysicalFilter.ODPS_FILTER_PROPAGATE_TRAIT_RULE,
        OdpsPhysicalTableSink.ODPS_DYNAMIC_PARTITION_RESHUFFLE_RULE,
        OdpsPhysicalUnion.ODPS_PHYSICAL_UNION_RULE,
        OdpsPhysicalTableScanFunctionScan.ODPS_PHYSICAL_TABLE_FUNCTION_SCAN_RULE,
        OdpsPhysicalValues.ODPS_PHYSICAL_VALUES_RULE,
        SemiJoinToOdpsMultiJoinRule.INSTANCE,
        UserDefinedJoinMultiJoinRule.INSTANCE,
        GooJoinOrderingRule.NAIVE,
        BroadcastJoinRules.HINT,
        BroadcastJoinRules.AUTO,
        PartitionedJoinRule.SORTED_MERGE_JOIN,
        Enforcer.INSTANCE,
        OdpsPhysicalAdhocSink.ODPS_PHYSICAL_ADHOCSINK_RULE,
        PhysicalQueryableTableScan.JDY_PHYSICAL_TABLESCAN_RULE,
        OdpsPhysicalVirtualNode.ODPS_PHYSICAL_VIRTUALROOT_RULE,
        OdpsPhysicalSpool.ODPS_PHYSICAL_SPOOL_RULE,
        OdpsPhysicalMaterialize.ODPS_PHYSICAL_MATERIALIZE_RULE
    ), true),

    /**
     * Differs from PBUILD by adding the four local-mode rules and dropping
     * AggregateRules.ONE_PASS, SemiJoinToOdpsMultiJoinRule and BroadcastJoinRules.AUTO. Since
     * PBUILD is default, switching to this set needs without("PBUILD") before with("NPBUILD"): the
     * reverse order would strip the rules the two share, such as Enforcer.
     */
    NPBUILD(ImmutableSet.of(
        TableScanRules.PHYSICAL_BUILD_RULE,
        OdpsPhysicalProject.ODPS_PHYSICAL_PROJECT_RULE,
        OdpsPhysicalProject.ODPS_PROJECT_PROPAGATE_TRAIT_RULE,
        OdpsPhysicalFilter.ODPS_PHYSICAL_FILTER_RULE,
        OdpsPhysicalFilter.ODPS_FILTER_PROPAGATE_TRAIT_RULE,
        OdpsPhysicalTableSink.ODPS_DYNAMIC_PARTITION_RESHUFFLE_RULE,
        OdpsPhysicalUnion.ODPS_PHYSICAL_UNION_RULE,
        ExchangeRules.EXCHANGE,
        ExchangeRules.SORT,
        ExchangeRules.SORT_EXCHANGE_RULE,

        GreedyWindowOrderingRule.INSTANCE,
        OdpsFilterJoinRuleV2.FILTER_JOIN_RULE,
        OdpsFilterJoinRuleV2.JOIN_RULE,
        OdpsFilterJoinRuleV2.JOIN_RESOLVE_RULE,

        JoinToOdpsMultiJoinRuleS1.INSTANCE,
        OdpsPhysicalTableScanFunctionScan.ODPS_PHYSICAL_TABLE_FUNCTION_SCAN_RULE,
        AggregateRules.TWO_PASS,
        AggregateRules.THREE_PASS,
        OdpsPhysicalValues.ODPS_PHYSICAL_VALUES_RULE,
        UserDefinedJoinMultiJoinRule.INSTANCE,
        GooJoinOrderingRule.NAIVE,
        BroadcastJoinRules.HINT,
        PartitionedJoinRule.SORTED_MERGE_JOIN,
        Enforcer.INSTANCE,
        OdpsPhysicalAdhocSink.ODPS_PHYSICAL_ADHOCSINK_RULE,
        OdpsLocalModeRule.INSTANCE,
        OdpsLocalModeWithLimitRule.INSTANCE,
        OdpsLocalModeWithProjectRule.INSTANCE,
        OdpsLocalModeWithProjectLimitRule.INSTANCE,
        PhysicalQueryableTableScan.JDY_PHYSICAL_TABLESCAN_RULE,
        OdpsPhysicalVirtualNode.ODPS_PHYSICAL_VIRTUALROOT_RULE,
        OdpsPhysicalSpool.ODPS_PHYSICAL_SPOOL_RULE,
        OdpsPhysicalMaterialize.ODPS_PHYSICAL_MATERIALIZE_RULE
    ), false),
    ;

    /**
     * Whether the static block copies this entry's rules into the default multimap.
     */
    private final boolean def;
    private final Set<RelOptRule> ruleSet;
    /**
     * Phases used for the default multimap and for getRuleConfig lookups. It holds a single
     * OPTIMIZE entry when no phase is passed.
     */
    private final Set<OptimizePhase> phase;
    /**
     * Phase to rules of default entries. Every default entry is also filed under OPTIMIZE, and the
     * set semantics collapse a rule added twice to one value.
     */
    private static final ImmutableSetMultimap<OptimizePhase, RelOptRule> defaultRules;
    /**
     * Keyed by each constant's name(), which is upper case; builder lookups upper-case their input
     * to match.
     */
    private static final Map<String, RuleConfig> dict;

    static {
      // Runs after all constants are constructed, so each constant's fields are already set when
      // this loop reads them.
      ImmutableSetMultimap.Builder<OptimizePhase, RelOptRule> defRuleBuilder =
          ImmutableSetMultimap.builder();
      ImmutableMap.Builder<String, RuleConfig> dictBuilder = ImmutableMap.builder();
      //register default rule set
      for (RuleConfig c : RuleConfig.values()) {
        // Only default entries reach the multimap. Non-default ones are still put in the
        // dictionary below, so they remain addressable by name.
        if (c.def) {
          for (OptimizePhase p : c.phase) {
            // An entry with phases {P2, CP} is put under both keys here and then again under
            // OPTIMIZE on the next line.
            defRuleBuilder.putAll(p, c.ruleSet);
          }
          //default rules put into optimize phase either
          defRuleBuilder.putAll(OptimizePhase.OPTIMIZE, c.ruleSet);
        }
        // Registered for every constant regardless of its default flag, so with("SJNU") works even
        // though SJNU is never a default.
        dictBuilder.put(c.name(), c);
      }
      dict = dictBuilder.build();
      defaultRules = defRuleBuilder.build();
    }

    /**
     * Wraps a single rule in an immutable one-element set so every constant stores a set.
     */
    RuleConfig(RelOptRule rule, boolean def) {
      this(ImmutableSet.of(rule), def);
    }

    /**
     * Two-argument form: the phase defaults to OPTIMIZE.
     */
    RuleConfig(Set<RelOptRule> ruleSet, boolean def) {
      this(ruleSet, OptimizePhase.OPTIMIZE, def);
    }

    RuleConfig(RelOptRule rule, OptimizePhase phase, boolean def) {
      this(ImmutableSet.of(rule), phase, def);
    }

    RuleConfig(Set<RelOptRule> ruleSet, OptimizePhase phase, boolean def) {
      this.ruleSet = ruleSet;
      this.def = def;
      // Wraps the single phase so the static block and getRuleConfig can iterate phases uniformly.
      this.phase = ImmutableSet.of(phase);
    }

    RuleConfig(Set<RelOptRule> ruleSet, Set<OptimizePhase> phase, boolean def) {
      this.ruleSet = ruleSet;
      this.def = def;
      this.phase = phase;
    }

    /**
     * Returns the stored set itself; for constants built from ImmutableSet.of it cannot be
     * modified.
     */
    public Set<RelOptRule> getRuleSet() {
      return ruleSet;
    }

    /**
     * Copies the phase's default rules into a new HashSet, so a builder seeded from it can add and
     * remove freely. A phase with no default entries gives an empty set, since Guava's multimap
     * get returns an empty collection for an absent key. For example, TRANSITIVE yields only JTP's
     * three rules.
     */
    public static Set<RelOptRule> defaultRuleSet(OptimizePhase phase) {
      Set<RelOptRule> rules = new HashSet<>();
      ImmutableSet<RelOptRule> rs = defaultRules.get(phase);
      rules.addAll(rs);
      rs = defaultRules.get(phase);
      rules.addAll(rs);
      return rules;
    }

    /**
     * Collects names of entries whose own phase set contains the phase, ignoring the default flag.
     * So getRuleConfig(P2) includes SJNU, while getRuleConfig(OPTIMIZE) omits ARF even though
     * ARF's rule is in OPTIMIZE's default set.
     */
    public static Set<String> getRuleConfig(OptimizePhase phase) {
      Set<String> ruleSets = Sets.newHashSet();
      for (RuleConfig c : RuleConfig.values()) {
        for (OptimizePhase p : c.phase) {
          if (p == phase) {
            ruleSets.add(c.name());
          }
        }
      }
      return ruleSets;
    }
  }

  public static class RuleCollectionBuilder {
    /**
     * Mutable working set that with and without edit in place and build returns.
     */
    Set<RelOptRule> ruleSet;

    /**
     * Copies the given rules into a new set, so later edits leave the caller's collection
     * untouched. Construction goes only through the static builder factories.
     */
    private RuleCollectionBuilder(Collection<RelOptRule> rules) {
      this.ruleSet = Sets.newHashSet();
      ruleSet.addAll(rules);
    }

    private RuleCollectionBuilder() {
      this.ruleSet = Sets.newHashSet();
    }

    /**
     * Looks up the code case-insensitively, so "ppd" resolves to PPD. An unknown code is logged
     * and ignored rather than thrown, and returning this allows chaining.
     */
    public RuleCollectionBuilder with(String with) {
      RuleConfig r = RuleConfig.dict.get(with.toUpperCase());
      if (r != null) {
        ruleSet.addAll(r.getRuleSet());
      } else {
        LOG.warn("Unknown rule :" + with);
      }
      return this;
    }

    /**
     * Removes every rule of the named entry, even ones another entry added. After
     * with("PPD").without("CP"), JOIN_RESOLVE_RULE is gone although PPD contains it.
     */
    public RuleCollectionBuilder without(String without) {
      RuleConfig r = RuleConfig.dict.get(without.toUpperCase());
      if (r != null) {
        ruleSet.removeAll(r.getRuleSet());
      } else {
        LOG.warn("Unknown rule :" + without);
      }
      return this;
    }

    /**
     * Applies the names in iteration order through with(String), so each unknown name is warned
     * about separately.
     */
    public RuleCollectionBuilder withAll(Iterable<String> with) {
      for (String w : with) {
        with(w);
      }
      return this;
    }

    /**
     * Removals happen in iteration order. A later with call can restore rules removed here, so the
     * order of withAll and withoutAll calls matters.
     */
    public RuleCollectionBuilder withoutAll(Iterable<String> without) {
      for (String w : without) {
        without(w);
      }
      return this;
    }

    /**
     * True only when every rule of the named entry is present, whichever entry put it there. An
     * unknown name gives false. After with("PPD").without("CP") this returns false for PPD because
     * one of its rules was removed.
     */
    public boolean hasAdded(String rule) {
      RuleConfig r = RuleConfig.dict.get(rule.toUpperCase());
      return r != null && ruleSet.containsAll(r.getRuleSet());
    }

    /**
     * Returns the builder's own set rather than a copy, so further with or without calls on this
     * builder change the set already handed out.
     */
    public Set<RelOptRule> build() {
      return ruleSet;
    }

    /**
     * Goes through the constant's name, so the dictionary lookup always succeeds and no warning is
     * logged.
     */
    public RuleCollectionBuilder with(RuleConfig rule) {
      return with(rule.name());
    }

    public RuleCollectionBuilder without(RuleConfig rule) {
      return without(rule.name());
    }

    /**
     * Same check as the string form, keyed by the constant's name.
     */
    public boolean hasAdded(RuleConfig rule) {
      return hasAdded(rule.name());
    }
  }

  /**
   * Starts from an empty set; rules appear only through with calls.
   */
  public static RuleCollectionBuilder builder() {
    return new RuleCollectionBuilder();
  }

  /**
   * Starts from a copy of the given rules, for example a set built earlier, so the same codes can
   * be added or removed on top of it.
   */
  public static RuleCollectionBuilder builder(Collection<RelOptRule> rules) {
    return new RuleCollectionBuilder(rules);
  }

  /**
   * Starts from that phase's default rules. For OPTIMIZE this is the rules of every default entry,
   * whatever phases those entries name.
   */
  public static RuleCollectionBuilder builder(OptimizePhase phase) {
    return new RuleCollectionBuilder(RuleConfig.defaultRuleSet(phase));
  }
}
