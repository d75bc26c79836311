package com.aliyun.odps.lot.cbo.validator;

import com.aliyun.odps.lot.cbo.type.OdpsRelOptTable;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.TableScan;

/**
 * Every table scan of a plan reads an ODPS table: the plan converters take their table, columns
 * and partitions from it.
 */
public class TableScanValidator implements RelValidator {

  @Override
  public void validate(RelNode rel) throws Validator.ValidationException {
    // Only this node is checked. The caller must visit the inputs.
    if (!(rel instanceof TableScan)) {
      return;
    }
    if (!(rel.getTable() instanceof OdpsRelOptTable)) {
      // The qualified name is joined with dots: [proj, t] gives "proj.t".
      throw new Validator.ValidationException("Table "
          + String.join(".", rel.getTable().getQualifiedName()) + " is not an ODPS table.");
    }
  }
}
