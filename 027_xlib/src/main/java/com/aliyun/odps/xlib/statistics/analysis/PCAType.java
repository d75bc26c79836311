package com.aliyun.odps.xlib.statistics.analysis;

/**
 * 主成分分析类型
 */
public enum PCAType {
    /**
     * 基于相关阵分析
     */
    CORR,

    /**
     * 基于协方差阵分析(样本方差)
     */
    COV_Sample,

    /**
     * 基于协方差阵分析(无偏估计)
     */
    COV
}
