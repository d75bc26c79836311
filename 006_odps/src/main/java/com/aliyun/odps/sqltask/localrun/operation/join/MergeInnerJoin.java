/*
 * Runs an inner merge join of two inputs and feeds the joined rows to the operation's output. join
 * copies the operation's key columns, filters and non-equality processors into a JoinParameters
 * and calls the static mergeInnerJoin. mergeInnerJoin walks both inputs block by block, comparing
 * the first row of each block. For each pair of blocks whose keys match, it writes every
 * left-right pairing that passes the filters and conditions.
 */
package com.aliyun.odps.sqltask.localrun.operation.join;

import alsario.odps.pot.Pot;

import com.aliyun.odps.sqltask.dependency.localrun.model.DataRow;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataSetMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunData;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunReadIterator;

import java.util.List;
import java.util.Map;

public class MergeInnerJoin extends DataMergeJoin {

  public MergeInnerJoin(Map<String, Object> settings) {
    super(settings);
  }

  public MergeInnerJoin(Map<String, Object> settings, Pot.ExecutionPlan pot) {
    super(settings, pot);
  }

  @Override
  protected void join(LocalRunData leftData, LocalRunData rightData) {
    stats.incInputRowCount(leftData.getNumRows() + rightData.getNumRows());
    // Input bytes are estimated at 10 per row, so 3 left and 5 right rows count as 80 bytes.
    stats.incInputByteCount((leftData.getNumRows() + rightData.getNumRows()) * 10L);

    JoinParameters param = new JoinParameters();
    param.instanceId = instanceId;
    param.leftData = leftData;
    param.rightData = rightData;
    param.equalsLeftCols = equalsLeftCols;
    param.equalsRightCols = equalsRightCols;
    param.leftFilters = leftFilters;
    param.rightFilters = rightFilters;
    param.unEqualProcs = procs;

    LocalRunData output = mergeInnerJoin(param);
    for (DataRow row : output) {
      addProcessedData(row);
    }
    stats.incOutputRowCount(output.getNumRows());
  }

  public static LocalRunData mergeInnerJoin(JoinParameters params) {
    LocalRunReadIterator leftIter = params.leftData.getReadIterator();
    LocalRunReadIterator rightIter = params.rightData.getReadIterator();

    List<DataRow> leftBlock = getEqualBlockRows(leftIter, params.equalsLeftCols);
    List<DataRow> rightBlock = getEqualBlockRows(rightIter, params.equalsRightCols);
    DataSetMeta outputMeta = DataSetMeta.combineMeta(params.leftData.getMetaData(), params.rightData.getMetaData());

    LocalRunData ret = new LocalRunData(params.instanceId);
    ret.setMetaData(outputMeta);

    List<Object> sharedPartData = getSharedPartitionData(params.leftData, params.rightData);
    List<Object> sharedAttachments = getSharedAttachments(params.leftData, params.rightData);

    // Advancing the side with the smaller key finds every match only when both inputs arrive
    // sorted ascending by their key columns, in the order compareByCols uses. The loop stops as
    // soon as either side runs out, since an inner join keeps no unmatched rows.
    while (!leftBlock.isEmpty() && !rightBlock.isEmpty()) {
      int result = compareKeys(leftBlock.get(0), rightBlock.get(0), params.equalsLeftCols,
              params.equalsRightCols);

      if (result < 0) {
        leftBlock = getEqualBlockRows(leftIter, params.equalsLeftCols);
      } else if (result > 0) {
        rightBlock = getEqualBlockRows(rightIter, params.equalsRightCols);
      } else {
        for (DataRow leftRow : leftBlock) {
          // A left row failing its filters skips the whole right block. A null filter list passes
          // every row, and a filter giving NULL counts as false.
          boolean leftPassFilter = params.leftFilters == null ? true :
                  params.leftFilters.stream().allMatch((filter) -> {
                    Boolean pass = (Boolean)filter.evaluate(leftRow);
                    return pass == null ? false : pass;
                  });
          if (!leftPassFilter) {
            continue;
          }
          for (DataRow rightRow : rightBlock) {
            boolean rightPassFilter = params.rightFilters == null ? true :
                    params.rightFilters.stream().allMatch((filter) -> {
                      Boolean pass = (Boolean)filter.evaluate(rightRow);
                      return pass == null ? false : pass;
                    });
            if (!rightPassFilter) {
              continue;
            }
            final DataRow leftToEval = leftRow;
            final DataRow rightToEval = rightRow;
            // Non-equality conditions see the left and right row together, so they are checked per
            // pair. With a 2-row left block and a 3-row right block where all pairs pass, 6 rows
            // are written.
            boolean passUnEqual = params.unEqualProcs == null ? true :
                    params.unEqualProcs.stream().allMatch((proc) -> {
              Boolean boolRes = (Boolean) proc.evaluate(leftToEval, rightToEval);
              return boolRes == null ? false : boolRes;
            });
            if (passUnEqual) {
              ret.getWriteIterator().next(DataRow.combine(leftRow, rightRow, outputMeta, sharedPartData, sharedAttachments));
            }
          }
        }
        // Both sides advance after a match, so each pair of equal-key blocks is joined once.
        leftBlock = getEqualBlockRows(leftIter, params.equalsLeftCols);
        rightBlock = getEqualBlockRows(rightIter, params.equalsRightCols);
      }
    }
    ret.getWriteIterator().flush();

    return ret;
  }
}
