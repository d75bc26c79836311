/*
 * Runs metadata sync, compilation, pattern scanning, plan graphs, script submission, the job queue
 * and saved-instance loading against one project. setUp creates temporary warehouse and meta-cache
 * directories, creates tables t1 and partitioned tp through the SDK, and builds the project and
 * its meta. Every test shares that static state. Tests that run scripts first compile a command
 * into a StudioJob. They then submit it and wait for it to end before inspecting each node by its
 * index.
 */
package com.aliyun.odps.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.aliyun.odps.Column;
import com.aliyun.odps.Instance;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.account.AliyunAccount;
import com.aliyun.odps.compiler.ConsoleLogger;
import com.aliyun.odps.compiler.explain.PotParser;
import com.aliyun.odps.compiler.explain.Stage;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.studio.compiler.StudioOdpsCompileResult;
import com.aliyun.odps.studio.compiler.StudioOdpsCompiler;
import com.aliyun.odps.studio.compiler.SyntaxError;
import com.aliyun.odps.studio.component.control.AsyncFinishListener;
import com.aliyun.odps.studio.component.control.StudioIcons;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.InstanceUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.job.info.InstanceTransfer;
import com.aliyun.odps.studio.job.odps.AbstractOfflineInstanceEx;
import com.aliyun.odps.studio.job.odps.StageProgressEx;
import com.aliyun.odps.studio.job.graph.PotGraphs;
import com.aliyun.odps.studio.job.queue.JobQueueDetailView;
import com.aliyun.odps.studio.job.queue.JobQueueService;
import com.aliyun.odps.studio.job.submit.StudioCompileCommand;
import com.aliyun.odps.studio.job.submit.StudioJob;
import com.aliyun.odps.studio.job.submit.StudioJobNode;
import com.aliyun.odps.studio.job.submit.TaskStatus;
import com.aliyun.odps.studio.option.CompilerSettings;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.project.meta.MetaSyncType;
import com.aliyun.odps.studio.project.meta.MetaSyncUtil;
import com.aliyun.odps.studio.project.odps.OdpsProjectAccess;
import com.aliyun.odps.studio.project.odps.OdpsProjectSetting;
import com.aliyun.odps.studio.project.odps.StudioOdps;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.aliyun.odps.studio.script.SqlPatternScanner;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.JTable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Metadata sync, compile and script submission of a project on the service stand-in's warehouse.
 */
public class StudioServiceJobsTest {
    /**
     * Shared by every test and set only in warehouse(). Tests that insert into t1 change the table
     * the others read.
     */
    private static StudioOdpsProject project;
    private static StudioOdps meta;

    @BeforeClass
    public static void warehouse() throws Exception {
        // Fresh temporary directories each run, so tables and cached meta from earlier runs don't
        // carry over.
        Path warehouse = Files.createTempDirectory("warehouse");
        System.setProperty("odps.local.warehouse", warehouse.toString());
        Files.createDirectories(warehouse.resolve("prj"));
        // This writes to the settings singleton, so the meta cache root applies to every project
        // built in this JVM.
        StudioSettingsManager.getInstance().getStudioSettings().generalSettings.metaCacheRoot =
            Files.createTempDirectory("meta").toString();
        Odps odps = new Odps(new AliyunAccount("id", "key"));
        odps.setEndpoint("http://127.0.0.1:1/api");
        odps.setDefaultProject("prj");
        TableSchema schema = new TableSchema();
        // t1 has id and name in this order, which the meta sync test expects back as "[id, name]".
        schema.addColumn(new Column("id", OdpsType.BIGINT));
        schema.addColumn(new Column("name", OdpsType.STRING));
        odps.tables().create("t1", schema);
        TableSchema partitioned = new TableSchema();
        partitioned.addColumn(new Column("id", OdpsType.BIGINT));
        // ds is tp's only partition column, and the quick-path test filters on it.
        partitioned.addPartitionColumn(new Column("ds", OdpsType.STRING));
        odps.tables().create("tp", partitioned);

        OdpsProjectAccess access = new OdpsProjectAccess();
        access.setProjectName("prj");
        access.setAccessId("id");
        access.setAccessKey("key");
        access.setEndPoint("http://127.0.0.1:1/api");
        // Built from the same endpoint, project and credentials as the Odps client above, so its
        // meta sees t1 and tp.
        project = new StudioOdpsProject(access, null);
        meta = project.getMeta();
    }

