/*
 * Answers distribution queries from the trait a node already carries, with no derivation from its
 * inputs; SOURCE binds both overloads by reflection, and a Hep vertex is unwrapped to its current
 * node and queried again.
 */
package com.aliyun.odps.lot.cbo.rel.metadata;

import com.aliyun.odps.lot.cbo.trait.OdpsRelDistributions;

import org.apache.calcite.plan.hep.HepRelVertex;
import org.apache.calcite.rel.RelDistribution;
import org.apache.calcite.rel.RelDistributionTraitDef;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.metadata.BuiltInMetadata;
import org.apache.calcite.rel.metadata.MetadataDef;
import org.apache.calcite.rel.metadata.MetadataHandler;
import org.apache.calcite.rel.metadata.ReflectiveRelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.util.BuiltInMethod;

/**
 * Distribution of a node: the ODPS nodes carry it in their trait set (ANY when none is set).
 */
public class OdpsRelMdDistribution implements MetadataHandler<BuiltInMetadata.Distribution> {

  public static final RelMetadataProvider SOURCE =
      ReflectiveRelMetadataProvider.reflectiveSource(BuiltInMethod.DISTRIBUTION.method,
          new OdpsRelMdDistribution());

  protected OdpsRelMdDistribution() {
  }

  public MetadataDef<BuiltInMetadata.Distribution> getDef() {
    return BuiltInMetadata.Distribution.DEF;
  }

  public RelDistribution distribution(RelNode rel, RelMetadataQuery mq) {
    // getTrait gives null when the trait set holds no distribution trait, and ANY is reported
    // then, so this overload never returns null.
    RelDistribution distribution = rel.getTraitSet().getTrait(RelDistributionTraitDef.INSTANCE);
    return distribution == null ? OdpsRelDistributions.ANY : distribution;
  }

  public RelDistribution distribution(HepRelVertex rel, RelMetadataQuery mq) {
    return mq.distribution(rel.getCurrentRel());
  }
}
