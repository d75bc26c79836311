/*
 * Chooses which code-generating join operator to build from the settings map: a hash join
 * description under "data.hash.join" or a merge join description under "data.merge.join". Each is
 * then dispatched on its number of join items and its join type. Every unsupported shape logs an
 * error and returns null, so callers must check the result.
 */
package com.aliyun.odps.sqltask.localrun.codegen.operation.join;

import alsario.odps.JoinTypeProtos;
import alsario.odps.pot.HashJoinProtos;
import alsario.odps.pot.MergeJoinProtos;

import com.aliyun.odps.sqltask.localrun.operation.join.JoinOperation;

import java.util.Map;

public abstract class CodeGenJoinOperation extends JoinOperation {
  public CodeGenJoinOperation(Map<String, Object> settings) {
    super(settings);
  }

  /**
   * The hash key is checked first, so if both descriptions are present a hash join is built.
   */
  public static JoinOperation createJoinOperation(Map<String, Object> settings) {
    if (settings.get("data.hash.join") != null) {
      return createHashJoinOperation(settings); // 创建hash join的方法
    } else if (settings.get("data.merge.join") != null) {
      return createMergeJoinOperation(settings); // 创建merge join的方法
    } else {
      logger.logError("Failed to create join operation");
      return null;
    }
  }

  private static JoinOperation createHashJoinOperation(Map<String, Object> settings) {
    HashJoinProtos.HashJoin hashJoin = (HashJoinProtos.HashJoin) settings.get("data.hash.join");
    // Only exactly one join item of type inner, left or right is accepted; zero or several items,
    // or any other type, log an error and return null.
    if (hashJoin.getJoinItemsCount() <= 1 && hashJoin.getJoinItemsCount() == 1) {
      // has only 1 join
      HashJoinProtos.HashJoin.JoinItems joinItem = hashJoin.getJoinItems(0);
      if (joinItem.getJoinType() == JoinTypeProtos.JoinType.InnerJoin
          || joinItem.getJoinType() == JoinTypeProtos.JoinType.LeftJoin
          || joinItem.getJoinType() == JoinTypeProtos.JoinType.RightJoin) {
        return new CodeGenHashJoin(settings);
      }
      logger.logError("Failed to create hash join operation");
      return null;
    } else {
      logger.logError("Failed to create hash join operation");
      return null;
    }
  }

  private static JoinOperation createMergeJoinOperation(Map<String, Object> settings) {
    MergeJoinProtos.MergeJoin mergeJoin = (MergeJoinProtos.MergeJoin) settings.get("data.merge.join");
    // Several join items go to the multi-way generator whatever their types. A single item is
    // dispatched on its type, with semi and anti-semi sharing one class. Zero items or an unlisted
    // type fall through to the error below.
    if (mergeJoin.getJoinItemsList().size() > 1) {
      return new CodeGenMultiWayMergeJoin(settings);
    } else if (mergeJoin.getJoinItemsList().size() == 1) {
      MergeJoinProtos.MergeJoin.JoinItems joinItem = mergeJoin.getJoinItems(0);
      if (joinItem.getJoinType() == JoinTypeProtos.JoinType.InnerJoin
          || joinItem.getJoinType() == JoinTypeProtos.JoinType.LeftJoin
          || joinItem.getJoinType() == JoinTypeProtos.JoinType.RightJoin
          || joinItem.getJoinType() == JoinTypeProtos.JoinType.FullOuterJoin) {
        return new CodeGenMergeJoin(settings);
      } else if (joinItem.getJoinType() == JoinTypeProtos.JoinType.LeftSemiJoin
          || joinItem.getJoinType() == JoinTypeProtos.JoinType.AntiLeftSemiJoin) {
        return new CodeGenMergeLeftSemiJoin(settings);
      }
    }

    logger.logError("Failed to create merge join operation");
    return null;
  }

}
