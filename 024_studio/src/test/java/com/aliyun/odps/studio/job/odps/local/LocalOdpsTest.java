/*
 * Runs SQL in the local-run project, whose data lives under a temporary root that each test sets
 * through LocalRunConfigs. Two helpers drive it. run sends one SQLTask through LocalOdps and
 * returns that task's result text. script compiles a whole script with StudioOdpsCompiler, submits
 * it as a StudioJob, waits for it to end and checks that every node succeeded. The tests cover
 * four cases: a table made by the local metadata processor, inserts whose typed values a later
 * query computes with, a partition that a later compile knows, and a table synced from the service
 * and copied into the local project.
 */
package com.aliyun.odps.studio.job.odps.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.aliyun.odps.Column;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.account.AliyunAccount;
import com.aliyun.odps.compiler.ConsoleLogger;
import com.aliyun.odps.sqltask.dependency.localrun.LocalRunConfigs;
import com.aliyun.odps.sqltask.dependency.localrun.meta.TableProcessor;
import com.aliyun.odps.sqltask.dependency.localrun.meta.generator.MetaOpInfo;
import com.aliyun.odps.sqltask.dependency.localrun.model.ColumnMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataSetMeta;
import com.aliyun.odps.studio.compiler.StudioOdpsCompiler;
import com.aliyun.odps.studio.component.control.ProgressIndicator;
import com.aliyun.odps.studio.job.odps.InstanceEx;
import com.aliyun.odps.studio.job.submit.StudioCompileCommand;
import com.aliyun.odps.studio.job.submit.StudioJob;
import com.aliyun.odps.studio.job.submit.TaskStatus;
import com.aliyun.odps.studio.option.CompilerSettings;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.project.meta.MetaSyncType;
import com.aliyun.odps.studio.project.meta.MetaSyncUtil;
import com.aliyun.odps.studio.project.explorer.localrun.LocalTable;
import com.aliyun.odps.studio.project.odps.OdpsProjectAccess;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.aliyun.odps.studio.project.odps.local.LocalRunProjectUtil;
import com.aliyun.odps.task.SQLTask;
import com.aliyun.odps.type.TypeInfoFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A query of the local-run project over a table of the local warehouse, through 006's local-run driver.
 */
public class LocalOdpsTest {

    @Test
    public void queryRunsOnLocalData() throws Exception {
        // A new temporary root, so tables written by earlier tests are not under it.
        LocalRunConfigs.setRootPath(Files.createTempDirectory("localrun").toString());
        MetaOpInfo table = new MetaOpInfo("local", "t1", MetaOpInfo.MetaOpType.CreateTable);
        table.metaData = new DataSetMeta(new ArrayList<>(Arrays.asList(
            new ColumnMeta("id", TypeInfoFactory.BIGINT), new ColumnMeta("name", TypeInfoFactory.STRING))));
        // Creates local.t1 with a bigint id and a string name in the local metadata, before any
        // rows are written.
        new TableProcessor().createTable(table);
        LocalTable rows = new LocalTable("local", "t1");
        // Values go in column order; with ids 1 and 2, the filter id > 1 keeps only the second
        // row.
        rows.writeTableData(null, new Vector<>(Arrays.asList(1L, "x1")));
        rows.writeTableData(null, new Vector<>(Arrays.asList(2L, "y2")));

        StudioOdpsProject local = LocalRunProjectUtil.getLocalProject("local");
        // the script compiles against the table the local run created
        assertEquals(0, new StudioOdpsCompiler(local.getMeta(), new CompilerSettings())
            .compile("select name from t1 where id > 1;").getCompilerReturnCode());
        String result = run(local, "select name from t1 where id > 1;");
        // The result text doubles as the assertion message: y2 passes id > 1 and x1 does not.
        assertTrue(result, result.contains("y2") && !result.contains("x1"));
    }

    private static String run(StudioOdpsProject project, String query) throws Exception {
        // LocalOdps is built from the project's meta, and the asserts after create expect the
        // instance to be finished when create returns.
        LocalOdps odps = new LocalOdps(project.getMeta());
        SQLTask task = new SQLTask();
        task.setName("q");
        task.setQuery(query);
        // what SetCommand and the job node give every task
        task.setProperty("settings", "{}");
        task.setProperty("aliases", "{}");
        task.setComment("");
        InstanceEx instance = odps.instances().create("local", task, 1, null, "job");
        assertTrue(instance.isTerminated());
        // The task's result text is the failure message, so a failed query shows its error.
        assertTrue(instance.getTaskResults().get("q"), instance.isSuccessful());
        return instance.getTaskResults().get("q");
    }

    /** Runs a script in the local project as the studio does (compile, then a job of its statements). */
    private static StudioJob script(StudioOdpsProject project, String script) throws Exception {
        // The command carries what a run from the editor sets: compiler settings, target project
        // and file, job name, the project's Odps, and the script text under the file name.
        StudioCompileCommand command = new StudioCompileCommand();
        command.setCompilerSettings(new CompilerSettings());
        command.setTargetProject(project);
        command.setTargetFile("q.sql");
        command.setJobName("job1");
        command.setSubmitToServer(true);
        command.setOdps(project.getMeta());
        command.setInput("q.sql", script);
        // The job is built from the compile result of the same command, so its nodes come from the
        // compiled statements.
        StudioJob job = new StudioJob(new StudioOdpsCompiler(project.getMeta(), new CompilerSettings())
            .compile(command), command, new ConsoleLogger(), "Studio(1.0)");
        // submit must report true; waitTerminated then blocks until the job has ended.
        assertTrue(job.submit());
        job.waitTerminated();
        // Nodes are numbered from 1 to getNodeCount, and each must end in SUCCESS.
        for (int i = 1; i <= job.getNodeCount(); i++) {
            assertEquals(TaskStatus.SUCCESS, job.getNodeMap().get(i).getJobNodeStatus());
        }
        return job;
    }

