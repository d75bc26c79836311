package [###package name###];

[###import statements###]

public class [###class name###] extends HashOuterJoin {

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
}
