/*
 * Fans each record out into one output row per category listed in its comma-separated
 * multicategory column. Categories in the big-category set are written to the labelled output
 * named after that category, and all others go to the default output with the category as a
 * column. A keep-alive helper runs from setup until cleanup.
 */
package com.alibaba.proxima2.ce.pipeline.odps.mr;

import com.alibaba.proxima2.ce.common.PipelineContext;
import com.alibaba.proxima2.ce.utils.OdpsKeepLiveUtil;
import com.alibaba.proxima2.ce.utils.PkUtil;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.mapred.MapperBase;
import com.aliyun.odps.mapred.conf.JobConf;

import java.io.IOException;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiCategorySplitMapper extends MapperBase {
    private static final Logger log = LoggerFactory.getLogger(MultiCategorySplitMapper.class);
    Record outRecord;
    OdpsKeepLiveUtil odpsKeepLiveUtil;
    PipelineContext pipelineContext;
    Record bigCategoryRecord;

    private Set<Long> bigCategorySet;

    PkUtil pkUtil;

    @Override
    public void setup(TaskContext context) throws IOException {
        odpsKeepLiveUtil = new OdpsKeepLiveUtil(context);
        odpsKeepLiveUtil.start();
        JobConf jobConf = context.getJobConf();
        pipelineContext = PipelineContext.fromJson(jobConf.get("pipelineContext"));
        outRecord = context.createOutputRecord();
        bigCategorySet = pipelineContext.getBigCategorySet();
        // With an empty set no big-category record is created, which is fine because contains
        // never matches then.
        if (!bigCategorySet.isEmpty()) {
            // One record created for the first label in the set is reused for every big category;
            // the label passed to write chooses the actual output.
            bigCategoryRecord = context.createOutputRecord(bigCategorySet.iterator().next().toString());
        }
    }

    @Override
    public void map(long recordNum, Record record, TaskContext context)
            throws IOException {
        if (pkUtil == null) {
            pkUtil = new PkUtil(record);
        }

        String categories = record.getString("multicategory");
        String[] categoryArray = categories.split(",");
        for (String s : categoryArray) {
            // Each entry must parse as a long, so an empty entry, such as one between two adjacent
            // commas, throws NumberFormatException.
            Long queryCategory = Long.valueOf(s);
            if (bigCategorySet.contains(queryCategory)) {
                // big categories go to their own labelled output
                bigCategoryRecord.set("pk", pkUtil.getPkAsString(record));
                bigCategoryRecord.set("vector", record.getString("vector"));
                context.write(bigCategoryRecord, queryCategory.toString());
            } else {
                outRecord.set("pk", pkUtil.getPkAsString(record));
                outRecord.set("vector", record.getString("vector"));
                outRecord.set("category", queryCategory);
                context.write(outRecord);
            }
        }
    }

    @Override
    public void cleanup(TaskContext context) throws IOException {
        odpsKeepLiveUtil.stop();
    }
}
