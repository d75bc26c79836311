/*
 * Writes Flink rows into an ODPS table through an OdpsWriter chosen from the table options. The
 * constructor reads endpoint, credential, partition, tunnel, compression, flush and thread
 * settings and builds the writer. open() then opens the writer and close() closes it. Each added
 * row gets a partition key and an empty record from the writer, is filled by the nested converter,
 * and is handed back to the writer. sync() forces a flush, and a failure stored by an earlier
 * flush is raised on the next add.
 */
package com.alibaba.ververica.connectors.odps.sink;

import com.alibaba.ververica.connectors.common.sink.HasRetryTimeout;
import com.alibaba.ververica.connectors.common.sink.Syncable;
import com.alibaba.ververica.connectors.common.sink.TupleRichOutputFormat;
import com.alibaba.ververica.connectors.common.util.DescriptorPropertiesUtil;
import com.alibaba.ververica.connectors.odps.OdpsCompressOption;
import com.alibaba.ververica.connectors.odps.OdpsConf;
import com.alibaba.ververica.connectors.odps.OdpsOptions;
import com.alibaba.ververica.connectors.odps.sink.writer.FlushOption;
import com.alibaba.ververica.connectors.odps.sink.writer.OdpsWriter;
import com.aliyun.odps.Column;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.data.Varchar;

import java.io.IOException;
import java.text.NumberFormat;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.descriptors.DescriptorProperties;
import org.apache.flink.types.Row;
import org.apache.flink.util.Preconditions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OutputFormat for {@link OdpsTableSink}.
 */
public class OdpsOutputFormat extends TupleRichOutputFormat implements Syncable, HasRetryTimeout {
	private static final Logger LOGGER = LoggerFactory.getLogger(OdpsOutputFormat.class);

	/**
	 * Table name from the options, also returned by getName as this format's name.
	 */
	private final String tableName;

	/**
	 * Schema field names in row order; the converter uses them to match row positions to record
	 * columns by name.
	 */
	private final String[] fieldNames;

	/**
	 * Built once in the constructor and shared by writes, sync, retry timeout and close;
	 * writeAddRecord also locks on it.
	 */
	private final OdpsWriter odpsWriter;

	public OdpsOutputFormat(
			TableSchema tableSchema,
			DescriptorProperties prop) {
		// Converting to a Configuration lets the typed ConfigOption getters below apply each
		// option's declared default when a key is absent.
		Configuration properties = DescriptorPropertiesUtil.toConfiguration(prop);
		//ODPS information
		String endPoint = properties.getString(OdpsOptions.END_POINT);
		String tunnelEndPoint = properties.getString(OdpsOptions.TUNNEL_END_POINT);
		tableName = properties.getString(OdpsOptions.TABLE_NAME);
		String accessID = properties.getString(OdpsOptions.ACCESS_ID);
		String accessKey = properties.getString(OdpsOptions.ACCESS_KEY);
		String project = properties.getString(OdpsOptions.PROJECT_NAME);
		// Passed on by the factory only to the dynamic-partition writers.
		int dynamicPartitionLimit = properties.getInteger(OdpsOptions.DYNAMIC_PART_LIMIT);

		OdpsConf odpsConf = new OdpsConf(accessID, accessKey, endPoint, project, tunnelEndPoint);

		// The factory reads this spec: a non-blank value without "=" selects a dynamic-partition
		// writer, anything else a static one.
		String partition = properties.getString(OdpsOptions.PARTITION);

		boolean useStreamTunnel = properties.getBoolean(OdpsOptions.USE_STREAMING_TUNNEL);
		String zorderStrs = properties.getString(OdpsOptions.ZORDER_COLUMNS);
		int slotNum = properties.getInteger(OdpsOptions.SLOT_NUM);

		OdpsCompressOption compressOption = new OdpsCompressOption(
			properties.get(OdpsOptions.COMPRESS_ALGORITHM),
			properties.getInteger(OdpsOptions.COMPRESS_LEVEL),
			properties.getInteger(OdpsOptions.COMPRESS_STRATEGY));
		int numFlushThreads = properties.get(OdpsOptions.NUM_FLUSH_THREADS);
		int maxNumFlushThreads = properties.get(OdpsOptions.MAX_NUM_FLUSH_THREADS);
		// Construction fails with IllegalArgumentException when, for example, 8 flush threads are
		// requested and the maximum is 4.
		Preconditions.checkArgument(numFlushThreads <= maxNumFlushThreads,
			OdpsOptions.NUM_FLUSH_THREADS.key() + "(" + numFlushThreads + ")" +
				" is larger than " +
				OdpsOptions.MAX_NUM_FLUSH_THREADS.key() + "(" + maxNumFlushThreads + ")" +
				". If you're sure that you need more threads for flushing, please adjust " +
				OdpsOptions.MAX_NUM_FLUSH_THREADS.key());

		this.fieldNames = tableSchema.getFieldNames();

		FlushOption flushOption = new FlushOption(
			properties.getLong(OdpsOptions.BATCH_SIZE),
			properties.getLong(OdpsOptions.FLUSH_INTERVAL_MS_CONF),
			properties.getLong(OdpsOptions.FLUSH_RETRY_COUNT),
			properties.getLong(OdpsOptions.FLUSH_RETRY_INTERVAL));

		// The writer is only created here; it must be opened in open() before any record is
		// written.
		this.odpsWriter = OdpsWriterFactory.createODPSWriter(
			fieldNames, dynamicPartitionLimit, flushOption, odpsConf, tableName, compressOption,
			partition, zorderStrs, useStreamTunnel, slotNum, numFlushThreads);
	}

