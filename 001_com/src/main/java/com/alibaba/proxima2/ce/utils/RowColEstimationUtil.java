/*
 * Estimates a grid of MR instances for a vector computation. estimateColNum splits the documents
 * into columns, each sized to fit a per-column memory budget. estimateRowNum splits the queries
 * into rows and caps the rows so that rows times columns stays within MR_INSTANCE_NUM_LIMIT. The
 * column count from estimateColNum is the colNum input of estimateRowNum.
 */
package com.alibaba.proxima2.ce.utils;

import com.alibaba.proxima2.ce.common.DataType;
import com.alibaba.proxima2.ce.common.ErrorCode;
import com.alibaba.proxima2.ce.common.ProximaCEException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 表行数和列数估算接口
 */
public class RowColEstimationUtil {

    private static final Logger log = LoggerFactory.getLogger(RowColEstimationUtil.class);

    //  MR_INSTANCE_NUM_LIMIT = 99999
    public static final long MR_INSTANCE_NUM_LIMIT = 99999;

    // PK的字节数 默认 8 bytes
    public static final long PK_DEFAULT_BYTES = 8;

    public static final long GB_BYTES = 1024 * 1024 * 1024;
    public static final long MB_BYTES = 1024 * 1024;

    //  ---------- volume ----------
    public static long estimateColNum(int dataType, int dimension, long docCounts) throws ProximaCEException {

        // Only type codes that appear as values in DataType's type map are accepted.
        if (!DataType.getTypeMap().containsValue(dataType)) {
            throw new ProximaCEException(ErrorCode.PARAMETER_FORMAT_ERROR, String.format("type %d is not supported.", dataType));
        }
        // 向量字节数 = pk数据类型的字节数 + 向量dimension * 数据类型字节数
        long vectorBytes = ProximaUtil.ElementSizeof(dataType, dimension) + PK_DEFAULT_BYTES;
        // 每行doc数量 = 每行内存限制/向量字节数
        long reducerMemLimit = getReducerMemLimitForOssVolume(docCounts, vectorBytes);
        // Example: with vectorBytes 520 and 10^8 documents, the total is about 48.4 GB, under 50
        // GB, so the budget is 2 GB. That gives 2147483648/520 = 4129776 docs per column and,
        // after rounding up, 25 columns. A vector larger than the budget makes reducerDocCount 0,
        // and the next division throws ArithmeticException.
        long reducerDocCount = reducerMemLimit / vectorBytes;
        log.info("列数计算 --- doc总数:{} , 每列doc数量:{} , 每列内存限制:{}G , 向量byte数:{}", docCounts, reducerDocCount, reducerMemLimit / GB_BYTES, vectorBytes);
        // 列数
        long colNum = docCounts / reducerDocCount;
        // Rounds up so the remainder documents get a column of their own.
        if (docCounts % reducerDocCount > 0) {
            colNum++;
        }
        // The message reports the largest document count that fits, which is the instance limit
        // times the docs per column.
        if (colNum > MR_INSTANCE_NUM_LIMIT) {
            throw new ProximaCEException(ErrorCode.PARAMETER_FORMAT_ERROR,
                    String.format("doc表数据数量列数计算超出odps的最大限制, dataType:%s , docCounts:%s " +
                                    " 最大限制数量maxSize:%s",
                            dataType, docCounts, MR_INSTANCE_NUM_LIMIT * reducerDocCount));
        }
        return colNum;
    }

    /**
     * Memory tiers by total data size: over 500 GB gives 6 GB, over 50 GB gives 4 GB, and
     * otherwise 2 GB.
     */
    private static long getReducerMemLimit(long docCounts, long vectorBytes) {
        long all = docCounts * vectorBytes;
        if (all > 500 * GB_BYTES) {
            return 6 * GB_BYTES;
        } else if (all > 50 * GB_BYTES) {
            return 4 * GB_BYTES;
        } else {
            return 2 * GB_BYTES;
        }
    }

    /**
     * Total data over 50 GB gets 2.5 GB per column, and anything else gets 2 GB.
     */
    private static long getReducerMemLimitForOssVolume(long docCounts, long vectorBytes) {
        long all = docCounts * vectorBytes;
        if (all > 50 * GB_BYTES) {
            return 2 * GB_BYTES + 512 * MB_BYTES;
        } else {
            return 2 * GB_BYTES;
        }
    }

    //  ---------- volume ----------
    public static long estimateRowNum(long queryCounts, long colNum) {
        long queryRowNumLimit = getQueryRowNumLimit(queryCounts);
        // Ceiling division of the query count by the per-row size. For example, 3×10^8 queries
        // with a 10^7 limit gives 30 rows.
        long rowNum = queryCounts / queryRowNumLimit;
        if (queryCounts % queryRowNumLimit > 0) {
            rowNum++;
        }
        // Keeps rows × colNum ≤ 99999; with 25 columns the cap is 3999 rows. When the cap applies,
        // each row holds more queries than queryRowNumLimit, and a colNum of 0 throws
        // ArithmeticException.
        long rowNumLimit = MR_INSTANCE_NUM_LIMIT / colNum;
        if (rowNum > rowNumLimit) {
            rowNum = rowNumLimit;
        }
        log.info("行数计算, 向量查询总数:{} , 列数:{} , 每行限制查询数:{} , 行数:{}", queryCounts, colNum, queryRowNumLimit, rowNum);
        return rowNum;
    }

    /**
     * More than 100 million queries are split 10 million per row, and anything else 2 million per
     * row, so 5 million queries give 3 rows.
     */
    private static long getQueryRowNumLimit(long queryCounts) {
        // 1亿以上的数据，通过1000W大小查询一次
        if (queryCounts > 10000 * 10000) {
            return 1000 * 10000;
        } else {
            return 200 * 10000;
        }
    }


}