    private static void syncMeta() throws Exception {
        syncMeta("select id from t1;");
    }

    private static void syncMeta(String script) throws Exception {
        // Sync runs asynchronously and returns one future per fetch. Waiting on each ensures the
        // meta is present before assertions, and a fetch over 30 seconds fails the test with
        // TimeoutException.
        for (Future f : MetaSyncUtil.syncMetaInScript(meta, "prj", script, new CompilerSettings(),
            MetaSyncType.ASYNC)) {
            f.get(30, TimeUnit.SECONDS);
        }
    }

    @Test
    public void metaSyncFetchesTheTablesAScriptNames() throws Exception {
        syncMeta();
        Table t1 = meta.getLocalProject("prj").getTables().get("t1");
        assertEquals("[id, name]", t1.getSchema().getColumns().stream().map(c -> c.getName())
            .collect(Collectors.toList()).toString());
    }

    @Test
    public void aProjectSetToAnotherProjectsAccessReadsThatProjectsMeta() throws Exception {
        StudioOdpsProject switched = new StudioOdpsProject(access("prj"), null);
        // set before any of its meta was read
        assertTrue(switched.setProjectAccessAndSetting(access("prj2"), new OdpsProjectSetting()));
        // A resource file is placed directly in prj2's meta folder. exists can then only find it
        // if the project reads prj2's folder.
        Path resources = Paths.get(switched.ensureMetaRoot(false), "prj2", "resources");
        Files.createDirectories(resources);
        Files.write(resources.resolve("r2.txt"), "x".getBytes(StandardCharsets.UTF_8));
        assertTrue(switched.getResources().exists("r2.txt"));
        // and back, after its resources were read
        assertTrue(switched.setProjectAccessAndSetting(access("prj"), new OdpsProjectSetting()));
        // After switching back, prj's resource folder is read, and it has no r2.txt.
        assertFalse(switched.getResources().exists("r2.txt"));
    }

    private static OdpsProjectAccess access(String projectName) {
        OdpsProjectAccess access = new OdpsProjectAccess();
        access.setProjectName(projectName);
        access.setAccessId("id");
        access.setAccessKey("key");
        access.setEndPoint("http://127.0.0.1:1/api");
        return access;
    }

    @Test
    public void compileGivesNoErrorsForValidSqlAndThePositionOfABadStatement() throws Exception {
        syncMeta();
        StudioOdpsCompiler compiler = new StudioOdpsCompiler(meta, new CompilerSettings());
        StudioOdpsCompileResult result = compiler.compile("select id, name from t1 where id > 1;");
        assertEquals(0, result.getCompilerReturnCode());
        assertTrue(result.getSyntaxErrors().getAllErrors().isEmpty());

        result = compiler.compile("select id from t1;\nselec name from t1;");
        SyntaxError error = result.getSyntaxErrors().getAllErrors().get(0);
        assertEquals(SyntaxError.Type.ParsingError, error.getType());
        assertEquals(2, error.getLine());
        assertEquals(1, error.getCol());
    }

    @Test
    public void aWhereOnlyOnAnUnqualifiedPartitionColumnIsAQuickPath() throws Exception {
        syncMeta("select id from tp;");
        // A filter only on tp's partition column ds is a quick path, while a filter on the
        // ordinary column id is not.
        assertTrue(quickPath("select id from tp where ds = '1';"));
        assertFalse(quickPath("select id from tp where id = 1;"));
    }

    private static boolean quickPath(String sql) throws Exception {
        StudioOdpsCompiler compiler = new StudioOdpsCompiler(meta, new CompilerSettings());
        // The compile result is ignored. The scanner walks the AST this compiler kept from the
        // call.
        compiler.compile(sql);
        SqlPatternScanner scanner = new SqlPatternScanner(project);
        scanner.visit(compiler.getAst(), null);
        return scanner.isQuickPath();
    }

