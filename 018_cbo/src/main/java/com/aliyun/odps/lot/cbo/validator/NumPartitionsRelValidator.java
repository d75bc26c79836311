/*
 * Rejects a table scan that has no qualified partitions recorded and whose table has more
 * partitions than the threshold. For example, 150 partitions against a threshold of 100 throws,
 * naming the setting that controls the limit.
 */
package com.aliyun.odps.lot.cbo.validator;

import com.aliyun.odps.lot.cbo.type.OdpsRelOptTable;
import com.aliyun.odps.meta.exception.MetaException;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.TableScan;

public class NumPartitionsRelValidator implements RelValidator {
  private final int threshold;

  NumPartitionsRelValidator(int threshold) {
    this.threshold = threshold;
  }

  @Override
  public void validate(RelNode rel) throws Validator.ValidationException {
    if (!(rel instanceof TableScan)) {
      return;
    }
    TableScan ts = (TableScan) rel;
    OdpsRelOptTable table = (OdpsRelOptTable) ts.getTable();

    // A non-null list, even an empty one, means partitions were already selected, so the count is
    // not checked.
    if (table.getQualifiedPartitions() != null) {
      return;
    }

    // A MetaException while reading the partitions skips the check rather than failing validation.
    try {
      int size = table.getTable().getPartitions().size();

      if (size > threshold) {
        throw new Validator.ValidationException("No partition predicate found for table "
            + table.getTable().getName()
            + ", while number of partitions "
            + size
            + " exceeded threshold "
            + threshold
            + ". See setting item "
            + "odps.select.strict.mode.ppr.count"
            + ".");
      }
    } catch (MetaException e) {
      /*---ignore---*/
    }
  }
}
