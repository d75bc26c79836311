/*
 * Supplies row-count estimates for joins and aggregates to Calcite's metadata system through the
 * reflective SOURCE provider, which dispatches on the node's class. Joins use Calcite's standard
 * estimate from the join condition, and multi-joins defer to the base class. Aggregates without
 * group keys yield one row, and grouped aggregates divide the input's row count by a fixed factor.
 */
package com.aliyun.odps.lot.cbo.rel.metadata.simple;

import com.aliyun.odps.lot.cbo.rel.metadata.OdpsRelMdRowCountBase;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsMultiJoin;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalHashAggregate;
import com.aliyun.odps.lot.cbo.rel.odps.OdpsPhysicalSortedAggregate;

import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.metadata.ReflectiveRelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMdUtil;
import org.apache.calcite.rel.metadata.RelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.util.BuiltInMethod;
import org.apache.calcite.util.ImmutableBitSet;

public class OdpsSimpleRelMdRowCount extends OdpsRelMdRowCountBase {
  /**
   * Registers this instance as the handler for ROW_COUNT metadata, so a metadata query reaches the
   * getRowCount overload that matches the node's class.
   */
  public static final RelMetadataProvider SOURCE =
      ReflectiveRelMetadataProvider.reflectiveSource(
          BuiltInMethod.ROW_COUNT.method, new OdpsSimpleRelMdRowCount());

  @Override
  public Double getRowCount(Join rel, RelMetadataQuery mq) {
    return RelMdUtil.getJoinRowCount(mq, rel, rel.getCondition());
  }

  @Override
  public Double getRowCount(OdpsMultiJoin rel, RelMetadataQuery mq) {
    return super.getRowCount(rel, mq);
  }
  
  /**
   * A global aggregate emits exactly one row, whatever its input. With group keys the estimate is
   * half the input, so 1000 input rows gives 500.
   */
  public Double getRowCount(OdpsPhysicalHashAggregate rel, RelMetadataQuery mq) {
    ImmutableBitSet groupKey = rel.getGroupSet();
    if (groupKey.cardinality()==0) {
      return 1D;
    } else {
      return mq.getRowCount(rel.getInput())/2;
    }
  }
  
  public Double getRowCount(OdpsPhysicalSortedAggregate rel, RelMetadataQuery mq) {
    ImmutableBitSet groupKey = rel.getGroupSet();
    if (groupKey.cardinality()==0) {
      return 1D;
    } else {
      return mq.getRowCount(rel.getInput())/2;
    }
  }
  
  /**
   * For a generic Aggregate the divisor is 4 rather than 2, so 1000 input rows gives 250.
   */
  public Double getRowCount(Aggregate rel, RelMetadataQuery mq) {
    ImmutableBitSet groupKey = rel.getGroupSet();
    if (groupKey.cardinality()==0) {
      return 1D;
    } else {
      return mq.getRowCount(rel.getInput())/4;
    }
  }
  
}
