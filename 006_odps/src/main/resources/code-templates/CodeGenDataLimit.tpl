package [###package name###];

[###import statements###]

public class [###class name###] extends DataLimit {

    private static final long LIMIT_COUNT = [###limit count###]L;

    public [###class name###](Map<String, Object> settings, Pot.ExecutionPlan pot) {
        super(settings, pot);
    }

    @Override
    public int process() {
        stats.opStart();
        LocalRunReadIterator inputIter = getInputData().getReadIterator();
        long curCount = 0;
        while (curCount < LIMIT_COUNT && inputIter.hasNext()) {
            DataRow row = inputIter.next();
            addProcessedData(row);
            stats.incOutputRowCount(1);
            stats.incOutputByteCount(row.getByteCount());
            curCount++;
        }
        flushOutput();
        stats.opEnd();
        processSuccess = true;
        return 0;
    }
}
