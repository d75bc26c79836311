/*
 * Reports general and statistical figures for an entity: record, file and byte counts plus
 * per-column statistics. Optional members default to null or throw UnsupportedOperationException,
 * so each implementation chooses which to support. DUMMY gives fixed answers: one record, with
 * unknown file and byte counts.
 */
package com.aliyun.odps.compiler.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 描述一个实体的一般/统计信息
 */
public interface MetaData {
  /**
   * @return 记录数
   */
  Long getRecordNumber();

  /**
   * @return 文件个数
   */
  Long getFileNumber();

  /**
   * @return 不包括hash copy的size
   */
  Long getByteNumber();

  default Long getPartitionNumber() {
    return null;
  }
  /**
   * 获取列的统计信息
   *
   * @param column 列名
   * @return 列统计信息
   */
  ColumnMetaData getColumnMetaData(String column);

  default List<ColumnMetaData> getColumnMetaDatas(Iterable<String> column) {
    throw new UnsupportedOperationException();
  }

  /**
   * 更新统计信息
   *
   * @param columnMetaDatas 要更新的统计信息
   * @return 更新结果
   */
  default Boolean updateColumnMetaDatas(Map<String, ColumnMetaData> columnMetaDatas) {
    throw new UnsupportedOperationException();
  }

  default Long getByteNumberCascade() {
    return null;
  }

  default Long getPanguByteNumber() { return null;}

  /**
   * @return true if has any data set
   */
  default Boolean hasData() {
    throw new UnsupportedOperationException();
  }

  MetaData DUMMY = new MetaData() {
    @Override
    public Long getRecordNumber() {
      return 1L;
    }

    @Override
    public Long getFileNumber() {
      return null;
    }

    @Override
    public Long getByteNumber() {
      return null;
    }

    @Override
    public ColumnMetaData getColumnMetaData(String column) {
      return null;
    }

    @Override
    public Boolean hasData() {
      // For DUMMY getByteNumber is null, so this always returns false.
      return getByteNumber() != null && getByteNumber() > 0;
    }

    @Override
    public List<ColumnMetaData> getColumnMetaDatas(Iterable<String> column) {
      // Returns a new empty list instead of throwing like the interface default.
      return new ArrayList<ColumnMetaData>();
    }
  };
}
