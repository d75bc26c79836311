/*
 * Turns each batch of ODPS records into RowData for the selected columns. Rows are emitted one by
 * one, and the split state's offset is advanced after each, so the state always points just past
 * the last emitted record. A non-empty split id is parsed as a partition spec and passed to the
 * converter. One GenericRowData is used for every row, and byte and record rates are marked only
 * when a metric group was given.
 */
package com.alibaba.ververica.connectors.odps.newsource.reader;

import com.alibaba.ververica.connectors.common.MetricUtils;
import com.alibaba.ververica.connectors.odps.newsource.split.OdpsSourceSplitState;
import com.alibaba.ververica.connectors.odps.schema.ODPSColumn;
import com.alibaba.ververica.connectors.odps.util.ODPSRecordConverter;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.data.Record;

import org.apache.commons.lang3.StringUtils;
import org.apache.flink.api.connector.source.SourceOutput;
import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.connector.base.source.reader.RecordEmitter;
import org.apache.flink.metrics.Meter;
import org.apache.flink.metrics.MetricGroup;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;

public class OdpsRecordEmitter
    implements RecordEmitter<RichOdpsRecords, RowData, OdpsSourceSplitState> {

  // selected columns
  private final ODPSColumn[] selectedColumns;
  /**
   * Shared row sized to the selected columns and returned for every record, so the same object is
   * collected each time.
   */
  private final GenericRowData reuse;

  private Meter bpsMetrics;
  private Meter parserTpsMetrics;

  public OdpsRecordEmitter(ODPSColumn[] selectedColumns, MetricGroup metricGroup) {
    this.selectedColumns = selectedColumns;
    this.reuse = new GenericRowData(selectedColumns.length);

    if (metricGroup != null) {
      this.bpsMetrics = MetricUtils.registerNumBytesInRate(metricGroup, "");
      this.parserTpsMetrics = MetricUtils.registerNumRecordsInRate(metricGroup);
    }
  }

  @Override
  public void emitRecord(
          RichOdpsRecords richRecords,
          SourceOutput<RowData> sourceOutput,
          OdpsSourceSplitState odpsSourceSplitState)
          throws Exception {
    PartitionSpec partitionSpec = null;
    if (StringUtils.isNotEmpty(richRecords.getSplitId())) {
      partitionSpec = new PartitionSpec(richRecords.getSplitId());
    }

    // Offsets advance by one per record: starting at 100 with 3 records, the state reads 101, 102,
    // then 103.
    long startOffset = richRecords.getStartOffset();
    for (Record r : richRecords.getRecords()) {
      RowData data = convertRecord(r, partitionSpec);
      sourceOutput.collect(data);
      // Update the offset of the split state.
      odpsSourceSplitState.setCurrentOffset(++startOffset);
    }
  }

  /**
   * The converter also reports a size, which feeds the byte rate; the record rate is marked once
   * per call.
   */
  private RowData convertRecord(Record record, PartitionSpec partitionSpec) {
    Tuple2<RowData, Long> rowAndSize =
            ODPSRecordConverter.toInternal(record, partitionSpec, selectedColumns, reuse);

    if (bpsMetrics != null) {
      bpsMetrics.markEvent(rowAndSize.f1);
    }
    if (parserTpsMetrics != null) {
      parserTpsMetrics.markEvent();
    }
    return reuse;
  }
}