	@Override
	public void writeAddRecord(Row row) throws IOException {
		// A failure stored by the writer's flush is rethrown, wrapped in a RuntimeException,
		// before this row is converted or written.
		if (odpsWriter.flushError()) {
			throw new RuntimeException(odpsWriter.getFlushException());
		}

		// Holding the writer's lock keeps the key lookup, record creation and write for one row
		// together when several threads use the same writer.
		synchronized (odpsWriter) {
			try {
				// The key must come first because the empty record is fetched for that partition
				// and then written back under the same key.
				String partitionKey = odpsWriter.getPartitionKey(row);
				Record newEmptyRecord = odpsWriter.getRecord(partitionKey);
				Record record = ODPSRecordConverter.convert(row, newEmptyRecord, fieldNames);
				odpsWriter.write(partitionKey, record);
			} catch (Throwable e) {
				// Every failure, including a ClassCastException from field conversion, is logged
				// and rethrown as an IOException.
				LOGGER.warn("Fail to write record into odps tunnel! ", e);
				throw new IOException("Fail to write record into odps tunnel! ", e);
			}
		}
	}

	@Override
	public void writeDeleteRecord(Row row) throws IOException {

	}

	@Override
	public String getName() {
		return tableName;
	}

	@Override
	public void configure(Configuration configuration) {

	}

	@Override
	public void open(int taskNumber, int numTasks) throws IOException {
		LOGGER.info("Open odps outputFormat:{} / {}.", taskNumber, numTasks);
		// The base class is opened before the writer, so a writer failure surfaces only after
		// super.open has run.
		super.open(taskNumber, numTasks);

		try {
			odpsWriter.open();
		} catch (Throwable e) {
			LOGGER.warn("Fail to create odps writer! ", e);
			throw new IOException("Fail to create odps writer! ", e);
		}
	}

	@Override
	public void close() throws IOException {
		odpsWriter.close();
	}

	@Override
	public long getRetryTimeout() {
		// The timeout value comes entirely from the writer.
		return odpsWriter.getRetryTimeout();
	}

	@Override
	public synchronized void sync() throws IOException {
		// Flushes through the writer with the flag set to true, holding this format instance's
		// monitor.
		odpsWriter.flush(true);
	}

	/**
	 * Converts Flink field values into the Java types an ODPS record expects for each column type,
	 * and fills a record from a row.
	 */
	private static class ODPSRecordConverter {

		/**
		 * Shared by every conversion of float or double values to text: no grouping separators,
		 * and between one and six fraction digits. Access is synchronized because NumberFormat is
		 * not thread-safe.
		 */
		private static NumberFormat nf = NumberFormat.getInstance();
		static {
			nf.setGroupingUsed(false);
			nf.setMinimumIntegerDigits(1);
			nf.setMinimumFractionDigits(1);
			nf.setMaximumFractionDigits(6);
		}

		/**
		 * Null passes through as null for every column type. Column types missing from the switch
		 * keep the field object unchanged.
		 */
		private static Object convertField(Object field, OdpsType odpsType) {
			if (null == field) {
				return null;
			}

			switch (odpsType) {
				case BIGINT:
					return toLong(field);
				case INT:
					return toInt(field);
				case SMALLINT:
					return toShort(field);
				case TINYINT:
					return toByte(field);
				case DOUBLE:
					return toDouble(field);
				case FLOAT:
					return toFloat(field);
				case BOOLEAN:
					return toBoolean(field);
				case VARCHAR:
					return toVarchar(field);
				case STRING:
					return toString(field);
				default:
					return field;
			}
		}

