/*
 * Presents one fetched batch as a single split holding a single element, the whole RichOdpsRecords
 * batch, so the emitter receives all its records at once. Each accessor yields a value only on its
 * first call.
 */
package com.alibaba.ververica.connectors.odps.newsource.reader;

import java.util.Set;

import javax.annotation.Nullable;

import org.apache.flink.connector.base.source.reader.RecordsWithSplitIds;

public class OdpsRecordsWithSplitIds implements RecordsWithSplitIds<RichOdpsRecords> {
  private final RichOdpsRecords richRecords;
  private final Set<String> finishedSplits;

  private boolean nextSplitCalled;
  private boolean nextRecordCalled;

  public OdpsRecordsWithSplitIds(RichOdpsRecords richRecords, Set<String> finishedSplits) {
    this.richRecords = richRecords;
    this.finishedSplits = finishedSplits;
  }

  @Nullable
  @Override
  public String nextSplit() {
    // An empty batch exposes no split and no record, only the finished split ids.
    if (!nextSplitCalled && !richRecords.getRecords().isEmpty()) {
      nextSplitCalled = true;
      return richRecords.getSplitId();
    } else {
      return null;
    }
  }

  @Nullable
  @Override
  public RichOdpsRecords nextRecordFromSplit() {
    if (!nextRecordCalled && !richRecords.getRecords().isEmpty()) {
      nextRecordCalled = true;
      return richRecords;
    } else {
      return null;
    }
  }

  @Override
  public Set<String> finishedSplits() {
    return finishedSplits;
  }
}
