/*
 * Runs the ODPS MapReduce search of the query table against the built index. A mapper chosen by
 * sharding mode emits rows keyed by instId and pk, a top-N reducer works per instId partition, and
 * a merge reducer combines results into the output table or a temporary table. The index volume is
 * always an input, and the center_matrix volume is added in cluster mode.
 */
package com.alibaba.proxima2.ce.pipeline.odps.worker;

import com.alibaba.proxima2.ce.common.Config;
import com.alibaba.proxima2.ce.common.ErrorCode;
import com.alibaba.proxima2.ce.common.PipelineContext;
import com.alibaba.proxima2.ce.common.ProximaCEException;
import com.alibaba.proxima2.ce.pipeline.PipelineWorker;
import com.alibaba.proxima2.ce.pipeline.odps.mr.SeekClusterMapper;
import com.alibaba.proxima2.ce.pipeline.odps.mr.SeekHashMapper;
import com.alibaba.proxima2.ce.pipeline.odps.mr.SeekMergeReducer;
import com.alibaba.proxima2.ce.pipeline.odps.mr.SeekTopNReducer;
import com.alibaba.proxima2.ce.utils.OdpsUtil;
import com.alibaba.proxima2.ce.utils.VolumeUtil;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.data.TableInfo;
import com.aliyun.odps.data.VolumeInfo;
import com.aliyun.odps.mapred.Job;
import com.aliyun.odps.mapred.Mapper;
import com.aliyun.odps.mapred.utils.InputUtils;
import com.aliyun.odps.mapred.utils.SchemaUtils;
import com.aliyun.odps.pipeline.Pipeline;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeekJobWorker implements PipelineWorker {
    private static final Logger log = LoggerFactory.getLogger(SeekJobWorker.class);

    @Override public void apply(final PipelineContext ctx) throws ProximaCEException {
        Config config = ctx.getConfig();
        
        if(!config.needSeek()) {
            log.info("Context config does not need SeekJobWorker.");
        }

        Job job = new Job();
        String buildMode = config.getShardingMode();

        Class<? extends Mapper> mapper = null;
       // Only an exact, case-sensitive hash or cluster is accepted; anything else throws
       // PARAMETER_FORMAT_ERROR before a job is submitted.
       if("hash".equals(buildMode)) {
            mapper = SeekHashMapper.class;
       } else if("cluster".equals(buildMode)) {
            mapper = SeekClusterMapper.class;
        } else {
            throw new ProximaCEException(ErrorCode.PARAMETER_FORMAT_ERROR, "buildMode非法:"+buildMode);
        }
        
        // Partitioning on instId sends every row with the same instId to one SeekTopNReducer task.
        // Its pk/result output feeds SeekMergeReducer, and both reducers use the configured reduce
        // count.
        Pipeline pipeline = Pipeline.builder()
              .addMapper(mapper)
                .setOutputKeySchema(SchemaUtils.fromString("instId:bigint,pk:string"))
                .setOutputValueSchema(SchemaUtils.fromString("vector:string"))
                .setPartitionColumns(new String[]{"instId"})
                .addReducer(SeekTopNReducer.class).setNumTasks(config.getSeekJobReduceNum())
                .setOutputKeySchema(SchemaUtils.fromString("pk:string"))
                .setOutputValueSchema(SchemaUtils.fromString("result:string"))
                .addReducer(SeekMergeReducer.class).setNumTasks(config.getSeekJobReduceNum())
           .createPipeline();

        OdpsUtil.setCommonJobConf(job, ctx);
        log.info("Start to run SeekJobWorker, mapper.split.size is {}", config.getMapperSplitSize());
        job.setPipeline(pipeline);
       // The query table is read with its configured partition spec.
       job.addInput(TableInfo.builder().tableName(config.getQueryTable()).partSpec(OdpsUtil.getPartitionSpec(config.getQueryTablePartition())).build());
        // Results go straight to the output table only for int64 pks without multi-category; all
        // other cases write to the temp output table named in TmpTableInfo.
        if (ctx.isPkInt64() && !ctx.getConfig().isMultiCategory()) {
           job.addOutput(TableInfo.builder().tableName(config.getOutputTable()).partSpec(OdpsUtil.getPartitionSpec(config.getOutputTablePartition())).build());
        } else {
           job.addOutput(TableInfo.builder().tableName(ctx.getTmpTableInfo().getOutputTmpTableName()).build());
        }

       // Cluster mode also reads the center_matrix volume that KmeansGraphJobWorker's second job
       // writes under the same partition.
       if ("cluster".equals(buildMode)) {
           InputUtils.addVolume(new VolumeInfo(
                VolumeUtil.getVolumeName(ctx),
               VolumeUtil.getCenterMatrixIndexVolumePartition(ctx), "center_matrix"), job
           );
        }

        // 索引输入
        InputUtils.addVolume(new VolumeInfo(
                VolumeUtil.getVolumeName(ctx),
                VolumeUtil.getIndexVolumePartition(ctx), "index"), job
        );

        // A thrown OdpsException and a false return both become ODPS_RUNNING_ERROR.
        boolean is_success = false;
        try {
            is_success = job.run();
        } catch (OdpsException e) {
            e.printStackTrace();
            throw new ProximaCEException(ErrorCode.ODPS_RUNNING_ERROR, "SeekJobWorker Job running error.");
       }
        if (!is_success) {
           throw new ProximaCEException(ErrorCode.ODPS_RUNNING_ERROR, "SeekJobWorker Job running error.");
        }
   }
}
