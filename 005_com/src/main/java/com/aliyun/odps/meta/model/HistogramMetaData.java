/*
 * Base type for histograms, which carries only the kind enumeration.
 */
package com.aliyun.odps.meta.model;

public class HistogramMetaData {

  public enum Type {
    Frequency, HeightBalanced
  };
}
