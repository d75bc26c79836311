package com.aliyun.odps.lot.cbo.rel.metadata.naive;

import com.google.common.collect.ImmutableList;

import org.apache.calcite.rel.metadata.ReflectiveRelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMdSize;
import org.apache.calcite.rel.metadata.RelMetadataProvider;
import org.apache.calcite.util.BuiltInMethod;

/**
 * Size naive implementation: row and column sizes from the column types alone.
 */
public class OdpsNaiveRelMdSize extends RelMdSize {

  public static final RelMetadataProvider SOURCE =
      ReflectiveRelMetadataProvider.reflectiveSource(new OdpsNaiveRelMdSize(),
          BuiltInMethod.AVERAGE_COLUMN_SIZES.method, BuiltInMethod.AVERAGE_ROW_SIZE.method);

  protected OdpsNaiveRelMdSize() {
  }
}
