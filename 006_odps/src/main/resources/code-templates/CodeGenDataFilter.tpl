package [###package name###];

[###import statements###]

public class [###class name###] extends DataFilter {

    public [###class name###](Map<String, Object> settings, Pot.ExecutionPlan pot) {
        super(settings, pot);
    }

    @Override
    public void setupLocalRunData() {
        super.setupLocalRunData();
        setPred(this::filterRow);
    }

    private boolean filterRow(DataRow param) {
        [###filter row code###]
    }
}
