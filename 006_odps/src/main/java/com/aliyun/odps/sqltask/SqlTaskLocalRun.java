/*
 * Runs one SQL script file locally against mock dependencies. Command-line flags give the project,
 * file, instance id and DDL file. getSql splits the file into set lines, a use line and query
 * text, and execute adds fixed compiler settings, builds a task info and execution environment,
 * then drives SqlTaskDriver through parse() and run() and prints the running mode and result.
 * After a TERMINATED run, the first plan file in the scratch dir is copied to pot.pb. Static
 * fields and the shared Context carry state between these steps.
 */
package com.aliyun.odps.sqltask;

import com.aliyun.odps.compiler.util.IOUtil;
import com.aliyun.odps.sqltask.cache.SingletonSharedCache;
import com.aliyun.odps.sqltask.cache.ThreadLocalCache;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.dependency.MockDependencyFactory;
import com.aliyun.odps.sqltask.dependency.MockJobMaster;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

public class SqlTaskLocalRun {
    /**
     * Set by parseCommand; a use line in getSql can later replace project, after the task id has
     * already been built from the command-line value.
     */
    private static String project = "";
    private static String file = "";
    private static String instanceId= "";
    private static String ddl4localtest = null;

    public static void main(String[] args) throws IOException {
        innerRun(args);
        // Exits explicitly, so the JVM ends even if non-daemon threads remain.
        System.exit(0);
    }

    public static void innerRun(String[] args) {
        // Caches are cleared and a fresh mock factory is installed, so an earlier in-process run
        // leaves no cached state behind.
        SingletonSharedCache.getInstance().invalidateAll();
        ThreadLocalCache.getInstance().close();
        MockDependencyFactory dependencyFactory = new MockDependencyFactory();
        Context.getInstance().setDependencyFactory(dependencyFactory);
        // Fetched before execute so finally can stop it even when execute throws. Any Throwable is
        // printed rather than propagated.
        MockJobMaster jobMaster = (MockJobMaster)Context.getInstance().getDependencyFactory().getJobMaster();
        try {
            execute(args);
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            jobMaster.stop();
        }
        System.out.println("Main thread end. ThreadId " + Thread.currentThread().getId());
    }

    private static void execute(String[] args) throws IOException {
        parseCommand(args);

        JsonObject executionEnv = getExecutionEnvironment();
        // getSql later adds the script's set lines to this map, so a set line overrides a default
        // with the same key.
        Map<String, String> settings = new HashMap<>();
        settings.put("odps.compiler.verify", "true");
        settings.put("odps.compiler.scratch.dir", System.getProperty("java.io.tmpdir"));
        settings.put("odps.compiler.output.format", "lot,pot");
        settings.put("odps.sql.planner.parser.odps2", "true");
        settings.put("odps.sql.runtime.mode", "EXECUTIONENGINE");
        settings.put("odps.sql.planner.mode", "lot");
        settings.put("executionContext", JsonHelper.create().toJson(executionEnv));
        // Without --ddl4localtest, the DDL file and resources dir are resolved against the working
        // directory.
        if (ddl4localtest != null) {
            settings.put("ddl_files", ddl4localtest);
        } else {
            settings.put("ddl_files", "ddl4localtest.ddl");
            settings.put("resource_base_dir", "resources");
        }
        settings.put("odps.sql.submit.mode", "script");
        System.out.println(new File(settings.get("ddl_files")).getAbsolutePath());

        String rawSql = IOUtil.readFullText(file);
        // Also updates project and settings as side effects, so it must run before the task info
        // is built and the settings are applied.
        String sql = getSql(rawSql, settings);

        String taskInfo = ContextCreator.getTaskInfo(sql, project, instanceId);
        SqlTaskDriver sqlTaskDriver = new SqlTaskDriver(taskInfo, JsonHelper.create().toJson(executionEnv));
        SettingsManager settingsManager = Context.getInstance().getSettingsManager();
        // Defaults and set lines alike go into the shared settings manager after the driver is
        // constructed and before parse().
        for (Map.Entry<String, String> it: settings.entrySet()) {
            settingsManager.set(it.getKey(), it.getValue());
        }
        // The mock job master must hold the driver before parse() and run() are called.
        registerSqlTaskDriver(sqlTaskDriver);
        sqlTaskDriver.parse();
        System.out.println(sqlTaskDriver.getRunningMode().toString());
        sqlTaskDriver.run();
        System.out.println(sqlTaskDriver.getResult());
        if (sqlTaskDriver.getStatus() == SqlTaskDriver.TaskStatus.TERMINATED) {
            Path scratchDir = new File(executionEnv.get("scratchDir").getAsString()).toPath();
            // The plan is dumped under the id of the script's task, which is not always Task_0.
            try (DirectoryStream<Path> plans = Files.newDirectoryStream(scratchDir, "odps-compiler-task-*.pot")) {
                // Only the first match is copied. With no match, next() throws
                // NoSuchElementException out of execute.
                Files.copy(
                        plans.iterator().next(),
                        scratchDir.resolve("pot.pb"),
                        StandardCopyOption.REPLACE_EXISTING
                );
            }
            System.out.println(scratchDir.resolve("pot.pb").toString());
        }
    }

