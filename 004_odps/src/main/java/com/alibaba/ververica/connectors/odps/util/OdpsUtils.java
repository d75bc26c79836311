/*
 * Gathers the helpers the connector uses around ODPS. They build the connection settings from
 * Flink options, open an ODPS client and a table tunnel, read a table's schema, match Flink fields
 * to its columns, estimate record sizes and run tasks in priority order. Nothing is kept between
 * calls, and each helper that reaches ODPS builds a fresh client through initOdps.
 */
package com.alibaba.ververica.connectors.odps.util;

import com.alibaba.ververica.connectors.odps.OdpsConf;
import com.alibaba.ververica.connectors.odps.OdpsOptions;
import com.alibaba.ververica.connectors.odps.schema.ODPSColumn;
import com.alibaba.ververica.connectors.odps.schema.ODPSTableSchema;
import com.aliyun.odps.Column;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.Table;
import com.aliyun.odps.account.AliyunAccount;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.tunnel.TableTunnel;
import com.aliyun.odps.type.TypeInfoFactory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.configuration.ReadableConfig;
import org.apache.flink.table.api.TableSchema;

/** Connection, schema and task helpers of the connector. */
public class OdpsUtils {

	public static OdpsConf createOdpsConf(ReadableConfig config) {
		return new OdpsConf(
				config.get(OdpsOptions.ACCESS_ID),
				config.get(OdpsOptions.ACCESS_KEY),
				config.get(OdpsOptions.END_POINT),
				config.get(OdpsOptions.PROJECT_NAME),
				config.get(OdpsOptions.TUNNEL_END_POINT));
	}

	public static Odps initOdps(OdpsConf odpsConf) {
		// The client's default project is the configured one. The helpers below still pass that
		// project explicitly to tables().get.
		Odps odps = new Odps(new AliyunAccount(odpsConf.getAccessId(), odpsConf.getAccessKey()));
		odps.setEndpoint(odpsConf.getEndpoint());
		odps.setDefaultProject(odpsConf.getProject());
		return odps;
	}

	public static TableTunnel createTableTunnel(OdpsConf odpsConf) {
		TableTunnel tunnel = new TableTunnel(initOdps(odpsConf));
		// An empty or null tunnel endpoint leaves the tunnel on the endpoint it derives from the
		// ODPS client.
		if (StringUtils.isNotEmpty(odpsConf.getTunnelEndpoint())) {
			tunnel.setEndpoint(odpsConf.getTunnelEndpoint());
		}
		return tunnel;
	}

	public static ODPSTableSchema getOdpsTableSchema(OdpsConf odpsConf, String table) {
		Table tableClient = initOdps(odpsConf).tables().get(odpsConf.getProject(), table);
		try {
			// reload fetches the table's metadata, so getSchema reflects the current table. A
			// failed fetch becomes an unchecked exception that names the project and table.
			tableClient.reload();
		} catch (OdpsException e) {
			throw new RuntimeException(
					"Fail to get the schema of ODPS table " + odpsConf.getProject() + "." + table, e);
		}
		return new ODPSTableSchema(tableClient.getSchema());
	}

	/**
	 * The ODPS columns of the Flink table's fields, in field order, each carrying the field's
	 * logical type. A field the ODPS table lacks is an error.
	 */
	public static ODPSColumn[] validateAndGetProjectCols(ODPSTableSchema odpsSchema, TableSchema flinkSchema) {
		String[] names = flinkSchema.getFieldNames();
		ODPSColumn[] columns = new ODPSColumn[names.length];
		// Columns are looked up by name, so the Flink field order may differ from the ODPS
		// table's; the result keeps the Flink order.
		for (int i = 0; i < names.length; i++) {
			ODPSColumn column = odpsSchema.getColumn(names[i]);
			if (column == null) {
				throw new IllegalArgumentException(
						"Column '" + names[i] + "' of the Flink table does not exist in the ODPS table.");
			}
			// A new column is built here, so setting its logical type leaves the schema's own
			// column unchanged.
			columns[i] = new ODPSColumn(
					column.getName(), column.getPhysicalType(), column.getPrecision(), column.isPartition());
			columns[i].setLogicalType(flinkSchema.getFieldDataTypes()[i].getLogicalType());
		}
		return columns;
	}

