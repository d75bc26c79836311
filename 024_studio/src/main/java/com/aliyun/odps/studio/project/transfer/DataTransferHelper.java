/*
 * Copies data between CSV files and tables, and reads table or instance results into row Vectors.
 * Exports read a remote table through a tunnel download session, or a local table in one batch,
 * and write CSV rows with a byte cap, a row limit and an error limit. Imports parse CSV rows into
 * records. They either stream them into a tunnel upload session that is committed only at the end,
 * or write each row to a local table at once. Which constructor ran decides which fields are set:
 * the table, local table, file settings or instance ids. Whether localTable is non-null routes
 * exportTable and importTable to the local variants.
 */
package com.aliyun.odps.studio.project.transfer;

import com.alibaba.fastjson.JSONArray;
import com.aliyun.odps.Column;
import com.aliyun.odps.Odps;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.Table;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.commons.GeneralConfiguration;
import com.aliyun.odps.compiler.compiler.CommandCanceledException;
import com.aliyun.odps.data.ArrayRecord;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.data.RecordWriter;
import com.aliyun.odps.studio.component.control.ProgressIndicator;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.component.util.OdpsUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.job.odps.server.TunnelResult;
import com.aliyun.odps.studio.project.explorer.localrun.LocalTable;
import com.aliyun.odps.studio.project.explorer.localrun.TableEx;
import com.aliyun.odps.tunnel.InstanceTunnel;
import com.aliyun.odps.tunnel.TableTunnel;
import com.aliyun.odps.tunnel.TableTunnel.DownloadSession;
import com.aliyun.odps.tunnel.TableTunnel.UploadSession;
import com.aliyun.odps.tunnel.TunnelException;
import com.aliyun.odps.tunnel.io.TunnelRecordReader;
import com.csvreader.CsvReader;
import com.csvreader.CsvWriter;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.TableModel;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BOMInputStream;

/**
 * Each instance serves one operation. Only the fields filled by the chosen constructor are
 * meaningful, so methods that need other fields must not be called on it.
 */
public class DataTransferHelper {

    /**
     * Seconds, applied by setTunnelSessionTimeout to the instance tunnel's configuration through
     * reflection.
     */
    private static final int TUNNEL_SESSION_CONN_TIMEOUT_S = 10;
    private static final int TUNNEL_SESSION_READ_TIMEOUT_S = 60;

    private Odps odps;
    private Table table;
    /**
     * Set only by the form constructor when the raw table is a LocalTable. When it is non-null,
     * exports and imports skip the tunnel entirely.
     */
    private LocalTable localTable;
    /**
     * When blank, the tunnels keep their default endpoint; otherwise every session created here
     * goes to this endpoint.
     */
    private String customTunnelEndPoint;

    /**
     * Used only by readInstanceResultByTunnel, together with instanceId.
     */
    private String projectName;
    private String instanceId;

    private String filePath;
    private String fileCharset;
    /**
     * Normalized through OdpsUtil.formatPartition. The local paths treat null as "no partition
     * spec".
     */
    private String partitionStr;
    private char colSep = ',';
    /**
     * Row cap. The import loops decrement this field once per data row, so a value of 0 or less
     * stops them before the first data row. For exports it is passed as the record count to the
     * tunnel reader and used as the progress denominator.
     */
    private Long limit = 0L;
    /**
     * Byte threshold compared against running totals. It stays 0 when the form gives no size;
     * the exports then apply no cap, and the import loops stop as soon as the running total
     * exceeds 0.
     */
    private Double maxSize = 0D;
    /**
     * Number of failed rows tolerated. A count strictly greater than this makes the operation
     * throw.
     */
    private Long errorLimit = 0L;
    private boolean includeColumnHeader;
    /**
     * Collects one line per failed remote row conversion, each prefixed with a newline, across
     * every call made on this instance.
     */
    private StringBuilder detailMsgHolder = new StringBuilder();

    /**
     * Used for tunnel reads without a form, so maxSize, errorLimit and the file settings keep
     * their defaults.
     */
    public DataTransferHelper(Odps odps, Table table, String partitionStr, long limit, String customTunnelEndPoint) {
        this.odps = odps;
        this.table = table;
        this.partitionStr = OdpsUtil.formatPartition(partitionStr);
        this.limit = limit;
        this.customTunnelEndPoint = customTunnelEndPoint;
    }

