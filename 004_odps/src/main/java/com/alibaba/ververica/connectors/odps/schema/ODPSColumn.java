/*
 * Describes one column of an ODPS table: its name, ODPS type, whether it is a partition column, a
 * length kept only for VARCHAR columns, and a Flink logical type attached later through
 * setLogicalType. Both TypeInfo constructors delegate to the four-argument one, which stores the
 * values as given.
 */
package com.alibaba.ververica.connectors.odps.schema;

import com.aliyun.odps.OdpsType;
import com.aliyun.odps.type.TypeInfo;
import com.aliyun.odps.type.VarcharTypeInfo;

import java.io.Serializable;

import org.apache.flink.table.types.logical.LogicalType;

public class ODPSColumn implements Serializable {
	private static final long serialVersionUID = 3385061492593160182L;

	private final String name;
	private final OdpsType physicalType;

	private final boolean isPartition;

	/**
	 * Not final and set by no constructor, so it stays null until setLogicalType is called.
	 */
	private LogicalType logicalType;

	private final int precision;

	public ODPSColumn(String name, TypeInfo physicalType) {
		// Treats the column as a non-partition column.
		this(name, physicalType, false);
	}

	public ODPSColumn(String name, TypeInfo physicalType, boolean isPartition) {
		// Precision is the VARCHAR length read from VarcharTypeInfo, and 0 for every other type.
		// For example, VARCHAR(64) gives 64 and BIGINT gives 0.
		this(name,
			physicalType.getOdpsType(),
			physicalType.getOdpsType() == OdpsType.VARCHAR ? ((VarcharTypeInfo) physicalType).getLength() : 0,
			isPartition);
	}

	public ODPSColumn(String name, OdpsType physicalType, int precision, boolean isPartition) {
		this.name = name;
		this.physicalType = physicalType;
		this.precision = precision;
		this.isPartition = isPartition;
	}

	public String getName() {
		return name;
	}

	public int getPrecision() {
		return precision;
	}

	public OdpsType getPhysicalType() {
		return physicalType;
	}

	public LogicalType getLogicalType() {
		return logicalType;
	}

	public boolean isPartition() {
		return isPartition;
	}

	public void setLogicalType(LogicalType logicalType) {
		this.logicalType = logicalType;
	}

	@Override
	public String toString() {
		return "ODPSColumn{" +
			"name='" + name + '\'' +
			", physicalType=" + physicalType +
			", isPartition=" + isPartition +
			", logicalType=" + logicalType +
			'}';
	}
}
