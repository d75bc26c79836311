/*
 * Holds statistics for one column (average and max length, distinct and null counts, min and max,
 * true and false counts, top-K frequencies, row count, density) along with its name and type.
 * merge fills only the statistics still null here from another ColumnMetaData, so values already
 * present win. copy clones the type through SerDeUtil and carries the other statistic fields over
 * as they are.
 */
package com.aliyun.odps.meta2.model;

import com.aliyun.odps.compiler.meta.ColumnMetaData;
import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.meta2.serde.SerDeUtil;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;

public class ColumnMetaDataModel implements
                                 ColumnMetaData, Model<ColumnMetaDataModel>,
                                 Mergable<ColumnMetaData> {

  /**
   * Shared instance whose fields are all null.
   */
  public static final ColumnMetaDataModel EMPTY_COLUMN_METADATA = new ColumnMetaDataModel();

  private String columnName;
  private TypeModel columnType;

  private Double avgLength;
  private Double maxLength;
  private Double distinctNum;
  private Double nullNum;
  @Deprecated
  private String maxValue; // should not read this field again.
  @Deprecated
  private String minValue; // should not read this field again.
  private Double falseNum;
  private Double trueNum;
  private Date statTime;
  private Map<Object, Double> topK;
  private Double cntRows;

  private Double density;

  /**
   * Set only through these setters; copy and merge leave them null in the result.
   */
  private byte[] ndvStorageBytes;
  private byte[] topKStorageBytes;
  /**
   * Backing storage for getMaxValue/getMinValue and setMaxValue/setMinValue, used in place of the
   * deprecated string fields.
   */
  private Comparable max;
  private Comparable min;


  public void setTopKStorageBytes(byte[] topKStorageBytes) {
    this.topKStorageBytes = topKStorageBytes;
  }

  public void setNdvStorageBytes(byte[] ndvStorageBytes) {
    this.ndvStorageBytes = ndvStorageBytes;
  }

  @Override
  public String getColumnName() {
    return columnName;
  }

  public void setColumnName(String columnName) {
    this.columnName = columnName;
  }

  @Override
  public Type getColumnType() {
    // A missing TypeModel yields null instead of throwing.
    return columnType == null ? null : columnType.getType();
  }

  public void setColumnType(TypeModel columnType) {
    this.columnType = columnType;
  }

  @Override
  public Double getAvgLength() {
    return avgLength;
  }

  public void setAvgLength(Double avgLength) {
    this.avgLength = avgLength;
  }

  @Override
  public Double getMaxLength() {
    return maxLength;
  }

  public void setMaxLength(Double maxLength) {
    this.maxLength = maxLength;
  }

  @Override
  public Double getDistinctNum() {
    return distinctNum;
  }

  public void setDistinctNum(Double distinctNum) {
    this.distinctNum = distinctNum;
  }

  @Override
  public Double getNullNum() {
    return nullNum;
  }

  public void setNullNum(Double nullNum) {
    this.nullNum = nullNum;
  }

  @Override
  public Comparable getMaxValue() {
    return max;
  }

  public void setMaxValue(Comparable maxValue) {
    this.max = maxValue;
  }

  @Override
  public Comparable getMinValue() {
    return min;
  }

  public void setMinValue(Comparable minValue) {
    this.min = minValue;
  }

  @Override
  public Double getFalseNum() {
    return falseNum;
  }

  public void setFalseNum(Double falseNum) {
    this.falseNum = falseNum;
  }

  @Override
  public Double getTrueNum() {
    return trueNum;
  }

  public Date getStatTime() {
    return statTime;
  }

  public void setStatTime(Date statTime) {
    this.statTime = statTime;
  }

  public void setTrueNum(Double trueNum) {
    this.trueNum = trueNum;
  }

  @Override
  public Map<Object, Double> getTopK() {
    return topK;
  }

  public void setTopK(Map<Object, Double> topK) {
    this.topK = topK;
  }

  @Override
  public Double getCntRows() {
    return cntRows;
  }

  public void setCntRows(Double cntRows) {
    this.cntRows = cntRows;
  }

  @Override
  public Double getDensity() {
    return density;
  }

  public void setDensity(Double density) {
    this.density = density;
  }

  @Override
  public ColumnMetaDataModel copy() {
    ColumnMetaDataModel n = new ColumnMetaDataModel();
    n.columnName = columnName;

    // The type is cloned rather than shared, so changing the copy's type leaves the original
    // untouched.
    n.columnType = SerDeUtil.cloneValue(columnType);

    n.avgLength = avgLength;
    n.maxLength = maxLength;
    n.distinctNum = distinctNum;
    n.nullNum = nullNum;
    n.max = max;
    n.min = min;
    n.falseNum = falseNum;
    n.trueNum = trueNum;
    n.statTime = statTime;
    n.topK = topK; // TODO: use deep copy
    n.cntRows = cntRows;
    n.density = density;
    return n;
  }

  /**
   * other must be non-null, and each of its getters is called even when this field is already set.
   */
  @Override
  public void merge(ColumnMetaData other) {
    // Example: this.avgLength null and other's 3.5 gives 3.5; this.avgLength 2.0 stays 2.0.
    // columnName and columnType are not merged.
    this.avgLength = ObjectUtils.firstNonNull(this.avgLength, other.getAvgLength());
    this.maxLength = ObjectUtils.firstNonNull(this.maxLength, other.getMaxLength());
    this.distinctNum = ObjectUtils.firstNonNull(this.distinctNum, other.getDistinctNum());
    this.nullNum = ObjectUtils.firstNonNull(this.nullNum, other.getNullNum());
    this.min = ObjectUtils.firstNonNull(this.min, other.getMinValue());
    this.max = ObjectUtils.firstNonNull(this.max, other.getMaxValue());
    this.falseNum = ObjectUtils.firstNonNull(this.falseNum, other.getFalseNum());
    this.trueNum = ObjectUtils.firstNonNull(this.trueNum, other.getTrueNum());
    this.statTime = ObjectUtils.firstNonNull(this.statTime, other.getStatTime());
    // topK is taken as a whole map, not combined entry by entry, and the map taken is shared with
    // other.
    this.topK = ObjectUtils.firstNonNull(this.topK, other.getTopK());
    this.cntRows = ObjectUtils.firstNonNull(this.cntRows, other.getCntRows());
    this.density = ObjectUtils.firstNonNull(this.density, other.getDensity());
  }
}
