package com.alibaba.proxima2.ce.pipeline.odps.worker;

import com.alibaba.proxima2.ce.common.Config;
import com.alibaba.proxima2.ce.common.ErrorCode;
import com.alibaba.proxima2.ce.common.PipelineContext;
import com.alibaba.proxima2.ce.common.ProximaCEException;
import com.alibaba.proxima2.ce.common.TmpTableInfo;
import com.alibaba.proxima2.ce.pipeline.PipelineWorker;
import com.alibaba.proxima2.ce.pipeline.odps.mr.MultiCategorySplitMapper;
import com.alibaba.proxima2.ce.utils.OdpsUtil;
import com.alibaba.proxima2.ce.utils.RowColEstimationUtil;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.data.TableInfo;
import com.aliyun.odps.mapred.Job;
import com.aliyun.odps.mapred.JobClient;
import com.aliyun.odps.mapred.RunningJob;
import com.aliyun.odps.mapred.utils.InputUtils;
import com.aliyun.odps.mapred.utils.OutputUtils;
import com.aliyun.odps.pipeline.Pipeline;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CategoryPrepareWorker implements PipelineWorker {
  private static final Logger log = LoggerFactory.getLogger(CategoryPrepareWorker.class);

  @Override
  public void apply(PipelineContext context) throws ProximaCEException {
    Config config = context.getConfig();
    OdpsUtil odpsUtil = new OdpsUtil(config.getOdpsParams().getMemberMap());

    //清空之前的运行结果
    odpsUtil.clearTablePartition(config.getOutputTable(), config.getOutputTablePartition());

    TmpTableInfo tableInfo = new TmpTableInfo();
    // The new TmpTableInfo replaces any earlier one on the context. Later workers, such as
    // CategoryFinishWorker, read the table names recorded here.
    context.setTmpTableInfo(tableInfo);

    // 统计每个category内的文档数量，并按阈值划分大小category
    String docNumTable =
        odpsUtil.createCategoryDocNumTable(config.getDocTable(), config.getDocTablePartition());
    tableInfo.setCategoryDocNumTable(docNumTable);
    Set<Long> smallCategorySet = new HashSet<>();
    // getCategoryStat fills both sets in place using the configured threshold. The big set lives
    // on the context, so later steps see the same categories.
    odpsUtil.getCategoryStat(docNumTable, context.getConfig().getCategoryThreshold(),
        smallCategorySet, context.getBigCategorySet());
    log.info("small category set:{}", smallCategorySet);
    log.info("big category set:{}", context.getBigCategorySet());

    // 将category少的数据写入一个表，category太大的数据进行分区存储
    String bigCategoryDocTable =
        odpsUtil.selectBigCategoryToPartition(config.getDocTable(), config.getDocTablePartition(),
            context.getBigCategorySet());

    // The small-category selection is given the big set as well as the small set.
    String smallCategoryDocTable =
        odpsUtil.selectSmallCategoryToTable(config.getDocTable(), config.getDocTablePartition(),
            smallCategorySet, context.getBigCategorySet());
    tableInfo.setSmallCategoryDocTable(smallCategoryDocTable);
    tableInfo.setBigCategoryDocTable(bigCategoryDocTable);

    // 设置输出表category输出临时表
    String outputCategoryTmpTable =
        odpsUtil.createOutputCategoryTmpTable(config.getOutputTable(),
            config.getDocTablePartition());
    tableInfo.setMultiLabelCategoryOutputTmpTableName(outputCategoryTmpTable);
    // Two separate output temp tables are created from the same output table and doc partition:
    // one for the multi-label merge and one for small-category output. CategoryFinishWorker drops
    // both.
    String smallCategoryOutputTmpTableName =
        odpsUtil.createOutputCategoryTmpTable(config.getOutputTable(),
            config.getDocTablePartition());
    tableInfo.setSmallCategoryOutputTmpTableName(smallCategoryOutputTmpTableName);

    //若query表不为多标签表，同样按category大小进行query数据表拆分
    if (!context.getConfig().isQueryMultiLabel()) {
      String bigCategoryQueryTable =
          odpsUtil.selectBigCategoryToPartition(config.getQueryTable(),
              config.getQueryTablePartition(), context.getBigCategorySet());

      String smallCategoryQueryTable =
          odpsUtil.selectSmallCategoryToTable(config.getQueryTable(),
              config.getQueryTablePartition(), smallCategorySet, context.getBigCategorySet());

      tableInfo.setSmallCategoryQueryTable(smallCategoryQueryTable);
      tableInfo.setBigCategoryQueryTable(bigCategoryQueryTable);
    } else {
      //若query表为多标签表，创建多category表，并将多标签表分割到多个category表和多category表中
      String bigCategoryQueryTable =
          odpsUtil.createBigCategoryTable(config.getQueryTable(), config.getQueryTablePartition(),
              context.getBigCategorySet());
      String smallCategoryQueryTable =
          odpsUtil.createSmallCategoryTable(config.getQueryTable(), config.getQueryTablePartition());

      tableInfo.setSmallCategoryQueryTable(smallCategoryQueryTable);
      tableInfo.setBigCategoryQueryTable(bigCategoryQueryTable);

      //拆分query表的mr任务
      Pipeline pipeline = Pipeline.builder()
          .addMapper(MultiCategorySplitMapper.class)
          .createPipeline();
      // 设置odps Job和创建Pipeline
      Job job = new Job();
      job.setPipeline(pipeline);

      OdpsUtil.setCommonJobConf(job, context);
      InputUtils.addTable(
            TableInfo.builder().tableName(context.getConfig().getQueryTable())
                .partSpec(OdpsUtil.getPartitionSpec(context.getConfig().getQueryTablePartition()))
                .build(), job);
      // Small-category query rows go to the query partition of the small table. Each big category
      // gets its own output, addressed by a label equal to its id.
      OutputUtils.addTable(
          TableInfo.builder()
              .tableName(smallCategoryQueryTable)
              .partSpec(OdpsUtil.getPartitionSpec(context.getConfig().getQueryTablePartition())).build(),
          job);

      // For big categories {7, 12}, two outputs are added: the partition built from "7" with label
      // "7", and the one built from "12" with label "12". An empty big set leaves only the
      // small-table output.
      for(Long category: context.getBigCategorySet()) {
        OutputUtils.addTable(
            TableInfo.builder()
                .tableName(bigCategoryQueryTable)
                .partSpec(OdpsUtil.getPartitionSpec(category.toString()))
                .label(category.toString())
                .build(),
            job);
      }

      RunningJob runningJob = null;
      try {
        // A thrown OdpsException and an unsuccessful finish both end as ODPS_RUNNING_ERROR, so no
        // partial query split is used further.
        runningJob = JobClient.runJob(job);
      } catch (OdpsException e) {
        e.printStackTrace();
        throw new ProximaCEException(ErrorCode.ODPS_RUNNING_ERROR,
            "QuerySplit  Job error.");
      }
      if (!runningJob.isSuccessful()) {
        throw new ProximaCEException(ErrorCode.ODPS_RUNNING_ERROR,
            "QuerySplit Job error.");
      }
    }

    // 统计小category文档表与查询表的数据量，任一为0时行列数置为0
    long smallDocCount =
        odpsUtil.getCountOfTable(tableInfo.getSmallCategoryDocTable(),
            config.getDocTablePartition());
    long smallQueryCount =
        odpsUtil.getCountOfTable(tableInfo.getSmallCategoryQueryTable(),
            config.getQueryTablePartition());
    log.info("small category docCount: {} , queryCount: {}, CATEGORY_THREASHOLD:{}",
        smallDocCount, smallQueryCount, config.getCategoryThreshold());
    // The context's doc and query counts are overwritten with the small-category counts only.
    context.setDocCount(smallDocCount);
    context.setQueryCount(smallQueryCount);

    // If either count is zero, the row and column numbers are both set to "0" and not estimated.
    // For example, 5000 small-category docs with no small-category queries gives 0 and 0.
    if (smallDocCount != 0 && smallQueryCount != 0) {
      // Estimation runs when either number is blank. If both are configured, they are kept as
      // given and only logged.
      if (StringUtils.isBlank(config.getCategoryColumnNum())
          || StringUtils.isBlank(config.getCategoryRowNum())) {
        // 根据生成的小category datable和query table分别估算他们所需要的row 和 column
        long colNum =
            RowColEstimationUtil
                .estimateColNum(config.getDataType(), config.getDimension(), smallDocCount);
        // The row estimate takes the column estimate as input, so colNum must be computed first
        // from the data type, dimension and doc count.
        long rowNum = RowColEstimationUtil.estimateRowNum(smallQueryCount, colNum);

        log.info("small category colNum: {} , rowNum: {}", colNum, rowNum);
        // With non-empty docs and queries, a zero estimate is treated as an error and is not
        // stored.
        if (colNum == 0 || rowNum == 0) {
          throw new ProximaCEException(ErrorCode.PARAMETER_FORMAT_ERROR,
              "colNum or rowNum is 0.");
        }

        // The estimates are written back into the shared Config as strings, so later steps read
        // them as if they had been configured.
        config.setCategoryColumnNum(String.valueOf(colNum));
        config.setCategoryRowNum(String.valueOf(rowNum));
      } else {
        log.info("config colNum: {} , rowNum: {}", config.getCategoryColumnNum(),
            config.getCategoryRowNum());
      }

      log.info("context:{}", context.toString());
    } else {
      config.setCategoryRowNum("0");
      config.setCategoryColumnNum("0");
    }
  }
}