	/** The data columns of the table with the given names (trimmed, ignoring case), in that order. */
	public static List<Column> getColumnsByName(OdpsConf odpsConf, String table, String[] names) {
		List<Column> tableColumns = initOdps(odpsConf).tables().get(odpsConf.getProject(), table)
				.getSchema().getColumns();
		List<Column> columns = new ArrayList<>();
		for (String name : names) {
			// The first column whose name equals the trimmed name, ignoring case, is taken. A name
			// repeated in names yields the same column twice.
			Column column = tableColumns.stream()
					.filter(c -> c.getName().equalsIgnoreCase(name.trim()))
					.findFirst()
					.orElseThrow(() -> new IllegalArgumentException(
							"Column '" + name.trim() + "' does not exist in ODPS table " + table));
			columns.add(column);
		}
		return columns;
	}

	public static Column getPhysicalColumn(ODPSColumn column) {
		// Only VARCHAR carries its precision into the type info. Every other type, CHAR and
		// DECIMAL included, is built as a primitive type with no length or scale.
		return new Column(
				column.getName(),
				column.getPhysicalType() == OdpsType.VARCHAR
						? TypeInfoFactory.getVarcharTypeInfo(column.getPrecision())
						: TypeInfoFactory.getPrimitiveTypeInfo(column.getPhysicalType()));
	}

	/** About how many bytes the record's values take. */
	public static long estimateRowSize(Record record) {
		long size = 0;
		// Strings count characters, not encoded bytes. For example, a record holding 42L, "abc"
		// and null counts 8 + 3 + 0 = 11.
		for (int i = 0; i < record.getColumnCount(); i++) {
			Object value = record.get(i);
			if (value == null) {
				continue;
			} else if (value instanceof byte[]) {
				size += ((byte[]) value).length;
			} else if (value instanceof Number || value instanceof Boolean || value instanceof java.util.Date) {
				size += 8;
			} else {
				size += value.toString().length();
			}
		}
		return size;
	}

	/**
	 * Runs the tasks in order of ascending priority value and waits for all of them: on the
	 * executor when there is one, else one after another on this thread. A task's failure is
	 * rethrown.
	 */
	public static void runTasksWithPriority(ExecutorService executor, List<Tuple2<Runnable, Integer>> tasks) {
		// The sort is stable, so tasks with equal priority keep their list order. For priorities
		// 2, 0, 1, the second task runs first, then the third, then the first.
		List<Runnable> ordered = tasks.stream()
				.sorted(Comparator.comparing(t -> t.f1))
				.map(t -> t.f0)
				.collect(Collectors.toList());
		if (executor == null) {
			// Without an executor, a failing task keeps the tasks after it from starting.
			ordered.forEach(Runnable::run);
			return;
		}
		// Tasks are submitted in priority order, but on a pool with more than one thread a later
		// task can start before an earlier one finishes.
		List<Future<?>> futures = ordered.stream().map(executor::submit).collect(Collectors.toList());
		// Futures are awaited in priority order, so the first failure reported is that of the
		// first failing task in that order. The futures after it are not awaited.
		for (Future<?> future : futures) {
			try {
				future.get();
			} catch (ExecutionException e) {
				// A RuntimeException from a task is rethrown as is; a checked cause or an Error is
				// wrapped.
				throw e.getCause() instanceof RuntimeException
						? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
			} catch (InterruptedException e) {
				// The interrupt flag is restored before the unchecked exception is thrown, so
				// callers further up can still see the interruption.
				Thread.currentThread().interrupt();
				throw new RuntimeException(e);
			}
		}
	}
}
