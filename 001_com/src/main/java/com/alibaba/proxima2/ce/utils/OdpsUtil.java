/*
 * Runs the pipeline's table work on ODPS through one client taken from the MapReduce session
 * state. This covers creating, filling and dropping temporary tables, moving records through the
 * table tunnel, running SQL instances and checking table schemas. A table name may be
 * "project.table" or a plain table; getRealProject and getRealTable split it and fall back to the
 * client's default project. SQL goes through processDmlSql, which returns a result set, or
 * processDdlSql, which returns nothing; both attach the biz_id hint and the configured priority.
 * Counts try the tunnel first and fall back to a count(1) query, and dropTable deletes only names
 * containing "_tmp_".
 */
package com.alibaba.proxima2.ce.utils;

import com.alibaba.proxima2.ce.common.CenterMatrix;
import com.alibaba.proxima2.ce.common.Constants;
import com.alibaba.proxima2.ce.common.PipelineContext;
import com.alibaba.proxima2.ce.common.ProximaCEException;
import com.aliyun.odps.Column;
import com.aliyun.odps.Instance;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.Table;
import com.aliyun.odps.TableResource;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.Tables;
import com.aliyun.odps.data.ArrayRecord;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.data.RecordReader;
import com.aliyun.odps.data.RecordWriter;
import com.aliyun.odps.data.ResultSet;
import com.aliyun.odps.mapred.Job;
import com.aliyun.odps.mapred.conf.SessionState;
import com.aliyun.odps.task.SQLTask;
import com.aliyun.odps.tunnel.TableTunnel;
import com.aliyun.odps.tunnel.TunnelException;
import com.aliyun.odps.type.TypeInfoFactory;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.alibaba.proxima2.ce.common.ErrorCode.ODPS_RUNNING_ERROR;
import static com.alibaba.proxima2.ce.common.ErrorCode.PARAMETER_FORMAT_ERROR;
import static com.alibaba.proxima2.ce.common.ErrorCode.PARAMETER_MISSED;

/**
 * Each instance reads its settings once in the constructor, and every instance method shares the
 * same odps client and default project.
 */
public class OdpsUtil {
    private static final Logger log = LoggerFactory.getLogger(OdpsUtil.class);
    /**
     * Default project of the session client; used when a table name has no project prefix, as the
     * project of every SQL instance, and for every table created here.
     */
    private String project;
    /**
     * Taken from the session state when the object is built, so construction needs an active
     * session; getTableTunnel still checks it for null before use.
     */
    private Odps odps = SessionState.get().getOdps();
    /**
     * Empty when no ownerId was given; the SQL helpers add the biz_id hint only when this is
     * non-empty.
     */
    private String bizId;
    /**
     * Empty means the tunnel keeps the endpoint it derives from the client; any other value
     * overrides it.
     */
    private String tunnelEndpoint;
    /**
     * Stays -1 when the parameter is absent; only a value above 0 selects the named, prioritised
     * SQLTask.run overload.
     */
    private int taskPriority;

    //logview失效时间
    public static final long LOGVIEW_EXPIRES_TIME = 24;

    //临时表生命周期
    public static final long LIFE_CYCLE = 14;

    /**
     * All three keys are optional and a missing key becomes a default. A taskPriority that is
     * present but not numeric makes Integer.parseInt throw NumberFormatException. For example,
     * {"ownerId": "u1"} gives a dated bizId, an empty tunnelEndpoint and taskPriority -1.
     */
    public OdpsUtil(Map<String, String> odpsParams) {
        project = odps.getDefaultProject();
        String ownerId = odpsParams.get("ownerId");
        bizId = generateBizId(null == ownerId ? "" : ownerId);
        String tunnelEndpoint = odpsParams.get("tunnelEndpoint");
        this.tunnelEndpoint = null == tunnelEndpoint ? "" : tunnelEndpoint;
        String taskPriority = odpsParams.get("taskPriority");
        this.taskPriority = Integer.parseInt(null == taskPriority ? "-1" : taskPriority);
    }

