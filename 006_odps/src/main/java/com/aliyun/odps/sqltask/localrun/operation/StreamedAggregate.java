/*
 * Aggregates rows whose group-by values arrive next to each other. It emits one combined row per
 * group, or, when some aggregation item is at the Deduplicate stage, every row of the group with
 * aggregation columns appended. setupLocalRunData must run before process. It pulls the input,
 * derives the output schema by folding each aggregation item over the input schema, builds one
 * wrapper per item in item order, and resolves the group-by columns that process compares on.
 * process streams the input, cuts it into runs of rows equal on those columns, and hands each run
 * to processOneGroup, whose rows go out through addProcessedData.
 */
package com.aliyun.odps.sqltask.localrun.operation;

import alsario.odps.ExpressionProtos;
import alsario.odps.pot.AggregateProtos;
import alsario.odps.pot.Expression;
import alsario.odps.pot.Pot;
import alsario.odps.pot.Streamedaggregate;

import com.aliyun.odps.sqltask.dependency.localrun.model.ColumnMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.ColumnSortSpec;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataRow;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataSetMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunData;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunReadIterator;
import com.aliyun.odps.sqltask.localrun.operation.util.aggregate.AggregateUtils;
import com.aliyun.odps.sqltask.localrun.operation.util.aggregate.AggregationFunctionWrapper;
import com.aliyun.odps.sqltask.localrun.operation.util.aggregate.BuiltInAggregateProcessor;
import com.aliyun.odps.sqltask.localrun.operation.util.aggregate.SortedDedupHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class StreamedAggregate extends DataOperation {

  /**
   * The plan node whose aggregation items are indexed in step with aggProcs, so item i is always
   * run by aggProcs.get(i).
   */
  protected Streamedaggregate.StreamedAggregate streamedAggregate;
  protected List<AggregationFunctionWrapper> aggProcs = new ArrayList<>();
  protected DataSetMeta inputMeta;
  /**
   * Stays null until setupLocalRunData runs, and process dereferences it, so setup must come
   * first.
   */
  protected List<ColumnMeta> groupByCols;

  public StreamedAggregate(Map<String, Object> settings) {
    super(settings);
    this.streamedAggregate = (Streamedaggregate.StreamedAggregate) settings.get("streamed.aggregate");
  }

  public StreamedAggregate(Map<String, Object> settings, Pot.ExecutionPlan pot) {
    super(settings, pot);
    // Picks the first operator in any task whose streamed-aggregate id equals this operation's id;
    // get() throws NoSuchElementException when none matches.
    this.streamedAggregate = pot.getPot().getTasksList().stream()
        .flatMap(t -> t.getOperatorTreeList().stream())
        .filter(op -> op.hasStreamedAggregate() && op.getStreamedAggregate().getId().equals(operationId))
        .map(op -> op.getStreamedAggregate())
        .findFirst().get();
  }

  private List<ColumnMeta> getGroupByColumns() {
    List<ColumnMeta> ret = new ArrayList<>();
    for (ExpressionProtos.Reference ref: streamedAggregate.getGroupByColumnsList()) {
      ret.add(new ColumnMeta(ref.getFrom(), ref.getName()));
    }
    return ret;
  }

  @Override
  public int process() {
    stats.opStart();
    LocalRunData inData = getInputData();
    // Group-by columns become sort specs so rows can be compared on their key values.
    List<ColumnSortSpec> sortSpecs = groupByCols
        .stream()
        .map(col -> new ColumnSortSpec(col))
        .collect(Collectors.toList());
    List<DataRow> group = new ArrayList<>();
    LocalRunReadIterator readIter = inData.getReadIterator();
    while (readIter.hasNext()) {
      DataRow curRow = readIter.next();
      stats.incInputRowCount(1);
      stats.incInputByteCount(curRow.getByteCount());
      if (group.isEmpty()) {
        group.add(curRow);
        continue;
      }
      DataRow firstRow = group.get(0);
      // Only the current run's first row is compared, so a key that reappears after another key
      // starts a new group: keys a, a, b, a give groups [a, a], [b], [a] and three separate
      // results.
      if (DataRow.compareByColSortSpec(curRow, firstRow, sortSpecs) == 0) {
        group.add(curRow);
        continue;
      }
      // A different key closes the current run; its result rows are counted and emitted before the
      // new row starts the next run.
      List<DataRow> combinedRow = processOneGroup(group);
      stats.incOutputRowCount(combinedRow.size());
      stats.incOutputByteCount(DataRow.getByteCount(combinedRow));
      combinedRow.forEach(row -> addProcessedData(row));
      group.clear();
      group.add(curRow);
    }
    // Flushes the last run, which the loop never closes because no later row differs from it.
    if (!group.isEmpty()) {
      List<DataRow> combinedRow = processOneGroup(group);
      stats.incOutputRowCount(combinedRow.size());
      stats.incOutputByteCount(DataRow.getByteCount(combinedRow));
      combinedRow.forEach(row -> addProcessedData(row));
    }
    // The check reads the cumulative output count, and every nonempty group yields at least one
    // row, so this fires only on empty input; with group-by columns an empty input yields no rows
    // at all.
    if (groupByCols.isEmpty() && stats.getOutputRowCount() == 0) {
      // group by no col, return a aggregate row of empty data
      List<DataRow> combinedRow = processOneGroup(new ArrayList<>());
      stats.incOutputRowCount(combinedRow.size());
      stats.incOutputByteCount(DataRow.getByteCount(combinedRow));
      combinedRow.forEach(row -> addProcessedData(row));
    }
    flushOutput();
    stats.opEnd();
    processSuccess = true;
    return 0;
  }

  @Override
  public void setupLocalRunData() {
    pullData();
    // need to modify output data schemas
    inputMeta = getInputData().getMetaData();
    outputMeta = inputMeta;
    for (AggregateProtos.AggregationItem item: streamedAggregate.getAggregationItemsList()) {
      outputMeta = AggregateUtils.getOutputMeta(item, outputMeta, operationId);
      aggProcs.add(BuiltInAggregateProcessor.createAggregationWrapper(item));
    }
    pushMetaData();
    // Resolved after pushMetaData; process needs it before its first comparison.
    groupByCols = getGroupByColumns();
    dataSetup = true;
  }

  private List<DataRow> processOneGroup(List<DataRow> group) {
    // hasDedup guards allDedup because allMatch is true on an empty item list; with no items the
    // code falls through to the single-row path and returns one row holding only the first row's
    // data.
    boolean hasDedup = streamedAggregate.getAggregationItemsList().stream().anyMatch(
        item -> item.getFunction().getStage() ==
            Expression.AggregationFunction.FunctionStage.Deduplicate
    );
    boolean allDedup = streamedAggregate.getAggregationItemsList().stream().allMatch(
        item -> item.getFunction().getStage() ==
            Expression.AggregationFunction.FunctionStage.Deduplicate
    );
    // When every item is at the Deduplicate stage, the group goes on as it is: one row per input
    // row, still carrying its input data.
    if (hasDedup && allDedup) {
      return group;
    }
    // An empty group only comes from the empty-input case in process; a null row of the input
    // schema then supplies the base data and parameter values.
    DataRow anyRow = group.isEmpty() ? DataRow.getNullRow(inputMeta) : group.get(0);
    // for group by no col and empty input
    List<ColumnMeta> sortByCols =
        getInputData().getSortByCols().stream().map(col -> col.colMeta).collect(Collectors.toList());
    SortedDedupHelper dedupHelper = new SortedDedupHelper(sortByCols);
    if (hasDedup) {
      for (int i = 0; i < streamedAggregate.getAggregationItemsCount(); i++) {
        AggregateProtos.AggregationItem item = streamedAggregate.getAggregationItems(i);
        // Distinct items at the Deduplicate stage add no column in this path.
        if (item.getFunction().getIsDistinct() &&
            item.getFunction().getStage() == Expression.AggregationFunction.FunctionStage.Deduplicate) continue;
        if (item.getFunction().getStage() == Expression.AggregationFunction.FunctionStage.Partial_2) {
          // we don't actually have to process this, but adding the columns
          List<Object> aggData = item.getFunction().getParametersList().stream()
              .map(param -> anyRow.getData(param.getReference().getFrom(), param.getReference().getName()))
              .collect(Collectors.toList());
          // Every row of the group gets the same values read from the first row, appended to its
          // own data list in place.
          group.forEach(row -> row.getData().addAll(aggData));
        } else {
          AggregationFunctionWrapper proc = aggProcs.get(i);
          List<DataRow> processedGrp = group;
          // Distinct Partial_1 items are given the group after SortedDedupHelper deduplicates it
          // on the item's columns.
          if (item.getFunction().getIsDistinct() && item.getFunction().getStage() == Expression.AggregationFunction.FunctionStage.Partial_1) {
            processedGrp = dedupHelper.deduplicate(group,
                AggregateUtils.parseAggregationColumnMetas(item));
          }
          List<Object> aggResult = proc.process(processedGrp);
          group.forEach(row -> row.getData().addAll(aggResult));
        }
      }
      // Rows are rewrapped with outputMeta so their appended values line up with the columns added
      // in setupLocalRunData.
      return group.stream()
          .map(row -> new DataRow(outputMeta, row.getData(), row.getPartitionData()))
          .collect(Collectors.toList());
    }
    // no deduplicate
    List<DataRow> ret = new ArrayList<>();
    // rawData is the first row's own data list, so appending grows that row in place; the result
    // keeps its key and input columns.
    List<Object> rawData = anyRow.getData();
    for (int i = 0; i < streamedAggregate.getAggregationItemsCount(); i++) {
      AggregateProtos.AggregationItem item = streamedAggregate.getAggregationItems(i);
      if (item.getFunction().getStage() == Expression.AggregationFunction.FunctionStage.Partial_2) {
        item.getFunction().getParametersList().forEach(
            param -> rawData.add(
                anyRow.getData(param.getReference().getFrom(), param.getReference().getName())
            )
        );
      } else {
        AggregationFunctionWrapper proc = aggProcs.get(i);
        List<DataRow> processedGrp = group;
        // Here a distinct item at the Complete stage is deduplicated too, while the Deduplicate
        // path above does so only for Partial_1.
        if (item.getFunction().getIsDistinct() && (item.getFunction().getStage() == Expression.AggregationFunction.FunctionStage.Partial_1 ||
            item.getFunction().getStage() == Expression.AggregationFunction.FunctionStage.Complete)) {
          processedGrp = dedupHelper.deduplicate(group,
              AggregateUtils.parseAggregationColumnMetas(item));
        }
        List<Object> aggResult = proc.process(processedGrp);
        rawData.addAll(aggResult);
      }
    }
    ret.add(new DataRow(outputMeta, rawData, anyRow.getPartitionData()));
    return ret;
  }
}
