/*
 * Converts a logical queryable table scan into a physical one by optimizing the plan embedded in
 * the scan and wrapping the result. The conversion runs two passes of Hep rule programs. The first
 * pass uses rules chosen by black and white lists read from the configuration. The second pass can
 * first rewrite the plan for late materialization, then applies the LSLM and CP rules, and always
 * ends with the "pbuild" rules. RidRewriter walks the embedded plan children first: it can add one
 * trailing field to a scan and widen each filter or project above it, and attachRid then projects
 * that field away again. Identity and signature of the physical scan come from its embedded plan.
 */
package com.aliyun.odps.lot.cbo.rel.odps;

import com.aliyun.odps.lot.cbo.CboOptimizer;
import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.planner.InputReplacerVisitor;
import com.aliyun.odps.lot.cbo.planner.PlannerFactory;
import com.aliyun.odps.lot.cbo.planner.PreTransformer;
import com.aliyun.odps.lot.cbo.rel.logical.LogicalAdhocSink;
import com.aliyun.odps.lot.cbo.rel.logical.LogicalQueryableTableScan;
import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalFilter;
import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalProject;
import com.aliyun.odps.lot.cbo.rel.logical.OdpsLogicalTableScan;
import com.aliyun.odps.lot.cbo.rules.OdpsRelOptRule;
import com.aliyun.odps.lot.cbo.rules.OptimizePhase;
import com.aliyun.odps.lot.cbo.rules.RuleCollection;
import com.aliyun.odps.lot.cbo.trait.TraitTransitionInfo;
import com.aliyun.odps.lot.cbo.type.OdpsRelOptTable;
import com.aliyun.odps.optimizer.OptimizerConfig;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.plan.hep.HepMatchOrder;
import org.apache.calcite.plan.hep.HepProgram;
import org.apache.calcite.plan.hep.HepProgramBuilder;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.mapping.Mapping;

/**
 * Physical table scan over a queryable table; the already optimized physical plan
 * of the table is kept as {@code root}.
 */