    /** Values a script inserts are stored as the columns' types, which a later script computes with. */
    @Test
    public void aLaterScriptComputesWithTheValuesAnInsertStored() throws Exception {
        LocalRunConfigs.setRootPath(Files.createTempDirectory("localrun").toString());
        StudioOdpsProject local = LocalRunProjectUtil.getLocalProject("local");
        // The table is made by a single task through run, not by a compiled script.
        run(local, "create table kv (k string, v bigint);");
        // Two inserts in one script; v is bigint, so 1 and 2 are stored as numbers.
        script(local, "insert into kv select 'a', 1;\ninsert into kv select 'b', 2;");
        StudioJob select = script(local, "select k, v * 10 from kv where v > 1;");
        // Only row b has v > 1, and 2 * 10 = 20. The result is CSV with a header, the unnamed
        // expression is named _c1, and every value is quoted. prepareResult is keyed by the job
        // name job1.
        assertEquals("k,_c1\n\"b\",\"20\"\n", select.getNodeMap().get(1).prepareResult().get("job1").getString());
        // a statement without rows gives the local run's text
        assertEquals("kv\n", script(local, "show tables;").getNodeMap().get(1).prepareResult().get("job1").getString());
    }

    /** A partition a local script inserted into is known to the compile of a later script. */
    @Test
    public void aPartitionAScriptMadeCompilesInALaterScript() throws Exception {
        LocalRunConfigs.setRootPath(Files.createTempDirectory("localrun").toString());
        StudioOdpsProject local = LocalRunProjectUtil.getLocalProject("local");
        // A single script both creates the partitioned table and inserts into partition ds='a'.
        script(local, "create table pt (k string) partitioned by (ds string);\ninsert into pt partition (ds='a') values ('r');");
        // The drop names partition ds='a', made only by the insert; return code 0 means the
        // compile saw no error.
        assertEquals(0, new StudioOdpsCompiler(local.getMeta(), new CompilerSettings())
            .compile("alter table pt drop partition (ds='a');").getCompilerReturnCode());
    }

    @Test
    public void tableCopiedFromTheServiceCompilesAndRunsLocally() throws Exception {
        Path warehouse = Files.createTempDirectory("warehouse");
        // The warehouse folder and its prj subfolder are set up before the service client creates
        // kv.
        System.setProperty("odps.local.warehouse", warehouse.toString());
        Files.createDirectories(warehouse.resolve("prj"));
        // Synced metadata is cached in a fresh temporary folder.
        StudioSettingsManager.getInstance().getStudioSettings().generalSettings.metaCacheRoot =
            Files.createTempDirectory("meta").toString();
        LocalRunConfigs.setRootPath(Files.createTempDirectory("localrun").toString());
        Odps service = new Odps(new AliyunAccount("id", "key"));
        service.setEndpoint("http://127.0.0.1:1/api");
        service.setDefaultProject("prj");
        TableSchema schema = new TableSchema();
        schema.addColumn(new Column("key", OdpsType.STRING));
        schema.addColumn(new Column("value", OdpsType.BIGINT));
        service.tables().create("kv", schema);
        OdpsProjectAccess access = new OdpsProjectAccess();
        access.setProjectName("prj");
        access.setAccessId("id");
        access.setAccessKey("key");
        access.setEndPoint("http://127.0.0.1:1/api");

        // The source project uses the same id, key, endpoint and project as the service client.
        StudioOdpsProject src = new StudioOdpsProject(access, null);
        // the project explorer lists the synced tables
        for (Future f : MetaSyncUtil.syncMetaInScript(src.getMeta(), "prj", "select key from kv;", new CompilerSettings(),
            MetaSyncType.ASYNC)) {
            // Each sync future is waited on for up to 30 seconds, so kv's metadata is present
            // before the copy.
            f.get(30, TimeUnit.SECONDS);
        }
        StudioOdpsProject local = LocalRunProjectUtil.getLocalProject("local");
        // copyMetaBetweenProject returns a report whose text lists the copied tables; only kv is
        // asked for.
        String copied = MetaSyncUtil.copyMetaBetweenProject(new ProgressIndicator() {
        }, src, local, Collections.singletonList("kv"), null, null).toString();
        assertEquals(0, new StudioOdpsCompiler(local.getMeta(), new CompilerSettings())
            .compile("select key from kv where value > 1;").getCompilerReturnCode());
        // run itself asserts that the instance ended successfully.
        run(local, "select key from kv where value > 1;");
        // the copy is made in the local project, not on the service
        assertEquals("success tables:[kv]\n", copied);
        // The service client is asked about project local; false shows the copy did not create kv
        // there.
        assertTrue(!service.tables().exists("local", "kv"));
    }
}
