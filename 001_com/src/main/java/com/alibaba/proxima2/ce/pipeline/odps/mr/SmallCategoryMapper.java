/*
 * Fans vector records out to a grid of rowNum × colNum reducer instances so that each doc meets
 * each query in exactly one cell. The input table label decides the role: query records set bit 1,
 * doc records set bit 2, and any other label sets both, so the record is sent both ways. A doc
 * gets a column from a running counter and is copied to every row of that column; a query gets a
 * row and is copied to every column of that row. Keys carry the instance id, pk, type and
 * category, and the value carries the converted vector bytes.
 */
package com.alibaba.proxima2.ce.pipeline.odps.mr;

import com.alibaba.proxima2.ce.common.Config;
import com.alibaba.proxima2.ce.common.Constants;
import com.alibaba.proxima2.ce.common.PipelineContext;
import com.alibaba.proxima2.ce.utils.PkUtil;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.mapred.MapperBase;
import com.aliyun.odps.mapred.conf.JobConf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmallCategoryMapper extends MapperBase {

    private static final Logger log = LoggerFactory.getLogger(SmallCategoryMapper.class);

    /**
     * One counter is shared by both branches, so a record sent both ways gives its doc copy and
     * its query copy consecutive counts.
     */
    AtomicLong counter = new AtomicLong(0L);

    Record outKey;
    Record outValue;

    PipelineContext pipelineContext;
    Config config;
    long colNum;
    long rowNum;
    int dataType;
    int dimension;
    String vectorSeparator;
    String queryTable;
    int docType;
    /**
     * Each PkUtil is built lazily from the first record of its role.
     */
    PkUtil docPkUtil;
    PkUtil queryPkUtil;

    @Override
    public void setup(TaskContext context) throws IOException {
        outKey = context.createMapOutputKeyRecord();
        outValue = context.createMapOutputValueRecord();

        JobConf jobConf = context.getJobConf();
        pipelineContext = PipelineContext.fromJson(jobConf.get("pipelineContext"));
        pipelineContext.prepareEnv();
        config = pipelineContext.getConfig();
        log.info("SmallCategorySeekMapper pipelineContext:{}", pipelineContext.toString());

        colNum = Long.parseLong(config.getCategoryColumnNum());
        rowNum = Long.parseLong(config.getCategoryRowNum());
        dataType = config.getDataType();
        dimension = config.getDimension();
        vectorSeparator = config.getVectorSeparator();
        queryTable = config.getQueryTable();
        if ("query".equals(context.getInputTableInfo().getLabel())) {
            docType = 1;
        } else if ("doc".equals(context.getInputTableInfo().getLabel())) {
            docType = 2;
        } else {
            docType = 3;
        }
        // result unused; called for its side effects
        pipelineContext.getTmpTableInfo();
    }

    @Override
    public void map(long recordNum, Record record, TaskContext context) throws IOException {
        ByteBuffer vector = pipelineContext.convertVector(
                record.getString("vector"));
        // The same value record is written for every copy below; only the key changes.
        outValue.set("vector", vector.array());

        //分发给doc
        if ((docType & 2) == 2) {
            if (docPkUtil == null) {
                docPkUtil = new PkUtil(record);
            }
            long count = counter.getAndIncrement();
            // Round-robin column: with colNum 3 and rowNum 2, count 4 gives column 1 and instIds 1
            // and 4.
            long col = count % colNum;
            for (int i = 0; i < rowNum; i++) {
                long instId = col + i * colNum;
                outKey.set("instId", instId);
                outKey.set("pk", docPkUtil.getPkAsString(record));
                outKey.set("type", Constants.TYPE_DOC);
                outKey.set("category", record.getBigint("category"));
                context.write(outKey, outValue);
            }
        }
        //分发给query
        if ((docType & 1) == 1) {
            if (queryPkUtil == null) {
                queryPkUtil = new PkUtil(record);
            }
            long count = counter.getAndIncrement();
            // Round-robin row: with colNum 3 and rowNum 2, count 5 gives row 1 and instIds 3, 4
            // and 5; doc column 1 and query row 1 meet only at instId 4.
            long row = count % rowNum;
            for (int i = 0; i < colNum; i++) {
                long instId = row * colNum + i;
                outKey.set("instId", instId);
                outKey.set("pk", queryPkUtil.getPkAsString(record));
                outKey.set("type", Constants.TYPE_QUERY);
                outKey.set("category", record.getBigint("category"));
                context.write(outKey, outValue);
            }
        }
    }

    @Override
    public void cleanup(TaskContext context) throws IOException {
    }
}
