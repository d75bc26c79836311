package com.aliyun.odps.lot.cbo.rel.odps;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.cost.OdpsRelOptCostImpl;
import com.aliyun.odps.lot.cbo.rules.OdpsRelOptRule;
import com.aliyun.odps.lot.cbo.trait.RelTraitSetUtil;
import com.aliyun.odps.lot.cbo.trait.TraitTransitionInfo;
import com.aliyun.odps.lot.cbo.utils.OdpsRexUtil;
import com.aliyun.odps.optimizer.OptimizerConfig;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.calcite.linq4j.Ord;
import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptCostFactory;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.convert.ConverterRule;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexPermuteInputsShuttle;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.rex.RexVisitor;
import org.apache.calcite.sql.validate.SqlValidatorUtil;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.Util;
import org.apache.calcite.util.mapping.Mapping;
import org.apache.calcite.util.mapping.MappingType;
import org.apache.calcite.util.mapping.Mappings;

/**
 * Physical project node in the ODPS convention; the traits of its input follow the projected
 * columns to their new positions.
 */
public class OdpsPhysicalProject extends Project implements OdpsPRel, OdpsPhysicalIdentifier {

  protected OdpsPhysicalProject(RelOptCluster cluster, RelTraitSet traits, RelNode input,
      List<? extends RexNode> projects, RelDataType rowType) {
    // Every construction path, including copy and the converter rule, passes the given traits
    // through convertDelivered first.
    super(cluster, RelTraitSetUtil.convertDelivered(traits), input, projects, rowType);
  }

  /**
   * Derives the row type from the expressions and names; missing or clashing names are filled in
   * by the suggester.
   */
  public static OdpsPhysicalProject create(RelNode input, List<? extends RexNode> projects,
      List<String> fieldNames) {
    // The name suggester fills in missing or duplicate names, so the row type always has one
    // distinct name per expression.
    final RelDataType rowType = RexUtil.createStructType(input.getCluster().getTypeFactory(),
        projects, fieldNames, SqlValidatorUtil.F_SUGGESTER);
    return create(input, projects, rowType);
  }

  /**
   * With shuffle removal enabled, the input's traits are mapped through the projection; otherwise
   * the project starts from the cluster's default traits.
   */
  public static OdpsPhysicalProject create(RelNode input, List<? extends RexNode> projects,
      RelDataType rowType) {
    final RelOptCluster cluster = input.getCluster();
    final RelTraitSet traitSet;
    if (OdpsRelContext.getInstance(cluster).getConfig().isShuffleRemoveEnabled()) {
      Mappings.TargetMapping mapping =
          OdpsRelOptUtils.getMapping(input.getRowType().getFieldCount(), projects);
      // The input's traits follow the projected columns; for example, with projects [$2, $0] a
      // trait on input column 2 moves to output column 0.
      traitSet = RelTraitSetUtil.apply(input.getTraitSet(), mapping).replace(CONVENTION);
    } else {
      // Without shuffle removal, nothing the input delivers is carried to the project.
      traitSet = cluster.traitSetOf(CONVENTION);
    }
    return new OdpsPhysicalProject(cluster, traitSet, input, projects, rowType);
  }

  @Override
  public OdpsPhysicalProject copy(RelTraitSet traitSet, RelNode input, List<RexNode> projects,
      RelDataType rowType) {
    return new OdpsPhysicalProject(getCluster(), traitSet, input, projects, rowType);
  }

  /**
   * The parent's requirement is mapped back to the input columns the projected refs read; a
   * requirement on a computed column cannot be passed down. Non-deterministic expressions block
   * the transition unless the config forces UDFs to be transitable.
   */
  @Override
  public TraitTransitionInfo getTransitionInfo(RelTraitSet parentTraits) {
    OptimizerConfig config = OdpsRelContext.getInstance(getCluster()).getConfig();
    // Without the forced setting, a single non-deterministic expression stops any requirement from
    // being passed down.
    if (!config.getForceUDFTransitable()) {
      for (RexNode e : getProjects()) {
        if (!OdpsRelOptUtils.isDeterministic(e)) {
          return TraitTransitionInfo.NONE;
        }
      }
    }
    int inputCount = getInput().getRowType().getFieldCount();
    // The mapping is sized to the larger of the input and output field counts so both kinds of
    // index fit; for example, 3 input fields and 5 projects give a 5 x 5 mapping.
    int maxField = Math.max(inputCount, getProjects().size());
    // A partial function leaves computed columns unmapped, because they have no source column.
    Mapping back = Mappings.create(MappingType.PARTIAL_FUNCTION, maxField, maxField);
    for (Ord<RexNode> e : Ord.zip(getProjects())) {
      if (e.e instanceof RexInputRef) {
        // This maps output position to input index; projects [$2, $0] map 0 to 2 and 1 to 0.
        back.set(e.i, ((RexInputRef) e.e).getIndex());
      }
    }
    RelTraitSet inputTraits = RelTraitSetUtil.applyStrict(parentTraits, back);
    // If the parent required something but nothing survives the mapping, the transition is refused
    // instead of passing down an empty requirement.
    if (RelTraitSetUtil.isNaive(inputTraits) && !RelTraitSetUtil.isNaive(parentTraits)) {
      return TraitTransitionInfo.NONE;
    }
    return TraitTransitionInfo.create(TraitTransitionInfo.TransitMode.UNDETERMINED,
        ImmutableList.of(inputTraits), parentTraits);
  }

