package [###package name###];

[###import statements###]

public class [###class name###] extends HashInnerJoin {

  public [###class name###](Map<String, Object> settings, Pot.ExecutionPlan pot) {
    super(withHashJoin(settings, pot));
  }

  /**
   * The settings with the plan's hash join of this operator under "data.hash.join".
   */
  private static Map<String, Object> withHashJoin(Map<String, Object> settings, Pot.ExecutionPlan pot) {
    Map<String, Object> ret = new HashMap<>(settings);
    pot.getPot().getTasksList().stream()
        .flatMap(task -> task.getOperatorTreeList().stream())
        .filter(op -> op.hasHashJoin() && op.getHashJoin().getId().equals(settings.get("operator.id")))
        .findFirst()
        .ifPresent(op -> ret.put("data.hash.join", op.getHashJoin()));
    return ret;
  }

  @Override
  public int process() {
    stats.opStart();
    LocalRunData leftData = inputData.get(hashJoin.getLeftMostParent().getParentId()).get(0);
    LocalRunData rightData = inputData.get(joinItem.getParentId()).get(0);
    [###join code###]
    flushOutput();
    stats.opEnd();
    processSuccess = true;
    return 0;
  }

  /**
   * The left rows are hashed; each right row looks up its candidates among them.
   */
  @Override
  protected void smallJoinBig(LocalRunData leftData, LocalRunData rightData) {
    List<DataRow> leftRows = leftData.getReadIterator().readAllRows();
    stats.incInputRowCount(leftRows.size());
    stats.incInputByteCount(DataRow.getByteCount(leftRows));
    [###generate left hash table###]
    DataSetMeta combinedMeta = DataSetMeta.combineMeta(leftData.getMetaData(), rightData.getMetaData());
    List<Object> sharedPartData = getSharedPartitionData(leftData, rightData);
    List<Object> sharedAttachments = getSharedAttachments(leftData, rightData);
    LocalRunReadIterator readIter = rightData.getReadIterator();
    while (readIter.hasNext()) {
      DataRow rightRow = readIter.next();
      stats.incInputRowCount(1);
      stats.incInputByteCount(rightRow.getByteCount());
      [###get left candidate###]
      if (candidates == null || candidates.isEmpty()) {
        continue;
      }
      List<DataRow> equalRows = candidates.stream()
          .filter(row -> matches(row, rightRow))
          .collect(Collectors.toList());
      [###get non-equal left rows###]
      nonEqualRows.forEach(row -> {
        DataRow dataRow = DataRow.combine(row, rightRow, combinedMeta, sharedPartData, sharedAttachments);
        addProcessedData(dataRow);
        stats.incOutputRowCount(1);
        stats.incOutputByteCount(dataRow.getByteCount());
      });
    }
  }

  /**
   * The right rows are hashed; each left row looks up its candidates among them.
   */
  @Override
  protected void bigJoinSmall(LocalRunData leftData, LocalRunData rightData) {
    List<DataRow> rightRows = rightData.getReadIterator().readAllRows();
    stats.incInputRowCount(rightRows.size());
    stats.incInputByteCount(DataRow.getByteCount(rightRows));
    [###generate right hash table###]
    DataSetMeta combinedMeta = DataSetMeta.combineMeta(leftData.getMetaData(), rightData.getMetaData());
    List<Object> sharedPartData = getSharedPartitionData(leftData, rightData);
    List<Object> sharedAttachments = getSharedAttachments(leftData, rightData);
    LocalRunReadIterator readIter = leftData.getReadIterator();
    while (readIter.hasNext()) {
      DataRow leftRow = readIter.next();
      stats.incInputRowCount(1);
      stats.incInputByteCount(leftRow.getByteCount());
      [###get right candidate###]
      if (candidates == null || candidates.isEmpty()) {
        continue;
      }
      List<DataRow> equalRows = candidates.stream()
          .filter(row -> matches(leftRow, row))
          .collect(Collectors.toList());
      [###get non-equal right rows###]
      nonEqualRows.forEach(row -> {
        DataRow dataRow = DataRow.combine(leftRow, row, combinedMeta, sharedPartData, sharedAttachments);
        addProcessedData(dataRow);
        stats.incOutputRowCount(1);
        stats.incOutputByteCount(dataRow.getByteCount());
      });
    }
  }

  [###evaluate non-equal methods###]
}
