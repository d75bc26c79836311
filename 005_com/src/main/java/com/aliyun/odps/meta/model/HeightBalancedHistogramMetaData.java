/*
 * Marker subtype for height-balanced histograms; it adds no state.
 */
package com.aliyun.odps.meta.model;

public class HeightBalancedHistogramMetaData extends HistogramMetaData {
}