    /**
     * Delegates to the form constructor first so the file settings are filled before the table is
     * chosen. If the raw table is neither a Table nor a LocalTable, both fields stay null.
     */
    public DataTransferHelper(Odps odps, TableEx tableEx, String customTunnelEndPoint, DataTransferPanel form) {
        this(form);
        this.odps = odps;
        if (tableEx.getRawTable() instanceof Table) {
            this.table = (Table) tableEx.getRawTable();
        } else if (tableEx.getRawTable() instanceof LocalTable) {
            this.localTable = (LocalTable) tableEx.getRawTable();
        }
        this.customTunnelEndPoint = customTunnelEndPoint;
    }

    //instance tunnel
    public DataTransferHelper(Odps odps, String projectName, String instanceId) {
        this.odps = odps;
        this.projectName = projectName;
        this.instanceId = instanceId;
    }

    /**
     * maxSize arrives in megabytes and is stored in bytes: a form value of 2 becomes 2 × 1024 ×
     * 1024 = 2097152. The date format is handed to TypeConvertUtils, which performs every value
     * conversion in this class.
     */
    public DataTransferHelper(DataTransferPanel form) {
        this.filePath = form.getFilePath();
        this.fileCharset = form.getCharset();
        this.partitionStr = OdpsUtil.formatPartition(form.getPartition());
        this.colSep = form.getSeparator();
        this.limit = form.getLimit();
        if (form.getMaxSize() != null) {
            this.maxSize = form.getMaxSize() * 1024D * 1024D;
        }
        this.errorLimit = form.getErrorLimit();
        this.includeColumnHeader = form.isIncludeColumnHeader();
        TypeConvertUtils.setDateFormat(form.getDateFormat());
    }

    /**
     * 导出数据至文件
     */
    public DataTransferResult exportTable(ProgressIndicator pi) throws TunnelException, IOException {
        // Local tables need no tunnel check and no session.
        if (null != localTable) { //本地表处理
            return exportLocalTable(localTable, pi);
        }

        // Checked before the CSV writer is created, so an unavailable tunnel fails before any rows
        // are written.
        OdpsUtil.checkTunnelAvailable(odps, customTunnelEndPoint);

        CsvWriter csvWriter = new CsvWriter(filePath, colSep, Charset.forName(fileCharset));
        if (includeColumnHeader) {
            try {
                // Header failures are logged and rethrown as an IOException carrying the table
                // name, which aborts the export before any session is opened.
                writeHeader(table.getSchema().getColumns(), csvWriter);
            } catch (Exception e) {
                StudioManager.getInstance().getStudioLogger().warn(DataTransferHelper.class, "write header fail:", e);
                throw new IOException(
                    StudioBundle.msg("odps.table.export.exception.failed", table.getName(), "write header fail : " + e.getMessage()));
            }
        }

        // Throws if the partition string does not fit the table's partitioning.
        DownloadSession session = prepareDownloadSession(odps, table, partitionStr);

        TunnelRecordReader reader = session.openRecordReader(0, limit);
        Record r = null;
        long successNumber = 0;
        long failedNumber = 0;
        long totalBytes = 0;
        try {
            while ((r = reader.read()) != null) {
                if (pi.isCanceled()) {
                    throw new CommandCanceledException("User canceled!");
                }
                // A null result marks a row that failed conversion; otherwise it is the row's
                // approximate byte size.
                Long writeBytes = writeRecord(csvWriter, r);
                if (writeBytes == null) { //写失败
                    failedNumber += 1;
                } else {
                    successNumber += 1;
                    totalBytes += writeBytes;
                }
                // The cap is checked after the row is written, so the row that crosses it stays in
                // the file. With maxSize 100 and 60-byte rows, the first row makes 60 and the
                // second 120 > 100, so the loop stops with two rows written.
                if (maxSize > 0 && totalBytes > maxSize) {
                    break;
                }
                // With a limit of 200 and 50 rows written, the fraction is 0.25. With no positive
                // limit, the fraction is never updated.
                if (limit > 0) {
                    double percentage = (double) successNumber / limit;
                    setProgressPercentage(pi, percentage);
                }
                pi.increaseProcessNum("export record");
            }
            // Skipped when no bytes were counted, which happens when no row succeeded.
            if (totalBytes != 0) {
                csvWriter.flush();
            }
        } finally {
            // The reader and writer are closed even after cancellation or errors, and exceptions
            // from closing the writer are ignored.
            IOUtils.closeQuietly(reader);
            try {
                csvWriter.close();
            } catch (Exception e2) {

            }
        }

        // This check runs after the file has been written and closed, so an export that fails here
        // has already written its successful rows to the file.
        if (failedNumber > errorLimit) {
            throw new RuntimeException(
                StudioBundle.msg("odps.table.export.exception.errorLimit", failedNumber, errorLimit));
        }
        DataTransferResult result = new DataTransferResult();
        result.setSuccessNumber(successNumber);
        result.setFailedNumber(failedNumber);
        return result;
    }

