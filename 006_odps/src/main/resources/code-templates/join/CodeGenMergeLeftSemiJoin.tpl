package [###package name###];

[###import statements###]

public class [###class name###] extends MergeLeftSemiJoin {

  public [###class name###](Map<String, Object> settings, Pot.ExecutionPlan pot) {
    super(settings, pot);
  }

  /**
   * The join conditions other than equality are checked by the methods generated below.
   */
  @Override
  public void setupLocalRunData() {
    super.setupLocalRunData();
    procs = Collections.singletonList(
        new com.aliyun.odps.sqltask.localrun.operation.util.ScalarExpressionProcessor(null) {
          @Override
          public Object evaluate(DataRow... rows) {
            return passUnEqual(rows[0], rows[1]);
          }
        });
  }

  private boolean passUnEqual(DataRow leftRow, DataRow rightRow) {
    boolean passUnEqual = true;
            [###evaluate un-equal code###]
    return passUnEqual;
  }

  [###evaluate un-equal methods###]
}
