/*
 * Runs a plan's Apply step locally by feeding every input row to each table-valued function and
 * placing the input columns and each function's output columns side by side in the result rows.
 * setupLocalRunData pulls the input, compiles one TableFunctionProcessor per function and builds
 * the output schema. process must run after it, because funcProcs and funcOutputMeta are filled
 * only there.
 */
package com.aliyun.odps.sqltask.localrun.operation;

import alsario.odps.pot.ApplyProtos;
import alsario.odps.pot.Expression;
import alsario.odps.pot.Pot;

import com.aliyun.odps.sqltask.dependency.localrun.model.ColumnMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataRow;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataSetMeta;
import com.aliyun.odps.sqltask.localrun.operation.util.LocalRunUtils;
import com.aliyun.odps.sqltask.localrun.operation.util.TableFunctionProcessor;
import com.aliyun.odps.type.TypeInfo;
import com.aliyun.odps.type.TypeInfoParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class DataApply extends DataOperation {
  protected ApplyProtos.Apply apply;
  protected List<TableFunctionProcessor> funcProcs;
  /**
   * One entry per function, in plan order, giving that function's output width; process uses it to
   * pad nulls when a function returns fewer rows than the others.
   */
  protected List<DataSetMeta> funcOutputMeta = new ArrayList<>();

  public DataApply(Map<String, Object> settings) {
    super(settings);
    apply = (ApplyProtos.Apply) settings.get("apply");
  }

  public DataApply(Map<String, Object> settings, Pot.ExecutionPlan pot) {
    super(settings, pot);
    // Takes the first Apply operator in any task whose id equals operationId; findFirst().get()
    // throws NoSuchElementException when there is none.
    apply = pot.getPot().getTasksList().stream()
      .flatMap(task -> task.getOperatorTreeList().stream())
      .filter(op -> op.hasApply() && op.getApply().getId().equals(operationId))
      .map(op -> op.getApply())
      .findFirst().get();
  }


  @Override
  public int process() {
    stats.opStart();
    List<List<Object>>[] results = new ArrayList[funcProcs.size()];
    for (DataRow row : getInputData()) {
      stats.incInputRowCount(1);
      stats.incInputByteCount(row.getByteCount());
      // An input row expands to as many output rows as the longest function result, so if every
      // function returns null or no rows, that input row produces no output.
      int maxRowCount = 0;
      for (int i = 0; i < funcProcs.size(); ++i) {
        TableFunctionProcessor proc = funcProcs.get(i);
        results[i] = proc.evaluate(row);
        if (results[i] != null && results[i].size() > maxRowCount) maxRowCount = results[i].size();
      }

      for (int i = 0; i < maxRowCount; ++i) {
        List<Object> newData = new ArrayList<>();
        newData.addAll(row.getData());
        // Pads the input part with nulls up to the input's Normal column count, so the function
        // columns start at a fixed position.
        int missingNulls = getInputData().getMetaData().getColumnCount(ColumnMeta.ColumnType.Normal) - row.getData().size();
        if (missingNulls > 0) {
          IntStream.range(0, missingNulls).forEach(idx -> newData.add(null));
        }
        for (int j = 0; j < funcProcs.size(); ++j) {
          List<List<Object>> resultTable = results[j];
          int resultTableSize = resultTable == null? 0 : resultTable.size();
          // With function A returning 3 rows and B returning 1, output row 1 holds B's only row,
          // while rows 2 and 3 carry B's width in nulls.
          if (i >= resultTableSize) {
            int outSize = funcOutputMeta.get(j).columnMeta.size();
            IntStream.range(0, outSize).forEach(idx -> newData.add(null));
          } else {
            newData.addAll(resultTable.get(i));
          }
        }

        DataRow outRow = new DataRow(outputMeta, newData);
        addProcessedData(outRow);
        stats.incOutputRowCount(1);
        stats.incOutputByteCount(outRow.getByteCount());
      }
    }
    stats.opEnd();
    flushOutput();
    processSuccess = true;
    return 0;
  }

  @Override public void setupLocalRunData() {
    pullData();
    funcProcs = apply.getUdtfsList().stream()
      .map(func -> new TableFunctionProcessor(func))
      .collect(Collectors.toList());
    // All processors generate code before any is built, and both steps must finish before process
    // calls evaluate.
    funcProcs.forEach(proc -> proc.generateCode());
    funcProcs.forEach(proc -> proc.buildCode());
    // Output columns are all input columns followed by each function's schema columns in plan
    // order, matching the order in which process concatenates values.
    List<ColumnMeta> outCols = new ArrayList<>();
    outCols.addAll(getInputData().getMetaData().columnMeta);
    for (Expression.TableValuedFunction function : apply.getUdtfsList()) {
      List<ColumnMeta> funcOutCols = function.getSchema().getColumnsList().stream()
        .map(col -> {
          TypeInfo colType = TypeInfoParser.getTypeInfoFromTypeString(
            LocalRunUtils.generateColumnTypeInfo(col.getTypeInfo()));
          return new ColumnMeta(col.getReference().getFrom(), col.getReference().getName(), colType);
        }).collect(Collectors.toList());
      funcOutputMeta.add(new DataSetMeta(funcOutCols));
      outCols.addAll(funcOutCols);
    }
    outputMeta = new DataSetMeta(outCols);
    pushMetaData();
    dataSetup = true;
  }
}
