package [###package name###];

[###import statements###]

public class [###class name###] extends DataValues {

    public [###class name###](Map<String, Object> settings, Pot.ExecutionPlan pot) {
        super(settings, pot);
    }

    /**
     * The rows come from the file the generator wrote beside the plan: their count, then one
     * list of values per row.
     */
    @Override
    public int process() {
        stats.opStart();
        String instanceRoot = new LocalRunConfigs(instanceId).getInstanceRootPath();
        String inputPath = new File(instanceRoot, operationId + ".input").getAbsolutePath();
        try (KryoReader reader = new KryoReader(inputPath)) {
            int count = reader.read(Integer.class);
            for (int i = 0; i < count; i++) {
                DataRow dataRow = new DataRow(this.outputMeta, reader.read(ArrayList.class));
                long byteCount = dataRow.getByteCount();
                stats.incInputRowCount(1);
                stats.incOutputRowCount(1);
                stats.incInputByteCount(byteCount);
                stats.incOutputByteCount(byteCount);
                addProcessedData(dataRow);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        flushOutput();
        stats.opEnd();
        this.processSuccess = true;
        return 0;
    }
}
