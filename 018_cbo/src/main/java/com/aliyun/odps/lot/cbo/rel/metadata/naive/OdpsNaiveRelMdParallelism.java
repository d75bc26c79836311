/*
 * Parallelism handler that answers false for every phase-transition query and -1 for every
 * split-count query. SOURCE binds one new instance to the IS_PHASE_TRANSITION and SPLIT_COUNT
 * methods, and getDef ties it to Parallelism metadata.
 */
package com.aliyun.odps.lot.cbo.rel.metadata.naive;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.metadata.BuiltInMetadata;
import org.apache.calcite.rel.metadata.MetadataDef;
import org.apache.calcite.rel.metadata.MetadataHandler;
import org.apache.calcite.rel.metadata.ReflectiveRelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.util.BuiltInMethod;

/**
 * Parallelism naive implementation.
 */
public class OdpsNaiveRelMdParallelism implements
    MetadataHandler<BuiltInMetadata.Parallelism> {
  public static final RelMetadataProvider SOURCE =
      ReflectiveRelMetadataProvider
          .reflectiveSource(new OdpsNaiveRelMdParallelism(),
                            BuiltInMethod.IS_PHASE_TRANSITION.method,
                            BuiltInMethod.SPLIT_COUNT.method);


  /**
   * Only this package and subclasses can create instances; SOURCE holds the one that is
   * registered.
   */
  protected OdpsNaiveRelMdParallelism() {
  }

  public MetadataDef<BuiltInMetadata.Parallelism> getDef() {
    return BuiltInMetadata.Parallelism.DEF;
  }


  public Boolean isPhaseTransition(RelNode rel, RelMetadataQuery mq) {
    return false;
  }

  public Integer splitCount(RelNode rel, RelMetadataQuery mq) {
    // The value is -1, not null, so callers get a negative count rather than "unknown".
    return -1;
  }
}
