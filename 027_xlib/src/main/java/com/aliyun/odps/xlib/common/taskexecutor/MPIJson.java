/*
 * Immutable holder of a serialized MPI job description string.
 */
package com.aliyun.odps.xlib.common.taskexecutor;

public class MPIJson {
	public final String jsonStr;
	public MPIJson(String jsonStr) {
		this.jsonStr = jsonStr;
	}
}
