/*
 * Runs a table migration as one pass. run() records the worker thread and reports the start. It
 * then builds a DDL from the source schema through schemaUtils and runs it on the destination.
 * Next copyRows streams the JDBC rows into tunnel block 0, and run() commits that block before
 * reporting DONE. Any exception ends as CANCELED if stopped was set, else as FAILED with a log
 * entry. The configs, statusUpdater and schemaUtils must all be set before run(). The stopped and
 * worker fields are the only state shared with the thread that calls stop().
 */
package com.aliyun.odps.mma.task;

import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.account.AliyunAccount;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.data.RecordWriter;
import com.aliyun.odps.mma.config.DstOdpsConfig;
import com.aliyun.odps.mma.config.SourceConfig;
import com.aliyun.odps.mma.constant.SourceType;
import com.aliyun.odps.mma.constant.TaskStatus;
import com.aliyun.odps.mma.meta.HiveMetaLoader;
import com.aliyun.odps.mma.meta.MetaLoader;
import com.aliyun.odps.mma.meta.schema.SchemaUtils;
import com.aliyun.odps.mma.model.TaskLog;
import com.aliyun.odps.task.SQLTask;
import com.aliyun.odps.tunnel.TableTunnel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

/**
 * One migration task of one source table, filled by Gson from the server's START_TASK answer; the
 * agent attaches the configs and helpers before it runs. It reads the source table's schema and
 * creates the destination table in the destination project (odpsProjectName/odpsTableName, else the
 * source's names), then uploads the table's rows (only the given partitions, if any) through the
 * tunnel and commits them. stop() ends it at the next row, before the commit.
 */
@Getter
@Setter
public class Task implements Runnable {
    private Long id;
    private Long jobId;
    private String dbName;
    private String tableName;
    private String odpsProjectName;
    private String odpsTableName;
    /**
     * Partition specs to migrate, e.g. "p1=a/p2=b"; empty for the whole table.
     */
    private List<String> partitions = new ArrayList<>();
    private TaskStatus status;

    /**
     * Transient, so Gson neither fills nor writes these; the agent sets them on the task after
     * parsing it.
     */
    private transient Long sourceId;
    private transient SourceType sourceType;
    private transient SourceConfig sourceConfig;
    private transient DstOdpsConfig dstOdpsConfig;
    private transient TaskStatusUpdaterInter statusUpdater;
    private transient SchemaUtils schemaUtils;
    /**
     * Both are volatile because stop() writes them on one thread and the worker thread reads them.
     */
    private transient volatile boolean stopped;
    private transient volatile Thread worker;

    /**
     * A null list and an empty list both mean the whole table is copied.
     */
    public boolean hasPartitionsToMigrate() {
        return Objects.nonNull(partitions) && !partitions.isEmpty();
    }

    /**
     * The flag is set before the interrupt, so when the interrupt makes a blocking call throw, the
     * catch in run() already sees stopped and reports CANCELED rather than FAILED. worker is read
     * once into t, so the finally in run() clearing it cannot slip in between the null check and
     * the interrupt.
     */
    public void stop() {
        stopped = true;
        Thread t = worker;
        if (Objects.nonNull(t)) {
            t.interrupt();
        }
    }

