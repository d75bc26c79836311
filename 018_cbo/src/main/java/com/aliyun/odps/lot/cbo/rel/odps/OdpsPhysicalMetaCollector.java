/*
 * Defines a single-input physical plan node that records cluster-by and sort-by collations, a
 * distribution type and an optional dynamic-partition map. It replaces its input's columns with a
 * fixed three-column row: integer id, string range and string dynamicpart. copy rebuilds the node
 * on new inputs with the same metadata. isIdentical and getSignature compare and hash the two
 * collations and the dynamic-partition map, and isIdentical also compares inputs. The node reports
 * no trait transition and does not support reference remapping.
 */
package com.aliyun.odps.lot.cbo.rel.odps;

import alsario.odps.TypesProtos;

import com.aliyun.odps.lot.cbo.converter.ConvertUtils;
import com.aliyun.odps.lot.cbo.trait.TraitTransitionInfo;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelCollation;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelWriter;
import org.apache.calcite.rel.SingleRel;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rel.type.RelDataTypeFieldImpl;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.mapping.Mapping;

public class OdpsPhysicalMetaCollector extends SingleRel implements OdpsPRel, OdpsPhysicalIdentifier {

  public final RelCollation clusterBy;
  public final RelCollation sortBy;
  public final RelDistribution.Type type;
  public final Map<String, Object> dynamicPart;

  public OdpsPhysicalMetaCollector(RelOptCluster cluster, RelTraitSet traits, RelNode input,
                                   RelCollation clusterBy, RelCollation sortBy,
                                   RelDistribution.Type type, Map<String, Object> dynamicPart) {
    super(cluster, traits, input);
    this.clusterBy = clusterBy;
    this.sortBy = sortBy;
    this.type = type;
    this.dynamicPart = dynamicPart;
    // The row type is set here rather than derived, so its columns are always id, range and
    // dynamicpart in that order, whatever the input produces.
    RelDataTypeField id = new RelDataTypeFieldImpl(
      "id", 0, ConvertUtils.convertType(TypesProtos.Type.Integer, null, cluster.getTypeFactory()));
    RelDataTypeField range = new RelDataTypeFieldImpl(
      "range", 0, ConvertUtils.convertType(TypesProtos.Type.String, null, cluster.getTypeFactory()));
    RelDataTypeField dynamic = new RelDataTypeFieldImpl(
      "dynamicpart", 0, ConvertUtils.convertType(TypesProtos.Type.String, null, cluster.getTypeFactory()));
    this.rowType = cluster.getTypeFactory().builder().add(id).add(range).add(dynamic).build();
  }

  public RelCollation getClusterBy() {
    return clusterBy;
  }

  public RelCollation getSortBy() {
    return sortBy;
  }

  public Map<String, Object> getDynamicPartition() {
    return dynamicPart;
  }

  public RelDistribution.Type getType() {
    return type;
  }

  @Override
  public RelWriter explainTerms(RelWriter pw) {
    super.explainTerms(pw);
    pw.item("clusterBy:", clusterBy);
    pw.item("sortBy:", sortBy);
    // A null map and an empty map both leave this item out, so the two print alike.
    if (dynamicPart != null && !dynamicPart.isEmpty()) {
      pw.item("dynamicPart", dynamicPart);
    }
    return pw;
  }

  @Override
  public RelNode copy(RelTraitSet traitSet, List<RelNode> inputs) {
    return new OdpsPhysicalMetaCollector(getCluster(), traitSet, sole(inputs),
                                         clusterBy, sortBy, type, dynamicPart);
  }

  @Override
  public boolean isIdentical(RelNode rel) {
    if (!(rel instanceof OdpsPhysicalMetaCollector)) {
      return false;
    }

    OdpsPhysicalMetaCollector metaCollector = (OdpsPhysicalMetaCollector) rel;
    // clusterBy and sortBy are dereferenced directly, so both must be non-null on this node;
    // dynamicPart may be null because Objects.equals handles it.
    if (!clusterBy.equals(metaCollector.getClusterBy())) {
      return false;
    }

    if (!sortBy.equals(metaCollector.getSortBy())) {
      return false;
    }

    // Unlike the signature, this treats a null map and an empty map as different.
    if (!Objects.equals(dynamicPart, metaCollector.getDynamicPartition())) {
      return false;
    }

    // The metadata matches at this point, so the answer depends only on the inputs, checked by the
    // shared helper.
    return OdpsRelOptUtils.isIdenticalInputs(this, rel);
  }

  @Override
  public int getSignature(boolean denoise) {
    // XOR of the printed forms' hashes; for example, if clusterBy and sortBy print the same text,
    // their hashes cancel to 0. The denoise flag does not change the result.
    int hashCode = 0;
    hashCode ^= clusterBy.toString().hashCode();
    hashCode ^= sortBy.toString().hashCode();
    if (dynamicPart != null && !dynamicPart.isEmpty()) {
      hashCode ^= dynamicPart.toString().hashCode();
    }
    return hashCode;
  }

  @Override
  public TraitTransitionInfo getTransitionInfo(RelTraitSet parentTraits) {
    return TraitTransitionInfo.NONE;
  }

  @Override
  public Pair<RelNode, Mapping> refTransform(List<Mapping> inputMappings, List<RelNode> newInputs) {
    throw new UnsupportedOperationException();
  }
}