    /**
     * 导入文件数据到 MaxCompute 表
     */
    public DataTransferResult importTable(ProgressIndicator pi) throws TunnelException, IOException {
        if (null != localTable) { //本地表处理
            return importLocalTable(localTable, pi);
        }

        OdpsUtil.checkTunnelAvailable(odps, customTunnelEndPoint);

        DataTransferResult result = new DataTransferResult();
        long rowNumber = 0;
        long successNumber = 0;
        long failedNumber = 0;
        long finishedByteSize = 0;
        boolean columnHeaderSkipped = false;
        // Copy of the starting limit, kept because the loop decrements the field itself. It serves
        // as the progress denominator.
        long fileLines = limit;

        // The session is opened before the file, so partition errors surface first, and a missing
        // partition is created here.
        UploadSession session = prepareSession(odps, table, partitionStr);
        // BOMInputStream drops a leading byte-order mark so it does not end up in the first value.
        CsvReader csvReader = new CsvReader(new BOMInputStream(new FileInputStream(filePath)), colSep,
                                            Charset.forName(fileCharset));
        csvReader.setSafetySwitch(false); //so large column
        RecordWriter writer = null;
        try {
            writer = session.openBufferedWriter();
            while (csvReader.readRecord()) {
                if (finishedByteSize > maxSize) {
                    break;
                }
                if (pi.isCanceled()) {
                    throw new CommandCanceledException("User canceled!");
                }
                // Only the first record is dropped as a header, whatever it contains. It counts
                // neither toward the limit nor toward rowNumber.
                if (includeColumnHeader && !columnHeaderSkipped) {
                    columnHeaderSkipped = true;
                    continue;
                }

                /* 限制导入条数 */
                if (limit-- <= 0) {
                    break;
                }
                String[] tokens = csvReader.getValues();
                // One-based index of data rows only, used in failure messages.
                rowNumber += 1;
                Record record = createRecord(session, tokens, filePath, rowNumber);
                // Rows that fail to convert are counted and dropped. Once the count exceeds
                // errorLimit the loop stops, and the check before commit throws.
                if (null == record) { //创建失败，继续下一行
                    failedNumber += 1;
                    if (failedNumber > errorLimit) {
                        break;
                    }
                } else {
                    writer.write(record);
                    successNumber += 1;
                    // Measured in the file's charset with no separators counted, so it differs
                    // from the export-side byte counts.
                    finishedByteSize += calculateTokenSize(tokens, fileCharset);
                    if (fileLines > 0) {
                        double percentage = (double) successNumber / fileLines;
                        setProgressPercentage(pi, percentage);
                    }
                    pi.increaseProcessNum("import record");
                }
            }
        } finally {
            csvReader.close();
            // The writer is closed in finally, so it is always closed before the commit below can
            // run.
            if (writer != null) {
                writer.close();
            }
        }
        // Past the error limit nothing is committed.
        if (failedNumber > errorLimit) {
            throw new RuntimeException(StudioBundle.msg("odps.table.import.exception.errorLimit", errorLimit));
        }
        // Reached only when the loop ends without an exception and the error check passes. A
        // cancellation or a thrown error leaves the session uncommitted.
        session.commit();

        result.setSuccessNumber(successNumber);
        result.setFailedNumber(failedNumber);
        return result;
    }

    /**
     * 导出表格数据
     */
    public int exportGrid(JTable grid) throws IOException {
        CsvWriter csvWriter = new CsvWriter(filePath, colSep, Charset.forName(fileCharset));
        int record = 0;
        TableModel model = grid.getModel();
        int columnCount = model.getColumnCount();
        try {
            if (includeColumnHeader) {
                String[] header = new String[columnCount];
                for (int i = 0; i < columnCount; i++) {
                    header[i] = model.getColumnName(i);
                }
                csvWriter.writeRecord(header);
                record++;
            }
            // Rows are read from the model, so a sorted or filtered view order is not applied.
            for (int i = 0; i < model.getRowCount(); i++) {
                String[] row = new String[columnCount];
                for (int j = 0; j < columnCount; j++) {
                    Object value = model.getValueAt(i, j);
                    String text = "\\N";
                    if (value != null && value.toString() != null) {
                        text = value.toString();
                    }
                    row[j] = text;
                }
                csvWriter.writeRecord(row);
                record++;
            }
        } finally {
            try {
                csvWriter.close();
            } catch (Exception e2) {

            }
        }
        return record;
    }

