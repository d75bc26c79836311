/*
 * Carries one merge join's inputs, key columns, side filters and non-equality conditions into the
 * static join methods, so those methods run without a join operation instance.
 */
package com.aliyun.odps.sqltask.localrun.operation.join;

import com.aliyun.odps.sqltask.dependency.localrun.model.ColumnMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunData;
import com.aliyun.odps.sqltask.localrun.operation.util.ScalarExpressionProcessor;

import java.util.List;

public class JoinParameters {
  public String instanceId;

  public LocalRunData leftData;
  public LocalRunData rightData;
  public List<ColumnMeta> equalsLeftCols;
  public List<ColumnMeta> equalsRightCols;
  public List<ScalarExpressionProcessor> leftFilters;
  public List<ScalarExpressionProcessor> rightFilters;
  public List<ScalarExpressionProcessor> unEqualProcs;

  /**
   * Read only by the semi join.
   */
  public boolean antiJoin;
}
