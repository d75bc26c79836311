/*
 * Numbers each input row within its mapper instance and writes it to the default output with the
 * instance id, a running offset from 0, pk and vector. At cleanup it writes one row to the
 * "doccountlabel" output with the instance's total row count.
 */
package com.alibaba.proxima2.ce.pipeline.odps.mr;

import com.aliyun.odps.data.Record;
import com.aliyun.odps.mapred.Mapper;
import com.aliyun.odps.mapred.MapperBase;

import java.io.IOException;

public class SplitDocMapper extends MapperBase {
    Record outRecord;
    Record docCountRecord;
    /**
     * Equals the number of rows written so far, so each row's offset is its position within this
     * instance.
     */
    long recordNum;

    @Override
    public void setup(TaskContext context) throws IOException {
        recordNum = 0;
        outRecord = context.createOutputRecord();
        docCountRecord = context.createOutputRecord("doccountlabel");
    }

    @Override
    public void map(long key, Record record, TaskContext context) throws IOException {
        long instId = context.getTaskID().getInstId();
        outRecord.setBigint("instid", instId);
        outRecord.setBigint("offset", recordNum);
        outRecord.set("pk", record.getString("pk"));
        outRecord.set("vector", record.getString("vector"));
        ++recordNum;
        context.write(outRecord);
    }

    @Override
    public void cleanup(TaskContext context) throws IOException {
        long instId = context.getTaskID().getInstId();
        docCountRecord.setBigint("instid", instId);
        // The count is one more than the last offset written, e.g. offsets 0 to 4 give a count of
        // 5.
        docCountRecord.setBigint("count", recordNum);
        context.write(docCountRecord, "doccountlabel");
    }
}
