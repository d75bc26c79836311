package com.aliyun.odps.lot.cbo.rel.metadata;

import org.apache.calcite.rel.metadata.ReflectiveRelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMdPredicates;
import org.apache.calcite.rel.metadata.RelMetadataProvider;
import org.apache.calcite.util.BuiltInMethod;

/**
 * Predicates pulled up through the plan; the ODPS nodes derive from Calcite's core nodes, whose
 * rules apply unchanged.
 */
public class OdpsRelMdPredicates extends RelMdPredicates {

  public static final RelMetadataProvider SOURCE =
      ReflectiveRelMetadataProvider.reflectiveSource(BuiltInMethod.PREDICATES.method,
          new OdpsRelMdPredicates());
}
