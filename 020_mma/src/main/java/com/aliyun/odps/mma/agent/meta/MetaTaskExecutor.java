/*
 * Runs a metadata scan or a connection test for a data source on background threads and reports
 * each stage to the service through MMAClient. run starts a progress thread and then a worker
 * thread. The progress thread polls the shared DataSourceMetaLoader and posts any change. The
 * worker opens and loads the metadata, reports the counts, uploads the full result as JSON to the
 * URL the service returns, and marks the upload done. The running flag is shared by both entry
 * points, so while either job is active further calls return at once.
 */
package com.aliyun.odps.mma.agent.meta;

import com.aliyun.odps.mma.agent.res.MetaUploadUrl;
import com.aliyun.odps.mma.agent.rest.MMAClient;
import com.aliyun.odps.mma.agent.rest.RestClient;
import com.aliyun.odps.mma.config.SourceConfig;
import com.aliyun.odps.mma.config.SourceConfigUtils;
import com.aliyun.odps.mma.constant.MetaTaskStatus;
import com.aliyun.odps.mma.constant.SourceType;
import com.aliyun.odps.mma.entity.MetaTaskResult;
import com.aliyun.odps.mma.exception.RestException;
import com.aliyun.odps.mma.meta.MetaLoader;
import com.aliyun.odps.mma.utils.Sleep;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MetaTaskExecutor {

    Logger logger = LoggerFactory.getLogger(MetaTaskExecutor.class);

    @Autowired
    MMAClient mmaClient;
    @Autowired
    RestClient restClient;
    @Autowired
    SourceConfigUtils scUtils;
    @Autowired
    MetaLoaderUtils mlUtils;
    @Autowired
    DataSourceMetaLoader dsMetaLoader;

    /**
     * Set before the worker thread starts and cleared only in the workers' finally blocks, so a
     * second run or testConn call is ignored until the current job ends.
     */
    private boolean running = false;
    /**
     * Kept in a field so the progress thread can read it when posting updates; only run writes it,
     * so testConn leaves it unchanged.
     */
    private Long taskId;

    /**
     * Returns as soon as both threads are started; results go to the service, not to the caller,
     * and a call made while a job is running does nothing.
     */
    public void run(Long taskId, SourceType sourceType, SourceConfig sourceConfig) {
        if (running) {
            return;
        }

        this.taskId = taskId;
        // The progress thread is started before the worker, so polling is already active when
        // loading begins.
        Thread puThread = new ProgressUploaderThread();
        running = true;
        puThread.start();
        Thread thread = new Thread(() -> {
            try {
                _run(sourceType, sourceConfig);
            } catch (Exception e) {
                logger.error("meta loader error", e);
                try {
                    // Any exception from opening, loading or the status calls is reported as
                    // SCAN_FAILED with its message; if that report fails too, it is only logged so
                    // the finally block still runs.
                    mmaClient.setMetaTaskFailed(taskId, MetaTaskStatus.SCAN_FAILED, e.getMessage());
                } catch (Exception ee) { // mute error
                    logger.error("failed to set meta task error msg", ee);
                }
            } finally {
                // running is cleared before the progress thread is stopped. interrupt signals its
                // loop, which tests interrupted() on each pass, and join waits for that thread to
                // exit.
                running = false;
                puThread.interrupt();
                try {
                    puThread.join();
                } catch (InterruptedException ignored) {
                }
            }
        });
        thread.start();
    }

    /**
     * Validates the config through the source type's loader and reports DOING, then DONE or
     * FAILED, through the async-task calls; no progress thread is started.
     */
    public void testConn(Long taskId, SourceType sourceType, SourceConfig sourceConfig) {
        if (running) {
            return;
        }

        logger.info("start test connection");
        running = true;
        Thread thread = new Thread(() -> {
            try {
                mmaClient.setConnTestStart(taskId);
                MetaLoader metaLoader = mlUtils.getMetaLoader(sourceType);
                metaLoader.checkConfig(sourceConfig);
                mmaClient.setConnTestOk(taskId);
            } catch (Exception e) {
                logger.error("connection testing error", e);
                String errMsg = e.getMessage();
                // The metastore client's generic instantiation message is replaced with a readable
                // one; any other message is passed on unchanged, even if null.
                if (("Unable to instantiate " +
                     "org.apache.hadoop.hive.metastore.HiveMetaStoreClient").equals(errMsg)) {
                    errMsg = "cannot connect to hive metastore server";
                }
                try {
                    mmaClient.setConnTestFailed(taskId, errMsg);
                } catch (Exception ee) { // mute error
                    logger.error("failed to set connection test ask error msg", ee);
                }
            } finally {
                running = false;
            }
        });
        thread.start();
    }

    /**
     * Steps must run in this order: the loader is set and opened before start is reported, and
     * counts are taken only after load returns. setMetaTaskDone returns the upload URL and file
     * name that the later steps need.
     */
    private void _run(SourceType sourceType, SourceConfig sourceConfig) throws Exception {
        // init meta loader
        MetaLoader metaLoader = mlUtils.getMetaLoader(sourceType);
        dsMetaLoader.setLoader(metaLoader);
        dsMetaLoader.open(sourceConfig);
        // set meta status start
        mmaClient.setMetaTaskStart(taskId);
        // start meta loading
        dsMetaLoader.load();
        // set meta status done, get upload url
        Map<String, Integer> result = new HashMap<>();
        // The keys databases, tables and partitions are the names setMetaTaskDone reads back from
        // this map.
        result.put("databases", dsMetaLoader.getDataBases().size());
        result.put("tables", dsMetaLoader.getTables().size());
        result.put("partitions", dsMetaLoader.getPartitions().size());
        MetaUploadUrl metaUploadUrl = mmaClient.setMetaTaskDone(taskId, result);
        String uploadUrl = metaUploadUrl.getUrl();
        String fileName = metaUploadUrl.getFileName();
        // construct meta task result
        MetaTaskResult.MetaTaskResultBuilder rb = MetaTaskResult.builder();
        rb.taskId(taskId)
          .databases(dsMetaLoader.getDataBases())
          .tables(dsMetaLoader.getTables())
          .partitions(dsMetaLoader.getPartitions());
        // upload meta task result
        try {
            // Only a RestException from the upload leads to UPLOAD_FAILED; once that status is
            // reported, the method returns without the upload-done call.
            uploadMetaTaskResult(rb.build(), uploadUrl);
            logger.info("success to upload meta data to server");
        } catch (RestException e) {
            try {
                mmaClient.setMetaTaskFailed(taskId, MetaTaskStatus.UPLOAD_FAILED, e.getMessage());
                logger.error("failed to upload meta data to server", e);
                return;
            } catch (Exception ee) { // mute error
                logger.error("failed to set meta task error msg", ee);
            }
        }
        // update upload status
        try {
            // A failure here is only logged, after the result has already been uploaded.
            mmaClient.setMetaTaskUploadDone(taskId, fileName);
        } catch (RestException e) {
            logger.error("failed to set meta task upload done status", e);
        }
    }

    /**
     * Serializes the whole result with a default Gson and PUTs it to the URL; getBytes without a
     * charset uses the platform default encoding.
     */
    private void uploadMetaTaskResult(MetaTaskResult taskResult, String url) throws RestException {
        Gson gson = new Gson();
        String json = gson.toJson(taskResult);
        restClient.request("PUT", url, null, json.getBytes(), null, true);
    }

    /**
     * Posts the loader's integer progress only when it differs from the last value posted, so
     * unchanged progress sends no request. Starting at -1 makes the first reading post unless the
     * loader itself reports -1.
     */
    class ProgressUploaderThread extends Thread {
        Integer oldProgress = -1;

        @Override
        public void run() {
            while (!interrupted()) {
                Sleep.sleep(1);
                int currentProgress = dsMetaLoader.getProgressInt();
                // oldProgress is an Integer that is unboxed for this comparison, so the check
                // compares values, not references.
                if (oldProgress == currentProgress) {
                    continue;
                }
                oldProgress = currentProgress;
                try {
                    mmaClient.updateMetaTaskProgress(taskId, currentProgress);
                } catch (Exception e) { // mute error
                    logger.error("failed to upload meta loading progress", e);
                }
            }
        }
    }
}
