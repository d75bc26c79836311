/*
 * Marker subtype for frequency histograms; it adds no state.
 */
package com.aliyun.odps.meta.model;

public class FrequencyHistogramMetaData extends HistogramMetaData {
}
