/*
 * Flink dynamic table sink that writes through OdpsDynamicOutputFormat wrapped in an
 * OutputFormatSinkFunction. It accepts the requested changelog minus UPDATE_BEFORE. Each time a
 * runtime provider is requested, it builds a new output format from the stored schema, row type
 * and config.
 */
package com.alibaba.ververica.connectors.odps.sink;

import com.alibaba.ververica.connectors.common.sink.OutputFormatSinkFunction;
import com.alibaba.ververica.connectors.odps.OdpsOptions;

import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.connector.ChangelogMode;
import org.apache.flink.table.connector.sink.DynamicTableSink;
import org.apache.flink.table.connector.sink.SinkFunctionProvider;
import org.apache.flink.table.types.DataType;
import org.apache.flink.types.RowKind;

public class OdpsDynamicTableSink implements DynamicTableSink {
	private final DataType rowType;
	private final TableSchema tableSchema;
	private final ReadableConfig config;

	public OdpsDynamicTableSink(TableSchema tableSchema, DataType rowType, ReadableConfig config) {
		this.tableSchema = tableSchema;
		this.rowType = rowType;
		this.config = config;
	}

	@Override
	public ChangelogMode getChangelogMode(ChangelogMode requestedMode) {
		ChangelogMode.Builder builder = ChangelogMode.newBuilder();
		// For example, a request for INSERT, UPDATE_BEFORE, UPDATE_AFTER and DELETE yields INSERT,
		// UPDATE_AFTER and DELETE. The output format later drops DELETE rows without writing them.
		for (RowKind kind : requestedMode.getContainedKinds()) {
			if (kind != RowKind.UPDATE_BEFORE) {
				builder.addContainedKind(kind);
			}
		}
		return builder.build();
	}

	@Override
	public SinkRuntimeProvider getSinkRuntimeProvider(Context context) {
		// The converter comes from the planner context for rowType, and it produces the external
		// Row that writeRecord casts to.
		return SinkFunctionProvider.of(new OutputFormatSinkFunction<>(
			new OdpsDynamicOutputFormat(
				tableSchema, context.createDataStructureConverter(rowType), config)));
	}

	@Override
	public DynamicTableSink copy() {
		// The copy shares the same schema, row type and config references.
		return new OdpsDynamicTableSink(tableSchema, rowType, config);
	}

	@Override
	public String asSummaryString() {
		return "ODPS Sink - table: " + config.get(OdpsOptions.TABLE_NAME);
	}
}
