package [###package name###];

[###import statements###]

public class [###class name###] extends DataHashAggregate {

  public [###class name###](Map<String, Object> settings, Pot.ExecutionPlan pot) {
    super(settings, pot);
  }

  @Override
  public int process() {
    LocalRunReadIterator readIter = getInputData().getReadIterator();
    stats.opStart();
    hashAggregate.getGroupByColumnsList()
      .forEach(reference -> groupKeys.add(new ColumnMeta(reference.getFrom(), reference.getName())));
    while (readIter.hasNext()) {
      DataRow row = readIter.next();
      stats.incInputRowCount(1);
      stats.incInputByteCount(row.getByteCount());
      hashedMap.computeIfAbsent(row.hashCode(this.groupKeys), k -> new ArrayList<>()).add(row);
    }
    List<DataRow> output = new ArrayList<>();
    for (List<DataRow> partition : hashedMap.values()) {
      if (partition != null && partition.size() > 0) {
        for (List<DataRow> group : getPartitionGroups(partition)) {
          output.addAll([###process one group method###](group));
        }
      }
    }
    if (groupKeys.isEmpty() && output.isEmpty()) {
      output.addAll([###process one group method###](new ArrayList<>()));
    }
    output.forEach(row -> addProcessedData(row));
    flushOutput();
    stats.opEnd();
    stats.incOutputRowCount(output.size());
    stats.incOutputByteCount(DataRow.getByteCount(output));
    processSuccess = true;
    return 0;
  }

  private List<DataRow> processOneGroupRaw(List<DataRow> group) {
    return group;
  }

  private List<DataRow> processOneGroup(List<DataRow> group) {
    [###setup for one group###]
    for (int i = 0; i < hashAggregate.getAggregationItemsCount(); ++i) {
      AggregateProtos.AggregationItem item = hashAggregate.getAggregationItems(i);
      AggregationFunctionWrapper proc = aggProcs.get(i);
      List<DataRow> processedGrp = group;
      [###logic for one group###]
    }
    [###post-process for one group###]
  }
}
