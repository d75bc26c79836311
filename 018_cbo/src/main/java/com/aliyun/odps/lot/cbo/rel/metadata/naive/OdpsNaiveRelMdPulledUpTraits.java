/*
 * Handler for OdpsMetadata.PulledUpTraits that reports an empty trait list for every node. SOURCE
 * binds one new instance to the "traits" method, and getDef ties it to PulledUpTraits.DEF. Every
 * call returns the same shared list.
 */
package com.aliyun.odps.lot.cbo.rel.metadata.naive;

import com.aliyun.odps.lot.cbo.rel.metadata.OdpsMetadata;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.apache.calcite.linq4j.tree.Types;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.metadata.MetadataDef;
import org.apache.calcite.rel.metadata.MetadataHandler;
import org.apache.calcite.rel.metadata.ReflectiveRelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataQuery;

/**
 * PulledUpTraits of Odps naive implementation, always returns EMPTY.
 */
public class OdpsNaiveRelMdPulledUpTraits
    implements MetadataHandler<OdpsMetadata.PulledUpTraits> {
  public static final RelMetadataProvider SOURCE =
      ReflectiveRelMetadataProvider
          .reflectiveSource(new OdpsNaiveRelMdPulledUpTraits(),
                            Types.lookupMethod(OdpsMetadata.PulledUpTraits.class, "traits"));
  /**
   * Shared by all calls. As a Guava ImmutableList, any attempt by a caller to add to it throws
   * UnsupportedOperationException.
   */
  private static ImmutableList<RelTraitSet> EMPTY = ImmutableList.of();

  public MetadataDef<OdpsMetadata.PulledUpTraits> getDef() {
    return OdpsMetadata.PulledUpTraits.DEF;
  }

  public List<RelTraitSet> traits(RelNode rel, RelMetadataQuery mq) {
    return EMPTY;
  }
}
