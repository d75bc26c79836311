/*
 * Computes a plan's hash aggregation locally over fully buffered input. setupLocalRunData builds
 * the output schema by passing the metadata through AggregateUtils.getOutputMeta once per
 * aggregation item, and it creates one aggregation wrapper per item. process buckets every input
 * row by a hash of the group-by columns, splits each bucket into true groups by comparing key
 * values, and turns each group into output rows according to the items' stages. Output order
 * follows HashMap iteration, not input order.
 */
package com.aliyun.odps.sqltask.localrun.operation;

import alsario.odps.pot.AggregateProtos;
import alsario.odps.pot.Expression;
import alsario.odps.pot.HashAggregateProtos;
import alsario.odps.pot.Pot;

import com.aliyun.odps.sqltask.dependency.localrun.model.ColumnMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.ColumnSortSpec;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataRow;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataSetMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunReadIterator;
import com.aliyun.odps.sqltask.localrun.operation.util.aggregate.AggregateUtils;
import com.aliyun.odps.sqltask.localrun.operation.util.aggregate.AggregationFunctionWrapper;
import com.aliyun.odps.sqltask.localrun.operation.util.aggregate.BuiltInAggregateProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Hash aggregate: groups the input rows by hashing the group-by columns.
 */
public class DataHashAggregate extends DataOperation {
  protected HashAggregateProtos.HashAggregate hashAggregate;
  /**
   * Keyed by a hash of the group-key values; different keys can collide in one list, and
   * getPartitionGroups separates them later.
   */
  protected Map<Integer, List<DataRow>> hashedMap = new HashMap<>();
  protected List<ColumnMeta> groupKeys = new ArrayList<>();
  /**
   * Entry i belongs to aggregation item i and is looked up by that index in processOneGroup.
   */
  protected List<AggregationFunctionWrapper> aggProcs = new ArrayList<>();
  protected DataSetMeta inputMeta;

  public DataHashAggregate(Map<String, Object> settings) {
    super(settings);
    hashAggregate = (HashAggregateProtos.HashAggregate)settings.get("data.hash.aggregate");
  }

  public DataHashAggregate(Map<String, Object> settings, Pot.ExecutionPlan pot) {
    super(settings, pot);
    hashAggregate = pot.getPot().getTasksList().stream()
      .flatMap(task -> task.getOperatorTreeList().stream())
      .filter(op -> op.hasHashAggregate() && op.getHashAggregate().getId().equals(operationId))
      .map(op -> op.getHashAggregate())
      .findFirst().get();
  }

  @Override
  public int process() {
    LocalRunReadIterator readIter = getInputData().getReadIterator();
    stats.opStart();
    // groupKeys must be filled before hashByGroupKeys, which hashes rows on these columns.
    hashAggregate.getGroupByColumnsList()
      .forEach(reference -> groupKeys.add(new ColumnMeta(reference.getFrom(), reference.getName())));
    hashByGroupKeys(readIter);
    List<DataRow> output = doAggregations();
    output.forEach(row -> addProcessedData(row));
    flushOutput();
    stats.opEnd();
    stats.incOutputRowCount(output.size());
    stats.incOutputByteCount(DataRow.getByteCount(output));
    processSuccess = true;
    return 0;
  }

  @Override
  public void setupLocalRunData() {
    pullData();
    inputMeta = getInputData().getMetaData();
    // Each getOutputMeta call starts from the meta returned by the previous one, so output columns
    // build up in item order, beginning with the input metadata.
    outputMeta = inputMeta;
    for (int i = 0; i < hashAggregate.getAggregationItemsCount(); ++i) {
      AggregateProtos.AggregationItem item = hashAggregate.getAggregationItems(i);
      outputMeta = AggregateUtils.getOutputMeta(item, outputMeta, this.operationId);
      aggProcs.add(BuiltInAggregateProcessor.createAggregationWrapper(item));
    }
    pushMetaData();
    dataSetup = true;
  }

