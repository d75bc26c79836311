/*
 * Translates values between ODPS records and Flink rows in both directions. toInternal walks the
 * selected columns, takes each value from the record or, for a partition column, from the
 * partition spec, and converts it by the column's Flink logical type. toExternal walks the Flink
 * field names, looks up each ODPS column and converts by that column's ODPS physical type. No
 * state is kept. toInternal writes into the caller's reusable row and returns that same object, so
 * a caller that keeps a row must copy it before the next call.
 */
package com.alibaba.ververica.connectors.odps.util;

import com.alibaba.ververica.connectors.odps.schema.ODPSColumn;
import com.alibaba.ververica.connectors.odps.schema.ODPSTableSchema;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.data.Binary;
import com.aliyun.odps.data.Char;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.data.Varchar;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.table.data.DecimalData;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.StringData;
import org.apache.flink.table.data.TimestampData;
import org.apache.flink.table.types.logical.DecimalType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.types.Row;

/** Converts ODPS records to Flink's internal rows and Flink rows to ODPS records. */
public class ODPSRecordConverter {

	/**
	 * Fills reuse with the selected columns of the record; a partition column takes its value from
	 * the partition spec. Returns the row and the record's estimated size in bytes.
	 */
	public static Tuple2<RowData, Long> toInternal(
			Record record, PartitionSpec partitionSpec, ODPSColumn[] selectedColumns, GenericRowData reuse) {
		// Field i of reuse gets column i, so reuse needs at least selectedColumns.length fields.
		for (int i = 0; i < selectedColumns.length; i++) {
			ODPSColumn column = selectedColumns[i];
			Object value = column.isPartition()
					? partitionValue(partitionSpec, column.getName())
					: record.get(column.getName());
			reuse.setField(i, toInternalValue(value, column.getLogicalType()));
		}
		// The size covers every column of the record, not only the selected ones.
		return Tuple2.of(reuse, OdpsUtils.estimateRowSize(record));
	}

	/**
	 * The key is matched ignoring case. A null spec or a missing key gives null, which
	 * toInternalValue passes on as a null field.
	 */
	private static String partitionValue(PartitionSpec spec, String name) {
		if (spec != null) {
			for (String key : spec.keys()) {
				if (key.equalsIgnoreCase(name)) {
					return spec.get(key);
				}
			}
		}
		return null;
	}

	private static Object toInternalValue(Object value, LogicalType type) {
		if (value == null) {
			return null;
		}
		// The Flink type alone picks the conversion. A value of an unexpected Java class fails in
		// the cast with ClassCastException.
		switch (type.getTypeRoot()) {
			case CHAR:
			case VARCHAR:
				return StringData.fromString(value.toString());
			case BOOLEAN:
				// Booleans are already the Java type that Flink's internal rows hold.
				return value;
			case TINYINT:
				// Narrowing through Number keeps only the low bits, so a Long 300 becomes the byte
				// 44.
				return ((Number) value).byteValue();
			case SMALLINT:
				return ((Number) value).shortValue();
			case INTEGER:
				return ((Number) value).intValue();
			case BIGINT:
				return ((Number) value).longValue();
			case FLOAT:
				return ((Number) value).floatValue();
			case DOUBLE:
				return ((Number) value).doubleValue();
			case DECIMAL:
				DecimalType decimalType = (DecimalType) type;
				// Precision and scale come from the declared Flink column type, not from the
				// BigDecimal itself.
				return DecimalData.fromBigDecimal(
						(BigDecimal) value, decimalType.getPrecision(), decimalType.getScale());
			case DATE:
				// Flink stores DATE as days since the epoch: the epoch day gives 0 and the day
				// after gives 1. A java.util.Date that is not a java.sql.Date is first placed in
				// the JVM's default time zone.
				return (int) (value instanceof java.sql.Date
						? ((java.sql.Date) value).toLocalDate()
						: ((java.util.Date) value).toInstant().atZone(ZoneId.systemDefault()).toLocalDate())
						.toEpochDay();
			case TIMESTAMP_WITHOUT_TIME_ZONE:
				// A java.sql.Timestamp keeps its nanoseconds. Any other Date becomes a local
				// date-time in the JVM's default zone, with millisecond precision.
				return value instanceof java.sql.Timestamp
						? TimestampData.fromTimestamp((java.sql.Timestamp) value)
						: TimestampData.fromLocalDateTime(LocalDateTime.ofInstant(
								((java.util.Date) value).toInstant(), ZoneId.systemDefault()));
			case BINARY:
			case VARBINARY:
				// Binary values are unwrapped to their bytes; any other value is passed on
				// unchanged.
				return value instanceof Binary ? ((Binary) value).data() : value;
			default:
				// Any Flink type not listed above, such as ARRAY, ends the read with this
				// exception.
				throw new UnsupportedOperationException("Unsupported Flink type " + type + " for ODPS source.");
		}
	}

	/**
	 * Sets every data column of the record from the row field of the same name (ignoring case);
	 * partition columns and fields the table lacks are skipped.
	 */
	public static Record toExternal(Row row, Record record, String[] fieldNames, ODPSTableSchema odpsTableSchema) {
		// Row field i is paired with fieldNames[i], so the names must follow the row's field
		// order. The name written to the record comes from the ODPS schema, not from the Flink
		// field.
		for (int i = 0; i < fieldNames.length; i++) {
			ODPSColumn column = odpsTableSchema.getColumn(fieldNames[i]);
			if (column == null || column.isPartition()) {
				continue;
			}
			record.set(column.getName(), toExternalValue(row.getField(i), column.getPhysicalType()));
		}
		return record;
	}

	private static Object toExternalValue(Object value, OdpsType type) {
		if (value == null) {
			return null;
		}
		// The row must hold LocalDateTime for DATETIME and TIMESTAMP, LocalDate for DATE and
		// byte[] for BINARY; otherwise the cast throws.
		switch (type) {
			case STRING:
				return value.toString();
			case VARCHAR:
				return new Varchar(value.toString());
			case CHAR:
				return new Char(value.toString());
			case TINYINT:
				return ((Number) value).byteValue();
			case SMALLINT:
				return ((Number) value).shortValue();
			case INT:
				return ((Number) value).intValue();
			case BIGINT:
				return ((Number) value).longValue();
			case FLOAT:
				return ((Number) value).floatValue();
			case DOUBLE:
				return ((Number) value).doubleValue();
			case DATETIME:
				// The local date-time is read as wall-clock time in the JVM's default time zone.
				return java.util.Date.from(((LocalDateTime) value).atZone(ZoneId.systemDefault()).toInstant());
			case TIMESTAMP:
				return java.sql.Timestamp.valueOf((LocalDateTime) value);
			case DATE:
				return java.sql.Date.valueOf((LocalDate) value);
			case BINARY:
				return new Binary((byte[]) value);
			default:
				// Other ODPS types, BOOLEAN and DECIMAL among them, get the row value unchanged.
				return value;
		}
	}
}
