/*
 * Turns the statistics stored for one table column into a read-only statistics object for the
 * compiler. The stored statistics are raw bytes that hold a UTF-8 JSON document. `create` decodes
 * that document into the nested `StatsDetail` holder and copies its values onto a new instance. It
 * returns null instead of throwing when decoding, type parsing or validation fails. After that,
 * callers only read the values through getters; `getColumnType` converts the stored type into the
 * compiler's `Type` the first time it is asked and keeps the result.
 */
package com.aliyun.odps.meta.model;

import com.aliyun.odps.compiler.type.Type;
import com.aliyun.odps.compiler.util.TypeUtil;
import com.aliyun.odps.meta.util.JsonUtils;
import com.aliyun.odps.type.TypeInfo;
import com.aliyun.odps.type.TypeInfoParser;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.Charset;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.metastore.api.ColumnStatisticsObj;

public class ColumnMetaData implements com.aliyun.odps.compiler.meta.ColumnMetaData {
  private static final Log LOG = LogFactory.getLog(ColumnMetaData.class);
  String columnName;
  TypeInfo columnType;
  Double avgLength;
  Double maxLength;
  Double distinctNum;

  Double nullNum;
  String maxValue;
  String minValue;

  Double falseNum;
  Double trueNum;
  Date statTime;
  Map<Object, Double> topK;
  Double cntRows;

  /**
   * This is filled lazily from `columnType` by `getColumnType`. Being transient keeps it out of
   * the serialized form, so it is rebuilt after deserialization.
   */
  transient Type columnTypeInternal;

  /**
   * This is the target shape for decoding the JSON payload. Its public field names are the keys
   * read from the document, so renaming a field stops that value from being read.
   */
  static class StatsDetail {
    public String colType;
    public String statsTime;
    public Double cntRows;
    public Double avgColLen;
    public Double maxColLen;
    public String minValue;
    public String maxValue;
    public Double countDistinct;
    public Double numNulls;
    public Double numFalses;
    public Double numTrues;
    public Map<Object, Double> topK;
  }

  /**
   * This returns the same field as `getFalseNum`; `getTrueNumber` below likewise mirrors
   * `getTrueNum`.
   */
  public Double getFalseNumber() {
    return falseNum;
  }

  public Double getTrueNumber() {
    return trueNum;
  }

  @Override
  public Date getStatTime() {
    return statTime;
  }

  @Override
  public String getMaxValue() {
    return maxValue;
  }

  @Override
  public String getMinValue() {
    return minValue;
  }

  @Override
  public Double getFalseNum() {
    return falseNum;
  }

  @Override
  public Double getTrueNum() {
    return trueNum;
  }

  @Override
  public Double getCntRows() {
    return cntRows;
  }

  /**
   * No density is kept in this object, so this returns null for every instance.
   */
  @Override
  public Double getDensity() {
    return null;
  }

  @Override
  public Map<Object, Double> getTopK() {
    return topK;
  }

  @Override
  public Double getAvgLength() {
    return avgLength;
  }

  @Override
  public Double getMaxLength() {
    return maxLength;
  }

  @Override
  public Double getDistinctNum() {
    return distinctNum;
  }

  @Override
  public Double getNullNum() {
    return nullNum;
  }

  @Override
  public String toString() {
    return "ColumnMetaData{" + "columnName='" + columnName + '\'' + ", columnType=" + columnType
        + ", avgLength=" + avgLength + ", maxLength=" + maxLength + ", distinctNum=" + distinctNum
        + ", nullNum=" + nullNum + ", maxValue='" + maxValue + '\'' + ", minValue='" + minValue
        + '\'' + ", falseNum=" + falseNum + ", trueNum=" + trueNum + ", startTime='" + statTime
        + '\'' + ", topK=" + topK + ", cntRows=" + cntRows + '}';
  }

  /**
   * The bytes are decoded as UTF-8 JSON into `StatsDetail`, and each value is then copied across.
   * Every failure is turned into a null result rather than an exception, so callers must check for
   * null.
   */
  static ColumnMetaData create(ColumnStatisticsObj colStats) {
    ColumnMetaData columnMetaData = new ColumnMetaData();
    try {
      StatsDetail statsDetail = (StatsDetail) JsonUtils
          .fromJson(
              new String(colStats.getStatsData(), Charset.forName("UTF-8")),
              new TypeToken<StatsDetail>() {
              }.getType());

      columnMetaData.columnName = colStats.getColName();
      // When `colType` is empty, `columnType` stays null and only a warning is logged. Otherwise
      // the type string is uppercased before parsing, so "bigint" is parsed as "BIGINT".
      if (StringUtils.isEmpty(statsDetail.colType)) {
        LOG.warn(String.format("Unknown colType: %s", statsDetail.colType));
      } else {
        columnMetaData.columnType = TypeInfoParser.getTypeInfoFromTypeString(statsDetail.colType
            .toUpperCase());
      }

      columnMetaData.avgLength = statsDetail.avgColLen;
      columnMetaData.maxLength = statsDetail.maxColLen;
      columnMetaData.distinctNum = statsDetail.countDistinct;
      columnMetaData.nullNum = statsDetail.numNulls;

      columnMetaData.trueNum = statsDetail.numTrues;
      columnMetaData.falseNum = statsDetail.numFalses;

      // `statsTime` is read as decimal milliseconds since the epoch, so "1000" becomes one second
      // after the epoch. A non-numeric value throws `NumberFormatException`, which the catch below
      // turns into a null result for the whole column.
      if (StringUtils.isEmpty(statsDetail.statsTime)) {
        LOG.warn(String.format("Invalid Stats time: %s", statsDetail.statsTime));
      } else {
        columnMetaData.statTime = new Date(Long.parseLong(statsDetail.statsTime));
      }

      columnMetaData.topK = statsDetail.topK;
      columnMetaData.maxValue = statsDetail.maxValue;
      columnMetaData.minValue = statsDetail.minValue;
      columnMetaData.cntRows = statsDetail.cntRows;

      // Only the column name decides validity; every statistic may still be null.
      return isValid(columnMetaData) ? columnMetaData : null;
    } catch (Exception e) {
      LOG.warn(String.format("Invalid Stats: %s", colStats));
      return null;
    }
  }

  /**
   * This checks only that the column name is non-null.
   */
  public static boolean isValid(com.aliyun.odps.compiler.meta.ColumnMetaData metaData) {
    return metaData.getColumnName() != null ? true : false;
  }

  @Override
  public String getColumnName() {
    return columnName;
  }

  public Type getColumnType() {
    if (columnTypeInternal == null) {
      columnTypeInternal = TypeUtil.fromOdpsType(columnType);
    }

    return columnTypeInternal;
  }
}
