/*
 * Counts the rows of the doc and query tables, stores both counts on the pipeline context, and
 * makes sure the config ends up with a positive column and row count. An empty doc table fails
 * with a general exception. An empty query table fails with the dedicated empty-query subtype,
 * under the same error code. Supplied column and row counts are kept when both are positive.
 * Otherwise they are estimated from the data type, the dimension and the two table counts, and
 * written back into the config.
 */
package com.alibaba.proxima2.ce.pipeline.odps.worker;

import com.alibaba.proxima2.ce.common.Config;
import com.alibaba.proxima2.ce.common.ErrorCode;
import com.alibaba.proxima2.ce.common.PipelineContext;
import com.alibaba.proxima2.ce.common.ProximaCEEmptyQueryException;
import com.alibaba.proxima2.ce.common.ProximaCEException;
import com.alibaba.proxima2.ce.pipeline.PipelineWorker;
import com.alibaba.proxima2.ce.utils.OdpsUtil;
import com.alibaba.proxima2.ce.utils.RowColEstimationUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SegmentationJobWorker implements PipelineWorker {
    private static final Logger log = LoggerFactory.getLogger(
            SegmentationJobWorker.class);

    @Override
    public void apply(PipelineContext context) throws ProximaCEException {
        Config config = context.getConfig();
        OdpsUtil odpsUtil = new OdpsUtil(config.getOdpsParams().getMemberMap());

        long docCount = odpsUtil.getCountOfTable(config.getDocTable(),
                config.getDocTablePartition());
        long queryCount = odpsUtil.getCountOfTable(config.getQueryTable(),
                config.getQueryTablePartition());
        log.info("docCount: {} , queryCount: {}", docCount, queryCount);

        if (docCount == 0) {
            throw new ProximaCEException(ErrorCode.PARAMETER_FORMAT_ERROR,
                    "Empty doc table");
        }

        if (queryCount == 0) {
            throw new ProximaCEEmptyQueryException(
                    ErrorCode.PARAMETER_FORMAT_ERROR, "Empty query table");
        }

        context.setDocCount(docCount);
        context.setQueryCount(queryCount);

        long inputColNum = config.getColumnNum();
        long inputRowNum = config.getRowNum();
        // There are three cases: col 4 with row 3 is kept; col 0 with row 3, or the reverse, is
        // rejected; both 0, or any negative value, falls through to estimation.
        if (inputColNum > 0 && inputRowNum > 0) {
            log.info("Input colNum: {} , rowNum: {}", inputColNum, inputRowNum);
        } else if ((inputColNum == 0 && inputRowNum > 0)
                   || (inputColNum > 0 && inputRowNum == 0)) {
            throw new ProximaCEException(ErrorCode.PARAMETER_FORMAT_ERROR,
                    "输入行列数为0（若输入，必须同时输入行列数）");
        } else {
            // The column estimate comes first because the row estimate is derived from it and the
            // query count.
            long colNum = RowColEstimationUtil.estimateColNum(
                    config.getDataType(), config.getDimension(), docCount);
            long rowNum = RowColEstimationUtil.estimateRowNum(queryCount,
                    colNum);
            log.info("Computed colNum: {} , rowNum: {}", colNum, rowNum);
            if (colNum == 0 || rowNum == 0) {
                throw new ProximaCEException(ErrorCode.PARAMETER_FORMAT_ERROR,
                        "colNum or rowNum is 0");
            }
            // The estimates replace the config values, so getColumnNum and getRowNum return them
            // from here on.
            config.setColumnNum(colNum);
            config.setRowNum(rowNum);
        }

    }
}
