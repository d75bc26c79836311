package com.alibaba.proxima2.ce.pipeline.odps.worker;

import com.alibaba.proxima2.ce.common.Config;
import com.alibaba.proxima2.ce.common.PipelineContext;
import com.alibaba.proxima2.ce.common.ProximaCEException;
import com.alibaba.proxima2.ce.common.TmpTableInfo;
import com.alibaba.proxima2.ce.pipeline.PipelineWorker;
import com.alibaba.proxima2.ce.utils.MeasureConvert;
import com.alibaba.proxima2.ce.utils.OdpsUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CategoryFinishWorker implements PipelineWorker {
  private static final Logger log = LoggerFactory.getLogger(CategoryFinishWorker.class);

  @Override
  public void apply(PipelineContext context) throws ProximaCEException {
    // When needSeek is false, no table is dropped and nothing is inserted.
    if (!context.needSeek()) {
      log.info("config not need TmpDataTableJoinWorker.");
      return;
    }

    Config config = context.getConfig();
    TmpTableInfo tableInfo = context.getTmpTableInfo();
    OdpsUtil odpsUtil = new OdpsUtil(config.getOdpsParams().getMemberMap());

    //删除临时表
    odpsUtil.dropTable(tableInfo.getCategoryDocNumTable());
    odpsUtil.dropTable(tableInfo.getSmallCategoryDocTable());
    odpsUtil.dropTable(tableInfo.getSmallCategoryQueryTable());
    odpsUtil.dropTable(tableInfo.getBigCategoryDocTable());
    odpsUtil.dropTable(tableInfo.getBigCategoryQueryTable());

    // For a single-label query, or when the category step failed, the merge is skipped, but the
    // two output temp tables below are still dropped.
    if (config.isQueryMultiLabel() && context.isCategorySuccess()) {

      //插入最终结果（仅query为多标签表时需要按pk合并多个category的结果，取前topn）
      boolean descSort = MeasureConvert.checkOrderDescend(config.getMeasureName());
      // checkOrderDescend decides whether a larger score ranks first. Adding 0.0 to score makes
      // the ordering numeric.
      String order = descSort ? "desc" : "asc";
      String joinDdlSql =
          "INSERT INTO TABLE %s PARTITION (pt='%s')\n"
              + "select pk, knn_result,  score, category from "
              + "(select pk, knn_result, category, score, "
              + "row_number() over (partition by pk order by score+0.0 %s) as rank from %s where "
              + "pt='%s') a where rank <= %s ;";

      // The temp table is filtered by the doc table partition, the partition CategoryPrepareWorker
      // created it with. For example, with maxTopn 3 and desc order, a pk scored 0.9, 0.8, 0.7 and
      // 0.6 across two categories keeps 0.9, 0.8 and 0.7. row_number gives distinct ranks, so ties
      // never let more than maxTopn rows through.
      String sql = String.format(joinDdlSql, config.getOutputTable(),
          config.getOutputTablePartition(), order,
          tableInfo.getMultiLabelCategoryOutputTmpTableName(), config.getDocTablePartition(),
          context.getMaxTopn());

      odpsUtil.processDdlSql(sql);
    }

    // 删除两个临时表
    odpsUtil.dropTable(tableInfo.getMultiLabelCategoryOutputTmpTableName());
    odpsUtil.dropTable(tableInfo.getSmallCategoryOutputTmpTableName());

  }
}