  public static final RelOptRule ODPS_PHYSICAL_PROJECT_RULE =
      new OdpsPhysicalProjectRule(Convention.NONE, OdpsPhysicalProject.CONVENTION);

  /**
   * Converts any Project in the source convention to a physical project, converting the input to
   * the target convention too.
   */
  public static class OdpsPhysicalProjectRule extends ConverterRule {
    public OdpsPhysicalProjectRule(Convention from, Convention to) {
      super(Project.class, from, to, "OdpsPhysicalProjectRule");
    }

    @Override
    public RelNode convert(RelNode rel) {
      Project project = (Project) rel;
      // Only the convention changes; the other traits of the logical project are kept.
      RelTraitSet traitSet = project.getTraitSet().replace(getOutTrait());
      return new OdpsPhysicalProject(rel.getCluster(), traitSet,
          OdpsRelOptRule.convertRequired(project.getInput(), getOutTrait()),
          project.getProjects(), project.getRowType());
    }
  }

  public static final RelOptRule ODPS_PROJECT_PROPAGATE_TRAIT_RULE =
      new OdpsProjectPropagateTraitRule();

  /**
   * Fires when a project still has naive traits while its input already has non-naive traits, so
   * the project can be rebuilt to carry them.
   */
  public static class OdpsProjectPropagateTraitRule extends OdpsRelOptRule {

    public OdpsProjectPropagateTraitRule() {
      // The project must still be naive while its input already delivers non-naive traits.
      super(operand(Project.class, OdpsRel.CONVENTION,
          n -> RelTraitSetUtil.isNaive(n.getTraitSet()),
          operand(RelNode.class, OdpsRel.CONVENTION,
              n -> !RelTraitSetUtil.isNaive(n.getTraitSet()),
              any())));
    }

    @Override
    public boolean matches(RelOptRuleCall call) {
      Project project = call.rel(0);
      RelNode input = call.rel(1);
      Mappings.TargetMapping mapping =
          OdpsRelOptUtils.getMapping(input.getRowType().getFieldCount(), project.getProjects());
      RelTraitSet mapped = RelTraitSetUtil.apply(input.getTraitSet(), mapping);
      // The rule fires only while the project fails to satisfy its input's mapped traits, so a
      // rebuilt project that carries them no longer matches.
      return !project.getTraitSet().satisfies(mapped);
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
      Project project = call.rel(0);
      RelNode input = call.rel(1);
      // create maps the input traits only when shuffle removal is enabled; otherwise the rebuilt
      // project gets the default traits.
      call.transformTo(create(input, project.getProjects(), project.getRowType()));
    }
  }

  @Override
  public int getSignature(boolean denoise) {
    int h = 0;
    for (RexNode e : getProjects()) {
      // The signature depends on order: swapping two expressions changes it. Int overflow just
      // wraps. The input is not part of the signature, so equal signatures still need isIdentical.
      h = h * 31 + (denoise ? OdpsRelOptUtils.denoisedSignature(e) : e.toString().hashCode());
    }
    return h;
  }

  @Override
  public boolean isIdentical(RelNode rel) {
    // Expressions are compared by their text form, as for the physical filter.
    if (rel instanceof OdpsPhysicalProject) {
      // The expressions' text and the field names must both match before the inputs are compared.
      if (getProjects().toString().equals(((OdpsPhysicalProject) rel).getProjects().toString())
          && getRowType().getFieldNames().equals(rel.getRowType().getFieldNames())) {
        return OdpsRelOptUtils.isIdenticalInputs(this, rel);
      }
    }
    return false;
  }

  @Override
  public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
    // Costs are per input row.
    double dRows = mq.getRowCount(getInput());
    double dCpu = 0;
    for (RexNode e : getProjects()) {
      // CPU is the per-row cycles of all expressions times the row count; expressions of 3 and 5
      // cycles over 1000 rows give 8000.
      dCpu += OdpsRelOptUtils.aggregateCpuCycles(e) * dRows;
    }
    // A row size of 100 is assumed when the input's row size is unknown.
    double dMemory = Util.first(mq.getAverageRowSize(getInput()), 100d);
    final RelOptCostFactory costFactory = planner.getCostFactory();
    if (costFactory instanceof OdpsRelOptCostImpl.OdpsCostFactory) {
      // The ODPS factory takes five values; a project leaves the third and fifth at zero.
      return ((OdpsRelOptCostImpl.OdpsCostFactory) costFactory).makeCost(
          dRows, dCpu, 0.0, dMemory, 0.0);
    }
    return costFactory.makeCost(dRows, dCpu, dMemory);
  }

  /**
   * Rewrites the expressions' input references through the input mapping; the output columns
   * stay where they are, so an identity mapping is returned.
   */
  @Override
  public Pair<RelNode, Mapping> refTransform(List<Mapping> inputMappings,
      List<RelNode> newInputs) {
    // A project has exactly one input, so exactly one mapping and one new input are expected.
    assert inputMappings.size() == 1 && newInputs.size() == 1;
    RexVisitor<RexNode> visitor = RexPermuteInputsShuttle.of(inputMappings.get(0));
    List<RexNode> newProjects = Lists.newArrayList();
    for (RexNode e : getProjects()) {
      newProjects.add(OdpsRexUtil.apply(visitor, e));
    }
    // create derives the traits again from the new input; the row type stays the same.
    RelNode newNode = create(newInputs.get(0), newProjects, getRowType());
    // The output positions do not move, so parents need only an identity mapping.
    return Pair.of(newNode, Mappings.createIdentity(getRowType().getFieldCount()));
  }
}
