/*
 * Builds one index file per reduce task from the vectors routed to it. setup starts a keep-alive
 * helper, parses the pipeline context and configures an IndexSimplePipeline with builder, measure,
 * dumper, optional converter and vector meta from the config. reduce puts each vector into an
 * in-memory holder keyed by tmpPk, and cleanup runs the pipeline over the holder into a temp file
 * and uploads it to the index output volume under a path from this task's instance id. The
 * keep-alive helper is stopped only in cleanup.
 */
package com.alibaba.proxima2.ce.pipeline.odps.mr;

import com.alibaba.proxima2.ce.common.Config;
import com.alibaba.proxima2.ce.common.Constants;
import com.alibaba.proxima2.ce.common.ErrorCode;
import com.alibaba.proxima2.ce.common.PipelineContext;
import com.alibaba.proxima2.ce.common.ProximaCEException;
import com.alibaba.proxima2.ce.utils.IndexHolderWrapper;
import com.alibaba.proxima2.ce.utils.OdpsKeepLiveUtil;
import com.alibaba.proxima2.ce.utils.OdpsResourceUtil;
import com.alibaba.proxima2.ce.utils.ProximaUtil;
import com.alibaba.proxima2.ce.utils.VolumeUtil;
import com.alibaba.proxima2.core.IndexSimplePipeline;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.mapred.ReducerBase;
import com.aliyun.odps.mapred.conf.JobConf;
import com.aliyun.odps.volume.FileSystem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BuildReducer extends ReducerBase {
    private static final Logger log = LoggerFactory.getLogger(BuildReducer.class);

    FileSystem indexOutputFs;

    PipelineContext pipelineContext;

    /**
     * Instance id of this reduce task, which decides the volume path the finished index is
     * uploaded to.
     */
    int instId;

    IndexSimplePipeline pipeline;

    IndexHolderWrapper holderWrapper;

    AtomicLong counter = new AtomicLong(0L);

    OdpsKeepLiveUtil odpsKeepLiveUtil;

    @Override
    public void setup(TaskContext context) throws IOException {
        odpsKeepLiveUtil = new OdpsKeepLiveUtil(context);
        odpsKeepLiveUtil.start();
        indexOutputFs = context.getOutputVolumeFileSystem("index");
        JobConf jobConf = context.getJobConf();
        String pipelineContextStr = jobConf.get("pipelineContext");
        log.info("BuildReducer pipelineContext:{}", pipelineContextStr);
        pipelineContext = PipelineContext.fromJson(pipelineContextStr);
        pipelineContext.prepareEnv();
        pipelineContext.loadPlugin(OdpsResourceUtil.getResourceFunction(context));
        instId = context.getTaskID().getInstId();
        log.info("Start to initialize building pipeline");
        pipeline = new IndexSimplePipeline();
        Config config = pipelineContext.getConfig();
        pipeline.set_builder(config.getBuilderName(),
                ProximaUtil.setBuilderDefaultParams(
                        ProximaUtil.parseParams(config.getBuilderParams()), config
                .getAlgoModel()));
        pipeline.set_measure(config.getMeasureName(), ProximaUtil.parseParams(config.getMeasureParams()));
        pipeline.set_dumper(config.getDumperName(), ProximaUtil.parseParams(config.getDumperParams()));
        if (StringUtils.isNotEmpty(config.getConverterName())) {
            pipeline.set_converter(config.getConverterName(), ProximaUtil.parseParams(config.getConverterParams()));
        }
        pipeline.set_meta(config.getDataType(), config.getDimension());
        pipeline.set_major_order(2);
        holderWrapper = new IndexHolderWrapper(config.getDataType(), config.getDimension());
        log.info("Finish initializing building pipeline");
        log.info("Volume index path:{}", VolumeUtil.getIndexVolumePath(instId));
    }

    @Override
    public void reduce(Record key, Iterator<Record> values, TaskContext context) throws IOException {
        // This local instId comes from the record key and shadows the task's instId field; it is
        // used only for logging.
        long instId = key.getBigint("instId");
        long tmpPk = key.getBigint("tmpPk");

        while (values.hasNext()) {
            Record value = values.next();
            byte[] vector = value.getBytes("vector");
            // Because of the short-circuit the counter only advances when debug is on, and every
            // LOGGER_PRINT_SPACE-th vector is logged; the log reads four bytes, so a vector
            // shorter than that would throw here in debug mode.
            if (pipelineContext.getConfig().isDebug() && counter.getAndIncrement() % Constants.LOGGER_PRINT_SPACE == 0) {
                String pk = value.getString("pk");
                log.debug("instId::{} , pk:{} , tmpPk:{} , vector:{} {} {} {}",instId, pk, tmpPk,
                        vector[0],vector[1],vector[2],vector[3]);
            }
            // A false return from the holder stops the task with SDK_ERROR naming the tmpPk.
            if (!holderWrapper.emplace(tmpPk, vector)) {
                throw new ProximaCEException(ErrorCode.SDK_ERROR,
                        String.format("Emplace holder失败，key=%d", tmpPk));
            }
        }
    }

    @Override
    public void cleanup(TaskContext context) throws IOException {
        log.info("Total doc count: {}", holderWrapper.getIndexHolder().count());
        // needTrain only adds a log line; the pipeline run below is the same either way.
        if (pipelineContext.needTrain()) {
            log.info("Need train ..............");
        }
        log.info("IndexSimplePipeline run start ..............");
        Path tmpIndex = Files.createTempFile("proxima", ".tmpindex");
        try {
            int ret = pipeline.run(holderWrapper.getIndexHolder(), tmpIndex.toString());
            // A nonzero return from the pipeline becomes the exception's error code.
            if (ret != 0) {
                throw new ProximaCEException(ret,
                        "Build失败");
            }
            log.info("Succeeded to build index, path={}", tmpIndex);
            log.info("Start to copy tmpIndex to odps volume");
            String volumePath = VolumeUtil.getIndexVolumePath(instId);
            // In mock mode the index is built but not uploaded.
            if (!pipelineContext.getConfig().isMock()) {
                VolumeUtil.uploadToVolume(tmpIndex.toString(), volumePath, indexOutputFs);
            }
            log.info("Finish Coping tmpIndex to odps volume");
        } finally {
            odpsKeepLiveUtil.stop();
            Files.deleteIfExists(tmpIndex);
        }
    }
}