  private List<DataRow> doAggregations() {
    List<DataRow> result = new ArrayList<>();
    for (Map.Entry<Integer, List<DataRow>> entry : hashedMap.entrySet()) {
      List<DataRow> partition = entry.getValue();
      if (partition != null && partition.size() > 0) {
        List<List<DataRow>> groups = getPartitionGroups(partition);
        for (List<DataRow> group: groups) {
          List<DataRow> ret = processOneGroup(group);
          result.addAll(ret);
        }
      }
    }
    // A global aggregate over empty input still yields one row, built by aggregating an empty
    // group against a null row of the input schema; with group keys, empty input yields no rows.
    if (groupKeys.isEmpty() && result.isEmpty()) {
      List<DataRow> ret = processOneGroup(new ArrayList<>());
      result.addAll(ret);
    }
    return result;
  }

  private List<DataRow> processOneGroup(List<DataRow> group) {
    boolean hasDedup = hashAggregate.getAggregationItemsList().stream()
      .anyMatch(item -> item.getFunction().getStage() == Expression.AggregationFunction.FunctionStage.Deduplicate);
    boolean allDedup = hashAggregate.getAggregationItemsList().stream()
      .allMatch(item -> item.getFunction().getStage() == Expression.AggregationFunction.FunctionStage.Deduplicate);
    // When every item is in the Deduplicate stage, the group's rows are returned unchanged with
    // their own metadata. With no items, allMatch is true but anyMatch is false, so that case goes
    // to the last branch.
    if (hasDedup && allDedup) {
      return group;
    } else if (hasDedup) {
      DataRow anyRow = group.isEmpty()? DataRow.getNullRow(inputMeta): group.get(0);
      for (int i = 0; i < hashAggregate.getAggregationItemsCount(); ++i) {
        AggregateProtos.AggregationItem item = hashAggregate.getAggregationItems(i);
        // Distinct items in the Deduplicate stage add nothing here, and every other item appends
        // its values to each row of the group. Each row keeps its own input data plus the shared
        // aggregate columns, and an empty group yields no rows from this branch.
        if (!item.getFunction().getIsDistinct()
                || item.getFunction().getStage() != Expression.AggregationFunction.FunctionStage.Deduplicate) {
          if (item.getFunction().getStage() == Expression.AggregationFunction.FunctionStage.Partial_2) {
            List<Object> aggData = item.getFunction().getParametersList().stream()
              .map(param -> anyRow.getData(param.getReference().getFrom(), param.getReference().getName()))
              .collect(Collectors.toList());
            // Adds each parameter value as a separate column.
            group.forEach(row -> row.getData().addAll(aggData));
          } else {
            AggregationFunctionWrapper proc = aggProcs.get(i);
            List<DataRow> processedGrp = group;
            if (item.getFunction().getIsDistinct()
                  && item.getFunction().getStage() == Expression.AggregationFunction.FunctionStage.Partial_1) {
              // In this branch only the Partial_1 stage of a distinct item removes duplicates on
              // the item's columns before aggregating.
              processedGrp = this.deDuplicateHash(group, AggregateUtils.parseAggregationColumnMetas(item));
            }
            List<Object> aggResult = proc.process(processedGrp);
            group.forEach(row -> row.getData().addAll(aggResult));
          }
        }
      }
      return group.stream()
        .map(row -> new DataRow(this.outputMeta, row.getData(), row.getPartitionData()))
        .collect(Collectors.toList());
    } else {
      List<DataRow> ret = new ArrayList<>();
      // Without Deduplicate items the group collapses to one row: the first row's data, or an
      // all-null row for an empty group, followed by each item's values in item order.
      DataRow anyRow = group.isEmpty()? DataRow.getNullRow(inputMeta): group.get(0);
      List<Object> rawData = anyRow.getData();
      for (int i = 0; i < hashAggregate.getAggregationItemsCount(); ++i) {
        AggregateProtos.AggregationItem item = hashAggregate.getAggregationItems(i);
        // Partial_2 items are not computed here; their parameter values are copied from the
        // representative row, one column per parameter.
        if (item.getFunction().getStage() == Expression.AggregationFunction.FunctionStage.Partial_2) {
          item.getFunction().getParametersList().forEach(param ->
            rawData.add(anyRow.getData(param.getReference().getFrom(), param.getReference().getName())));
        } else {
          AggregationFunctionWrapper proc = aggProcs.get(i);
          List<DataRow> processedGrp = group;
          // For a distinct item in the Partial_1 or Complete stage on column v, rows with v = 5,
          // 5, 7 reduce to two rows before proc.process sees them.
          if (item.getFunction().getIsDistinct()
                  && (item.getFunction().getStage() == Expression.AggregationFunction.FunctionStage.Partial_1 ||
                      item.getFunction().getStage() == Expression.AggregationFunction.FunctionStage.Complete)) {
            processedGrp = this.deDuplicateHash(group, AggregateUtils.parseAggregationColumnMetas(item));
          }
          List<Object> aggResult = proc.process(processedGrp);
          rawData.addAll(aggResult);
        }
      }
      ret.add(new DataRow(this.outputMeta, rawData, anyRow.getPartitionData()));
      return ret;
    }
  }

