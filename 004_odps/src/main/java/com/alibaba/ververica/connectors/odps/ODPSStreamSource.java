/*
 * Provides the stream source for a fixed list of ODPS partitions. The constructor hands
 * connection, table, column, retry and sleep settings to the base class and keeps the partition
 * list and compression choice itself. createReader later combines both sets of values into an
 * ODPSStreamRecordReader.
 */
package com.alibaba.ververica.connectors.odps;

import com.alibaba.ververica.connectors.common.source.reader.RecordReader;
import com.alibaba.ververica.connectors.odps.schema.ODPSColumn;
import com.alibaba.ververica.connectors.odps.source.BaseODPSStreamSource;
import com.alibaba.ververica.connectors.odps.source.reader.ODPSStreamRecordReader;

import java.io.IOException;
import java.util.List;

import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.tuple.Tuple3;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.data.RowData;

/** Stream source operator reading ODPS table partitions. */
public class ODPSStreamSource extends BaseODPSStreamSource {

    /**
     * Partitions to read, held as given and only passed on to each reader this source creates.
     */
    private final List<String> partitions;
    private final OdpsCompressOption compressOption;

    public ODPSStreamSource(
            OdpsConf odpsConf,
            String tableName,
            ODPSColumn[] selectedColumns,
            List<String> partitions,
            OdpsCompressOption compressOption,
            TypeInformation<RowData> rowDataTypeInfo,
            long sleepTimeMs,
            long retryTimes) {
        super(odpsConf, tableName, selectedColumns, rowDataTypeInfo, sleepTimeMs, retryTimes);
        this.partitions = partitions;
        this.compressOption = compressOption;
    }


    /**
     * Builds a new reader on every call, reading the tunnel field inherited from the base class at
     * call time; the config argument is not used.
     */
    @Override
    public RecordReader<RowData, Tuple3<String[], String, Long>> createReader(
            Configuration config) throws IOException {
        return new ODPSStreamRecordReader(
                tunnel,
                odpsConf,
                tableName,
                selectedColumns,
                partitions,
                compressOption,
                sleepTimeMs,
                retryTimes);
    }
}