    @Test
    public void planOfAScriptOverSyncedTablesIsTheJoinsGraph() throws Exception {
        syncMeta();
        StudioCompileCommand command = command("select a.name from t1 a join t1 b on a.id = b.id;");
        // Without this flag the compile output carries no plan for PotParser to read.
        command.setNeedGeneratePOT();
        StudioOdpsCompileResult result = new StudioOdpsCompiler(meta, new CompilerSettings()).compile(command);
        assertEquals(0, result.getCompilerReturnCode());
        // what the script's graph editor shows
        Stage stage = new PotParser(InstanceUtil.loadDataTask(result.getCodeOutput()), false).getStage();
        assertFalse(new PotGraphs(stage.getJobList()).getJobGraphDataList().isEmpty());
    }

    private static StudioCompileCommand command(String script) {
        StudioCompileCommand command = new StudioCompileCommand();
        Properties macros = new Properties();
        // The script's ${n} takes the value "x,y". The result check shows it both substituted and
        // quoted as one CSV field.
        macros.setProperty("n", "x,y");
        command.setMacros(macros);
        command.setCompilerSettings(new CompilerSettings());
        command.setTargetProject(project);
        command.setTargetFile("q.sql");
        command.setJobName("job1");
        // A command built here runs on the service when its job is submitted.
        command.setSubmitToServer(true);
        command.setOdps(meta);
        command.setInput("q.sql", script);
        return command;
    }

    private static StudioJob job(String script) throws Exception {
        StudioCompileCommand command = command(script);
        StudioOdpsCompileResult result = new StudioOdpsCompiler(meta, new CompilerSettings()).compile(command);
        return new StudioJob(result, command, new ConsoleLogger(), "Studio(1.0)");
    }

    @Test
    public void scriptRunsStatementByStatementToItsResult() throws Exception {
        StudioJob job = job("set odps.instance.priority=3;\ninsert into t1 select 5, '${n}';\n"
            + "select id, name from t1 where id = 5;");
        // Three statements make two nodes: the set statement forms no node of its own, and its
        // priority 3 shows on the insert's instance.
        assertEquals(2, job.getNodeCount());
        assertTrue(job.submit());
        job.waitTerminated();
        StudioJobNode insert = job.getNodeMap().get(1);
        StudioJobNode select = job.getNodeMap().get(2);
        assertEquals(TaskStatus.SUCCESS, insert.getJobNodeStatus());
        assertEquals(3, insert.getInstanceEx().getPriority());
        assertEquals(TaskStatus.SUCCESS, select.getJobNodeStatus());
        // Keyed by job name job1 and node 2. The CSV has the quoted header, then 5 unquoted and
        // "x,y" quoted because of its comma.
        assertEquals("\"id\",\"name\"\n5,\"x,y\"\n", select.prepareResult().get("job1_2").getString());
    }

    @Test
    public void jobQueueListsTheRunningInstancesOnly() throws Exception {
        StudioJob job = job("select id from t1;");
        assertTrue(job.submit());
        job.waitTerminated();
        CompletableFuture<List<Instance.InstanceQueueingInfo>> queue = new CompletableFuture<>();
        // The callback completes the future so the test can block with a timeout. An error makes
        // get throw ExecutionException.
        new JobQueueService().loadQueueList(project, null, null, new AsyncFinishListener<List<Instance.InstanceQueueingInfo>>() {
            @Override
            public void taskFinished(List<Instance.InstanceQueueingInfo> result) {
                queue.complete(result);
            }

            @Override
            public void taskError(Exception ex) {
                queue.completeExceptionally(ex);
            }
        });
        // The only instance this test started has ended, so an empty list shows finished instances
        // are left out.
        assertEquals(0, queue.get(30, TimeUnit.SECONDS).size());
    }

