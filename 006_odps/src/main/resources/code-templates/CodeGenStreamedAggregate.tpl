package [###package name###];

[###import statements###]

public class [###class name###] extends StreamedAggregate {

  public [###class name###](Map<String, Object> settings, Pot.ExecutionPlan pot) {
    super(settings, pot);
  }

  @Override
  public int process() {
    stats.opStart();
    List<ColumnSortSpec> sortSpecs = groupByCols.stream()
        .map(col -> new ColumnSortSpec(col))
        .collect(Collectors.toList());
    List<DataRow> group = new ArrayList<>();
    LocalRunReadIterator readIter = getInputData().getReadIterator();
    while (readIter.hasNext()) {
      DataRow curRow = readIter.next();
      stats.incInputRowCount(1);
      stats.incInputByteCount(curRow.getByteCount());
      if (!group.isEmpty() && DataRow.compareByColSortSpec(curRow, group.get(0), sortSpecs) != 0) {
        addGroupResult([###process one group method###](group));
        group.clear();
      }
      group.add(curRow);
    }
    if (!group.isEmpty()) {
      addGroupResult([###process one group method###](group));
    }
    if (groupByCols.isEmpty() && stats.getOutputRowCount() == 0) {
      addGroupResult([###process one group method###](new ArrayList<>()));
    }
    flushOutput();
    stats.opEnd();
    processSuccess = true;
    return 0;
  }

  private void addGroupResult(List<DataRow> combinedRow) {
    stats.incOutputRowCount(combinedRow.size());
    stats.incOutputByteCount(DataRow.getByteCount(combinedRow));
    combinedRow.forEach(row -> addProcessedData(row));
  }

  private List<DataRow> deDuplicateStreamed(List<DataRow> group, List<ColumnMeta> cols) {
    List<ColumnMeta> sortByCols = getInputData().getSortByCols().stream()
        .map(col -> col.colMeta)
        .collect(Collectors.toList());
    return new com.aliyun.odps.sqltask.localrun.operation.util.aggregate.SortedDedupHelper(sortByCols)
        .deduplicate(group, cols);
  }

  private List<DataRow> processOneGroupRaw(List<DataRow> group) {
    return group;
  }

  private List<DataRow> processOneGroup(List<DataRow> group) {
    [###setup for one group###]
    for (int i = 0; i < streamedAggregate.getAggregationItemsCount(); ++i) {
      AggregateProtos.AggregationItem item = streamedAggregate.getAggregationItems(i);
      AggregationFunctionWrapper proc = aggProcs.get(i);
      List<DataRow> processedGrp = group;
      [###logic for one group###]
    }
    [###post-process for one group###]
  }
}