		/**
		 * Widens Byte, Short and Integer, maps Boolean to 1 or 0 and Character to its char code.
		 * Float and Double are rejected, and any other type fails the final cast with
		 * ClassCastException.
		 */
		private static long toLong(Object field) {
			if (field instanceof Byte) {
				return ((Byte) field).byteValue();
			} else if (field instanceof Short) {
				return ((Short) field).shortValue();
			} else if (field instanceof Integer) {
				return ((Integer) field).intValue();
			} else if (field instanceof Long) {
				return ((Long) field).longValue();
			} else if (field instanceof Float) {
				throw new ClassCastException("Float value: " + field + " can not be cast to Long");
			} else if (field instanceof Double) {
				throw new ClassCastException("Double value: " + field + " can not be cast to Long");
			} else if (field instanceof Boolean) {
				return ((Boolean) field).booleanValue() ? 1 : 0;
			} else if (field instanceof Character) {
				return ((Character) field).charValue();
			} else {
				return ((Long) field).longValue();
			}
		}

		/**
		 * Like toLong, but Long is rejected as well, so only Byte, Short, Integer, Boolean and
		 * Character succeed.
		 */
		private static int toInt(Object field) {
			if (field instanceof Byte) {
				return ((Byte) field).byteValue();
			} else if (field instanceof Short) {
				return ((Short) field).shortValue();
			} else if (field instanceof Integer) {
				return ((Integer) field).intValue();
			} else if (field instanceof Long) {
				throw new ClassCastException("Long value: " + field + " can not be cast to Integer");
			} else if (field instanceof Float) {
				throw new ClassCastException("Float value: " + field + " can not be cast to Integer");
			} else if (field instanceof Double) {
				throw new ClassCastException("Double value: " + field + " can not be cast to Integer");
			} else if (field instanceof Boolean) {
				return ((Boolean) field).booleanValue() ? 1 : 0;
			} else if (field instanceof Character) {
				return ((Character) field).charValue();
			} else {
				return ((Integer) field).intValue();
			}
		}

		/**
		 * Only Byte and Short are widened. Character is narrowed by a plain cast and Boolean
		 * becomes 1 or 0.
		 */
		private static short toShort(Object field) {
			if (field instanceof Byte) {
				return ((Byte) field).byteValue();
			} else if (field instanceof Short) {
				return ((Short) field).shortValue();
			} else if (field instanceof Integer) {
				throw new ClassCastException("Integer value: " + field + " can not be cast to Short");
			} else if (field instanceof Long) {
				throw new ClassCastException("Long value: " + field + " can not be cast to Short");
			} else if (field instanceof Float) {
				throw new ClassCastException("Float value: " + field + " can not be cast to Short");
			} else if (field instanceof Double) {
				throw new ClassCastException("Double value: " + field + " can not be cast to Short");
			} else if (field instanceof Boolean) {
				return (short) (((Boolean) field).booleanValue() ? 1 : 0);
			} else if (field instanceof Character) {
				return (short) ((Character) field).charValue();
			} else {
				return ((Short) field).shortValue();
			}
		}

		/**
		 * Byte is the only numeric type accepted. Character is cast down to a byte and Boolean
		 * becomes 1 or 0.
		 */
		private static byte toByte(Object field) {
			if (field instanceof Byte) {
				return ((Byte) field).byteValue();
			} else if (field instanceof Short) {
				throw new ClassCastException("Short value: " + field + " can not be cast to Byte");
			} else if (field instanceof Integer) {
				throw new ClassCastException("Integer value: " + field + " can not be cast to Byte");
			} else if (field instanceof Long) {
				throw new ClassCastException("Long value: " + field + " can not be cast to Byte");
			} else if (field instanceof Float) {
				throw new ClassCastException("Float value: " + field + " can not be cast to Byte");
			} else if (field instanceof Double) {
				throw new ClassCastException("Double value: " + field + " can not be cast to Byte");
			} else if (field instanceof Boolean) {
				return (byte) (((Boolean) field).booleanValue() ? 1 : 0);
			} else if (field instanceof Character) {
				return (byte) ((Character) field).charValue();
			} else {
				return ((Byte) field).byteValue();
			}
		}

