package [###package name###];

[###import statements###]

public class [###class name###] extends DataSink {

    public [###class name###](Map<String, Object> settings, Pot.ExecutionPlan pot) {
        super(settings, pot);
    }

    @Override
    public int process() {
        stats.opStart();
        String instanceId = (String) settings.get("instance.id");
        String jobSuffix = (String) settings.get("job.suffix");
        Tablesink.TableSink tableSink = dataSink.getTableSink();
        String projectName = tableSink.getProject();
        String tableName = tableSink.getTable();

        LocalRunData outData = new LocalRunData(instanceId);
        outData.setMetaData(outputMeta);
        outData.setDataPath(new LocalRunConfigs(instanceId).getResultPath(jobSuffix));
        outData.loadLocalRunData(false);
        LocalRunReadIterator readIter = getInputData().getReadIterator();
        while (readIter.hasNext()) {
            DataRow row = readIter.next();
            List<Object> rowData = new ArrayList<>();
            for (SchemaProtos.Schema.Columns col : dataSink.getSchema().getColumnsList()) {
                rowData.add(row.getData(col.getReference().getFrom(), col.getReference().getName()));
            }
            long byteCount = row.getByteCount();
            stats.incInputRowCount(1);
            stats.incInputByteCount(byteCount);
            stats.incOutputRowCount(1);
            stats.incOutputByteCount(byteCount);
            outData.getWriteIterator().next(new DataRow(outputMeta, rowData));
        }
        outData.getWriteIterator().flush();

        [###save output code###]

        flushOutput();
        stats.opEnd();
        processSuccess = true;
        return 0;
    }
}
