/*
 * Assigns every record a dense global integer key, tmp_pk, from its instance id and its offset
 * within that instance. setup turns the per-instance document counts from the pipeline context
 * into starting offsets, and map adds the record's offset to its instance's start, passing pk and
 * vector through unchanged.
 */
package com.alibaba.proxima2.ce.pipeline.odps.mr;

import com.alibaba.proxima2.ce.common.ErrorCode;
import com.alibaba.proxima2.ce.common.PipelineContext;
import com.alibaba.proxima2.ce.common.ProximaCEException;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.mapred.MapperBase;
import com.aliyun.odps.mapred.conf.JobConf;

import java.io.IOException;
import java.util.Map;

public class GeneratePkMapper extends MapperBase {
    Record outRecord;
    PipelineContext pipelineContext;
    long[] docSplitCountOffset;

    @Override
    public void setup(TaskContext context) throws IOException {
        JobConf jobConf = context.getJobConf();
        pipelineContext = PipelineContext.fromJson(jobConf.get("pipelineContext"));
        Map<String, String> docSplitCountMap = pipelineContext.getDocSplitCountInfo().getMemberMap();
        this.docSplitCountOffset = new long[docSplitCountMap.size()];
        // prefix sums of the per-instance document counts
        long sum = 0L;
        // Keys must run from "0" to n-1 with no gaps, else OBJECT_NOT_FOUND is thrown; counts 5,
        // 3, 7 give starts 0, 5, 8, and a non-numeric count throws NumberFormatException.
        for (int i = 0; i < docSplitCountMap.size(); ++i) {
            String val = docSplitCountMap.get(String.valueOf(i));
            if (val == null) {
                throw new ProximaCEException(ErrorCode.OBJECT_NOT_FOUND, String.format("Wrong instId %d", i));
            }
            this.docSplitCountOffset[i] = sum;
            System.out.println("map setup, docSplit[" + i + "].offset" + docSplitCountOffset[i] + ", val=" + val);
            long offset = Long.valueOf(val);
            sum += offset;
        }
        outRecord = context.createOutputRecord();
    }

    @Override
    public void map(long recordNum, Record record, TaskContext context)
            throws IOException {
        long instid = record.getBigint("instid");
        long offset = record.getBigint("offset");
        // Example: instid 1 and offset 2 with starts 0, 5, 8 give tmp_pk 7; an instid outside the
        // map's range throws ArrayIndexOutOfBoundsException.
        long tmpPk = docSplitCountOffset[(int) instid] + offset;
        outRecord.setBigint("tmp_pk", tmpPk);
        outRecord.set("pk", record.getString("pk"));
        outRecord.set("vector", record.getString("vector"));
        context.write(outRecord);
    }

    @Override
    public void cleanup(TaskContext context)
            throws IOException {
    }
}