  /**
   * Splits one hash bucket into groups with equal key values by comparing each row with the first
   * row of every existing group, keeping first-seen order; keys A, B, A give [[A, A], [B]], at a
   * cost of rows times groups per bucket.
   */
  protected List<List<DataRow>> getPartitionGroups(List<DataRow> partition) {
    List<List<DataRow>> groups = new ArrayList<>();
    List<ColumnSortSpec> sortSpecs = groupKeys.stream()
      .map(name -> new ColumnSortSpec(name))
      .collect(Collectors.toList());

    for (DataRow row : partition) {
      List<DataRow> grp = null;
      for (List<DataRow> curGrp : groups) {
        DataRow anyRow = curGrp.get(0);
        int code = DataRow.compareByColSortSpec(row, anyRow, sortSpecs);
        if (code == 0) {
          grp = curGrp;
          break;
        }
      }

      if (grp == null) {
        grp = new ArrayList<>();
        groups.add(grp);
      }
      grp.add(row);
    }
    return groups;
  }

  /**
   * Consumes the whole iterator and records input statistics, and the rows stay in memory until
   * doAggregations runs.
   */
  private void hashByGroupKeys(LocalRunReadIterator readIter) {
    while (readIter.hasNext()) {
      DataRow row = readIter.next();
      stats.incInputRowCount(1);
      stats.incInputByteCount(row.getByteCount());

      int hashCode = row.hashCode(this.groupKeys);
      if (hashedMap.get(hashCode) == null) {
        List<DataRow> values = new ArrayList<>();
        values.add(row);
        hashedMap.put(hashCode, values);
      } else {
        List<DataRow> values = hashedMap.get(hashCode);
        values.add(row);
      }
    }
  }

  /**
   * Hashing on cols first limits the pairwise comparison in deduplicate to rows that share a hash.
   * The result keeps one row per distinct value combination, in HashMap order rather than input
   * order.
   */
  protected List<DataRow> deDuplicateHash(List<DataRow> inputRows, List<ColumnMeta> cols) {
    HashMap<Integer, List<DataRow>> hashMap = new HashMap<>();
    ColumnMeta[] colsMeta = new ColumnMeta[cols.size()];
    cols.toArray(colsMeta);
    inputRows.forEach(row -> {
      int hashCode = row.hashCode(colsMeta);
      List<DataRow> rows = hashMap.get(hashCode);
      if (rows == null) {
        rows = new ArrayList<>();
        hashMap.put(hashCode, rows);
      }
      rows.add(row);
    });

    List<DataRow> ret = hashMap.values().stream()
      .flatMap(group -> deduplicate(group, cols).stream())
      .collect(Collectors.toList());
    return ret;
  }

  protected static List<DataRow> deduplicate(List<DataRow> rowGroup, List<ColumnMeta> cols) {
    // Just compare whether the value in cols are equal, not compare the entire rows.
    // For example, when we want to DISTINCT specific columns.
    List<DataRow> ret = new ArrayList<>();
    // The first row seen for each value combination is kept, so later duplicates are dropped even
    // if their other columns differ.
    for (DataRow row: rowGroup) {
      if (ret.stream().noneMatch(retRow ->
              DataRow.compareByCols(retRow, row, cols, cols) == 0)) {
        ret.add(row);
      }
    }
    return ret;
  }
}
