package [###package name###];

[###import statements###]

public class [###class name###] extends DataSource {

    public [###class name###](Map<String, Object> settings, Pot.ExecutionPlan pot) {
        super(settings, pot);
    }

    @Override
    public int process() {
        String projectName = dataSource.getTableScan().getProject();
        String tableName = dataSource.getTableScan().getTable();
        stats.opStart();
        [###load data source code###]
        flushOutput();
        stats.opEnd();
        this.processSuccess = true;
        return 0;
    }
}
