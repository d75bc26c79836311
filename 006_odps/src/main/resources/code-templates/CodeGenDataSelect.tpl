package [###package name###];

[###import statements###]

public class [###class name###] extends DataSelect {

    public [###class name###](Map<String, Object> settings, Pot.ExecutionPlan pot) {
        super(settings, pot);
    }

    @Override
    public int process() {
        LocalRunReadIterator inputIter = getInputData().getReadIterator();
        stats.opStart();
        while (inputIter.hasNext()) {
            DataRow row = inputIter.next();
            stats.incInputRowCount(1);
            stats.incInputByteCount(row.getByteCount());
            DataRow dataRow = new DataRow(outputMeta, getSelectValues(row));
            stats.incOutputRowCount(1);
            stats.incOutputByteCount(dataRow.getByteCount());
            addProcessedData(dataRow);
        }
        flushOutput();
        stats.opEnd();
        processSuccess = true;
        return 0;
    }

    private List<Object> getSelectValues(DataRow row) {
        List<Object> data = new ArrayList<>();
        [###get select value code###]
        return data;
    }

    [###get select value method###]
}