		/**
		 * Accepts every boxed numeric type, plus Boolean as 1.0 or 0.0 and Character as its code.
		 */
		private static double toDouble(Object field) {
			if (field instanceof Byte) {
				return ((Byte) field).byteValue();
			} else if (field instanceof Short) {
				return ((Short) field).shortValue();
			} else if (field instanceof Integer) {
				return ((Integer) field).intValue();
			} else if (field instanceof Long) {
				return ((Long) field).longValue();
			} else if (field instanceof Float) {
				return ((Float) field).floatValue();
			} else if (field instanceof Double) {
				return ((Double) field).doubleValue();
			} else if (field instanceof Boolean) {
				return ((Boolean) field).booleanValue() ? 1.0 : 0.0;
			} else if (field instanceof Character) {
				return ((Character) field).charValue();
			} else {
				return ((Double) field).doubleValue();
			}
		}

		/**
		 * Accepts every numeric type except Double, which throws. Boolean maps to 1.0f or 0.0f.
		 */
		private static float toFloat(Object field) {
			if (field instanceof Byte) {
				return ((Byte) field).byteValue();
			} else if (field instanceof Short) {
				return ((Short) field).shortValue();
			} else if (field instanceof Integer) {
				return ((Integer) field).intValue();
			} else if (field instanceof Long) {
				return ((Long) field).longValue();
			} else if (field instanceof Float) {
				return ((Float) field).floatValue();
			} else if (field instanceof Double) {
				throw new ClassCastException("Double value: " + field + " can not be cast to Float");
			} else if (field instanceof Boolean) {
				return ((Boolean) field).booleanValue() ? 1.0f : 0f;
			} else if (field instanceof Character) {
				return ((Character) field).charValue();
			} else {
				return ((Float) field).floatValue();
			}
		}

		/**
		 * Any non-zero number or character gives true. For example, Integer 5 is true and Double
		 * 0.0 is false.
		 */
		private static boolean toBoolean(Object field) {
			if (field instanceof Byte) {
				return ((Byte) field).byteValue() != 0;
			} else if (field instanceof Short) {
				return ((Short) field).shortValue() != 0;
			} else if (field instanceof Integer) {
				return ((Integer) field).intValue() != 0;
			} else if (field instanceof Long) {
				return ((Long) field).longValue() != 0;
			} else if (field instanceof Float) {
				return ((Float) field).floatValue() != 0.0;
			} else if (field instanceof Double) {
				return ((Double) field).doubleValue() != 0.0;
			} else if (field instanceof Boolean) {
				return ((Boolean) field).booleanValue();
			} else if (field instanceof Character) {
				return ((Character) field).charValue() != 0;
			} else {
				return ((Boolean) field).booleanValue();
			}
		}

		/**
		 * Varchar wraps the same text toString produces, so floats get the same formatting.
		 */
		private static Varchar toVarchar(Object field) {
			return new Varchar(toString(field));
		}

		/**
		 * Only Float and Double set d; for every other type d stays 0 and the value's own toString
		 * is used.
		 */
		private static String toString(Object field) {
			double d = 0;
			if (field instanceof Float) {
				d = ((Float) field).floatValue();
			} else if (field instanceof Double) {
				d = ((Double) field).doubleValue();
			}

			// Floats from 0.000001 up to, but not including, 1e21 go through the shared formatter.
			// For example, 3.0 becomes "3.0" and 1234567.5 becomes "1234567.5". Zero, negatives
			// and values outside the range use Float or Double toString, so -2.5 stays "-2.5".
			if (d >= 0.000001 && d < 1e21) {
				synchronized (nf) {
					return nf.format(d);
				}
			} else {
				return field.toString();
			}
		}

		/**
		 * Walks the row fields and the record columns together, and moves to the next column only
		 * when the current field name equals its name, ignoring case. With fields [a, x, b] and
		 * columns [A, B], a fills column 0, x is skipped, and b fills column 1.
		 */
		public static Record convert(Row row, Record record, String[] fieldNames) {
			Column[] columns = record.getColumns();
			int rn = 0;
			for (int i = 0 ; i < row.getArity(); i++) {
				// The bounds check stops matching once every column has been filled. Columns that
				// never match are left as the writer supplied them.
				if (rn < columns.length && fieldNames[i].equalsIgnoreCase(columns[rn].getName())) {
					OdpsType odpsType = columns[rn].getType();
					Object field = convertField(row.getField(i), odpsType);
					record.set(rn, field);
					rn++;
				}
			}
			return record;
		}
	}
}