public class PhysicalQueryableTableScan extends AbstractQueryableTableScan implements
    OdpsPRel, OdpsPhysicalIdentifier {

  /**
   * Single shared rule instance; each match creates its own planners and rewriter, so no state is
   * carried between matches.
   */
  public static final RelOptRule JDY_PHYSICAL_TABLESCAN_RULE = new JdyPhysicalTableScanRule();

  /**
   * Creates a PhysicalQueryableTableScan.
   *
   * @param cluster Cluster
   * @param traitSet Trait set
   * @param table Table
   * @param root Physical plan of the table
   */
  protected PhysicalQueryableTableScan(RelOptCluster cluster,
                                       RelTraitSet traitSet, RelOptTable table, RelNode root) {
    super(cluster, traitSet, table);
    // The plan is stored on the inherited root field after super(), so copy() and the identity
    // methods read the same plan that was passed in.
    super.root = root;
  }

  @Override
  public RelNode copy(RelTraitSet traitSet, List<RelNode> inputs) {
    // The inputs are ignored because the scan is a leaf; the new node refers to the same root plan
    // rather than a copy.
    return new PhysicalQueryableTableScan(getCluster(), traitSet, table, root);
  }

  public static PhysicalQueryableTableScan create(RelOptCluster cluster,
                                                  RelOptTable relOptTable,
                                                  RelNode root) {
    // The trait set starts from the cluster's defaults and uses this package's physical
    // CONVENTION.
    return new PhysicalQueryableTableScan(cluster, cluster.traitSetOf(CONVENTION), relOptTable, root);
  }

  /**
   * Physical table rule that converts a QueryableTableScan to a PhysicalQueryableTableScan.
   */
  private static class JdyPhysicalTableScanRule extends OdpsRelOptRule {
    public JdyPhysicalTableScanRule() {
      // Matches every logical queryable scan still in the NONE convention; the predicate accepts
      // every node.
      super(
          operand(LogicalQueryableTableScan.class, Convention.NONE, rel -> true, any()),
          "JdyPhysicalTableScanRule");
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
      LogicalQueryableTableScan scan = call.rel(0);
      OdpsRelContext ctx = OdpsRelContext.getInstance(scan.getCluster());
      PlannerFactory factory = new PlannerFactory(ctx);
      RelNode origPlan = scan.getRoot();

      // Config values are comma-separated; parts are trimmed and blank parts dropped, so "a, ,b"
      // gives {a, b}.
      Splitter splitter = Splitter.on(",").trimResults().omitEmptyStrings();
      OptimizerConfig env = ctx.getConfig();
      String bl = env.get("odps.optimizer.cbo.rule.filter.black", "");
      Set<String> blackList = Sets.newHashSet(splitter.split(bl));
      // "lm" and "lspd" are always excluded, whatever the config says, and the same set also
      // filters the CP and pbuild collections below.
      blackList.add("lm");
      blackList.add("lspd");
      String wl = env.get("odps.optimizer.cbo.rule.filter.white", "");
      Set<String> whiteList = ImmutableSet.<String>builder().addAll(splitter.split(wl)).build();

      List<HepProgram> programs = CboOptimizer.getHepPrograms(blackList, whiteList, ctx);
      PreTransformer hepTransformer =
          new PreTransformer(null, programs, factory);
      // First pass: the rule programs chosen by the black and white lists.
      RelNode preProcessPlan = hepTransformer.transform(origPlan);

      // The second pass starts with a fresh program list. Each program caps rule firings at 1200
      // matches.
      programs = Lists.newArrayList();
      if (env.enableLateMaterialize()) {
        // The rewrite must run before the LSLM and CP programs, so that they see the plan with the
        // added trailing field.
        preProcessPlan = attachRid(preProcessPlan);
        programs.add(new HepProgramBuilder()
            .addMatchLimit(1200)
            .addMatchOrder(HepMatchOrder.BOTTOM_UP)
            .addRuleCollection(RuleCollection.RuleConfig.LSLM.getRuleSet())
            .build());

        programs.add(new HepProgramBuilder()
            .addMatchLimit(1200)
            .addMatchOrder(HepMatchOrder.ARBITRARY)
            .addRuleCollection(RuleCollection.builder(OptimizePhase.CP).withoutAll(blackList).build())
            .build());
      }

      // The "pbuild" program is added whether or not late materialization is on, so it always runs
      // last.
      programs.add(new HepProgramBuilder()
          .addMatchLimit(1200)
          .addMatchOrder(HepMatchOrder.BOTTOM_UP)
          .addRuleCollection(RuleCollection.builder().with("pbuild").withoutAll(blackList).build())
          .build());
      hepTransformer = new PreTransformer(null, programs, factory);
      RelNode physicalPlan = hepTransformer.transform(preProcessPlan);
      PhysicalQueryableTableScan lsPhysicalTableScan = PhysicalQueryableTableScan.create(
          scan.getCluster(), scan.getTable(), physicalPlan);
      // The wrapped physical plan is offered to the planner as an equivalent of the matched
      // logical scan.
      call.transformTo(lsPhysicalTableScan);
    }

    /**
     * Returns a plan with the same row width as the input. If RidRewriter widened the top node, a
     * project keeps every field except the last one. For example, 5 fields widened to 6 gives a
     * project of $0..$4 with the original names.
     */
    private RelNode attachRid(RelNode root) {
      int fieldCount = root.getRowType().getFieldCount();
      RelNode newRoot = new RidRewriter().go(root);
      if (newRoot.getRowType().getFieldCount() > fieldCount) {
        RexBuilder builder = root.getCluster().getRexBuilder();
        List<RexNode> projects = Lists.newArrayList() ;
        List<String> fieldNames = Lists.newArrayList();
        for (int i = 0; i < newRoot.getRowType().getFieldCount() - 1; i++) {
          projects.add(builder.makeInputRef(newRoot, i));
          fieldNames.add(newRoot.getRowType().getFieldList().get(i).getName());
        }
        return OdpsLogicalProject.create(newRoot, projects, fieldNames);
      } else {
        return newRoot;
      }
    }
  }

  /**
   * Two scans are identical only when both are this class, their roots match through the roots'
   * own isIdentical, and their inputs match. The root must implement OdpsPhysicalIdentifier or the
   * cast fails.
   */
  @Override
  public boolean isIdentical(RelNode rel) {
    if (!(rel instanceof PhysicalQueryableTableScan)) {
      return false;
    }
    RelNode rootA = this.getRoot();
    RelNode rootB = ((PhysicalQueryableTableScan) rel).getRoot();
    if (!(((OdpsPhysicalIdentifier) rootA).isIdentical(rootB))) {
      return false;
    }
    return OdpsRelOptUtils.isIdenticalInputs(rootA, rootB);
  }

  /**
   * Follows only the first input of each node, from root down to the first TableScan, and folds in
   * each node's signature as 31*h + s. For a project with signature 3 over a scan with signature
   * 5: h = 3, then 31*3 + 5 = 98.
   */
  @Override
  public int getSignature(boolean denoise) {
    int hashCode = 0;
    RelNode relNode = this.root;
    while (!(relNode instanceof TableScan)) {
      hashCode = 31 * hashCode + ((OdpsPhysicalIdentifier) relNode).getSignature(denoise);
      relNode = relNode.getInput(0);
    }
    hashCode = 31 * hashCode + ((OdpsPhysicalIdentifier) relNode).getSignature(denoise);
    return hashCode;
  }

  @Override
  public TraitTransitionInfo getTransitionInfo(RelTraitSet parentTraits) {
    // A source operator, so it passes no trait requirements to inputs.
    return TraitTransitionInfo.NONE;
  }

  @Override
  public Pair<RelNode, Mapping> refTransform(List<Mapping> inputMappings, List<RelNode> newInputs) {
    throw new UnsupportedOperationException("It's a source operator which would never invoke just now.");
  }

  /**
   * Visits nodes depth first and rebuilds each one after its children. doLateMaterialize is set
   * when a filter is entered, before its subtree is visited, and is never reset. So a scan under a
   * filter, and any scan visited later in the walk, sees it as true.
   */
  private static class RidRewriter extends InputReplacerVisitor {

    private boolean doLateMaterialize = false;

    @Override
    public void visit(RelNode node, int ordinal, RelNode parent) {
      if (node instanceof OdpsLogicalFilter) {
        doLateMaterialize = true;
      }
      // Children are rewritten first so that the field-count checks in the filter and project
      // rewrites see the already widened input.
      node.childrenAccept(this);
      RelNode newNode = null;
      if (node instanceof OdpsLogicalTableScan) {
        newNode = rewriteTableScan((OdpsLogicalTableScan) node);
      } else if (node instanceof OdpsLogicalFilter) {
        newNode = rewriteFilter((OdpsLogicalFilter) node);
      } else if (node instanceof OdpsLogicalProject) {
        // A project directly under an adhoc sink keeps its width, so the sink's output columns
        // stay unchanged.
        if (parent instanceof LogicalAdhocSink) {
          newNode = node;
        } else {
          newNode = rewriteProject((OdpsLogicalProject) node);
        }
      } else if (node instanceof LogicalAdhocSink) {
        newNode = node;
      } else {
        // Only scans, filters, projects and adhoc sinks are accepted in a plan rewritten for late
        // materialization; any other node aborts the rule.
        throw new RuntimeException("unsupported relNode "
                                   + node.getClass().getName()
                                   + " for JDY");
      }
      replaceInput(parent, ordinal, node, newNode);
    }

    /**
     * Leaves the scan alone unless a filter was seen and Jdy is enabled. Otherwise it appends
     * projection index 0 to the table's project list, so the new scan has one extra trailing
     * field.
     */
    private RelNode rewriteTableScan(OdpsLogicalTableScan scan) {
      if (!doLateMaterialize) {
        return scan;
      }
      OdpsRelOptTable relOptTable = (OdpsRelOptTable) scan.getTable();
      if (!OdpsRelContext.getInstance(scan.getCluster()).getConfig().enableJdy()) {
        return scan;
      }

      List<Integer> projects = relOptTable.getProjects();
      List<Integer> newProjects = Lists.newArrayList(projects);
      newProjects.add(0);
      RelOptTable newOptTable = relOptTable.transform(newProjects, scan.getCluster().getRexBuilder());
      return OdpsLogicalTableScan.create(scan.getCluster(), newOptTable);
    }

    private RelNode rewriteFilter(OdpsLogicalFilter filter) {
      // An input exactly one field wider means the child was widened. The filter is rebuilt on
      // that input with the same condition and selectivity so that its row type follows the input.
      // For example, a 4-field filter over a now 5-field input is rebuilt.
      if (filter.getRowType().getFieldCount() + 1 == filter.getInput().getRowType().getFieldCount()) {
        OdpsLogicalFilter newFilter = OdpsLogicalFilter
            .create(filter.getInput(), filter.getCondition(), filter.getSelectivity());
        return newFilter;
      } else {
        return filter;
      }
    }

    private RelNode rewriteProject(OdpsLogicalProject project) {
      // When the input has exactly one more field, the last input field is appended to the
      // project's expressions and its name to the project's field names.
      if (project.getRowType().getFieldCount() + 1 == project.getInput().getRowType().getFieldCount()) {
        // For example, a 3-field project over a 4-field input gains $3, named after input field 3.
        List<RexNode> newProjects = Lists.newArrayList(project.getProjects());
        newProjects.add(project.getCluster().getRexBuilder().makeInputRef(
            project.getInput(), project.getRowType().getFieldCount()));
        List<String> newNames = Lists.newArrayList(project.getRowType().getFieldNames());
        newNames.add(project.getInput().getRowType().getFieldList()
            .get(project.getRowType().getFieldCount()).getName());
        OdpsLogicalProject newProject = OdpsLogicalProject
            .create(project.getInput(), newProjects, newNames);
        return newProject;
      } else {
        return project;
      }
    }

    @Override
    public String getActionName() {
      // Reports "RidRewriter" as the action name.
      return this.getClass().getSimpleName();
    }
  }
}
