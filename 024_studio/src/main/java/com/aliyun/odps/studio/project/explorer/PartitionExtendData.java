/*
 * Holds extra statistics for one partition as plain mutable fields: a row value, physical and
 * logical sizes, file count, average file size, lifecycle and an archived flag. Every field has a
 * matching getter and setter with no validation. avgFileSize is stored as given, not computed from
 * the size and file count.
 */
package com.aliyun.odps.studio.project.explorer;

public class PartitionExtendData {
	private int row;
	private long physicalSize;
	private long lifeCycle;
	private boolean isArchived;
	private long logicSize;
	private long fileNum;
	private long avgFileSize;

	public boolean isArchived() {
		return isArchived;
	}

	public void setArchived(boolean archived) {
		isArchived = archived;
	}

	public long getLifeCycle() {
		return lifeCycle;
	}

	public void setLifeCycle(long lifeCycle) {
		this.lifeCycle = lifeCycle;
	}

	public long getPhysicalSize() {
		return physicalSize;
	}

	public void setPhysicalSize(long physicalSize) {
		this.physicalSize = physicalSize;
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public long getAvgFileSize() {
		return avgFileSize;
	}

	public void setAvgFileSize(long avgFileSize) {
		this.avgFileSize = avgFileSize;
	}

	public long getFileNum() {
		return fileNum;
	}

	public void setFileNum(long fileNum) {
		this.fileNum = fileNum;
	}

	public long getLogicSize() {
		return logicSize;
	}

	public void setLogicSize(long logicSize) {
		this.logicSize = logicSize;
	}
}
