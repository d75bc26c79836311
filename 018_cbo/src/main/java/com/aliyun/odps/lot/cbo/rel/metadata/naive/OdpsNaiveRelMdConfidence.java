/*
 * Confidence handler whose only overridden case, TableScan, reports zero confidence. SOURCE binds
 * the shared INSTANCE to the "confidence" method of OdpsMetadata.Confidence, and getDef ties the
 * handler to Confidence.DEF. Node types other than TableScan are handled by the overloads this
 * class inherits from its base.
 */
package com.aliyun.odps.lot.cbo.rel.metadata.naive;

import com.aliyun.odps.lot.cbo.rel.metadata.OdpsMetadata;
import com.aliyun.odps.lot.cbo.rel.metadata.OdpsRelMdConfidenceBase;

import org.apache.calcite.linq4j.tree.Types;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.metadata.MetadataDef;
import org.apache.calcite.rel.metadata.ReflectiveRelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataQuery;

/**
 * Naive confidence implementation for Odps; a TableScan always gets zero confidence.
 */
public class OdpsNaiveRelMdConfidence extends OdpsRelMdConfidenceBase {
  /**
   * Single shared instance. SOURCE is built from it, so the provider and direct users call the
   * same object.
   */
  public static final OdpsNaiveRelMdConfidence INSTANCE = new OdpsNaiveRelMdConfidence();
  public static final RelMetadataProvider SOURCE = ReflectiveRelMetadataProvider.reflectiveSource(
      INSTANCE, Types.lookupMethod(OdpsMetadata.Confidence.class, "confidence"));

  @Override
  public MetadataDef<OdpsMetadata.Confidence> getDef() {
    return OdpsMetadata.Confidence.DEF;
  }

  @Override
  public Double confidence(TableScan rel, RelMetadataQuery mq) {
    return 0D;
  }
}