    private static JsonObject getExecutionEnvironment() {
        JsonObject executionEnv = new JsonObject();
        // For project p and instance i, the task id is p_i_SQL_0_0 and the scratch dir is
        // ./scratchdir/p_i_SQL_0_0, where the plan is looked up after the run.
        String taskId = project + "_" + instanceId + "_" + "SQL" + "_0_0";
        executionEnv.addProperty("scratchDir", "./scratchdir/" + taskId);
        executionEnv.addProperty("taskId", taskId);
        executionEnv.addProperty("user", "1000000000000001");
        executionEnv.addProperty(
                "aclString",
                "{"
                + "      \"acs:CurrentTime\": \"2016-09-07T10:08:36Z\","
                + "      \"acs:SecureTransport\": \"false\","
                + "      \"acs:SourceIp\": \"203.0.113.10\","
                + "      \"acs:UserAgent\": \"JavaSDK Revision:cc4e193            Version:0.21.2 "
                + "JavaVersion:1.8.0_91 CLT(0.21.0 : 18fe15d); Windows 7(203.0.113.20/workstation.example)\","
                + "      \"odps:CurrentProject\": \"sample_proj\","
                + "      \"odps:HttpRequestId\": \"57CFE724BD7DA8DD1902CD13\","
                + "      \"odps:InstanceId\": "
                + "              \"20160907100836183gaqp6ez\","
                + "      \"odps:TaskName\": \"console_query_task_1473242915984\""
                + "}"
        );
        executionEnv.addProperty("clustername", "clustername");
        executionEnv.addProperty("tmpDirPrefix", "tmpDirPrefix");
        return executionEnv;
    }

    private static void parseCommand(String[] args) {
        // Flags are read in pairs, so an unknown flag skips its value. A flag given as the last
        // argument throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < args.length; i = i + 2) {
            if (args[i].equals("--project")) {
                project = args[i+1];
            } else if (args[i].equals("-f")) {
                file = args[i+1];
            } else if (args[i].equals("--instance_id")) {
                instanceId = args[i+1];
            } else if (args[i].equals("--ddl4localtest")) {
                ddl4localtest = args[i+1];
            }
        }
        // Empty values only produce a warning; the run continues with them.
        if (project.isEmpty()) {
            System.out.println("WARNING: Empty project");
        }
        if (file.isEmpty()) {
            System.out.println("WARNING: Empty file");
        }
        if (instanceId.isEmpty()) {
            System.out.println("WARNING: Empty instanceId");
        }
    }

    public static void registerSqlTaskDriver(SqlTaskDriver tsk) {
        MockJobMaster jm = (MockJobMaster)Context.getInstance().getDependencyFactory().getJobMaster();
        jm.sqlTaskDriver = tsk;
    }

    // "set k=v;" lines go into settings, "use p;" sets the project, other lines are joined into the query
    public static String getSql(String raw, Map<String, String> settings) {
        StringBuilder result = new StringBuilder();
        String sset = "set ";
        String suse = "use ";
        String sexplain = "explain ";

        // Lines are split on "\n" and trimmed. A set or use keyword is recognised only in
        // lowercase and followed by a space.
        String[] sqls = raw.split("\n");
        for (int i = 0; i < sqls.length; ++i) {
            String sql = sqls[i];
            String s = sql.trim();
            if (s.isEmpty()) {
                continue;
            }
            if (s.startsWith(sset)) {
                // The last character is dropped as the terminating ";". For "set a=b;" this puts a
                // -> b. The value is all after the first "=", and a line with no "=" throws.
                String s1 = s.substring(sset.length(), s.length() - 1);
                String[] vset = s1.split("=", 2);
                if (vset.length > 0) {
                    settings.put(vset[0], vset[1]);
                }
            } else if (s.startsWith(suse)) {
                // For "use p1;", this drops the 4-character prefix and the final character,
                // setting project to p1.
                project = s.substring(4, s.length() - 1);
            } else {
                // Kept lines are trimmed and joined by line breaks, so a "--" comment ends with its
                // line.
                result.append(s);
                result.append("\n");
            }
        }
        return result.toString();
    }
}
