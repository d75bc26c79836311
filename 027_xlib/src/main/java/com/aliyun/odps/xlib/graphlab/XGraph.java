/*
 * Describes an edge table as a graph. The constructor loads the table's column names. Unnamed
 * source and target columns default to the first and second columns, while the edge value column
 * and partitions are kept as given. Source and target names must differ; the constructor and both
 * setters check this. getEdgesCount asks the table for the record count of the chosen partitions.
 */
package com.aliyun.odps.xlib.graphlab;

import com.aliyun.odps.xlib.common.table.OdpsTable;

public class XGraph {
	OdpsTable otable;
	String tableName;
	String sourceNodeIdColName = null;
	String targetNodeIdColName = null;
	String edgeValueColName = null;
	String[] partitions = null;
	
	/**
	 * the table would have to 2 or more cols
	 * @param tableName the name of the edge table
	 * @throws Exception
	 */
	public XGraph(String tableName) throws Exception {
		// The nulls pick the first two columns as source and target, with no edge value column and
		// no partition filter.
		this(tableName, null, null, null, null);
	}
	
	public XGraph(String tableName,
			String sourceNodeIdColName,
			String targetNodeIdColName,
			String edgeValueColName,
			String[] partitions) throws Exception {
		super();
		this.tableName = tableName;
		this.otable = new OdpsTable(tableName);
		// With fewer than two columns there is no default pair, so construction fails with a
		// RuntimeException.
		if(this.otable.colNames.length>=2) {
			if(null == sourceNodeIdColName) {
				this.sourceNodeIdColName = this.otable.colNames[0];
			}
			else {
				this.sourceNodeIdColName = sourceNodeIdColName;	
			}
			if(null == targetNodeIdColName) {
				this.targetNodeIdColName = this.otable.colNames[1];
			}
			else {
				this.targetNodeIdColName = targetNodeIdColName;
			}
			// Example: for columns a and b, with source given as b and target left null, both
			// become b and this throws.
			if(this.sourceNodeIdColName.equals(this.targetNodeIdColName)) {
				throw new RuntimeException("The sourceNodeIdColName should not equal to the targetNodeIdColName!");
			}
			this.edgeValueColName = edgeValueColName;
			this.partitions = partitions;
		}
		else {
			throw new RuntimeException("The table should have 2 or more cols!");
		}
	}

	public String[] getPartitions() {
		return partitions;
	}

	public void setPartitions(String[] partitions) {
		this.partitions = partitions;
	}

	public String getTableName() {
		return tableName;
	}
	
	

	public String getEdgeValueColName() {
		return edgeValueColName;
	}

	public void setEdgeValueColName(String edgeValueColName) {
		this.edgeValueColName = edgeValueColName;
	}

	public String getSourceNodeIdColName() {
		return sourceNodeIdColName;
	}

	public void setSourceNodeIdColName(String sourceNodeIdColName) {
		this.sourceNodeIdColName = sourceNodeIdColName;
		// The field is already overwritten when the exception is thrown, and a null argument fails
		// on equals.
		if(this.sourceNodeIdColName.equals(this.targetNodeIdColName)) {
			throw new RuntimeException("The sourceNodeIdColName should not equal to the targetNodeIdColName!");
		}
	}

	public String getTargetNodeIdColName() {
		return targetNodeIdColName;
	}

	public void setTargetNodeIdColName(String targetNodeIdColName) {
		this.targetNodeIdColName = targetNodeIdColName;
		if(this.sourceNodeIdColName.equals(this.targetNodeIdColName)) {
			throw new RuntimeException("The sourceNodeIdColName should not equal to the targetNodeIdColName!");
		}
	}



	/**
	 * Get the edges count of the graph.
	 * @return the record count of the selected partitions
	 * @throws Exception
	 * @throws InterruptedException 
	 */
	public long getEdgesCount() throws Exception, InterruptedException {
		// A null partitions array is passed straight through to the table's count.
		return otable.getPartitionsRecordCount(partitions);
	}
}