    @Override
    public void run() {
        // A task stopped before it starts goes straight to CANCELED, without setStart or any other
        // status.
        if (stopped) {
            statusUpdater.updateStatus(this, TaskStatus.CANCELED);
            return;
        }
        // This is recorded so that stop() can interrupt a blocking SQL, tunnel or JDBC call.
        worker = Thread.currentThread();
        try {
            statusUpdater.setStart(this);
            statusUpdater.updateStatus(this, TaskStatus.SCHEMA_DOING);
            MetaLoader.TableMeta meta = schemaUtils.getTableMeta(sourceType, sourceConfig, dbName, tableName);
            // Null destination names fall back to the source names, so SALES.ORDERS becomes
            // project SALES, table ORDERS.
            String dstProject = Objects.isNull(odpsProjectName) ? dbName : odpsProjectName;
            String dstTable = Objects.isNull(odpsTableName) ? tableName : odpsTableName;
            String ddl = schemaUtils.toOdpsDdl(meta, dstProject, dstTable);
            Odps odps = new Odps(new AliyunAccount(dstOdpsConfig.getConfig(DstOdpsConfig.MC_AUTH_ACCESS_ID),
                    dstOdpsConfig.getConfig(DstOdpsConfig.MC_AUTH_ACCESS_KEY)));
            odps.setEndpoint(dstOdpsConfig.getMcEndpoint());
            odps.setDefaultProject(dstProject);
            // This blocks until the DDL finishes, because the upload session below needs the table
            // to exist.
            SQLTask.run(odps, ddl).waitForSuccess();
            statusUpdater.log(this, new TaskLog("create table", TaskStatus.SCHEMA_DOING, ddl));

            statusUpdater.updateStatus(this, TaskStatus.DATA_DOING);
            TableTunnel tunnel = new TableTunnel(odps);
            // The tunnel endpoint is overridden only when one is configured.
            if (Objects.nonNull(dstOdpsConfig.getConfig(DstOdpsConfig.MC_TUNNEL_ENDPOINT))) {
                tunnel.setEndpoint(dstOdpsConfig.getConfig(DstOdpsConfig.MC_TUNNEL_ENDPOINT));
            }
            TableTunnel.UploadSession upload = tunnel.createUploadSession(dstProject, dstTable);
            long rows = copyRows(upload);
            // Block 0 is the only block that copyRows writes. A stop during the copy throws before
            // this point, so those rows are never committed.
            upload.commit(new Long[]{0L});
            statusUpdater.log(this, new TaskLog("copy data", TaskStatus.DATA_DOING, rows + " rows copied from source"));
            statusUpdater.updateStatus(this, TaskStatus.DONE);
        } catch (Exception e) {
            // The decision rests on the flag, not on the exception type: any failure after stop()
            // counts as a cancel.
            if (stopped) {
                statusUpdater.updateStatus(this, TaskStatus.CANCELED);
            } else {
                // String.valueOf turns a null exception message into the text "null" instead of
                // failing.
                statusUpdater.log(this, new TaskLog("run", TaskStatus.FAILED, String.valueOf(e.getMessage())));
                statusUpdater.updateStatus(this, TaskStatus.FAILED);
            }
        } finally {
            // Cleared so that a later stop() does not interrupt this thread once it is running
            // other work.
            worker = null;
        }
    }

    /**
     * Selects the source table, filtered by the task's partitions, writes each row into block 0,
     * and returns how many rows it wrote.
     */
    private long copyRows(TableTunnel.UploadSession upload) throws Exception {
        try (Connection conn = HiveMetaLoader.connect(sourceConfig)) {
            // Trimmed because JDBC returns a single space when the driver does not quote
            // identifiers, which then becomes no quoting at all.
            String q = conn.getMetaData().getIdentifierQuoteString().trim();
            // With the quote ` this gives SELECT * FROM `SALES`.`ORDERS`.
            StringBuilder sql = new StringBuilder(String.format("SELECT * FROM %s%s%s.%s%s%s", q, dbName, q, q, tableName, q));
            List<String> values = new ArrayList<>();
            List<String> specs = new ArrayList<>();
            // Each spec becomes an AND of "column = ?" terms, and the specs are joined with OR.
            // For example, ["DS=1","DS=3"] gives WHERE (`DS` = ?) OR (`DS` = ?) with the values
            // "1" and "3" bound in that order. Splitting with a limit of 2 lets a value contain
            // "="; a part with no "=" throws and the task fails.
            for (String partition : hasPartitionsToMigrate() ? partitions : List.<String>of()) {
                List<String> conds = new ArrayList<>();
                for (String kv : partition.split("/")) {
                    String[] pair = kv.split("=", 2);
                    conds.add(String.format("%s%s%s = ?", q, pair[0], q));
                    values.add(pair[1]);
                }
                specs.add("(" + String.join(" AND ", conds) + ")");
            }
            if (!specs.isEmpty()) {
                sql.append(" WHERE ").append(String.join(" OR ", specs));
            }
            try (PreparedStatement st = conn.prepareStatement(sql.toString())) {
                for (int i = 0; i < values.size(); i++) {
                    st.setString(i + 1, values.get(i));
                }
                // Asks the driver to fetch 1000 rows at a time instead of loading the whole
                // result.
                st.setFetchSize(1000);
                long rows = 0;
                try (ResultSet rs = st.executeQuery(); RecordWriter writer = upload.openRecordWriter(0)) {
                    while (rs.next()) {
                        // Checked on every row; the throw skips the commit, and run() then reports
                        // CANCELED.
                        if (stopped) {
                            throw new InterruptedException("task stopped");
                        }
                        Record record = upload.newRecord();
                        // Columns are matched by position: destination column i takes JDBC column
                        // i+1, which relies on the DDL keeping the source column order.
                        for (int i = 0; i < record.getColumnCount(); i++) {
                            Object value = rs.getObject(i + 1);
                            // source types without a counterpart are migrated as STRING
                            boolean text = record.getColumns()[i].getType() == OdpsType.STRING;
                            // STRING columns take the value's text, while null stays null; for
                            // example a NULL note is written as null.
                            record.set(i, text && Objects.nonNull(value) ? value.toString() : value);
                        }
                        writer.write(record);
                        rows++;
                    }
                }
                return rows;
            }
        }
    }
}
