package com.aliyun.odps.mma.task;

import com.aliyun.odps.mma.config.DstOdpsConfig;
import com.aliyun.odps.mma.config.SourceConfig;
import com.aliyun.odps.mma.constant.SourceType;
import com.aliyun.odps.mma.constant.TaskStatus;
import com.aliyun.odps.mma.meta.HiveMetaLoader;
import com.aliyun.odps.mma.meta.MetaLoader;
import com.aliyun.odps.mma.meta.schema.SchemaUtils;
import com.aliyun.odps.mma.model.TaskLog;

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
 * writes the destination's table definition to the task log, then reads the table's rows (only the
 * given partitions, if any) from the source. stop() ends it at the next row.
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

    private transient Long sourceId;
    private transient SourceType sourceType;
    private transient SourceConfig sourceConfig;
    private transient DstOdpsConfig dstOdpsConfig;
    private transient TaskStatusUpdaterInter statusUpdater;
    private transient SchemaUtils schemaUtils;
    private transient volatile boolean stopped;
    private transient volatile Thread worker;

    public boolean hasPartitionsToMigrate() {
        return Objects.nonNull(partitions) && !partitions.isEmpty();
    }

    public void stop() {
        stopped = true;
        Thread t = worker;
        if (Objects.nonNull(t)) {
            t.interrupt();
        }
    }

    @Override
    public void run() {
        if (stopped) {
            statusUpdater.updateStatus(this, TaskStatus.CANCELED);
            return;
        }
        worker = Thread.currentThread();
        try {
            statusUpdater.setStart(this);
            statusUpdater.updateStatus(this, TaskStatus.SCHEMA_DOING);
            MetaLoader.TableMeta meta = schemaUtils.getTableMeta(sourceType, sourceConfig, dbName, tableName);
            String ddl = schemaUtils.toOdpsDdl(meta,
                    Objects.isNull(odpsProjectName) ? dbName : odpsProjectName,
                    Objects.isNull(odpsTableName) ? tableName : odpsTableName);
            statusUpdater.log(this, new TaskLog("create table", TaskStatus.SCHEMA_DOING, ddl));

            statusUpdater.updateStatus(this, TaskStatus.DATA_DOING);
            long rows = readRows();
            statusUpdater.log(this, new TaskLog("read data", TaskStatus.DATA_DOING, rows + " rows read from source"));
            statusUpdater.updateStatus(this, TaskStatus.DONE);
        } catch (Exception e) {
            if (stopped) {
                statusUpdater.updateStatus(this, TaskStatus.CANCELED);
            } else {
                statusUpdater.log(this, new TaskLog("run", TaskStatus.FAILED, String.valueOf(e.getMessage())));
                statusUpdater.updateStatus(this, TaskStatus.FAILED);
            }
        } finally {
            worker = null;
        }
    }

    private long readRows() throws Exception {
        try (Connection conn = HiveMetaLoader.connect(sourceConfig)) {
            String q = conn.getMetaData().getIdentifierQuoteString().trim();
            StringBuilder sql = new StringBuilder(String.format("SELECT * FROM %s%s%s.%s%s%s", q, dbName, q, q, tableName, q));
            List<String> values = new ArrayList<>();
            List<String> specs = new ArrayList<>();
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
                st.setFetchSize(1000);
                long rows = 0;
                try (ResultSet rs = st.executeQuery()) {
                    while (rs.next()) {
                        if (stopped) {
                            throw new InterruptedException("task stopped");
                        }
                        rows++;
                    }
                }
                return rows;
            }
        }
    }
}
