/*
 * Pulls splits on demand: it requests one at start when no split was restored, and another each
 * time a split finishes, converting between splits and their mutable offset states.
 */
package com.alibaba.ververica.connectors.odps.newsource.reader;

import com.alibaba.ververica.connectors.odps.newsource.split.OdpsSourceSplit;
import com.alibaba.ververica.connectors.odps.newsource.split.OdpsSourceSplitState;

import java.util.Map;
import java.util.function.Supplier;

import org.apache.flink.api.connector.source.SourceReaderContext;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.connector.base.source.reader.RecordEmitter;
import org.apache.flink.connector.base.source.reader.SingleThreadMultiplexSourceReaderBase;
import org.apache.flink.connector.base.source.reader.splitreader.SplitReader;
import org.apache.flink.table.data.RowData;

public class OdpsSourceReader
        extends SingleThreadMultiplexSourceReaderBase<
        RichOdpsRecords, RowData, OdpsSourceSplit, OdpsSourceSplitState> {

  public OdpsSourceReader(
          Supplier<SplitReader<RichOdpsRecords, OdpsSourceSplit>> splitReaderSupplier,
          RecordEmitter<RichOdpsRecords, RowData, OdpsSourceSplitState> recordEmitter,
          Configuration config,
          SourceReaderContext context) {
    super(splitReaderSupplier, recordEmitter, config, context);
  }

  @Override
  public void start() {
    // Restored splits are read first; the next request then comes from onSplitFinished.
    if (getNumberOfCurrentlyAssignedSplits() == 0) {
      context.sendSplitRequest();
    }
  }

  @Override
  protected void onSplitFinished(Map<String, OdpsSourceSplitState> map) {
    // One request per finish event, so a reader normally asks for its next split only after
    // finishing one.
    context.sendSplitRequest();
  }

  @Override
  protected OdpsSourceSplitState initializedState(OdpsSourceSplit odpsSourceSplit) {
    return new OdpsSourceSplitState(odpsSourceSplit);
  }

  @Override
  protected OdpsSourceSplit toSplitType(
          String s, OdpsSourceSplitState odpsSourceSplitState) {
    // Builds the split stored in checkpoints from the state, whose offset the emitter advances
    // record by record.
    return odpsSourceSplitState.toSourceSplit();
  }
}
