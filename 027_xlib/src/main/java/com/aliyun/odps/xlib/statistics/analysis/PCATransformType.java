package com.aliyun.odps.xlib.statistics.analysis;

/**
 * 主成分分析变换类型
 */
public enum PCATransformType {
    /**
     * 简单变换(原始变换)
     */
    Simple,

    /**
     * 减均值变换
     */
    SubMean,

    /**
     * 减均值除标准差变换
     */
    STD,
}
