/* Stand-in for the connector library's base of legacy retract table sinks that write through an OutputFormat. */
package com.alibaba.ververica.connectors.common.table;

import com.alibaba.ververica.connectors.common.sink.OutputFormatSinkFunction;

import org.apache.flink.api.common.io.OutputFormat;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.streaming.api.datastream.DataStream;
import org.apache.flink.streaming.api.datastream.DataStreamSink;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.descriptors.DescriptorProperties;
import org.apache.flink.table.sinks.RetractStreamTableSink;
import org.apache.flink.table.sinks.TableSink;
import org.apache.flink.types.Row;

/** A retract sink whose schema is the 'schema' of its descriptor properties. */
public abstract class AbstractVervericaRowOutputFormatTableSink implements RetractStreamTableSink<Row> {

	protected final DescriptorProperties properties;

	protected AbstractVervericaRowOutputFormatTableSink(DescriptorProperties properties) {
		this.properties = properties;
	}

	public abstract OutputFormat<Tuple2<Boolean, Row>> getOutputFormat();

	@Override
	public TableSchema getTableSchema() {
		return properties.getTableSchema("schema");
	}

	@Override
	public TypeInformation<Row> getRecordType() {
		return getTableSchema().toRowType();
	}

	@Override
	public DataStreamSink<?> consumeDataStream(DataStream<Tuple2<Boolean, Row>> dataStream) {
		return dataStream.addSink(new OutputFormatSinkFunction<>(getOutputFormat()));
	}

	@Override
	public TableSink<Tuple2<Boolean, Row>> configure(String[] fieldNames, TypeInformation<?>[] fieldTypes) {
		return this;
	}
}
