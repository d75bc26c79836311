/*
 * Test JobMaster that fakes submission by building a nuwa access name from the Context singleton
 * and recording the submit time, and fakes status by writing a configured text to a file. Tests
 * steer the outcome through makeJobFailed or setJobResult before the status dump runs.
 */
package com.aliyun.odps.sqltask.dependency;

import com.aliyun.odps.compiler.util.IOUtil;
import com.aliyun.odps.sqltask.SqlTaskDriver;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MockJobMaster implements JobMaster{
    public SqlTaskDriver sqlTaskDriver;
    private Logger logger;
    private String status;
    private boolean makeJobFailed;
    private String errorMsg;

    /**
     * Stores the flag and errorMsg; the dump writes errorMsg only while no status text has been
     * set.
     */
    public void makeJobFailed(boolean status, String errorMsg) {
        this.makeJobFailed = status;
        this.errorMsg = errorMsg;
    }

    /**
     * A true status clears the failure flag; the text, when non-null, becomes the whole dumped
     * status.
     */
    public void setJobResult(boolean status, String text) {
        this.makeJobFailed = !status;
        this.status = text;
    }

    public boolean isMakeJobFailed() {
        return makeJobFailed;
    }

    static class Job {
        public String accessName;
        public String jobSuffix;
        public int seq;
        public String status;
    }
    Map<String, Date> jobsList = new HashMap<>();
    public MockJobMaster() {
        // The logger comes from DependencyProvider, so a dependency factory must be installed
        // before this constructor runs.
        logger = DependencyProvider.getDependencyFactory().getLogger();
    }

    @Override
    public String submitJob(String customJobScript, String customJobName, String jobSuffix, String namespace) {
        Context context = Context.getInstance();
        String accessName = generateAccessName(context.getClusterName(), context.getProjectName(), context.getInstanceId(), jobSuffix);
        // Resubmitting the same suffix overwrites the earlier timestamp, since the map is keyed by
        // access name.
        jobsList.put(accessName, new Date());
        logger.logInfo("Job Submit : " + accessName);
        return accessName;
    }

    @Override
    public void getJobDetailStatusAndDump(String clientUri, boolean quiet, boolean verbose, String path) {
        // Without a status text, an unset errorMsg dumps as "ODPS-000000 null"; write failures are
        // printed, not thrown.
        String result = "ODPS-000000 " + errorMsg;
        if (status != null) {
            result = status;
        }
        try {
            IOUtil.writeFullText(new File(path), result);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stop() {
    }
    
    @Override
    public void registerListener(String accessName) {}
    
    @Override
    public String prepareDistributedCache(String entryPoint,
        String cmdLine, int envTable, boolean needDownship) {
      return null;
    }

    public static String generateAccessName(String cluster, String project, String instanceId, String jobId) {
        return String.format(NUWA_ADDR_HEADER + "%s:10240/Odps/%s_%s_SQL%s/", cluster, project, instanceId, jobId);
    }
}
