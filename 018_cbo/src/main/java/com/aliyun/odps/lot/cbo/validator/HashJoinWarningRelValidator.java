/*
 * Warns when a hash join's hashed inputs are estimated to need more memory than a threshold. It
 * logs a RISKY_MAPJOIN warning instead of failing validation, and examines only the node it is
 * given.
 */
package com.aliyun.odps.lot.cbo.validator;

import com.aliyun.odps.lot.cbo.OdpsRelContext;
import com.aliyun.odps.lot.cbo.rel.core.HashJoin;
import com.aliyun.odps.lot.cbo.rel.metadata.OdpsRelMetadataQuery;

import org.apache.calcite.rel.RelNode;

public class HashJoinWarningRelValidator implements RelValidator {
  private double memThreshold;

  public HashJoinWarningRelValidator(double memThreshold) {
    this.memThreshold = memThreshold;
  }

  @Override
  public void validate(RelNode rel) throws Validator.ValidationException {
    if (!(rel instanceof HashJoin)) {
      return;
    }
    HashJoin join = (HashJoin) rel;
    double size = 0;
    OdpsRelMetadataQuery mq = OdpsRelMetadataQuery.instance();

    for (RelNode input : join.getInputs()) {
      // all but the prime input are hashed
      if (input != join.getPrime()) {
        // Estimated bytes are average row size times row count. For example, two hashed inputs of
        // 100 bytes by 1,000,000 rows give 2e8, which exceeds a threshold of 1e8.
        size += mq.getAverageRowSize(input) * mq.getRowCount(input);
      }
    }

    if (size > memThreshold) {
      OdpsRelContext.getInstance(rel.getCluster()).getLogger()
          .warn("RISKY_MAPJOIN",
              String.format("MapJoin %s is prone to hit OutOfMemoryException later, "
                      + "because estimated size is %f (out of threshold %f)",
                  rel, size, memThreshold));
    }
  }
}