    /**
     * Element 0 of the array is taken as the header row and is skipped when no header is wanted.
     * Rows may differ in length, since each uses its own size. The return value counts every row
     * written, the header included.
     */
    public int exportGrid(JSONArray grid) throws IOException {
        CsvWriter csvWriter = new CsvWriter(filePath, colSep, Charset.forName(fileCharset));
        int rows = 0;
        try {
            for (int i = 0; i < grid.size(); i++) {
                if (!includeColumnHeader && i == 0) {
                    continue;
                }
                JSONArray subArray = grid.getJSONArray(i);
                String[] row = new String[subArray.size()];
                for (int j = 0; j < subArray.size(); j++) {
                    String value = subArray.getString(j);
                    // Null JSON values are written as \N, the same null marker the JTable export
                    // uses.
                    row[j] = value == null ? "\\N" : value;
                }
                csvWriter.writeRecord(row);
                rows++;
            }
        } finally {
            try {
                csvWriter.close();
            } catch (Exception e2) {

            }
        }
        return rows;
    }

    /** 将本地表数据导出到CSV文件中 */
    private DataTransferResult exportLocalTable(LocalTable table, ProgressIndicator pi) throws IOException {
        CsvWriter csvWriter = new CsvWriter(filePath, colSep, Charset.forName(fileCharset));
        if (includeColumnHeader) {
            try {
                writeHeader(table.getColumns(), csvWriter);
            } catch (Exception e) {
                StudioManager.getInstance().getStudioLogger().warn(DataTransferHelper.class, "write header fail:", e);
                throw new IOException(
                    StudioBundle.msg("odps.table.export.exception.failed", table.getName(), "write header fail : " + e.getMessage()));
            }
        }
        // A null partition string gives a null spec, which is passed straight to the local table.
        PartitionSpec spec = partitionStr == null ? null : new PartitionSpec(partitionStr);
        Vector<Vector> tableData = table.readTableData(spec, this.limit);
        long successNumber = 0;
        long failedNumber = 0;
        long totalBytes = 0;
        try {
            for (Vector row : tableData) {
                if (pi.isCanceled()) {
                    throw new CommandCanceledException("User canceled!");
                }
                Long writeBytes = writeRecord(table, csvWriter, row);
                if (writeBytes == null) { //写失败
                    failedNumber += 1;
                } else {
                    successNumber += 1;
                    totalBytes += writeBytes;
                }
                if (maxSize > 0 && totalBytes > maxSize) {
                    break;
                }
                if (limit > 0) {
                    double percentage = (double) successNumber / limit;
                    pi.setFraction(percentage > 1 ? 1 : percentage);
                }
            }
            if (totalBytes != 0) {
                csvWriter.flush();
            }
        } finally {
            try {
                csvWriter.close();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        // As in the remote export, the file is already complete when this check throws.
        if (failedNumber > errorLimit) {//超过设置的错误值，显示错误信息
            throw new RuntimeException(
                StudioBundle.msg("odps.table.export.exception.errorLimit", failedNumber, errorLimit));
        }
        DataTransferResult result = new DataTransferResult();
        result.setSuccessNumber(successNumber);
        result.setFailedNumber(failedNumber);
        return result;
    }

    /** 将csv文件导入到本地表 */
    private DataTransferResult importLocalTable(LocalTable table, ProgressIndicator pi) throws IOException {
        long successNumber = 0;
        long failedNumber = 0;
        long finishedByteSize = 0;
        boolean columnHeaderSkipped = false;
        long fileLines = limit;

        CsvReader csvReader = new CsvReader(
            new BOMInputStream(new FileInputStream(filePath)),
            colSep, Charset.forName(fileCharset));
        csvReader.setSafetySwitch(false); //so large column
        // Built once and reused for every row write.
        PartitionSpec spec = partitionStr == null ? null : new PartitionSpec(partitionStr);
        try {
            while (csvReader.readRecord()) {
                if (finishedByteSize > maxSize) {
                    break;
                }
                if (pi.isCanceled()) {
                    throw new CommandCanceledException("User canceled!");
                }
                if (includeColumnHeader && !columnHeaderSkipped) {
                    columnHeaderSkipped = true;
                    continue;
                }

                /* 限制导入条数 */
                if (limit-- <= 0) {
                    break;
                }
                String[] values = csvReader.getValues();
                ArrayRecord oneRow = createRecord(table, values);
                if (null == oneRow) { //创建失败，继续下一行
                    failedNumber += 1;
                    if (failedNumber > errorLimit) {
                        break;
                    }
                } else {
                    // The record's values are copied back into a Vector in column order, the shape
                    // writeTableData takes.
                    table.writeTableData(spec, convertRecordToVector(table.getColumns(), oneRow));
                    successNumber += 1;
                    finishedByteSize += calculateTokenSize(values, fileCharset);
                    if (fileLines > 0) {
                        double percentage = (double) successNumber / fileLines;
                        pi.setFraction(percentage > 1 ? 1 : percentage);
                    }
                }
            }
        } finally {
            csvReader.close();
        }
        if (failedNumber > errorLimit) {
            throw new RuntimeException(StudioBundle.msg("odps.table.import.exception.errorLimit", errorLimit));
        }

        DataTransferResult result = new DataTransferResult();
        result.setSuccessNumber(successNumber);
        result.setFailedNumber(failedNumber);
        return result;
    }

    /**
     * Partitioned tables require a non-blank partition with exactly one key per partition column.
     * For example, a table partitioned by two columns given "ds=1" has 1 ≠ 2 and throws. A
     * partition that does not exist yet is created. For a non-partitioned table, the partition
     * string is ignored.
     */
    private UploadSession prepareSession(Odps odps, Table oTable, String partitionStr) throws TunnelException {
        TableTunnel tunnel = new TableTunnel(odps);
        if (StringUtil.isNotBlank(customTunnelEndPoint)) {
            tunnel.setEndpoint(customTunnelEndPoint);
        }
        UploadSession session = null;
        List<Column> partitionSchema = OdpsUtil.getPartitionedColumn(oTable);
        if (CollectionsUtil.isNotEmpty(partitionSchema)) {
            if (StringUtil.isBlank(partitionStr)) {
                throw new RuntimeException(
                    StudioBundle.msg("odps.table.import.exception.emptyPartition", oTable.getName()));
            }
            PartitionSpec partitionSpec = new PartitionSpec(partitionStr);
            if (partitionSpec.keys().size() != partitionSchema.size()) {
                throw new RuntimeException(
                    StudioBundle.msg("odps.table.import.exception.incorrectPartition", partitionSchema.size()));
            }
            // The partition is created before the upload session is opened, since the session is
            // bound to the partition spec.
            if (!OdpsUtil.isExistPartition(oTable, partitionStr)) {
                OdpsUtil.addPart(odps, oTable, partitionStr);
            }
            session = tunnel.createUploadSession(oTable.getProject(), oTable.getName(), partitionSpec);
        } else {
            session = tunnel.createUploadSession(oTable.getProject(), oTable.getName());
        }
        return session;
    }

    /**
     * 通过tunnel方式读实例的执行结果
     */
    public TunnelResult readInstanceResultByTunnel() throws TunnelException, IOException {
        assert projectName != null && instanceId != null :
            "Invalid TunnelIOSupport parameter! projectName and instanceId should't be null.";

        OdpsUtil.checkTunnelAvailable(odps, customTunnelEndPoint);

        // read data
        InstanceTunnel instanceTunnel = new InstanceTunnel(odps);
        TunnelRecordReader reader = null;
        try {
            // 设置超时
            setTunnelSessionTimeout(instanceTunnel);
            InstanceTunnel.DownloadSession downloadSession =
                instanceTunnel.createDownloadSession(projectName, instanceId);
            TableSchema schema = downloadSession.getSchema();
            long recordCount = downloadSession.getRecordCount();
            // 大于10000时只显示10000（原则）
            long readLimit = recordCount > 10000 ? 10000 : recordCount;
            // An empty result returns the schema with no rows and never opens a reader.
            if (readLimit == 0) {
                return new TunnelResult(new Vector<Vector>(), schema);
            }
            reader = downloadSession.openRecordReader(0, readLimit);

            // Whole megabytes, truncated. Above 50 MB the row budget shrinks in proportion: 10000
            // rows totalling 200 MB give (50 / 200) × 10000 = 2500 rows.
            long readerSizeMB = reader.getTotalBytes() / 1024 / 1024;
            long recordLimit = readerSizeMB <= 50L ? readLimit : (long) ((50d / readerSizeMB) * readLimit);

            List<Column> columnsType = schema.getColumns();
            Vector<Vector> data = new Vector<Vector>();
            Record r = null;
            // recordLimit counts down the rows still allowed, on top of the reader's own
            // readLimit.
            while ((r = reader.read()) != null && recordLimit-- > 0) {
                Vector rowData = new Vector();
                for (int i = 0; i < columnsType.size(); i++) {//read specific column in one row
                    rowData.add(transRecordItemToReadableObject((ArrayRecord) r, columnsType.get(i), i));
                }
                data.add(rowData);
            }

            return new TunnelResult(data, schema);
        } finally {
            if (null != reader) {
                IOUtils.closeQuietly(reader);
            }
        }
    }

    /**
     * Reaches the tunnel's private config field by reflection and sets the socket timeouts in
     * seconds. Any failure, such as a missing field, is logged and the tunnel keeps its defaults,
     * so the read still goes ahead.
     */
    private void setTunnelSessionTimeout(InstanceTunnel instanceTunnel) {
        try {
            Field field = InstanceTunnel.class.getDeclaredField("config");
            field.setAccessible(true);
            Object config = field.get(instanceTunnel);
            if (config instanceof GeneralConfiguration) {
                GeneralConfiguration generalConfiguration = (GeneralConfiguration) config;
                generalConfiguration.setSocketConnectTimeout(TUNNEL_SESSION_CONN_TIMEOUT_S);
                generalConfiguration.setSocketTimeout(TUNNEL_SESSION_READ_TIMEOUT_S);
            }
        } catch (Throwable e) {
            StudioManager.getInstance().getStudioLogger().error(DataTransferHelper.class, "get tunnel config failed", e);
        }
    }

    /**
     * Cancellation is checked before each read and ends the loop quietly, returning the rows read
     * so far rather than throwing as the exports do.
     */
    public Vector<Vector> readDataSetFromTableWithTypeInfo(ProgressIndicator pi) throws TunnelException, IOException {
        OdpsUtil.checkTunnelAvailable(odps, customTunnelEndPoint);

        DownloadSession session = prepareDownloadSession(odps, table, partitionStr);

        TunnelRecordReader reader = session.openRecordReader(0, limit);
        Record r = null;
        Vector<Vector> data = new Vector<Vector>();
        // The table schema gives each column's type, so values are converted by declared type in
        // column order.
        List<Column> columnsType = table.getSchema().getColumns();
        try {
            while (!pi.isCanceled() && (r = reader.read()) != null) {
                pi.increaseProcessNum("read record");
                Vector rowData = new Vector();
                for (int i = 0; i < columnsType.size(); i++) {//read specific column in one row
                    rowData.add(transRecordItemToReadableObject((ArrayRecord) r, columnsType.get(i), i));
                }
                data.add(rowData);
            }

            return data;
        } finally {
            IOUtils.closeQuietly(reader);
        }
    }

    /**
     * Same read as the method above, but every value is rendered as a string and there is no
     * progress or cancellation handling.
     */
    public Vector<Vector> readDataSetFromTable() throws TunnelException, IOException {
        OdpsUtil.checkTunnelAvailable(odps, customTunnelEndPoint);

        DownloadSession session = prepareDownloadSession(odps, table, partitionStr);

        TunnelRecordReader reader = session.openRecordReader(0, limit);
        Record r = null;
        Vector<Vector> data = new Vector<Vector>();
        List<Column> columnsType = table.getSchema().getColumns();
        try {
            while ((r = reader.read()) != null) {
                Vector rowData = new Vector();
                for (int i = 0; i < columnsType.size(); i++) {//read specific column in one row
                    rowData.add(transRecordItemToString((ArrayRecord) r, columnsType.get(i), i));
                }
                data.add(rowData);
            }

            return data;
        } finally {
            IOUtils.closeQuietly(reader);
        }
    }

    /**
     * Partitioned tables need a non-blank partition that already exists; nothing is created, and
     * the key count is not checked here. Non-partitioned tables reject any non-blank partition
     * string.
     */
    private DownloadSession prepareDownloadSession(Odps odps, Table oTable, String partitionStr) throws TunnelException {
        TableTunnel tunnel = new TableTunnel(odps);
        if (StringUtil.isNotBlank(customTunnelEndPoint)) {
            tunnel.setEndpoint(customTunnelEndPoint);
        }
        DownloadSession session = null;
        List<Column> partitionSchema = OdpsUtil.getPartitionedColumn(oTable);

        //partition table
        if (CollectionsUtil.isNotEmpty(partitionSchema)) {
            if (!StringUtil.isNotBlank(partitionStr)) {
                throw new RuntimeException(
                    StudioBundle.msg("odps.table.export.exception.emptyPartition", oTable.getName()));
            }
            PartitionSpec partitionSpec = new PartitionSpec(partitionStr);
            if (!OdpsUtil.isExistPartition(oTable, partitionStr)) {
                throw new RuntimeException(
                    StudioBundle.msg("odps.table.export.exception.partitionNotExist", partitionStr));
            }

            session = tunnel.createDownloadSession(oTable.getProject(), oTable.getName(), partitionSpec);
        } else {//non-partition table
            if (StringUtil.isNotBlank(partitionStr)) {
                throw new RuntimeException(StudioBundle.msg(
                    "odps.table.export.exception.incorrectPartition",
                    oTable.getName(), partitionStr));
            }
            session = tunnel.createDownloadSession(oTable.getProject(), oTable.getName());
        }
        return session;
    }

    /**
     * Uses the remote table's schema. A token count that differs from the column count, or any
     * conversion error, logs a message with the file, row number and tokens, appends it to
     * detailMsgHolder and returns null so the caller counts a failure.
     */
    private Record createRecord(UploadSession session, String[] tokens, String filePath, long rowNumber) {
        TableSchema schema = table.getSchema();
        int columnCount = schema.getColumns().size();
        if (tokens.length != columnCount) {
            String errMsg = StudioBundle.msg("odps.table.import.exception.incorrectLength",
                                          columnCount, tokens.length);
            errMsg = StudioBundle.msg("odps.table.import.exception.create.record.failed", filePath, rowNumber,
                                   Arrays.asList(tokens), errMsg);
            detailMsgHolder.append("\n" + errMsg);
            StudioManager.getInstance().getStudioLogger().warn(DataTransferHelper.class, errMsg);
            return null;
        }
        // Declared outside the try so the catch can report the column that failed. If newRecord
        // itself throws, it is still 0.
        int col = 0;
        try {
            ArrayRecord arrayRecord = (ArrayRecord) session.newRecord();
            for (col = 0; col < columnCount; col++) {
                String colValue = tokens[col];
                tranStringToRecordItem(arrayRecord, colValue, col, schema.getColumn(col));
            }
            return arrayRecord;
        } catch (Exception ex) {
            String errMsg = StudioBundle.msg(
                "odps.table.import.exception.incorrectFormat",
                col, tokens[col], schema.getColumn(col).getType());
            errMsg = StudioBundle.msg("odps.table.import.exception.create.record.failed",
                                   filePath, rowNumber, Arrays.asList(tokens), errMsg);
            detailMsgHolder.append("\n" + errMsg);
            StudioManager.getInstance().getStudioLogger().warn(DataTransferHelper.class, errMsg, ex);
            return null;
        }
    }

    /**
     * Column names are written in schema order, one CSV record.
     */
    private void writeHeader(List<Column> columns, CsvWriter csvWriter) throws IOException {
        int columnCount = columns.size();
        String[] header = new String[columnCount];
        for (int col = 0; col < columnCount; col++) {
            header[col] = columns.get(col).getName();
        }
        csvWriter.writeRecord(header);
    }

    /**
     * The size is the sum of each value's getBytes() length in the platform default charset, plus
     * 1 per separator. For example, values "ab" and "c" give 2 + 1 + 1 = 4 bytes. Quoting and line
     * breaks are not counted.
     */
    private Long writeRecord(CsvWriter csvWriter, Record getRecord) {
        TableSchema schema = table.getSchema();
        int columnCount = schema.getColumns().size();
        String[] oneRecord = new String[columnCount];
        long totalBytes = 0;
        int col = 0;
        try {
            for (col = 0; col < columnCount; col++) {
                Column column = schema.getColumn(col);
                oneRecord[col] = transRecordItemToString((ArrayRecord) getRecord, column, col);
                if (oneRecord[col] != null) {
                    totalBytes += oneRecord[col].getBytes().length;
                }
                if (col != columnCount - 1) {
                    totalBytes += 1; //加上分隔符的大小
                }
            }
            csvWriter.writeRecord(oneRecord);
            return totalBytes;
        } catch (Exception e) {
            String errMsg = StudioBundle.msg("odps.table.export.exception.incorrectFormat",
                                          col, getRecord.get(col).toString(), schema.getColumn(col).getType());
            errMsg = StudioBundle.msg("odps.table.export.exception.failed",
                                   table.getName(), errMsg);
            detailMsgHolder.append("\n" + errMsg);
            StudioManager.getInstance().getStudioLogger().warn(DataTransferHelper.class, errMsg, e);
            return null;
        }
    }

    //write localTable to csv file
    private Long writeRecord(LocalTable table, CsvWriter csvWriter, Vector row) {
        List<Column> columns = table.getColumns();
        int columnCount = columns.size();
        String[] oneRecord = new String[columnCount];
        long totalBytes = 0;
        int col = 0;
        try {
            for (col = 0; col < columnCount; col++) {
                oneRecord[col] = TypeConvertUtils.toString(row.get(col), columns.get(col).getTypeInfo());
                if (oneRecord[col] != null) {
                    totalBytes += oneRecord[col].getBytes().length;
                }
                if (col != columnCount - 1) {
                    totalBytes += 1; //加上分隔符的大小
                }
            }
            csvWriter.writeRecord(oneRecord);
            return totalBytes;
        } catch (Exception e) {
            String errMsg = StudioBundle.msg("odps.table.export.exception.incorrectFormat",
                                          col, row.get(col).toString(), columns.get(col).getType());
            errMsg = StudioBundle.msg("odps.table.export.exception.failed", table.getName(), errMsg);
            StudioManager.getInstance().getStudioLogger().warn(DataTransferHelper.class, errMsg, e);
            return null;
        }
    }

    /**
     * Builds a standalone ArrayRecord from the local table's columns rather than from a session. A
     * token count mismatch or a conversion error logs a warning and returns null.
     */
    private ArrayRecord createRecord(LocalTable table, String[] tokens) {
        int columnCount = table.getColumns().size();
        if (tokens.length != columnCount) {
            String errMsg = StudioBundle.msg("odps.table.import.exception.incorrectLength", columnCount,
                                          tokens.length);
            StudioManager.getInstance().getStudioLogger().warn(DataTransferHelper.class, errMsg);
            return null;
        }
        try {
            ArrayRecord record = new ArrayRecord((Column[]) table.getColumns().toArray(new Column[] {}));
            for (int col = 0; col < columnCount; col++) {
                final String value = tokens[col];
                tranStringToRecordItem(record, value, col, table.getColumns().get(col));
            }
            return record;
        } catch (Exception e) {
            StudioManager.getInstance().getStudioLogger().warn(DataTransferHelper.class, "local run createRecord error:", e);
        }
        return null;
    }

    private Object transRecordItemToReadableObject(ArrayRecord record, Column column, int index) {
        // Converts to a Java object typed by the column's TypeInfo, for display.
        return TypeConvertUtils.transOdpsToJava(record.get(index), column.getTypeInfo());
    }

    private String transRecordItemToString(ArrayRecord record, Column column, int index) {
        // Renders the value as text through the same converter the CSV export uses.
        return TypeConvertUtils.toString(record.get(index), column.getTypeInfo());
    }

    private void tranStringToRecordItem(ArrayRecord record, String token, int index, Column column) {
        // Parses the token by the column's TypeInfo. A parse exception propagates to the
        // createRecord callers, which turn it into a null record.
        Object value = TypeConvertUtils.fromString(column.getTypeInfo(), token, false);
        record.set(index, value);
    }

    /**
     * Sums each token's encoded length in the file's charset, with no separators counted. In
     * UTF-8, for example, a single CJK character counts as 3 bytes.
     */
    private long calculateTokenSize(String[] tokens, String charset) {
        long size = 0;
        for (String token : tokens) {
            size += token.getBytes(Charset.forName(charset)).length;
        }
        return size;
    }

    //convert ArrayRecord to Vector
    private Vector convertRecordToVector(List<Column> columns, ArrayRecord record) {
        // Only the first columns.size() values of the record are copied.
        Vector rowData = new Vector();
        for (int i = 0; i < columns.size(); i++) {//read specific column in one row
            rowData.add(record.get(i));
        }
        return rowData;
    }

    private void setProgressPercentage(ProgressIndicator indicator, double percentage) {
        // Clamped to 1 because more rows can arrive than the limit used as the denominator.
        if (percentage > 1) {
            percentage = 1;
        }
        indicator.setFraction(percentage);
    }

    public String getFilePath() {
        return filePath;
    }
}
