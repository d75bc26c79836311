/*
 * Runs the agent end to end. startAgent fills an H2 file database, points the local warehouse
 * property at a temp folder, and starts MmsServer on a free port. It then writes the ini and
 * launches AgentMain in a separate JVM, and waits until the agent resets its source. Each test
 * queues an action on the server and polls the server's recorded reports by path, through waitFor,
 * until a matching one shows up or 30 seconds pass. All tests share this one server and agent, so
 * each test uses its own task ids to keep its reports apart.
 */
package com.aliyun.odps.mma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.aliyun.odps.Odps;
import com.aliyun.odps.account.AliyunAccount;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.data.RecordReader;
import com.google.gson.Gson;
import mmsserver.MmsServer;
import mmsserver.MmsServer.Report;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.ini4j.Ini;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs AgentMain as its own process against the migration service stand-in, with an H2 database as
 * the Hive source's JDBC source, and drives each action through the service.
 */
public class AgentMainTest {
    /**
     * One temporary folder serves the whole class: it holds the H2 files, the ini files, the logs
     * and the warehouse, and is deleted after the last test.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Static and shared by every test; set once in startAgent and torn down in stopAgent.
     */
    static MmsServer server;
    static Process agent;
    static File ini;
    static String goodUrl;
    static String warehouse;

    @BeforeClass
    public static void startAgent() throws Exception {
        // LAZY_QUERY_EXECUTION=1 has H2 produce rows as they are fetched, so reading the ENDLESS
        // view streams instead of building the whole result.
        goodUrl = "jdbc:h2:file:" + new File(tmp.getRoot(), "src").getAbsolutePath() + ";LAZY_QUERY_EXECUTION=1";
        try (Connection c = DriverManager.getConnection(goodUrl); Statement st = c.createStatement()) {
            st.execute("CREATE SCHEMA SALES");
            st.execute("CREATE TABLE SALES.ORDERS(ID BIGINT, AMOUNT DECIMAL(10,2), NOTE VARCHAR(20))");
            // The doubled quote is the SQL escape for a single quote; task 21 expects it in the
            // DDL as buyer\'s note.
            st.execute("COMMENT ON COLUMN SALES.ORDERS.NOTE IS 'buyer''s note'");
            st.execute("INSERT INTO SALES.ORDERS VALUES (1, 2.50, 'a'), (2, 3.00, NULL), (3, 9.99, 'c')");
            st.execute("CREATE TABLE SALES.ITEMS(ID INT, NAME VARCHAR(10))");
            // DS is the column that the partition specs "DS=1" and "DS=3" of task 22 filter on.
            st.execute("CREATE TABLE SALES.LOGS(ID INT, DS VARCHAR(8))");
            st.execute("INSERT INTO SALES.LOGS VALUES (1, '1'), (2, '2'), (3, '3')");
            // Up to two billion rows, so a task copying this view stays in DATA_DOING long enough
            // to be stopped.
            st.execute("CREATE VIEW SALES.ENDLESS AS SELECT X AS ID FROM SYSTEM_RANGE(1, 2000000000)");
        }
        // the destination projects: the SDK stand-in's warehouse, shared with the agent's process
        warehouse = tmp.newFolder("warehouse").getPath();
        // Set in this JVM so that rows() reads the same warehouse that the agent writes, which
        // receives the path through -D.
        System.setProperty("odps.local.warehouse", warehouse);
        // Port 0 lets the server take a free port, which writeIni reads back through getPort.
        server = new MmsServer(0, "HIVE", 2);
        // The source config the server hands to the agent, unless an action carries its own.
        server.getSourceConfig().put("hive.jdbc.url", goodUrl);
        server.start();
        // This ini includes access_key; missingRequiredKeyExitsWithOne writes one without it.
        ini = writeIni("config.ini", "access_key = k\n");
        agent = agentProcess(ini, "agent.log").start();
        // Tests start only after the agent has reset its source, so they do not race its startup.
        waitFor(() -> server.isSourceReset(), "agent did not reset its source");
    }

