package com.alibaba.proxima2.ce.pipeline.odps.worker;

import com.alibaba.proxima2.ce.common.Config;
import com.alibaba.proxima2.ce.common.ErrorCode;
import com.alibaba.proxima2.ce.common.PipelineContext;
import com.alibaba.proxima2.ce.common.ProximaCEException;
import com.alibaba.proxima2.ce.pipeline.PipelineWorker;
import com.alibaba.proxima2.ce.pipeline.odps.mr.BuildClusterMapper;
import com.alibaba.proxima2.ce.pipeline.odps.mr.BuildHashMapper;
import com.alibaba.proxima2.ce.pipeline.odps.mr.BuildReducer;
import com.alibaba.proxima2.ce.utils.OdpsUtil;
import com.alibaba.proxima2.ce.utils.VolumeUtil;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.data.TableInfo;
import com.aliyun.odps.data.VolumeInfo;
import com.aliyun.odps.mapred.Job;
import com.aliyun.odps.mapred.Mapper;
import com.aliyun.odps.mapred.utils.InputUtils;
import com.aliyun.odps.mapred.utils.OutputUtils;
import com.aliyun.odps.mapred.utils.SchemaUtils;
import com.aliyun.odps.pipeline.Pipeline;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BuildJobWorker implements PipelineWorker {
  private static final Logger log = LoggerFactory.getLogger(BuildJobWorker.class);

  @Override
  public void apply(PipelineContext context) throws ProximaCEException {
    // When no build is needed, nothing is configured or submitted, and the method returns
    // normally.
    if (!context.needBuild()) {
      log.info("config not need BuildJobWorker.");
      return;
    }

    Job job = new Job();

    Config config = context.getConfig();
    String buildMode = config.getShardingMode();
    Class<? extends Mapper> mapper = null;
    // Only the exact strings "hash" and "cluster" are accepted. Any other mode, including null,
    // throws before any job setting is made.
    if ("hash".equals(buildMode)) {
      mapper = BuildHashMapper.class;
    } else if ("cluster".equals(buildMode)) {
      mapper = BuildClusterMapper.class;
    } else {
      throw new ProximaCEException(ErrorCode.PARAMETER_FORMAT_ERROR, "buildMode非法:" + buildMode);
    }
    // 构建Pipeline 第一阶段：Mapper按instId对数据分桶，第二阶段：Reducer将Bucket中数据写入对应的Volume分区
    Pipeline pipeline = Pipeline.builder()
        .addMapper(mapper)
        .setOutputKeySchema(
            SchemaUtils.fromString("instId:bigint,tmpPk:bigint"))
        .setOutputValueSchema(
            SchemaUtils.fromString("pk:string,vector:string"))
        .setPartitionColumns(new String[]{"instId"})
        .addReducer(BuildReducer.class)
        .setNumTasks((int) config.getColumnNum())
        .createPipeline();

    // 设置odps Job和创建Pipeline
    OdpsUtil.setCommonJobConf(job, context);
    // The pipeline partitions map output on instId alone, so every row of one instId reaches the
    // same reducer, with tmpPk as the rest of the key. The reducer count is config.getColumnNum()
    // cast to int.
    job.setPipeline(pipeline);

    // 若pk为int64则直接读取文档表，否则读取tmp数据表
    if (context.isPkInt64()) {
      job.addInput(
          TableInfo.builder().tableName(config.getDocTable()).partSpec(OdpsUtil.getPartitionSpec(
              config.getDocTablePartition())).build());
    } else {
      // The temp doc table is read without a partition spec, unlike the doc table above.
      job.addInput(TableInfo.builder().tableName(context.getTmpTableInfo().getDocTmpTableName())
          .build());
    }

    // 当聚类模式时需要添加聚类中心矩阵volume
    if ("cluster".equals(buildMode)) {
      // Both volumes use the same volume name from VolumeUtil and differ only in partition and
      // label: center_matrix for input and index for output.
      InputUtils.addVolume(new VolumeInfo(VolumeUtil.getVolumeName(context),
          VolumeUtil.getCenterMatrixIndexVolumePartition(context),
          "center_matrix"), job);
    }
    OutputUtils.addVolume(
        new VolumeInfo(VolumeUtil.getVolumeName(context),
            VolumeUtil.getIndexVolumePartition(context), "index"), job);

    // 执行Job并进行运行结果判断
    boolean isSuccess = false;
    try {
      // The OdpsException is printed to standard error, and the thrown ProximaCEException carries
      // only the message. A false return also raises the same error code.
      isSuccess = job.run();
    } catch (OdpsException e) {
      e.printStackTrace();
      throw new ProximaCEException(ErrorCode.ODPS_RUNNING_ERROR,
          "BuildJobWorker Job running error.");
    }
    if (!isSuccess) {
      throw new ProximaCEException(ErrorCode.ODPS_RUNNING_ERROR,
          "BuildJobWorker Job running error.");
    }
  }
}
