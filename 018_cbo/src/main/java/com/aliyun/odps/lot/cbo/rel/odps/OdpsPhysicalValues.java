/*
 * Physical ODPS node for a literal row set (Calcite Values), produced from LogicalValues by the
 * nested converter rule exposed as ODPS_PHYSICAL_VALUES_RULE. The constructor, copy and create all
 * route traits through RelTraitSetUtil.convertDelivered. Cost is derived from the tuple list
 * alone. Identity checks compare an XOR signature of literal strings before comparing inputs. The
 * node offers no trait transition to parents and does not support reference transformation.
 */
package com.aliyun.odps.lot.cbo.rel.odps;

import com.aliyun.odps.lot.cbo.trait.RelTraitSetUtil;
import com.aliyun.odps.lot.cbo.trait.TraitTransitionInfo;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.apache.calcite.plan.Convention;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptCost;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelCollations;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.convert.ConverterRule;
import org.apache.calcite.rel.core.Values;
import org.apache.calcite.rel.logical.LogicalValues;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.mapping.Mapping;

public class OdpsPhysicalValues extends Values implements OdpsPRel, OdpsPhysicalIdentifier {

  protected OdpsPhysicalValues(RelOptCluster cluster, RelDataType rowType,
      ImmutableList<ImmutableList<RexLiteral>> tuples, RelTraitSet traits) {
    // Traits pass through convertDelivered before reaching Values, so the stored trait set is the
    // delivered form rather than the one the caller passed.
    super(cluster, rowType, tuples, RelTraitSetUtil.convertDelivered(traits));
  }

  @Override
  public RelNode copy(RelTraitSet traitSet, List<RelNode> inputs) {
    // The inputs list is ignored because a Values node has no inputs; only the trait set can
    // change on copy.
    return copy(rowType, tuples, traitSet);
  }

  public Values copy(RelDataType rowType, ImmutableList<ImmutableList<RexLiteral>> tuples,
      RelTraitSet traits) {
    return new OdpsPhysicalValues(getCluster(), rowType, tuples, traits);
  }

  public static OdpsPhysicalValues create(RelOptCluster cluster, RelDataType rowType,
      ImmutableList<ImmutableList<RexLiteral>> tuples,
      RelTraitSet traits) {
    return new OdpsPhysicalValues(cluster, rowType, tuples, traits);
  }

  private static class OdpsPhysicalValuesRule extends ConverterRule {

    private OdpsPhysicalValuesRule() {
      // Matches LogicalValues in the NONE convention and emits nodes in the ODPS convention.
      super(LogicalValues.class, Convention.NONE, OdpsRel.CONVENTION,
            "OdpsPhysicalValuesRule");
    }

    @Override
    public RelNode convert(RelNode rel) {
      LogicalValues logicalValues = (LogicalValues) rel;
      // Collation is reset to empty, so the converted node claims no sort order even if the
      // logical node carried one.
      return new OdpsPhysicalValues(rel.getCluster(), logicalValues.getRowType(),
                                    logicalValues.getTuples(), rel.getTraitSet()
                                        .replace(getOutTrait())
                                        .replace(RelCollations.EMPTY));
    }
  }

  public static final RelOptRule ODPS_PHYSICAL_VALUES_RULE = new OdpsPhysicalValuesRule();

  @Override
  public TraitTransitionInfo getTransitionInfo(RelTraitSet parentTraits) {
    return TraitTransitionInfo.NONE;
  }

  @Override
  public Pair<RelNode, Mapping> refTransform(List<Mapping> inputMappings, List<RelNode> newInputs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public RelOptCost computeSelfCost(RelOptPlanner planner, RelMetadataQuery mq) {
    // For 2 tuples of 3 literals each, the cost is 2 rows, 0 CPU and 600 IO at 100 per literal.
    double dRows = tuples.size();
    double dSize = tuples.stream()
        .mapToDouble(e -> e.size() * 100)
        .sum();
    return planner.getCostFactory().makeCost(dRows, 0, dSize);
  }

  @Override
  public boolean isIdentical(RelNode rel) {
    if (!(rel instanceof OdpsPhysicalValues)) {
      return false;
    }

    // With denoise false the signature includes the digest hash, so nodes with different digests
    // usually fail here before the input comparison runs.
    if (getSignature(false) != ((OdpsPhysicalValues) rel).getSignature(false)) {
      return false;
    }

    return OdpsRelOptUtils.isIdenticalInputs(this, rel);
  }

  @Override
  public int getSignature(boolean denoise) {
    // XOR ignores order, so the same literals in another order give the same value. A literal
    // whose text appears twice cancels itself out.
    int hashCode = denoise ? 0 : digest.hashCode();
    for (ImmutableList<RexLiteral> list:tuples) {
      for (RexLiteral literal:list) {
        hashCode ^= literal.toString().hashCode();
      }
    }

    return hashCode;
  }
}