    /**
     * A null or empty owner returns "" so that no hint is attached. Otherwise the owner, two fixed
     * tags and today's local date as yyyyMMdd are joined with "^", so owner "u1" gives
     * "u1^proxima_ce^...^yyyyMMdd". The method is static so setCommonJobConf can build the same
     * value for MapReduce jobs.
     */
    public static String generateBizId(String ownerId) {
        if (null == ownerId || ownerId.isEmpty()) {
            return "";
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        String bizDate = dateFormat.format(new Date());
        return String.join("^", ownerId, "proxima_ce", "idxxxxx", bizDate);
    }

    /**
     * Builds a fresh tunnel on every call, so callers never share tunnel state; a null client is
     * reported as ODPS_RUNNING_ERROR instead of a NullPointerException.
     */
    private TableTunnel getTableTunnel() throws ProximaCEException {
        if (null != odps) {
            if (tunnelEndpoint.isEmpty()) {
                return new TableTunnel(odps);
            } else {
                TableTunnel t = new TableTunnel(odps);
                t.setEndpoint(tunnelEndpoint);
                return t;
            }
        } else {
            throw new ProximaCEException(ODPS_RUNNING_ERROR, "getTableTunnel error , odps client is null.");
        }
    }

    /**
     * Splits on a literal dot, and only exactly two parts count as qualified: "p1.t1" gives "p1".
     * Both "t1" and "a.b.c" fall back to the default project.
     */
    private String getRealProject(String tableName) {
        String[] subStrings = tableName.split("\\.");
        if (2 == subStrings.length) {
            return subStrings[0];
        } else {
            return project;
        }
    }

    /**
     * Mirrors getRealProject: "p1.t1" gives "t1", while "t1" and "a.b.c" are returned unchanged.
     */
    private String getRealTable(String tableName) {
        String[] subStrings = tableName.split("\\.");
        if (2 == subStrings.length) {
            return subStrings[1];
        } else {
            return tableName;
        }
    }

    /**
     * Compares the resolved project and table separately, so "t1" and "p.t1" match when p is the
     * client's default project.
     */
    public boolean isSameTable(String docTable, String queryTable) {
        String docProject = getRealProject(docTable);
        String queryProject = getRealProject(queryTable);

        String docName = getRealTable(docTable);
        String queryName = getRealTable(queryTable);

        return docProject.equals(queryProject) && docName.equals(queryName);
    }

    /**
     * Copies about sampleNum records, picked at random, from one partition (or the whole table)
     * into outTable, reading the source once in order and always returning 0. Record i is kept
     * when a random number modulo the records still unread falls below the number still needed.
     * The upload session opens outTable under the input table's project.
     */
    public int sampleTable(String inTable, String partition, String outTable, long sampleNum) throws ProximaCEException {
        try {
            String realProject = getRealProject(inTable);
            String realInTable = getRealTable(inTable);
            String realOutTable = getRealTable(outTable);

            TableTunnel tableTunnel = getTableTunnel();
            TableTunnel.DownloadSession downloadSession;
            // A non-null partition is turned into the spec "pt=<partition>" by getPartitionSpec;
            // null downloads the unpartitioned table.
            if (null != partition) {
                downloadSession = tableTunnel.createDownloadSession(
                        realProject, realInTable, getPartitionSpec(partition));
            } else {
                downloadSession = tableTunnel.createDownloadSession(realProject, realInTable);
            }

            long count = downloadSession.getRecordCount();
            // One reader covers every record from index 0, and the loop below only ever moves
            // forward through it.
            RecordReader recordReader = downloadSession.openRecordReader(0, count);

            // Reused buffer for records whose pk is not written as is; its two string columns
            // match the pk/vector layout that createDocSampleTable creates.
            Record outputRecord = new ArrayRecord(new Column[]{
                    new Column("pk", OdpsType.STRING),
                    new Column("vector", OdpsType.STRING)
            });

            // Built lazily from the first selected record and then reused for every later one.
            PkUtil pkUtil = null;
            TableTunnel.UploadSession uploadSession = tableTunnel.createUploadSession(realProject, realOutTable);
            // Everything is written to block 0, which is the only block listed in the commit
            // below.
            RecordWriter recordWriter = uploadSession.openRecordWriter(0);
            Random random = new Random();

            // Clamping makes every record kept when fewer than sampleNum exist; for example 5
            // records and sampleNum 8 gives 5 rows.
            if (sampleNum > count) {
                sampleNum = count;
            }
            // The loop ends as soon as enough records are chosen, so the rest of the source is
            // never read.
            for (long i = 0; sampleNum > 0 && i < count; ++i) {
                // Bounded draw in [0, 1e9); only its remainder modulo the unread count matters in
                // the test below.
                int randomValue = random.nextInt(1_000_000_000);
                Record record = recordReader.read();
                // With count 10 and sampleNum 3, the first record is kept when the remainder
                // modulo 10 is 0, 1 or 2. Once sampleNum drops to 0 nothing more passes, and when
                // the records left equal the ones needed, every remainder passes.
                if (randomValue % (count - i) < sampleNum) {
                    if (null == pkUtil) {
                        pkUtil = new PkUtil(record);
                    }
                    // When isPkString is true the source record is written directly; otherwise pk
                    // goes through getPkAsString and only pk and vector are copied into the
                    // buffer.
                    if (pkUtil.isPkString()) {
                        recordWriter.write(record);
                    } else {
                        outputRecord.set("pk", pkUtil.getPkAsString(record));
                        outputRecord.set("vector", record.getString("vector"));
                        recordWriter.write(outputRecord);
                    }
                    sampleNum--;
                }
            }
            // The writer must be closed before commit so block 0 is complete; the commit makes the
            // rows visible in outTable.
            recordReader.close();
            recordWriter.close();
            uploadSession.commit(new Long[]{0L});
            return 0;
        } catch (TunnelException | IOException e) {
            e.printStackTrace();
            throw new ProximaCEException(ODPS_RUNNING_ERROR,
                    String.format("采样表 %s 表异常.", inTable));
        }
    }

    /**
     * The table gets a random "_tmp_" name in the default project, with string columns pk and
     * vector and no partition, and the caller gets that name back.
     */
    public String createDocSampleTable(String docTableName) throws ProximaCEException {
        String realTableName = getRealTable(docTableName);
        String docSampleTable = generateTmpTableName(realTableName, "doc_sample");
        createTableNoPt(docSampleTable,
                new Column("pk", OdpsType.STRING),
                new Column("vector", OdpsType.STRING)
        );
        return docSampleTable;
    }


    /**
     * The name comes from getCenterMatrixTableName and does not vary, so a table left from an
     * earlier run with the same doc table and partition is dropped before it is created again.
     */
    public String createDocCenterTable(String docTableName, String partition) throws ProximaCEException {
        String docCenterTable = getCenterMatrixTableName(docTableName, partition);
        try {
            Tables tables = odps.tables();
            // exists and delete resolve the name against the client's default project.
            if (tables.exists(docCenterTable)) {
                log.info("center table: {} exists, drop it first.", docCenterTable);
                log.info("drop table {} start ...", docCenterTable);
                tables.delete(docCenterTable);
                log.info("drop table {} end ...", docCenterTable);
            }
        } catch (OdpsException e) {
            e.printStackTrace();
            throw new ProximaCEException(ODPS_RUNNING_ERROR,
                    String.format("创建初始中心点 %s 表异常.", docCenterTable));
        }

        // Recreated with the same pk/vector string layout used by the sample tables, so
        // dumpCenterMatrix can write into it.
        createTableNoPt(docCenterTable,
                new Column("pk", OdpsType.STRING),
                new Column("vector", OdpsType.STRING)
        );
        return docCenterTable;
    }

    /**
     * Writes each center as one row: the long id becomes a decimal string pk and the center string
     * goes into vector. getIds and getCenters must hold at least getCenterNum entries each.
     */
    public void dumpCenterMatrix(CenterMatrix matrix, String outTable) throws ProximaCEException {
        try {
            String realProject = getRealProject(outTable);
            String realOutTable = getRealTable(outTable);

            TableTunnel tableTunnel = getTableTunnel();
            TableTunnel.UploadSession uploadSession = tableTunnel.createUploadSession(realProject, realOutTable);
            RecordWriter recordWriter = uploadSession.openRecordWriter(0);

            // One record object is reused, since both fields are overwritten before every write.
            Record record = uploadSession.newRecord();
            for (int i = 0; i < matrix.getCenterNum(); ++i) {
                long pk = matrix.getIds().get(i);
                String vector = matrix.getCenters().get(i);
                record.setString("pk", String.valueOf(pk));
                record.setString("vector", vector);
                recordWriter.write(record);
            }
            // As in sampleTable, the writer is closed first and block 0 is the only block
            // committed.
            recordWriter.close();
            uploadSession.commit(new Long[]{0L});
        } catch (TunnelException | IOException e) {
            e.printStackTrace();
            throw new ProximaCEException(ODPS_RUNNING_ERROR,
                    String.format("dumpCenterMatrix, 表 %s 异常.", outTable));
        }
    }

    /**
     * Deterministic by design: "p.docs" with partition "x" gives "docs_doc_center_matrix_tmp_x".
     * The name holds "_tmp_", so dropTable accepts it.
     */
    public String getCenterMatrixTableName(String docTableName, String partition) {
        return getRealTable(docTableName) + "_doc_center_matrix_tmp_" + partition;
    }

    /**
     * Same pk/vector layout as the center table, but the name is random through
     * generateTmpTableName, so repeated calls never collide.
     */
    public String createDocInitCenterTable(String docTableName) throws ProximaCEException {
        String rTableName = getRealTable(docTableName);
        String docCenterTable = generateTmpTableName(rTableName, "init_doc_center");
        createTableNoPt(docCenterTable,
                new Column("pk", OdpsType.STRING),
                new Column("vector", OdpsType.STRING)
        );
        return docCenterTable;
    }

    /**
     * 添加资源表
     *
     * @param tableStr     实际表名[project_name.]table_name
     * @param resourceName 资源表名
     */
    public void addTableResource(String tableStr, String resourceName) throws ProximaCEException {
        // The table's own project is used both for the resource's source table and for where the
        // resource lives.
        try {
            String realProject = getRealProject(tableStr);
            String realTableName = getRealTable(tableStr);
            TableResource resource = new TableResource(realTableName, realProject);
            resource.setName(resourceName);
            // Checking existence first makes repeated calls with the same resource name refresh
            // the resource instead of failing on create.
            if (!odps.resources().exists(realProject, resourceName)) {
                log.info("create table resource {} done ...", resourceName);
                odps.resources().create(realProject, resource);
            } else {
                odps.resources().update(realProject, resource);
                log.info("update table resource {} done ...", resourceName);
            }
        } catch (Exception e) {
            System.err.println("processDdlSql error :" + e);
            throw new ProximaCEException(ODPS_RUNNING_ERROR,
                    String.format("addTableResource %s error.", resourceName));
        }
    }

    /**
     * Only the project part of tableStr is used. A missing resource is a no-op, and exceptions are
     * printed but not rethrown, so cleanup never stops the caller.
     */
    public void delTableResource(String tableStr, String resourceName) throws ProximaCEException {
        try {
            String realProject = getRealProject(tableStr);
            if (odps.resources().exists(realProject, resourceName)) {
                log.info("drop table resource {} start ...", resourceName);
                odps.resources().delete(realProject, resourceName);
                log.info("drop table resource {} end ...", resourceName);
            }
        } catch (Exception e) {
            System.err.println("processDdlSql error :" + e);
        }
    }

    /**
     * Counts the whole table, with no partition filter.
     */
    public Long getCountOfTable(String tableName) throws ProximaCEException {
        return getCountOfTable(tableName, null);
    }

    /**
     * Only a ProximaCEException from the tunnel path triggers the SQL fallback; other runtime
     * exceptions pass straight through.
     */
    public Long getCountOfTable(String tableName, String partition) throws ProximaCEException {
        // 优先使用tunnel，失败后走sql
        Long recordCount = 0L;
        try {
            recordCount = getCountOfTableByTunnel(tableName, partition);
        } catch (ProximaCEException e) {
            e.printStackTrace();
            log.info("Caught exception when get count of table by tunnel, try get count of table by sql...");
            recordCount = getCountOfTableBySql(tableName, partition);
        }
        return recordCount;
    }

    /**
     * Reads only the record count from the download session's metadata, without downloading rows.
     * Any TunnelException ends in a ProximaCEException, which getCountOfTable uses to switch to
     * SQL.
     */
    private Long getCountOfTableByTunnel(String tableName, String tablePartition) throws ProximaCEException {
        try {
            String realProject = getRealProject(tableName);
            String realTableName = getRealTable(tableName);

            TableTunnel tableTunnel = getTableTunnel();
            TableTunnel.DownloadSession downloadSession;
            if (null == tablePartition) {
                downloadSession = tableTunnel.createDownloadSession(realProject, realTableName);
            } else {
                downloadSession = tableTunnel.createDownloadSession(
                        realProject, realTableName, getPartitionSpec(tablePartition));
            }
            return downloadSession.getRecordCount();
        } catch (TunnelException e) {
            System.err.println("[ODPS] getCountOfTable 建立DownloadSession失败 " + e);
        }
        throw new ProximaCEException(ODPS_RUNNING_ERROR,
                "getCountOfTable error , odps client is null. tableName : " + tableName);
    }

    /**
     * With a partition the query filters on the column pt, so it matches tables partitioned by pt.
     * The result must have exactly one row, and its first column is parsed as a long.
     */
    private Long getCountOfTableBySql(String tableName, String tablePartition) throws ProximaCEException {
        String selectCountSql;
        if (null == tablePartition) {
            selectCountSql = "select count(1) from %s;";
            selectCountSql = String.format(selectCountSql, tableName);
        } else {
            selectCountSql = "select count(1) from %s where pt = '%s';";
            selectCountSql = String.format(selectCountSql, tableName, tablePartition);
        }
        ResultSet resultSet = processDmlSql(selectCountSql);
        if (resultSet.getRecordCount() != 1) {
            throw new ProximaCEException(PARAMETER_FORMAT_ERROR, "获取表 count 失败，个数不匹配");
        }
        return Long.parseLong(resultSet.next().get(0).toString());
    }

    /**
     * Reads records [start, start + count) of one partition into memory at once, so count should
     * match what the caller can hold.
     */
    public List<Record> getRecord(String tableName, PartitionSpec partitionSpec, long start, long count) throws ProximaCEException {
        List<Record> recordList = new ArrayList<>();
        try {
            String realProject = getRealProject(tableName);
            String realTableName = getRealTable(tableName);

            TableTunnel tableTunnel = getTableTunnel();
            TableTunnel.DownloadSession downloadSession
                    = tableTunnel.createDownloadSession(realProject, realTableName, partitionSpec);
            RecordReader recordReader = downloadSession.openRecordReader(start, count);

            Record record;
            // Reading stops when the reader returns null. Tunnel or IO errors are printed and
            // raised as a ProximaCEException.
            while ((record = recordReader.read()) != null) {
                recordList.add(record);
            }
            recordReader.close();
        } catch (TunnelException e) {
            System.err.println("[ODPS] 建立DownloadSession失败" + e);
            throw new ProximaCEException(ODPS_RUNNING_ERROR, "getRecord error, table: " + tableName);
        } catch (IOException e) {
            System.err.println("[ODPS] 获取ODPS表记录失败" + e);
            throw new ProximaCEException(ODPS_RUNNING_ERROR, "getRecord error, table: " + tableName);
        }
        return recordList;
    }

    /**
     * Same as the partitioned overload but over an unpartitioned table; callers pass the count
     * from getCountOfTable to read every row.
     */
    public List<Record> getRecord(String tableName, long start, long count) throws ProximaCEException {
        List<Record> recordList = new ArrayList<>();
        try {
            String realProject = getRealProject(tableName);
            String realTableName = getRealTable(tableName);

            TableTunnel tableTunnel = getTableTunnel();
            TableTunnel.DownloadSession downloadSession
                    = tableTunnel.createDownloadSession(realProject, realTableName);
            RecordReader recordReader = downloadSession.openRecordReader(start, count);

            Record record;
            while ((record = recordReader.read()) != null) {
                recordList.add(record);
            }
            recordReader.close();
        } catch (TunnelException e) {
            System.err.println("[ODPS] 建立DownloadSession失败" + e);
            throw new ProximaCEException(ODPS_RUNNING_ERROR, "getRecord error, table: " + tableName);
        } catch (IOException e) {
            System.err.println("[ODPS] 获取ODPS表记录失败" + e);
            throw new ProximaCEException(ODPS_RUNNING_ERROR, "getRecord error, table: " + tableName);
        }
        return recordList;
    }

    /**
     * Runs one SQL statement, blocks until it finishes and returns its result set. A priority
     * above 0 runs the statement as the named task "proxima_ce_inner_sql", and the result must
     * then be fetched under that same name; otherwise the default task name is used. Any exception
     * is printed and ends in ODPS_RUNNING_ERROR.
     */
    public ResultSet processDmlSql(String dmlSql) throws ProximaCEException {
        try {
            log.info("processDmlSql:{}", dmlSql);
            Map<String, String> hints = new HashMap<>();
            if (!bizId.isEmpty()) {
                hints.put("biz_id", bizId);
            }

            Map<String, String> aliases = new HashMap<>();
            // Zero and negative values both fall to the plain overload, which takes no priority.
            if (taskPriority > 0) {
                Instance instance = SQLTask.run(odps, project, dmlSql, "proxima_ce_inner_sql",
                        hints, aliases, taskPriority);
                // The logview link is logged before waiting, so a long query can be followed while
                // it runs.
                log.info("{}", odps.logview().generateLogView(instance, LOGVIEW_EXPIRES_TIME));
                instance.waitForSuccess();
                return SQLTask.getResultSet(instance, "proxima_ce_inner_sql");
            } else {
                Instance instance = SQLTask.run(odps, project, dmlSql, hints, aliases);
                log.info("{}", odps.logview().generateLogView(instance, LOGVIEW_EXPIRES_TIME));
                instance.waitForSuccess();
                return SQLTask.getResultSet(instance);
            }
        } catch (Exception e) {
            System.err.println("processDmlSql error :" + e);
        }
        throw new ProximaCEException(ODPS_RUNNING_ERROR, "processDdlSql error.");
    }

    /**
     * Same submission path as processDmlSql but discards the result. It returns normally once
     * waitForSuccess returns, and any exception during submit or wait becomes ODPS_RUNNING_ERROR.
     */
    public void processDdlSql(String ddlSql) throws ProximaCEException {
        try {
            log.info("processDdlSql:{}", ddlSql);
            Map<String, String> hints = new HashMap<>();
            if (!bizId.isEmpty()) {
                hints.put("biz_id", bizId);
            }

            Instance instance;
            Map<String, String> aliases = new HashMap<>();
            if (taskPriority > 0) {
                instance = SQLTask.run(odps, project, ddlSql, "proxima_ce_inner_sql",
                        hints, aliases, taskPriority);
            } else {
                instance = SQLTask.run(odps, project, ddlSql, hints, aliases);
            }
            log.info("{}", odps.logview().generateLogView(instance, LOGVIEW_EXPIRES_TIME));
            instance.waitForSuccess();
            if (!instance.isSuccessful()) {
                return;
            }
            return;
        } catch (Exception e) {
            System.err.println("processDdlSql error :" + e);
        }
        throw new ProximaCEException(ODPS_RUNNING_ERROR, "processDdlSql error.");
    }

    /**
     * Unpartitioned temporary table with instid and offset as bigint and pk and vector as strings;
     * the name comes only from the table part of docTableName and the tag "split".
     */
    public String createDocSplitTable(String docTableName, String partition) throws ProximaCEException {
        String realTableName = getRealTable(docTableName);
        String docSplitTableName = generateTmpTableName(realTableName, "split");
        createTableNoPt(docSplitTableName,
                new Column("instid", OdpsType.BIGINT),
                new Column("offset", OdpsType.BIGINT),
                new Column("pk", OdpsType.STRING),
                new Column("vector", OdpsType.STRING)
        );
        return docSplitTableName;
    }

    /**
     * Temporary table of bigint instid and count pairs, later read back by getDocSplitCountArray.
     */
    public String createDocCountTable(String docTableName, String partition) throws ProximaCEException {
        String realTableName = getRealTable(docTableName);
        String docCountTableName = generateTmpTableName(realTableName, "doccount");
        createTableNoPt(docCountTableName,
                new Column("instid", OdpsType.BIGINT),
                new Column("count", OdpsType.BIGINT)
        );
        return docCountTableName;
    }

    /**
     * Temporary copy layout with a bigint tmp_pk next to the string pk; the join methods below
     * match on tmp_pk.
     */
    public String createDocTmpTable(String docTableName, String partition) throws ProximaCEException {
        String realTableName = getRealTable(docTableName);
        String docTmpTableName = generateTmpTableName(realTableName, "doc");
        createTableNoPt(docTmpTableName,
                new Column("tmp_pk", OdpsType.BIGINT),
                new Column("pk", OdpsType.STRING),
                new Column("vector", OdpsType.STRING)
        );
        return docTmpTableName;
    }

    /**
     * outputTableName goes into the temporary name as given, project prefix included, unlike the
     * doc helpers that strip it.
     */
    public String createOutputTmpTable(String outputTableName) throws ProximaCEException {
        String outputTmpTableName = generateTmpTableName(outputTableName, "output");
        createTableNoPt(outputTmpTableName,
                new Column("pk", OdpsType.STRING),
                new Column("tmp_pk", OdpsType.BIGINT),
                new Column("score", OdpsType.STRING)
        );
        return outputTmpTableName;
    }

    /**
     * Unlike the other temporary tables, this one is partitioned by pt, and the partition is added
     * right after creation so later inserts can target it.
     */
    public String createOutputCategoryTmpTable(String outputTableName, String partition) throws ProximaCEException {
        String outputTmpTableName = generateTmpTableName(outputTableName, "result");
        createTableWithPt(outputTmpTableName,
                new Column("pk", OdpsType.STRING),
                new Column("knn_result", OdpsType.STRING),
                new Column("score", OdpsType.STRING),
                new Column("category", OdpsType.BIGINT)

        );
        // add partition
        String addPartitionSql = "alter table %s add partition (pt='%s');";
        processDdlSql(String.format(addPartitionSql, outputTmpTableName, partition));
        return outputTmpTableName;
    }

    /**
     * Reads the whole count table and maps instid to count, both as decimal strings; if an instid
     * appears twice, the later row wins.
     */
    public Map<String, String> getDocSplitCountArray(String docSplitCountTable) throws ProximaCEException {
        Map<String, String> docCountMap = new HashMap<>();
        long count = getCountOfTable(docSplitCountTable);
        log.info("getDocSplitCountArray : {}, count:{}", docSplitCountTable, count);
        List<Record> list = getRecord(docSplitCountTable, 0, count);
        for (Record record : list) {
            String instid = String.valueOf(record.getBigint("instid"));
            String docCount = String.valueOf(record.getBigint("count"));
            docCountMap.put(instid, docCount);
        }
        return docCountMap;
    }

    /**
     * A blank name is a no-op. A name without "_tmp_" is refused with an exception, so only tables
     * named like the temporary ones built here can be deleted; a missing table is skipped.
     */
    public void dropTable(String tableName) throws ProximaCEException {
        if (StringUtils.isBlank(tableName)) {
            return;
        }
        if (StringUtils.contains(tableName, "_tmp_")) {
            try {
                Tables tables = odps.tables();
                if (tables.exists(tableName)) {
                    log.info("drop table {} start ...", tableName);
                    tables.delete(tableName);
                    log.info("drop table {} end ...", tableName);
                }
            } catch (OdpsException e) {
                e.printStackTrace();
                throw new ProximaCEException(ODPS_RUNNING_ERROR,
                        String.format("删除 %s 表异常.", tableName));
            }
        } else {
            throw new ProximaCEException(ODPS_RUNNING_ERROR, String.format(
                    "drop table:%s fail,该表不是临时表, [包含'_tmp_'是临时表].", tableName));
        }
    }

    /**
     * Builds a second client with the same account and endpoint but the table's own project as
     * default, so exists and get resolve the plain table name there.
     */
    private boolean checkCategoryField(String tableName, PipelineContext context) throws ProximaCEException {
        String realProject = getRealProject(tableName);
        String realTableName = getRealTable(tableName);
        Odps checkOdps = new Odps(odps.getAccount());
        checkOdps.setDefaultProject(realProject);
        checkOdps.setEndpoint(odps.getEndpoint());

        Tables tables = checkOdps.tables();
        try {
            if (!tables.exists(realTableName)) {
                throw new ProximaCEException(PARAMETER_FORMAT_ERROR,
                        String.format("table表: %s 不存在.", tableName));
            }
        } catch (OdpsException e) {
            e.printStackTrace();
            throw new ProximaCEException(ODPS_RUNNING_ERROR,
                    String.format("检测 %s 表异常.", tableName));
        }

        Table table = tables.get(realTableName);
        TableSchema tableSchema = table.getSchema();
        // True when a bigint category column exists; any failure of checkColumn, including a
        // missing column, just yields false.
        boolean isCategory = true;
        try {
            checkColumn(tableName, "category", tableSchema.getColumn("category"), OdpsType.BIGINT);
        } catch (Exception e) {
            isCategory = false;
        }

        // With multi-label queries enabled and a multicategory column present, the result depends
        // only on multicategory being a string and overrides the category check.
        if (context.getConfig().isQueryMultiLabel() && tableSchema.containsColumn("multicategory")) {
            try {
                checkColumn(tableName, "multicategory", tableSchema.getColumn("multicategory"), OdpsType.STRING);
                isCategory = true;
            } catch (Exception e) {
                isCategory = false;
            }
        }

        return isCategory;
    }

    /**
     * The doc and query tables must agree: both with or both without category data. The shared
     * answer is stored in the config through setMultiCategory.
     */
    public void checkCategory(PipelineContext context) throws ProximaCEException {
        String docTable = context.getConfig().getDocTable();
        boolean checkDocResult = checkCategoryField(docTable, context);
        String queryTable = context.getConfig().getQueryTable();
        boolean checkQueryResult = checkCategoryField(queryTable, context);
        if (checkDocResult != checkQueryResult) {
            throw new ProximaCEException(PARAMETER_FORMAT_ERROR,
                    String.format("doc表和query表category信息不一致"));
        }
        context.getConfig().setMultiCategory(checkDocResult);
        log.info("check doc result {}", checkDocResult);
    }


    /**
     * Requires pk (string, or bigint when isPkInt64), a string vector and a string partition
     * column pt. It allows exactly two data columns, or three when isMultiCategory adds the
     * category column, and exactly one partition column.
     */
    public void checkDocQueryTable(String tableName, boolean isMultiCategory, boolean isPkInt64) throws ProximaCEException {
        try {
            String realProject = getRealProject(tableName);
            String realTableName = getRealTable(tableName);
            Odps checkOdps = new Odps(odps.getAccount());
            checkOdps.setDefaultProject(realProject);
            checkOdps.setEndpoint(odps.getEndpoint());

            Tables tables = checkOdps.tables();
            // The ProximaCEException thrown here is not an OdpsException, so it passes the catch
            // below unchanged.
            if (!tables.exists(realTableName)) {
                throw new ProximaCEException(PARAMETER_FORMAT_ERROR,
                        String.format("table表: %s 不存在.", tableName));
            }

            Table table = tables.get(realTableName);
            TableSchema tableSchema = table.getSchema();
            checkPkColumn(tableName, "pk", tableSchema.getColumn("pk"), isPkInt64);
            checkColumn(tableName, "vector", tableSchema.getColumn("vector"), OdpsType.STRING);
            checkColumn(tableName, "pt", tableSchema.getPartitionColumn("pt"), OdpsType.STRING);

            // 支持category字段
            int columnSize = isMultiCategory ? 3 : 2;
            if (tableSchema.getColumns().size() != columnSize) {
                throw new ProximaCEException(PARAMETER_FORMAT_ERROR,
                        String.format("%s 表,字段个数不匹配, 当前字段个数:%s , 匹配列数:%s",
                                tableName, tableSchema.getColumns().size(), columnSize));
            }

            if (tableSchema.getPartitionColumns().size() != 1) {
                throw new ProximaCEException(PARAMETER_FORMAT_ERROR,
                        String.format("%s 表,分区字段个数不匹配, 分区字段个数:%s , 匹配列数:1",
                                tableName, tableSchema.getPartitionColumns().size()));
            }

        } catch (OdpsException e) {
            e.printStackTrace();
            throw new ProximaCEException(ODPS_RUNNING_ERROR,
                    String.format("检测 %s 表异常.", tableName));
        }
    }

    /**
     * A missing output table is created in the default project with pk, knn_result and score as
     * strings, plus a bigint category when isMultiCat, partitioned by pt. An existing table must
     * match that layout exactly: 3 or 4 data columns and one pt partition.
     */
    public void checkOutputTable(String outputTableName, boolean isMultiCat) throws ProximaCEException {
        try {
            Tables tables = odps.tables();
            if (!tables.exists(outputTableName)) {
                log.info("{} 输出表不存在, create table start ...", outputTableName);
                TableSchema tableSchema = new TableSchema();
                tableSchema.addColumn(new Column("pk", OdpsType.STRING));
                tableSchema.addColumn(new Column("knn_result", OdpsType.STRING));
                tableSchema.addColumn(new Column("score", OdpsType.STRING));
                if (isMultiCat) {
                    tableSchema.addColumn(new Column("category", OdpsType.BIGINT));
                }
                tableSchema.addPartitionColumn(new Column("pt", OdpsType.STRING));
                // The created table takes only the table part of the name and the same LIFE_CYCLE
                // as the temporary tables.
                tables.createTableWithLifeCycle(project, getRealTable(outputTableName), tableSchema,
                        null, false, LIFE_CYCLE);
                log.info("{} 输出表不存在, create table end ...", outputTableName);
            } else {
                Table table = tables.get(outputTableName);
                TableSchema tableSchema = table.getSchema();
                checkColumn(outputTableName, "pk", tableSchema.getColumn("pk"), OdpsType.STRING);
                checkColumn(outputTableName, "knn_result", tableSchema.getColumn("knn_result"), OdpsType.STRING);
                checkColumn(outputTableName, "score", tableSchema.getColumn("score"), OdpsType.STRING);
                int columnSize = 3;
                if (isMultiCat) {
                    checkColumn(outputTableName, "category", tableSchema.getColumn("category"), OdpsType.BIGINT);
                    columnSize = 4;
                }
                checkColumn(outputTableName, "pt", tableSchema.getPartitionColumn("pt"), OdpsType.STRING);

                if (tableSchema.getColumns().size() != columnSize) {
                    throw new ProximaCEException(PARAMETER_FORMAT_ERROR,
                            String.format("%s 表,字段个数不匹配, 当前字段个数:%s , 匹配列数:%s",
                                    outputTableName, tableSchema.getColumns().size(), columnSize));
                }

                if (tableSchema.getPartitionColumns().size() != 1) {
                    throw new ProximaCEException(PARAMETER_FORMAT_ERROR,
                            String.format("%s 表,分区字段个数不匹配, 分区字段个数:%s , 匹配列数:1",
                                    outputTableName, tableSchema.getPartitionColumns().size()));
                }
            }
        } catch (OdpsException e) {
            e.printStackTrace();
            throw new ProximaCEException(ODPS_RUNNING_ERROR,
                    String.format("检测 %s 表异常.", outputTableName));
        }
    }

    /**
     * A null column means getColumn found no such name, reported as PARAMETER_MISSED.
     */
    private void checkColumnNotNull(String tableName, String cName, Column c) throws ProximaCEException {
        if (null == c) {
            throw new ProximaCEException(PARAMETER_MISSED,
                    String.format("%s 表中字段: %s 不存在,请检查表结构", tableName, cName));
        }
    }

    /**
     * Checks presence first, then the exact type; on success it only logs.
     */
    private void checkColumn(String tableName, String cName, Column c, OdpsType odpsType)
            throws ProximaCEException {
        checkColumnNotNull(tableName, cName, c);

        if (c.getTypeInfo().getOdpsType() != odpsType) {
            throw new ProximaCEException(PARAMETER_FORMAT_ERROR,
                    String.format("%s 表中字段: %s 数据类型不匹配,请检查表结构, 当前类型:%s , 匹配类型:%s",
                            tableName, cName, c.getTypeInfo().getOdpsType(), odpsType));
        } else {
            log.info("check table:{} , column: {} , odpsType:{} pass.", tableName, cName, odpsType);
        }
    }

    /**
     * A string pk is always accepted and a bigint pk only when isPkInt64 is true; the error names
     * STRING as the expected type.
     */
    private void checkPkColumn(String tableName, String cName, Column c, boolean isPkInt64)
            throws ProximaCEException {
        checkColumnNotNull(tableName, cName, c);
        log.info("check table:{} , column: {} , odpsType:{}.", tableName, cName, c.getTypeInfo().getOdpsType());
        if ((isPkInt64 && c.getTypeInfo().getOdpsType() == OdpsType.BIGINT) ||
                c.getTypeInfo().getOdpsType() == OdpsType.STRING) {
            return;
        } else {
            throw new ProximaCEException(PARAMETER_FORMAT_ERROR,
                    String.format("%s 表中字段: %s 数据类型不匹配,请检查表结构, 当前类型:%s , 匹配类型:%s",
                            tableName, cName, c.getTypeInfo().getOdpsType(), OdpsType.STRING));
        }
    }

    /**
     * Overwrites the output partition. The left outer join keeps every output row and maps its
     * tmp_pk back to the doc table's original pk as knn_result; knn_result is NULL where no doc
     * row shares the tmp_pk.
     */
    public void joinOutputTmpTableWithDocTmpTable(
            String outputTmpTableName,
            String docTmpTableName,
            String outputTableName,
            String partition
    ) throws ProximaCEException {
        final String joinDdlSql = "INSERT OVERWRITE TABLE %s PARTITION (pt='%s')\n" +
                "select\n" +
                "t1.pk as pk,\n" +
                "t2.pk as knn_result,\n" +
                "t1.score as score\n" +
                "from\n" +
                "(\n" +
                "select \n" +
                "    pk,tmp_pk,score\n" +
                "from\n" +
                "    %s\n" +
                ")t1\n" +
                "left outer join\n" +
                "(\n" +
                "select \n" +
                "    pk,tmp_pk\n" +
                "from \n" +
                "    %s\n" +
                ")t2\n" +
                "on\n" +
                "(\n" +
                "    t1.tmp_pk = t2.tmp_pk\n" +
                ");";

        processDdlSql(String.format(joinDdlSql, outputTableName, partition, outputTmpTableName, docTmpTableName));
    }

    /**
     * Uses INSERT INTO, so successive calls for different categories add to the same partition
     * instead of replacing it. The category text is spliced into the SELECT as a literal column
     * value.
     */
    public void joinOutputCategoryTmpTableWithDocTmpTable(
            String outputTmpTableName,
            String docTmpTableName,
            String outputTableName,
            String partition,
            String category
    ) throws ProximaCEException {
        final String joinDdlSql = "INSERT INTO TABLE %s PARTITION (pt='%s')\n" +
                "select\n" +
                "t1.pk as pk,\n" +
                "t2.pk as knn_result,\n" +
                "t1.score as score,\n" +
                category + " as category\n" +
                "from\n" +
                "(\n" +
                "select \n" +
                "    pk,tmp_pk,score\n" +
                "from\n" +
                "    %s\n" +
                ")t1\n" +
                "left outer join\n" +
                "(\n" +
                "select \n" +
                "    pk,tmp_pk\n" +
                "from \n" +
                "    %s\n" +
                ")t2\n" +
                "on\n" +
                "(\n" +
                "    t1.tmp_pk = t2.tmp_pk\n" +
                ");";

        processDdlSql(String.format(joinDdlSql, outputTableName, partition, outputTmpTableName, docTmpTableName));
    }


    /**
     * Needs no join: tmp_pk is written directly as knn_result, and the explicit column list maps
     * the SELECT order onto the table's columns.
     */
    public void joinOutputInt64CategoryTmpTableWithDocTmpTable(
            String outputTmpTableName,
            String outputTableName,
            String partition,
            String category
    ) throws ProximaCEException {
        final String joinDdlSql = "INSERT INTO TABLE %s  PARTITION (pt='%s') (pk, knn_result, category, score)\n" +
                "select pk , tmp_pk , %s , score  from %s;";

        processDdlSql(String.format(joinDdlSql, outputTableName, partition, category, outputTmpTableName));
    }

    /**
     * For example "abc" becomes the spec "pt=abc"; every partitioned table handled here uses pt as
     * its only partition key.
     */
    public static PartitionSpec getPartitionSpec(String partition) {
        return new PartitionSpec("pt=" + partition);
    }

    /**
     * Builds an unpartitioned table with one row per category and its document count in the given
     * partition, which getCategoryStat reads back.
     */
    public String createCategoryDocNumTable(String tableName, String partition) throws ProximaCEException {
        String realTableName = getRealTable(tableName);
        String tmpTableName = generateTmpTableName(realTableName, "doc_num");
        createTableNoPt(
                tmpTableName,
                new Column("category", OdpsType.BIGINT),
                new Column("num", OdpsType.BIGINT)
        );

        final String docCopyDdlSql = "insert overwrite table %s select category, count(*) as num from %s where pt = '%s' group by category;";
        processDdlSql(String.format(
                docCopyDdlSql,
                tmpTableName,
                tableName,
                partition));
        return tmpTableName;
    }

    /**
     * Deletes the partition if it exists and then creates it again empty, so later INSERT INTO
     * calls start from no rows.
     */
    public void clearTablePartition(String tableName, String partition) throws ProximaCEException {
        try {
            Tables tables = odps.tables();
            Table table = tables.get(tableName);
            table.deletePartition(getPartitionSpec(partition), true);
            table.createPartition(getPartitionSpec(partition));
        } catch (OdpsException e) {
            e.printStackTrace();
            throw new ProximaCEException(ODPS_RUNNING_ERROR,
                    String.format("清除表 %s paritition %s 异常.", tableName, partition));
        }
    }

    private void createTableWithPt(String tableName, Column... columns) throws ProximaCEException {
        createTableImpl(tableName, new Column("pt", TypeInfoFactory.STRING), Arrays.asList(columns));
    }

    private void createTableNoPt(String tableName, Column... columns) throws ProximaCEException {
        createTableImpl(tableName, null, Arrays.asList(columns));
    }

    /**
     * Sets the data columns, adds the optional partition column, and creates the table in the
     * default project with LIFE_CYCLE. Creation fails with an exception if the name already
     * exists, because the flag passed is false.
     */
    private void createTableImpl(String tableName, Column partition, List<Column> columns) throws ProximaCEException {
        try {
            Tables tables = odps.tables();
            log.info("{} 临时表, create table start ...", tableName);
            TableSchema tableSchema = new TableSchema();
            tableSchema.setColumns(columns);
            if (null != partition) {
                tableSchema.addPartitionColumn(partition);
            }
            tables.createTableWithLifeCycle(project, tableName, tableSchema,
                    null, false, LIFE_CYCLE);
            log.info("{} 临时表, create table end ...", tableName);
        } catch (OdpsException e) {
            e.printStackTrace();
            throw new ProximaCEException(ODPS_RUNNING_ERROR,
                    String.format("创建临时 %s 表异常.", tableName));
        }
    }

    /**
     * Splits categories by document count: num below categoryThreshold goes to smallCategorySet
     * and the rest to bigCategorySet. With threshold 100, a category of 99 docs is small and one
     * of 100 is big. The caller's sets are filled in place.
     */
    public void getCategoryStat(
            String docNumTable,
            long categoryThreshold,
            Set<Long> smallCategorySet,
            Set<Long> bigCategorySet
    ) throws ProximaCEException {
        long count = getCountOfTable(docNumTable);
        List<Record> list = getRecord(docNumTable, 0, count);
        for (Record record : list) {
            Long num = record.getBigint("num");
            Long category = record.getBigint("category");
            if (num < categoryThreshold) {
                smallCategorySet.add(category);
            } else {
                bigCategorySet.add(category);
            }
        }
    }

    /**
     * Copies each big category's pk and vector into its own partition pt=<category> of a new
     * table. It uses multi-insert statements of the form "from T insert overwrite ... insert
     * overwrite ...", with at most 255 inserts per statement.
     */
    public String selectBigCategoryToPartition(String tableName,
                                               String partition,
                                               Set<Long> bigCategorySet
    ) throws ProximaCEException {
        String newTableName = createBigCategoryTable(
                tableName,
                partition,
                bigCategorySet);
        final String docSelectSql = " insert overwrite table %s partition (pt='%s') select pk, vector " +
                "where category = %s and pt = '%s' ";

        // Counts the inserts in the current statement; for example 600 categories run as three
        // statements of 255, 255 and 90 inserts.
        int count = 0;
        final int MULTI_LIMIT = 255;
        StringBuilder sb = new StringBuilder();
        sb.append("from ").append(tableName).append(" ");
        for (Long category : bigCategorySet) {
            sb.append(String.format(
                    docSelectSql,
                    newTableName,
                    category,
                    category,
                    partition));
            count++;
            // After flushing, the builder is reset and the "from" clause is started again for the
            // next batch.
            if (count >= MULTI_LIMIT) {
                sb.append(";");
                processDdlSql(sb.toString());
                count = 0;
                sb.setLength(0);
                sb.append("from ").append(tableName).append(" ");
            }
        }

        // Sends the last partial batch, if any; an empty set sends no SQL.
        if (count > 0) {
            sb.append(";");
            processDdlSql(sb.toString());
        }

        return newTableName;
    }


    /**
     * Copies the small categories' rows into one partition of a new table. With no small
     * categories it stays empty; with no big categories the whole partition is copied with no
     * filter; otherwise an IN list of the small category ids is used.
     */
    public String selectSmallCategoryToTable(String tableName,
                                             String partition,
                                             Set<Long> smallCategorySet,
                                             Set<Long> bigCategorySet
    ) throws ProximaCEException {
        // 将小分类选入临时表
        String newTableName = createSmallCategoryTable(tableName, partition);
        if (smallCategorySet.isEmpty()) {
            // 没有小分类
            return newTableName;
        }

        if (bigCategorySet.isEmpty()) {
            // 没有大分类，直接全库导入。
            final String docSelectSql = "insert overwrite table %s " +
                    "partition (pt='%s') select pk, vector, category from %s where pt = '%s';";
            processDdlSql(String.format(
                    docSelectSql, newTableName, partition, tableName, partition));
        } else {
            // 有大分类也有小分类， 使用 in
            String cats = smallCategorySet.stream().map(Object::toString)
                    .collect(Collectors.joining(","));
            final String docSelectSql = "insert overwrite table %s " +
                    "partition (pt='%s') select pk, vector, category from %s where category in (%s) and pt = '%s';";
            processDdlSql(String.format(
                    docSelectSql, newTableName, partition, tableName, cats, partition));
        }
        return newTableName;
    }

    /**
     * The partition goes into the name as the first ten characters of VolumeUtil.md5(partition),
     * so different partitions of one table give different base names; the table is then
     * partitioned by pt with that partition added.
     */
    public String createSmallCategoryTable(String tableName, String partition) throws ProximaCEException {
        String realTableName = getRealTable(tableName);
        String partitionSign = VolumeUtil.md5(partition).substring(0, 10);
        String newTableName = generateTmpTableName(
                String.format("%s_%s", realTableName, partitionSign),
                "small_category");
        createTableWithPt(newTableName,
                new Column("pk", TypeInfoFactory.STRING),
                new Column("vector", TypeInfoFactory.STRING),
                new Column("category", TypeInfoFactory.BIGINT));
        String addPartitionSql = "alter table %s add partition (pt='%s');";
        processDdlSql(String.format(addPartitionSql, newTableName, partition));
        return newTableName;
    }

    /**
     * Pre-creates one partition named after each big category id, which
     * selectBigCategoryToPartition then overwrites.
     */
    public String createBigCategoryTable(String tableName, String partition, Set<Long> bigCategorySet)
            throws ProximaCEException {
        String realTableName = getRealTable(tableName);
        String partitionSign = VolumeUtil.md5(partition).substring(0, 10);
        String newTableName = generateTmpTableName(
                String.format("%s_%s", realTableName, partitionSign),
                "big_category");
        createTableWithPt(newTableName,
                new Column("pk", TypeInfoFactory.STRING),
                new Column("vector", TypeInfoFactory.STRING));
        String addPartitionSql = "alter table %s add partition (pt='%s');";
        for (Long category : bigCategorySet) {
            processDdlSql(String.format(addPartitionSql, newTableName, category.toString()));
        }
        return newTableName;
    }

    /**
     * Produces "<base>_<tag>_tmp_<10 random letters>_<millis mod 1000>", for example
     * "docs_split_tmp_AbCdEfGhIj_427". The "_tmp_" is what dropTable checks for.
     */
    private String generateTmpTableName(String tableName, String tag) {
        return String.format("%s_%s_tmp_%s_%s", tableName, tag,
                RandomStringUtils.randomAlphabetic(10), System.currentTimeMillis() % 1000);
    }

    /**
     * Copies shared settings into a MapReduce job: the serialized context under "pipelineContext",
     * SQL run mode, memory, CPU and split sizes, and the same biz_id as the SQL path. Here a
     * priority of 0 or more is applied, unlike the above-0 rule used for SQL tasks.
     */
    public static void setCommonJobConf(Job job, PipelineContext context) {
        job.set("pipelineContext", context.toString());

        job.set("odps.mr.run.mode", "sql");
        if (context.getConfig().getOdpsTaskPriority() >= 0) {
            job.setInstancePriority(context.getConfig().getOdpsTaskPriority());
        }

        job.set("odps.stage.reducer.mem", "10240");
        job.set("odps.stage.reducer.jvm.mem", "10240");
        job.set("odps.sql.reducer.memory", "10240");

        job.set("odps.sql.udf.jvm.memory", "10240");
        job.set("odps.stage.mapper.split.size", "" + context.getConfig().getMapperSplitSize());
        job.set("odps.sql.mapper.split.size", "" + context.getConfig().getMapperSplitSize());
        job.set("odps.sql.reducer.cpu", Constants.ODPS_REDUCER_CPU_LIMIT);

        job.set("odps.isolation.session.enable", "true");

        job.set("biz_id", generateBizId(context.getConfig().getOwnerId()));
        job.set("odps.mr.sql.group.enable", "true");

        job.set("odps.sql.runtime.flag.executionengine_CompressionGiveUpThreshold", "2");
        job.set("odps.sql.runtime.flag.executionengine_StreamlineSortBlockMinMemSize", "536870912");   // 2^29
        job.set("odps.sql.runtime.flag.executionengine_StreamlineSortBlockMaxMemSize", "536870912");   // 2^29
    }

    /**
     * Creates a pt-partitioned temporary table, adds the partition, then copies up to
     * RECALL_VECTOR_COUNT pk/vector rows of that query partition into it.
     */
    public String createQueryRecallTable(String queryTableName, String partition) throws ProximaCEException {
        String rTablename = getRealTable(queryTableName);
        String recallTableName = generateTmpTableName(rTablename, "recall");
        createTableWithPt(recallTableName,
                new Column("pk", TypeInfoFactory.STRING),
                new Column("vector", TypeInfoFactory.STRING));

        String addPartitionSql = "alter table %s add partition (pt='%s');";
        processDdlSql(String.format(addPartitionSql, recallTableName, partition));

        String docCopyDdlSql = "insert overwrite table %s " +
                "partition (pt='%s') select pk, vector from %s where pt = '%s' limit %s;";
        // TODO 暂定提取2000条
        processDdlSql(String.format(docCopyDdlSql,
                recallTableName, partition, queryTableName, partition, Constants.RECALL_VECTOR_COUNT));
        return recallTableName;
    }

    /**
     * Converts the ratio into the integer passed to the SQL sample() filter by truncation: ratio
     * 0.25 gives 4 and 0.3 gives 3, because 1/0.3 is about 3.33. The sample table is overwritten
     * as a whole, not by partition.
     */
    public void sampleTableWithSql(String docTable, String docTablePartition,
                                   String sampleTable, float kmeansSampleRatio) throws ProximaCEException {
        long hashNumber = (long) (1.0 / kmeansSampleRatio);
        String sql = String.format("insert overwrite table %s " +
                        "select pk, vector from %s where pt = '%s' and sample(%s); ",
                sampleTable, docTable,
                docTablePartition, hashNumber);
        processDdlSql(sql);
    }
}
