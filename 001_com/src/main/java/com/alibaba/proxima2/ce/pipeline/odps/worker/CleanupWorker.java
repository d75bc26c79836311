package com.alibaba.proxima2.ce.pipeline.odps.worker;

import com.alibaba.proxima2.ce.common.Config;
import com.alibaba.proxima2.ce.common.PipelineContext;
import com.alibaba.proxima2.ce.common.ProximaCEException;
import com.alibaba.proxima2.ce.common.TmpTableInfo;
import com.alibaba.proxima2.ce.pipeline.PipelineWorker;
import com.alibaba.proxima2.ce.utils.OdpsUtil;
import com.alibaba.proxima2.ce.utils.VolumeUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CleanupWorker implements PipelineWorker {
  private static final Logger log = LoggerFactory.getLogger(CleanupWorker.class);

  @Override
  public void apply(PipelineContext context) throws ProximaCEException {
    Config config = context.getConfig();
    OdpsUtil odpsUtil = new OdpsUtil(config.getOdpsParams().getMemberMap());
    TmpTableInfo tmpTableInfo = context.getTmpTableInfo();
    // The context must already hold a TmpTableInfo. These drops run one after another with no
    // check here on whether each name was set.
    odpsUtil.dropTable(tmpTableInfo.getDocSplitTableName());
    odpsUtil.dropTable(tmpTableInfo.getDocCountTableName());
    odpsUtil.dropTable(tmpTableInfo.getDocTmpTableName());
    odpsUtil.dropTable(tmpTableInfo.getOutputTmpTableName());
    odpsUtil.dropTable(tmpTableInfo.getKmeansInitCenterTable());
    odpsUtil.dropTable(tmpTableInfo.getKmeansDocSampleTable());


    if ("cluster".equals(config.getShardingMode())) {
      // The center matrix table name is derived from the doc table and its partition, not read
      // from TmpTableInfo.
      odpsUtil
          .delTableResource(tmpTableInfo.getKmeansInitCenterTable(),
              tmpTableInfo.getKmeansResourceName());
      odpsUtil.dropTable(
          odpsUtil.getCenterMatrixTableName(config.getDocTable(), config.getDocTablePartition()));
    }

    // Volume cleanup is opt-in. Without it, the built index stays in its volume partition.
    if (config.isCleanBuildVolume()) {
      log.info("clean index volume start...");
      VolumeUtil.cleanExternalVolumePartition(context,
          VolumeUtil.getIndexVolumePartition(context));
      log.info("clean index volume end.");

      if ("cluster".equals(config.getShardingMode())) {
        log.info("clean center matrix volume start...");
        VolumeUtil.cleanExternalVolumePartition(context,
            VolumeUtil.getCenterMatrixIndexVolumePartition(context));
        log.info("clean center matrix volume end.");
      }
    }
  }
}