    @Test
    public void theQueueViewShowsTheColumnsItsRowsAreFoundBy() {
        // the view's buttons carry icons of the IDE
        StudioManager.getInstance().setIconProvider((StudioIcons) Proxy.newProxyInstance(StudioIcons.class.getClassLoader(),
            new Class<?>[] {StudioIcons.class}, (proxy, method, args) -> null));
        JTable table = queueTable(new JobQueueDetailView(project, "q", null, null));
        List<Object> shown = new ArrayList<>();
        for (int i = 0; i < table.getColumnCount(); i++) {
            shown.add(table.getColumnModel().getColumn(i).getHeaderValue());
        }
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList(
            StudioBundle.msg("jobQueueView.detail.table.header.instanceId"),
            StudioBundle.msg("jobQueueView.detail.table.header.status"),
            StudioBundle.msg("jobQueueView.detail.table.header.latency"))));
    }

    /**
     * Depth-first search for the first JTable whose model has 12 columns, which tells the queue
     * table apart from others in the view. Returns null when none matches.
     */
    private static JTable queueTable(Container container) {
        for (Component c : container.getComponents()) {
            JTable table = c instanceof JTable ? (JTable) c
                : c instanceof Container ? queueTable((Container) c) : null;
            if (table != null && table.getModel().getColumnCount() == 12) {
                return table;
            }
        }
        return null;
    }

    @Test
    public void aCancelledScriptSubmitsNoFurtherStatement() throws Exception {
        StudioJob job = job("insert into t1 select 6, 'a';\ninsert into t1 select 7, 'b';\n"
            + "insert into t1 select 8, 'c';");
        CountDownLatch firstDone = new CountDownLatch(1);
        // Counts down only once node 1 has succeeded, so cancel comes after the first insert has
        // finished.
        job.addListener(node -> {
            if (node.getNodeIndex() == 1 && node.getJobNodeStatus() == TaskStatus.SUCCESS) {
                firstDone.countDown();
            }
        });
        assertTrue(job.submit());
        assertTrue(firstDone.await(30, TimeUnit.SECONDS));
        job.cancel();
        job.waitTerminated();
        // Cancelled while the second statement waits or runs: the third is never submitted (it
        // reads CANCELLED only when the second was running and cascades its cancellation).
        assertNull(job.getNodeMap().get(3).getInstanceEx());
        assertFalse(job.getNodeMap().get(3).getJobNodeStatus().isSuccess());
    }

    @Test
    public void aSavedInstanceOpensWithTheRecordCountsOfItsStages() throws Exception {
        InstanceTransfer.FileSystemInstanceModel saved = new InstanceTransfer.FileSystemInstanceModel();
        // FileSystemInstance reads the id from i, the project from p and the URL-encoded endpoint
        // from h.
        saved.setLogviewUrl("?h=http%3A%2F%2F127.0.0.1%3A1%2Fapi&p=prj&i=20240101abc&token=t");
        saved.setStatus("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<Instance><Status>Terminated</Status></Instance>");
        // The InputRecords value is above int range, so reading it back tests the long parse of
        // record counts.
        saved.setProgress("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Progress><Stage ID=\"M1_job_0\">"
            + "<Status>Terminated</Status><RunningWorkers>0</RunningWorkers><TerminatedWorkers>2</TerminatedWorkers>"
            + "<TotalWorkers>2</TotalWorkers><InputRecords>3000000000</InputRecords>"
            + "<OutputRecords>12</OutputRecords></Stage></Progress>");
        // The temp file is named with the id and the saved-logview suffix, and the factory opens
        // it from this path.
        Path file = Files.createTempFile("20240101abc", InstanceTransfer.LOGVIEW_SUFFIX);
        InstanceTransfer.write(saved, file.toString());

        AbstractOfflineInstanceEx opened = AbstractOfflineInstanceEx.OfflineLogviewFactory
            .createOfflineLogview(file.toString());
        assertEquals("20240101abc", opened.getId());
        assertTrue(opened.isTerminated());
        StageProgressEx stage = opened.getTaskProgress("job1_1").get(0);
        assertEquals("M1_job_0", stage.getName());
        assertEquals(2, stage.getTotalWorkers());
        // 3000000000 exceeds Integer.MAX_VALUE (2147483647), so only a long parse returns it
        // intact.
        assertEquals(3000000000L, stage.getInputRecords());
        assertEquals(12L, stage.getOutputRecords());
    }
}
