/*
 * Derives the range distribution and collation that a node's output keeps from a range-clustered
 * table, given an optional required trait set. Derivation starts at a table scan over a
 * range-distributed table, passes unchanged through filters and is remapped through projects,
 * while subsets delegate to their chosen node. Any other node, or a scan that fails the checks,
 * gets the cluster's default trait set. Recursion runs through the metadata query's
 * deriveRangeTrait, so that query must be an OdpsRelMetadataQuery.
 */
package com.aliyun.odps.lot.cbo.rel.metadata;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.trait.RelRangeDistribution;
import com.aliyun.odps.lot.cbo.trait.RelTraitSetUtil;
import com.aliyun.odps.lot.cbo.type.OdpsRelOptTable;
import com.aliyun.odps.optimizer.OptimizerConfig;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.calcite.linq4j.tree.Types;
import org.apache.calcite.plan.RelTrait;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.plan.volcano.RelSubset;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelCollationTraitDef;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.metadata.MetadataDef;
import org.apache.calcite.rel.metadata.MetadataHandler;
import org.apache.calcite.rel.metadata.ReflectiveRelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.Util;
import org.apache.calcite.util.mapping.Mappings;

public class OdpsRelMdRangeTrait implements MetadataHandler<OdpsMetadata.RangeTrait> {
  public static final RelMetadataProvider SOURCE =
      ReflectiveRelMetadataProvider.reflectiveSource(
          new OdpsRelMdRangeTrait(),
          new Method[]{Types.lookupMethod(OdpsMetadata.RangeTrait.class, "derive", RelTraitSet.class)});

  @Override
  public MetadataDef<OdpsMetadata.RangeTrait> getDef() {
    return OdpsMetadata.RangeTrait.DEF;
  }

  public RelTraitSet derive(RelNode rel, RelMetadataQuery mq, RelTraitSet requiredTraitSet) {
    return rel.getCluster().traitSet();
  }

  public RelTraitSet derive(RelSubset rel, RelMetadataQuery mq, RelTraitSet requiredTraitSet) {
    assert mq instanceof OdpsRelMetadataQuery;

    // 在计算设置traitset和对应的metadata的时候, 会出现 best = null的情况.
    RelNode node = (RelNode) Util.first(rel.getBest(), rel.getOriginal());
    // Only scans, filters and projects can carry a range trait; other node kinds take the default
    // traits without recursing.
    if (node instanceof TableScan || node instanceof Filter || node instanceof Project) {
      return ((OdpsRelMetadataQuery) mq).deriveRangeTrait(node, requiredTraitSet);
    } else {
      return node.getCluster().traitSet();
    }
  }

  public RelTraitSet derive(TableScan scan, RelMetadataQuery mq, RelTraitSet requiredTraitSet) {
    RelTraitSet baseTrait = scan.getCluster().traitSet();
    OptimizerConfig config = OdpsRelContext.getInstance(scan.getCluster()).getConfig();
    // With the cluster-table shuffle optimization disabled, no range trait is ever reported.
    if (!config.enableClusterTableShuffleOptimization()) {
      return baseTrait;
    }

    OdpsRelOptTable table = (OdpsRelOptTable) scan.getTable();

    RelDistribution d = table.getOriginalDistribution();
    if (d.getType() != RelDistribution.Type.RANGE_DISTRIBUTED) {
      return baseTrait;
    }

    // The collation list is read at index 0, so it must not be empty; the trait is kept only when
    // that collation equals the one inside the range distribution.
    RelCollation collation = table.getOriginalCollationList().get(0);
    RelCollation rangeCollation = ((RelRangeDistribution) d).getCollation();
    if (!rangeCollation.equals(collation)) {
      return baseTrait;
    }

    RelTraitSet result = baseTrait.replace(d).replace(collation);
    // align the range trait to the required trait set
    if (requiredTraitSet != null && !requiredTraitSet.equals(result)) {
      RelDistribution requiredDist = (RelDistribution) requiredTraitSet.getTrait(
          RelDistributionTraitDef.INSTANCE);
      RelCollation requiredCollcation = (RelCollation) requiredTraitSet.getTrait(
          RelCollationTraitDef.INSTANCE);
      OdpsRelOptTable newTable = table.copyAligned(requiredDist, requiredCollcation);
      if (newTable == null) {
        return baseTrait;
      }
      RelTraitSet alignedResult =
          result.replace(newTable.getDistribution()).replace((RelTrait) newTable.getCollationList().get(0));
      return alignedResult;
    }
    return result;
  }

  public RelTraitSet derive(Filter rel, RelMetadataQuery mq, RelTraitSet requiredTraitSet) {
    assert mq instanceof OdpsRelMetadataQuery;
    OdpsRelMetadataQuery omq = (OdpsRelMetadataQuery) mq;
    // Filters keep every column in place, so the input's traits apply unchanged.
    return omq.deriveRangeTrait(rel.getInput(), requiredTraitSet);
  }

  public RelTraitSet derive(Project project, RelMetadataQuery mq, RelTraitSet requiredTraitSet) {
    assert mq instanceof OdpsRelMetadataQuery;
    RelNode input = project.getInput();

    Map<Integer, Integer> inputRefs = new HashMap<>();
    Map<Integer, Integer> projRefMap = new HashMap<>();

    // Only plain input references are recorded, in both directions; for [$2, $0+1, $0], inputRefs
    // becomes {2→0, 0→2} and projRefMap {0→2, 2→0}. A column projected twice keeps its last output
    // position.
    int i = 0;
    for (RexNode rexNode : project.getProjects()) {
      if (rexNode instanceof RexInputRef) {
        int refIndex = ((RexInputRef) rexNode).getIndex();
        inputRefs.put(refIndex, i);
        projRefMap.put(i, refIndex);
      }
      i++;
    }

    // The requirement is stated in output columns, so it is translated to input columns before
    // recursing; null is passed down unchanged.
    RelTraitSet inputTraitSet = requiredTraitSet;
    if (requiredTraitSet != null) {
      final Mappings.TargetMapping mapping =
          Mappings.target(
              projRefMap::get,
              project.getRowType().getFieldCount(),
              input.getRowType().getFieldCount());
      inputTraitSet = RelTraitSetUtil.apply(requiredTraitSet, mapping);
    }

    RelTraitSet traitSet = ((OdpsRelMetadataQuery) mq).deriveRangeTrait(input, inputTraitSet);
    // Derived input traits are mapped back to output positions with partialApply, since not every
    // input column has an output position.
    final Mappings.TargetMapping mapping =
        Mappings.target(
            inputRefs::get,
            input.getRowType().getFieldCount(),
            project.getRowType().getFieldCount());
    RelTraitSet appliedTraitSet = RelTraitSetUtil.partialApply(traitSet, mapping);
    return appliedTraitSet;
  }
}
