/*
 * Immutable holder for a job description JSON string, shaped like MPIJson.
 */
package com.aliyun.odps.xlib.common.taskexecutor;

public class MRJson {
	public final String jsonStr;
	public MRJson(String jsonStr) {
		this.jsonStr = jsonStr;
	}
}
