/*
 * Table sink whose getOutputFormat builds a new OdpsOutputFormat from the sink's schema and
 * descriptor properties on each call.
 */
package com.alibaba.ververica.connectors.odps.sink;

import com.alibaba.ververica.connectors.common.table.AbstractVervericaRowOutputFormatTableSink;

import org.apache.flink.api.common.io.OutputFormat;
import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.table.descriptors.DescriptorProperties;
import org.apache.flink.types.Row;

/**
 * Table sink that writes rows into an ODPS table.
 */
public class OdpsTableSink extends AbstractVervericaRowOutputFormatTableSink {

	public OdpsTableSink(DescriptorProperties properties) {
		super(properties);
	}

	@Override
	public OutputFormat<Tuple2<Boolean, Row>> getOutputFormat() {
		return new OdpsOutputFormat(getTableSchema(), properties);
	}
}
