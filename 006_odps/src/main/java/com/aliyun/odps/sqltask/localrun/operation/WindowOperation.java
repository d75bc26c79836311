/*
 * Evaluates window functions over the whole input and emits each input row once, with one extra
 * column per function holding that function's result. setupLocalRunData must run first. It builds
 * the output schema as the input columns followed by each function's alias column, and fills
 * matching array slots with each function's partition columns, sort specs and function instance.
 * process loads the input once, then for each function regroups those rows by that function's
 * partition keys. It computes results either row by row over a sorted group or once per group,
 * writing them onto output rows created during the first function's pass.
 */
package com.aliyun.odps.sqltask.localrun.operation;

import alsario.odps.ExpressionProtos;
import alsario.odps.pot.Expression;
import alsario.odps.pot.Pot;
import alsario.odps.pot.WindowProtos;

import com.aliyun.odps.sqltask.dependency.localrun.model.ColumnMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.ColumnSortSpec;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataRow;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataSetMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunReadIterator;
import com.aliyun.odps.sqltask.localrun.function.BuiltInLocalRunWindowFunctions;
import com.aliyun.odps.sqltask.localrun.operation.util.LocalRunUtils;
import com.aliyun.odps.type.TypeInfoParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class WindowOperation extends DataOperation {

  protected WindowProtos.Window window;
  /**
   * Arrays indexed by function position: slot i of partitionByCols, partitionSortCols and
   * windowFuncs all describe window.getFunctions(i).
   */
  protected List<ColumnMeta>[] partitionByCols;
  protected List<ColumnSortSpec>[] partitionSortCols;
  protected BuiltInLocalRunWindowFunctions.WindowFunction[] windowFuncs;
  /**
   * Keyed by the (from, name) of each schema column; a function's result column is found with
   * (operationId, alias).
   */
  protected Map<ImmutablePair<String, String>, ColumnMeta> outputSchemaMap = new HashMap<>();
  /**
   * Cached by partitionByKeys so every function's pass sees the same row objects, which the
   * identity lookup in process depends on.
   */
  private List<DataRow> inputRows;

  public WindowOperation(Map<String, Object> settings) {
    super(settings);
    this.window = (WindowProtos.Window) settings.get("window");
  }

  public WindowOperation(Map<String, Object> settings, Pot.ExecutionPlan pot) {
    super(settings, pot);
    // Picks the first window operator in any task whose id equals this operation's id; get()
    // throws NoSuchElementException when none matches.
    this.window = pot.getPot().getTasksList().stream()
        .flatMap(t -> t.getOperatorTreeList().stream())
        .filter(op -> op.hasWindow() && op.getWindow().getId().equals(operationId))
        .map(op -> op.getWindow())
        .findFirst().get();
  }

  @Override
  public int process() {
    stats.opStart();
    List<DataRow> outs = new ArrayList<>();
    // Identity keys tie each input row object to its own output row, so two input rows with equal
    // values still get separate output rows.
    Map<DataRow, DataRow> outRowOf = new IdentityHashMap<>();
    // Cleared so the first partitionByKeys call of this run rereads the input.
    inputRows = null;

    // Each window function re-partitions the whole input by its own keys; the first pass fixes the
    // output order and later passes fill in their column on the output row of the same input row.
    for (int i = 0; i < window.getFunctionsCount(); i++) {
      List<ColumnMeta> partCols = partitionByCols[i];
      List<List<DataRow>> rowGroup = partitionByKeys(partCols);
      // A function with ORDER BY or a built-in ordering yields a value per row; otherwise one
      // final result is shared by the whole group.
      boolean hasOrderBy = window.getFunctions(i).getFunction().getOrderByCount() > 0;
      ColumnMeta colMeta = outputSchemaMap.get(new ImmutablePair<>(operationId, window.getFunctions(i).getAlias()));
      BuiltInLocalRunWindowFunctions.WindowFunction windowFunc = windowFuncs[i];
      int outIndex = 0;
      for (List<DataRow> group: rowGroup) {
        // The same function instance serves every group, so its state is cleared before each one.
        windowFunc.reset();
        // iterateAll or orderbyIterate depending on need
        if (hasOrderBy || windowFunc.builtInOrderBy) {
          // Sorting a group could reorder rows between passes that use different sort columns, so a
          // later pass finds its output row through the input row rather than by position.
          Iterable<DataRow> sortedGroup = windowFunc.builtInOrderBy ? group :
              sortRows(group, partitionSortCols[i]);
          // iterateAll sees the whole ordered group before iterate is asked for each row's result.
          windowFunc.iterateAll(sortedGroup);
          for (DataRow row: sortedGroup) {
            Object result = windowFunc.iterate(row);
            if (i == 0) {
              // output the row to outs and set the result for the first iteration
              DataRow outRow = new DataRow(outputMeta, row.getData(), row.getPartitionData());
              outRow.setData(colMeta, result);
              outs.add(outRow);
              outRowOf.put(row, outRow);
            } else {
              // for next iterations, just set the result
              DataRow outRow = outRowOf.get(row);
              outRow.setData(colMeta, result);
            }
            outIndex++;
          }
        } else {
          for (DataRow row: group) {
            windowFunc.iterate(row);
          }
          // For a group of three rows, iterate runs three times and the single finalResult is
          // written to all three output rows.
          Object result = windowFunc.finalResult();
          for (DataRow row: group) {
            if (i == 0) {
              DataRow outRow = new DataRow(outputMeta, row.getData(), row.getPartitionData());
              outRow.setData(colMeta, result);
              outs.add(outRow);
              outRowOf.put(row, outRow);
            } else {
              DataRow outRow = outRowOf.get(row);
              outRow.setData(colMeta, result);
            }
            outIndex++;
          }
        }
      }
    }
    // Input and output counts both rise by one per emitted row, since each output row comes from
    // exactly one input row.
    outs.forEach(row -> {
      stats.incInputRowCount(1);
      addProcessedData(row);
      stats.incOutputRowCount(1);
    });
    flushOutput();
    stats.opEnd();
    processSuccess = true;
    return 0;
  }

  private Iterable<DataRow> sortRows(Iterable<DataRow> input, List<ColumnSortSpec> cols) {
    TreeSet<DataRow> heap = new TreeSet<>((a, b) -> {
      // use TreeSet to sort, instead of doing sort directly,
      // since we want to keep the original group order
      // when rows tie for cmp result
      int result = DataRow.compareByColSortSpec(a, b, cols);
      // Ties never return 0, so the set keeps equal rows and puts a newly added row after those
      // already there: rows (x=2,r1), (x=1,r2), (x=2,r3) sorted ascending on x come out r2, r1,
      // r3.
      return result == 0 ? 1 : result;
    });
    input.forEach(row -> heap.add(row));
    return new ArrayList<DataRow>(heap);
  }

  private List<List<DataRow>> partitionByKeys(List<ColumnMeta> partCols) {
    List<List<DataRow>> rowGroup = new ArrayList<>();
    // Reads the input only on the first call in a process run; later passes regroup the same
    // cached rows.
    if (inputRows == null) {
      inputRows = new ArrayList<>();
      LocalRunReadIterator inputIter = getInputData().getReadIterator();
      while (inputIter.hasNext()) {
        inputRows.add(inputIter.next());
      }
    }
    for (DataRow row : inputRows) {
      // put the data into groups
      List<DataRow> curGroup = null;
      // Each row is checked against every existing group's first row, so groups follow the order
      // in which keys first appear, rows keep input order inside a group, and non-adjacent equal
      // keys merge: keys a, b, a give [[a, a], [b]]. The cost grows with rows times groups.
      for (List<DataRow> group : rowGroup) {
        DataRow firstRow = group.get(0);
        if (DataRow.compareByCols(row, firstRow, partCols, partCols) == 0) {
          curGroup = group;
          break;
        }
      }
      if (curGroup == null) {
        curGroup = new ArrayList<DataRow>();
        rowGroup.add(curGroup);
      }
      curGroup.add(row);
    }
    return rowGroup;
  }

  @Override
  public void setupLocalRunData() {
    pullData();
    List<ColumnMeta> outputCols = new ArrayList<>();
    // Input columns come first, unchanged, so input values keep their positions in output rows.
    getInputData().getMetaData().columnMeta.forEach(col -> outputCols.add(col));
    // setup the schema map
    window.getSchema().getColumnsList().forEach(
        col -> {
          ExpressionProtos.Reference ref = col.getReference();
          ColumnMeta meta = new ColumnMeta(ref.getFrom(), ref.getName());
          // The plan's type description is turned into a type string and parsed into the column's
          // type info.
          meta.typeInfo =
              TypeInfoParser.getTypeInfoFromTypeString(LocalRunUtils.generateColumnTypeInfo(col.getTypeInfo()));
          outputSchemaMap.put(new ImmutablePair<String, String>(ref.getFrom(), ref.getName()), meta);
        }
    );
    // Java cannot create arrays of a generic type, so raw List arrays are allocated.
    partitionByCols = new List[window.getFunctionsCount()];
    partitionSortCols = new List[window.getFunctionsCount()];
    windowFuncs = new BuiltInLocalRunWindowFunctions.WindowFunction[window.getFunctionsCount()];
    for (int i = 0; i < window.getFunctionsCount(); i++) {
      // cols used for partition by
      partitionByCols[i] = window.getFunctions(i).getFunction().getPartitionByList()
          .stream().map(param-> new ColumnMeta(param.getReference().getFrom(), param.getReference().getName()))
          .collect(Collectors.toList());
      // cols used for perform order by
      partitionSortCols[i] = window.getFunctions(i).getFunction().getOrderByList().stream()
          .map(col -> {
            Expression.Parameter param = col.getParameter();
            ColumnMeta colMeta = new ColumnMeta(param.getReference().getFrom(), param.getReference().getName());
            return new ColumnSortSpec(colMeta, col.getIsAsc());
          })
          .collect(Collectors.toList());
      // window func
      windowFuncs[i] = BuiltInLocalRunWindowFunctions.createWindowFunction(window.getFunctions(i));
      // Each function appends its alias column in function order, matching array slot i.
      outputCols.add(outputSchemaMap.get(new ImmutablePair<>(operationId, window.getFunctions(i).getAlias())));
    }
    // we are purely appending columns here
    outputMeta = new DataSetMeta(outputCols);
    pushMetaData();
    dataSetup = true;
  }
}
