/*
 * A Calcite aggregate call binding that also carries an aggregation phase, which type inference
 * receiving this binding can read back through getPhase.
 */
package com.aliyun.odps.lot.cbo.rel.odps;

import java.util.List;

import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.sql.SqlAggFunction;

public class OdpsAggCallBinding extends Aggregate.AggCallBinding {
  private final AbstractAggregate.Phase phase;

  public OdpsAggCallBinding(RelDataTypeFactory typeFactory, SqlAggFunction aggFunction,
                         List<RelDataType> operands, int groupCount, AbstractAggregate.Phase phase) {
    // The final false tells Calcite the call has no filter.
    super(typeFactory, aggFunction, operands, groupCount, false);
    this.phase = phase;
  }

  public AbstractAggregate.Phase getPhase() {
    return phase;
  }
}