    @AfterClass
    public static void stopAgent() {
        // The agent runs until it is killed, so it is destroyed rather than waited for.
        if (agent != null) {
            agent.destroyForcibly();
        }
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Points the [mms] section at this server's port and sets a heartbeat rate of 1. extra goes
     * before [agent], so its keys land in [mms].
     */
    static File writeIni(String name, String extra) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.writeString(f.toPath(), "[mms]\nregion = local\nendpoint = 127.0.0.1:" + server.getPort() + "/\n"
                + "access_id = i\n" + extra + "[agent]\nname = test-agent\nheartbeat_rate = 1\n");
        return f;
    }

    /**
     * Runs AgentMain in a new JVM with this test's classpath and the same warehouse property. Its
     * working directory is the temp root, and stdout and stderr are merged into the named log
     * file.
     */
    static ProcessBuilder agentProcess(File config, String log) {
        return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dodps.local.warehouse=" + warehouse, "-cp", System.getProperty("java.class.path"), AgentMain.class.getName(), "-c", config.getPath())
                .directory(tmp.getRoot())
                .redirectErrorStream(true)
                .redirectOutput(new File(tmp.getRoot(), log));
    }

    /**
     * Polls every 100 ms; once 30 seconds pass the assertion fails, with agent.log appended to the
     * message.
     */
    static void waitFor(java.util.function.BooleanSupplier cond, String msg) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (!cond.getAsBoolean()) {
            assertTrue(msg + "\n" + agentLog(), System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    /**
     * Reads only agent.log, the main agent's log, not the log of any other process.
     */
    static String agentLog() throws Exception {
        return Files.readString(new File(tmp.getRoot(), "agent.log").toPath(), StandardCharsets.UTF_8);
    }

    /**
     * Reports on exactly this path, in the order the server recorded them.
     */
    static List<Report> reports(String path) {
        return server.reports().stream().filter(r -> r.path.equals(path)).collect(Collectors.toList());
    }

    /**
     * Re-reads after waiting, so it returns the first match in recorded order.
     */
    static Report waitForReport(String path, Predicate<Report> p) throws Exception {
        waitFor(() -> reports(path).stream().anyMatch(p), "no matching report on " + path + ": " + reports(path));
        return reports(path).stream().filter(p).findFirst().get();
    }

    static Predicate<Report> status(String s) {
        return r -> s.equals(r.body.get("status"));
    }

    /**
     * The agent registers under its ini name, writes the source id 1 back into the ini, and keeps
     * polling afterwards.
     */
    @Test
    public void registersAndWritesSourceIdIntoIni() throws Exception {
        assertEquals("test-agent", reports("/agents").get(0).body.get("agentName"));
        assertEquals("1", new Ini(ini).get("mms", "source_id"));
        int polls = server.getPolls();
        waitFor(() -> server.getPolls() > polls, "agent stopped polling");
    }

    @Test
    public void connTestReportsOkForReachableSource() throws Exception {
        server.addAction(Map.of("action", "CONN_TEST", "connTestTaskId", 11));
        // Waits for the first report that is not DOING rather than for DONE, so a FAILED result
        // fails the assertion instead of timing out.
        Report done = waitForReport("/asyncTasks/11", r -> !"DOING".equals(r.body.get("status")));
        assertEquals("DONE", done.body.get("status"));
        assertEquals("OK", done.body.get("result"));
    }

    @Test
    public void connTestReportsFailedForBadSource() throws Exception {
        // IFEXISTS=TRUE stops H2 from creating the missing database, so connecting fails with a
        // "not found" message.
        String badUrl = "jdbc:h2:file:" + new File(tmp.getRoot(), "missing").getAbsolutePath() + ";IFEXISTS=TRUE";
        // The action carries its own sourceConfig, which replaces the good URL for this test only.
        server.addAction(Map.of("action", "CONN_TEST", "connTestTaskId", 12, "sourceConfig", Map.of("hive.jdbc.url", badUrl)));
        Report failed = waitForReport("/asyncTasks/12", status("FAILED"));
        assertTrue(failed.body.toString(), String.valueOf(failed.body.get("errorMsg")).contains("not found"));
        // After FAILED, the task must never also be reported DONE.
        assertTrue(reports("/asyncTasks/12").stream().noneMatch(status("DONE")));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void metaScanReportsCountsAndUploadsResult() throws Exception {
        // The expected reports are SCAN_DOING first, then SCAN_DONE with counts, then UPLOAD_DONE
        // with the file name, and progress reaching 100.
        server.addAction(Map.of("action", "START_META_SCAN", "metaTaskId", 13));
        waitForReport("/scans/13", status("UPLOAD_DONE"));
        List<Report> scan = reports("/scans/13");
        assertEquals("SCAN_DOING", scan.get(0).body.get("status"));
        Report done = scan.stream().filter(status("SCAN_DONE")).findFirst().get();
        // PUBLIC and SALES; ORDERS, ITEMS, LOGS and the ENDLESS view
        assertEquals(Map.of("databases", 2L, "tables", 4L, "partitions", 0L), done.body.get("result"));
        assertEquals("meta-13.json", scan.stream().filter(status("UPLOAD_DONE")).findFirst().get().body.get("fileName"));
        waitForReport("/scans/13", r -> Long.valueOf(100).equals(r.body.get("progress")));

        // Gson reads untyped JSON numbers as Double, which is why taskId compares equal to 13.0.
        Map<String, Object> meta = new Gson().fromJson(new String(server.getUpload("meta-13.json"), StandardCharsets.UTF_8), Map.class);
        assertEquals(13.0, meta.get("taskId"));
        assertEquals(List.of("PUBLIC", "SALES"), meta.get("databases"));
        Map<String, Object> orders = ((List<Map<String, Object>>) meta.get("tables")).stream()
                .filter(t -> "ORDERS".equals(t.get("name"))).findFirst().get();
        // ORDERS has three columns: ID, AMOUNT and NOTE.
        assertEquals(3, ((List<?>) orders.get("columns")).size());
    }

    @Test
    public void metaScanOfBadSourceFailsBeforeStarting() throws Exception {
        // No driver accepts this URL, so the scan must fail without ever reporting SCAN_DOING.
        server.addAction(Map.of("action", "START_META_SCAN", "metaTaskId", 14,
                "sourceConfig", Map.of("hive.jdbc.url", "jdbc:nosuchdriver:x")));
        waitForReport("/scans/14", status("SCAN_FAILED"));
        assertFalse(reports("/scans/14").stream().anyMatch(status("SCAN_DOING")));
    }

    @Test
    public void startTaskRunsTaskThroughItsSteps() throws Exception {
        server.addAction(Map.of("action", "START_TASK", "tasks",
                List.of(Map.of("id", 21, "jobId", 2, "dbName", "SALES", "tableName", "ORDERS"))));
        waitForReport("/tasks/21", status("DONE"));
        // setStart reports are marked by a setStart key and become "start"; the others map to
        // their status, and the whole order is checked.
        List<Object> steps = reports("/tasks/21").stream().map(r -> r.body.containsKey("setStart") ? "start" : r.body.get("status"))
                .collect(Collectors.toList());
        assertEquals(List.of("start", "SCHEMA_DOING", "DATA_DOING", "DONE"), steps);
        List<Object> logs = reports("/tasks/21/logs").stream().map(r -> r.body.get("msg")).collect(Collectors.toList());
        // Project and table fall back to the source names, VARCHAR becomes STRING, and the
        // comment's quote is escaped with a backslash.
        assertEquals(List.of("CREATE TABLE IF NOT EXISTS `SALES`.`ORDERS` (`ID` BIGINT, `AMOUNT` DECIMAL(10,2), "
                + "`NOTE` STRING COMMENT 'buyer\\'s note');", "3 rows copied from source"), logs);
        // The NULL note is read back as "null" through String.valueOf in rows().
        assertEquals(List.of("1,2.50,a", "2,3.00,null", "3,9.99,c"), rows("SALES", "ORDERS"));
    }

    @Test
    public void startTaskCopiesOnlyTheTasksPartitions() throws Exception {
        // This task renames the destination to dst.logs and copies only DS=1 and DS=3, so the row
        // with DS=2 is left out.
        server.addAction(Map.of("action", "START_TASK", "tasks", List.of(Map.of("id", 22, "jobId", 2, "dbName", "SALES",
                "tableName", "LOGS", "odpsProjectName", "dst", "odpsTableName", "logs", "partitions", List.of("DS=1", "DS=3")))));
        waitForReport("/tasks/22", status("DONE"));
        assertEquals(List.of("1,1", "3,3"), rows("dst", "logs"));
    }

    /**
     * Reads up to 100 rows of a warehouse table and renders each row as its values joined by
     * commas.
     */
    static List<String> rows(String project, String table) throws Exception {
        Odps odps = new Odps(new AliyunAccount("i", "k"));
        List<String> rows = new ArrayList<>();
        // No partition and all columns, with at most 100 records.
        RecordReader reader = odps.tables().get(project, table).read(null, null, 100);
        for (Record r; (r = reader.read()) != null; ) {
            List<String> values = new ArrayList<>();
            for (int i = 0; i < r.getColumnCount(); i++) {
                values.add(String.valueOf(r.get(i)));
            }
            rows.add(String.join(",", values));
        }
        return rows;
    }

    @Test
    public void restartedAgentKeepsItsSource() throws Exception {
        // Counts the earlier resets first, so only a reset after the restart satisfies the wait.
        int resets = reports("/reset").size();
        server.addAction(Map.of("action", "RESTART_AGENT"));
        // the restarted agent resets its source before it takes actions again
        waitFor(() -> reports("/reset").size() > resets, "the restarted agent did not come back to its source");
        server.addAction(Map.of("action", "CONN_TEST", "connTestTaskId", 16));
        Report done = waitForReport("/asyncTasks/16", r -> !"DOING".equals(r.body.get("status")));
        assertEquals("DONE", done.body.get("status"));
        // Still only one /agents report, so the restarted agent did not register again.
        assertEquals(1, reports("/agents").size());
    }

    @Test
    public void stopJobCancelsRunningTasks() throws Exception {
        server.addAction(Map.of("action", "START_TASK", "tasks",
                List.of(Map.of("id", 31, "jobId", 3, "dbName", "SALES", "tableName", "ENDLESS"))));
        // Waits for DATA_DOING so the stop lands while rows are being copied.
        waitForReport("/tasks/31", status("DATA_DOING"));
        // Stops job 3; 41 is the id of the async task on which the agent reports the stop.
        server.addAction(Map.of("action", "STOP_JOB", "stopJobActions", List.of(Map.of("jobId", 3, "taskId", 41))));
        waitForReport("/tasks/31", status("CANCELED"));
        // The agent ends the stop's async task with a DELETE request on its path.
        waitForReport("/asyncTasks/41", r -> r.method.equals("DELETE"));
        assertTrue(reports("/tasks/31").stream().noneMatch(status("DONE")));
    }

    @Test
    public void missingRequiredKeyExitsWithOne() throws Exception {
        // A separate agent with no access_key must exit within 60 seconds with code 1 and name the
        // missing key in bad.log.
        Process p = agentProcess(writeIni("bad.ini", ""), "bad.log").start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(1, p.exitValue());
        assertTrue(Files.readString(new File(tmp.getRoot(), "bad.log").toPath()).contains("mms.access_key is required"));
    }
}
