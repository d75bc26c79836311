/*
 * Copies an ODPS TableSchema into a serializable list of ODPSColumn, each flagged as a partition
 * column or not, and finds columns by name.
 */
package com.alibaba.ververica.connectors.odps.schema;

import com.aliyun.odps.Column;
import com.aliyun.odps.TableSchema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The columns of an ODPS table, data columns first, then partition columns. */
public class ODPSTableSchema implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<ODPSColumn> columns = new ArrayList<>();
	private final boolean isPartitioned;

	public ODPSTableSchema(TableSchema schema) {
		// Data columns are added before partition columns, so an index into getColumns follows
		// that order.
		for (Column c : schema.getColumns()) {
			columns.add(new ODPSColumn(c.getName(), c.getTypeInfo(), false));
		}
		for (Column c : schema.getPartitionColumns()) {
			columns.add(new ODPSColumn(c.getName(), c.getTypeInfo(), true));
		}
		// A table counts as partitioned as soon as it has one partition column.
		this.isPartitioned = !schema.getPartitionColumns().isEmpty();
	}

	public List<ODPSColumn> getColumns() {
		return columns;
	}

	/** The column of that name, ignoring case, or null. */
	public ODPSColumn getColumn(String name) {
		for (ODPSColumn c : columns) {
			// The first match wins, so when two names differ only in case, the earlier one is
			// returned, and a data column comes before a partition column.
			if (c.getName().equalsIgnoreCase(name)) {
				return c;
			}
		}
		return null;
	}

	public boolean isPartitioned() {
		return isPartitioned;
	}
}
