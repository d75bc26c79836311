/* Stand-in for the connector library's base of legacy retract table sinks that write through an OutputFormat. */
package com.alibaba.ververica.connectors.common.table;

import com.alibaba.ververica.connectors.common.sink.OutputFormatSinkFunction;

import org.apache.flink.api.common.io.OutputFormat;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.common.typeinfo.Types;
import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.api.java.typeutils.TupleTypeInfo;
import org.apache.flink.streaming.api.datastream.DataStream;
import org.apache.flink.streaming.api.datastream.DataStreamSink;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.util.DataFormatConverters;
import org.apache.flink.table.descriptors.DescriptorProperties;
import org.apache.flink.table.runtime.typeutils.ExternalTypeInfo;
import org.apache.flink.table.runtime.typeutils.InternalTypeInfo;
import org.apache.flink.table.sinks.RetractStreamTableSink;
import org.apache.flink.table.sinks.TableSink;
import org.apache.flink.table.types.DataType;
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

	/**
	 * The planner's internal row of the schema: a Row type info would make a DECIMAL(p, s) column the
	 * legacy DECIMAL(38, 18), which the planner reads without a cast. consumeDataStream makes Rows of them.
	 */
	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	public TypeInformation<Row> getRecordType() {
		return (TypeInformation) InternalTypeInfo.of(rowType().getLogicalType());
	}

	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	public DataStreamSink<?> consumeDataStream(DataStream<Tuple2<Boolean, Row>> dataStream) {
		DataFormatConverters.DataFormatConverter<RowData, Row> rows =
				DataFormatConverters.getConverterForDataType(rowType());
		return ((DataStream<Tuple2<Boolean, RowData>>) (DataStream) dataStream)
				.map(t -> Tuple2.of(t.f0, rows.toExternal(t.f1)))
				.returns(new TupleTypeInfo<>(Types.BOOLEAN, ExternalTypeInfo.<Row>of(rowType())))
				.addSink(new OutputFormatSinkFunction<>(getOutputFormat()));
	}

	/** The schema's row, each column in the class of its legacy type (java.sql.Timestamp ...). */
	private DataType rowType() {
		TableSchema schema = getTableSchema();
		DataTypes.Field[] fields = new DataTypes.Field[schema.getFieldCount()];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = DataTypes.FIELD(schema.getFieldNames()[i],
					schema.getFieldDataTypes()[i].bridgedTo(schema.getFieldTypes()[i].getTypeClass()));
		}
		return DataTypes.ROW(fields).bridgedTo(Row.class);
	}

	@Override
	public TableSink<Tuple2<Boolean, Row>> configure(String[] fieldNames, TypeInformation<?>[] fieldTypes) {
		return this;
	}
}
