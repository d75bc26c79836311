/*
 * Filters rows locally with a plan's Filter condition. setupLocalRunData compiles the condition
 * against the input schema into a predicate, and process keeps each row it accepts, reshaped to
 * the plan's output columns.
 */
package com.aliyun.odps.sqltask.localrun.operation;

import alsario.odps.pot.FilterProtos;
import alsario.odps.pot.Pot;

import com.aliyun.odps.sqltask.dependency.localrun.model.DataRow;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataSetMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunReadIterator;
import com.aliyun.odps.sqltask.localrun.operation.util.LocalRunUtils;
import com.aliyun.odps.sqltask.localrun.operation.util.ScalarExpressionProcessor;

import java.util.Map;
import java.util.function.Predicate;

public class DataFilter extends DataOperation {
  private Predicate<DataRow> pred;
  protected FilterProtos.Filter filter;
  protected ScalarExpressionProcessor condProc;

  public DataFilter(Map<String, Object> settings) {
    super(settings);
    filter = (FilterProtos.Filter) settings.get("data.filter");
  }

  public DataFilter(Map<String, Object> settings, Pot.ExecutionPlan pot) {
    super(settings, pot);
    // Uses the first Filter operator in any task whose id equals operationId, and throws
    // NoSuchElementException when none matches.
    filter = pot.getPot().getTasksList().stream()
      .flatMap(task -> task.getOperatorTreeList().stream())
      .filter(op -> op.hasFilter() && op.getFilter().getId().equals(operationId))
      .map(op -> op.getFilter())
      .findFirst().get();
  }

  @Override
  public int process() {
    stats.opStart();
    LocalRunReadIterator inputIter = getInputData().getReadIterator();
    while (inputIter.hasNext()) {
      DataRow row = inputIter.next();
      stats.incInputRowCount(1);
      stats.incInputByteCount(row.getByteCount());
      // Output statistics use the byte size of the row before adjust4Meta reshapes it to
      // outputMeta.
      if (pred.test(row)) {
        stats.incOutputRowCount(1);
        stats.incOutputByteCount(row.getByteCount());
        addProcessedData(row.adjust4Meta(outputMeta));
      }
    }
    stats.opEnd();
    flushOutput();
    processSuccess = true;
    return 0;
  }

  @Override
  public void setupLocalRunData() {
    pullData();
    // The condition reads the input's columns; the output keeps only the plan schema's columns.
    condProc = new ScalarExpressionProcessor(filter.getCondition(), getInputData().getMetaData());
    this.outputMeta = new DataSetMeta(LocalRunUtils.constructColumnsMetaFromSchema(filter.getSchema()));
    condProc.generateCode();
    condProc.buildCode();
    // The condition must evaluate to a Boolean or null; a null result drops the row, as with a SQL
    // WHERE clause.
    pred = (DataRow row) -> {
      Boolean condResult = (Boolean) condProc.evaluate(row);
      return condResult == null? false : condResult.booleanValue();
    };
    pushMetaData();
    dataSetup = true;
  }

  public Predicate<DataRow> getPred() {
    return this.pred;
  }

  /**
   * setupLocalRunData replaces any predicate set here, so a custom one only takes effect if it is
   * set afterwards.
   */
  public void setPred(Predicate<DataRow> pred) {
    this.pred = pred;
  }
}
