package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.log.Logger;

import java.util.HashSet;
import java.util.Set;

/**
 * Once the partition values of a multi-insert are folded, no two branches may write the same
 * table and partitions.
 */
class InsertTargetChecker {
  private final Logger logger;

  InsertTargetChecker(Logger logger) {
    this.logger = logger;
  }

  void check(MultiInsertStatement t) {
    Set<InsertTableClause> targets = new HashSet<>();
    for (InsertTable branch : t.getBranches()) {
      // Sameness is decided by InsertTableClause's equals and hashCode; the first writer is kept,
      // and each later duplicate is logged without stopping the loop.
      if (!targets.add(branch.getInsert())) {
        logger.log(new ConstantFoldingError(branch.getInsert().parseTreeInfo(),
            "duplicate.insert.target", branch.getInsert().getTable()));
      }
    }
  }
}
