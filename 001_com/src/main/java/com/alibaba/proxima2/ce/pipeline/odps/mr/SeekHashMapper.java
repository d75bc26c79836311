package com.alibaba.proxima2.ce.pipeline.odps.mr;

import com.alibaba.proxima2.ce.common.Config;
import com.alibaba.proxima2.ce.common.PipelineContext;
import com.alibaba.proxima2.ce.utils.OdpsKeepLiveUtil;
import com.alibaba.proxima2.ce.utils.PkUtil;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.mapred.Mapper;
import com.aliyun.odps.mapred.MapperBase;
import com.aliyun.odps.mapred.conf.JobConf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends each query vector to every partition of one row, for layouts without clustering.
 */
public class SeekHashMapper extends MapperBase {
    private static final Logger log = LoggerFactory.getLogger(SeekHashMapper.class);
    OdpsKeepLiveUtil odpsKeepLiveUtil;
    AtomicLong counter = new AtomicLong(0);

    Record outKey;
    Record outValue;

    PipelineContext pipelineContext;
    Config config;

    long colNum;
    long rowNum;
    int dataType;
    int dimension;
    String vectorSeparator;
    PkUtil pkUtil;

    @Override
    public void setup(Mapper.TaskContext context) throws IOException {
        odpsKeepLiveUtil = new OdpsKeepLiveUtil(context);
        odpsKeepLiveUtil.start();
        outKey = context.createMapOutputKeyRecord();
        outValue = context.createMapOutputValueRecord();

        JobConf jobConf = context.getJobConf();
        log.info("SeekHashMapper pipelineContext: {}", jobConf.get("pipelineContext"));
        pipelineContext = PipelineContext.fromJson(jobConf.get("pipelineContext"));
        pipelineContext.prepareEnv();
        this.config = pipelineContext.getConfig();
        colNum = config.getColumnNum();
        rowNum = config.getRowNum();
        dataType = config.getDataType();
        dimension = config.getDimension();
        vectorSeparator = config.getVectorSeparator();
    }

    @Override
    public void map(long key, Record record, Mapper.TaskContext context) throws IOException {
        // Created from the first record because the primary key layout is only known from a
        // record.
        if (pkUtil == null) {
            pkUtil = new PkUtil(record);
        }
        // Arrival order within this task picks the row; e.g. rowNum 3 sends the 4th record (count
        // 3) to row 0.
        long count = counter.getAndIncrement();
        ByteBuffer vector = pipelineContext.convertVector(record.getString("vector"));
        outValue.set("vector", vector.array());
        long row = count % rowNum;
        String pk = pkUtil.getPkAsString(record);
        // Every record goes to all colNum columns of its row, so with colNum 4 and row 2 it is
        // written to instIds 8 through 11.
        for (int i = 0; i < colNum; i++) {
            long instId = row * colNum + i;
            outKey.set("instId", instId);
            outKey.set("pk", pk);
            context.write(outKey, outValue);
        }
    }

    @Override
    public void cleanup(Mapper.TaskContext context) throws IOException {
        odpsKeepLiveUtil.stop();
    }
}
