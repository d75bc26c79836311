/*
 * Holds the statistics of one column. Every numeric statistic starts at -1 (unknown) and the
 * boundary and most-frequent-value map start as null, until the full constructor or a setter fills
 * them.
 */
package com.aliyun.odps.lot.cbo.plan;

import com.aliyun.odps.lot.cbo.exec.Boundary;

import java.util.Map;

import org.apache.calcite.rel.type.RelDataType;

/**
 * Statistics of one column: lengths, value boundary, distinct count, null/true/false counts and
 * the most frequent values. -1 means unknown.
 */
public class OdpsColMetadata {
  private final String columnName;
  /**
   * Not final: setColumnType can replace the type after construction, while columnName stays
   * fixed.
   */
  private RelDataType type;
  private double avgColLen = -1D;
  private double maxColLen = -1D;
  /**
   * When unknown, boundary is null rather than -1.
   */
  private Boundary boundary;
  private double countDistinct = -1D;
  private double numNulls = -1D;
  private double numTrues = -1D;
  private double numFalses = -1D;
  /**
   * Stored as a long, unlike the double statistics, and also -1 when unknown.
   */
  private long statsTime = -1;
  /**
   * Keyed by column value and null when unknown; the map is stored as passed, not copied.
   */
  private Map<Object, Double> topK;

  public OdpsColMetadata(String columnName, RelDataType type) {
    this.columnName = columnName;
    this.type = type;
  }

  /**
   * Every statistic is passed explicitly; passing -1 (or null for boundary and topK) keeps that
   * statistic unknown.
   */
  public OdpsColMetadata(String columnName, RelDataType type, double avgColLen, double maxColLen,
                         Boundary boundary, double countDistinct, double numNulls,
                         double numTrues, double numFalses, long statsTime,
                         Map<Object, Double> topK) {
    // Java requires this delegating call first; it fixes the name and type before the statistics
    // overwrite the defaults.
    this(columnName, type);
    this.avgColLen = avgColLen;
    this.maxColLen = maxColLen;
    this.boundary = boundary;
    this.countDistinct = countDistinct;
    this.numNulls = numNulls;
    this.numTrues = numTrues;
    this.numFalses = numFalses;
    this.statsTime = statsTime;
    this.topK = topK;
  }

  public String getColumnName() {
    return columnName;
  }

  public RelDataType getType() {
    return type;
  }

  /**
   * Replaces the type in place, so every holder of this object sees the new type.
   */
  public void setColumnType(RelDataType type) {
    this.type = type;
  }

  public double getAvgColLen() {
    return avgColLen;
  }

  public void setAvgColLen(double avgColLen) {
    this.avgColLen = avgColLen;
  }

  public double getMaxColLen() {
    return maxColLen;
  }

  public void setMaxColLen(double maxColLen) {
    this.maxColLen = maxColLen;
  }

  public Boundary getBoundary() {
    return boundary;
  }

  public void setBoundary(Boundary boundary) {
    this.boundary = boundary;
  }

  public double getCountDistinct() {
    return countDistinct;
  }

  public void setCountDistinct(double countDistinct) {
    this.countDistinct = countDistinct;
  }

  public double getNumNulls() {
    return numNulls;
  }

  public void setNumNulls(double numNulls) {
    this.numNulls = numNulls;
  }

  public double getNumTrues() {
    return numTrues;
  }

  public void setNumTrues(double numTrues) {
    this.numTrues = numTrues;
  }

  public double getNumFalses() {
    return numFalses;
  }

  public void setNumFalses(double numFalses) {
    this.numFalses = numFalses;
  }

  public void setStatsTime(long statsTime) {
    this.statsTime = statsTime;
  }

  public Map<Object, Double> getTopK() {
    return topK;
  }

  public void setTopK(Map<Object, Double> topK) {
    this.topK = topK;
  }
}
