package [###package name###];

[###import statements###]

public class [###class name###] extends MergeLeftJoin {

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
            return passNonEqual(rows[0], rows[1]);
          }
        });
  }

  private boolean passNonEqual(DataRow leftRow, DataRow rightRow) {
    boolean pass = false;
    for (int once = 0; once < 1; once++) {
        [###evaluate non-equal code###]
        pass = true;
    }
    return pass;
  }

  [###evaluate non-equal methods###]
}
