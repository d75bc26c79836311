/*
 * Wraps a block of code, with a description and an optional configuration, that TestUtils runs
 * expecting it to throw.
 */
package com.aliyun.odps.graph.examples.utils;

import com.aliyun.odps.conf.Configuration;

import java.io.IOException;

public abstract class ExceptionCodeBlock {
	public ExceptionCodeBlock(String desc, Configuration conf) {
		this.desc = desc;
		this.conf = conf;
	}

	/**
	 * This constructor leaves conf null, so run must not rely on it.
	 */
	public ExceptionCodeBlock(String desc) {
		this.desc = desc;
	}

	public abstract void run() throws IllegalStateException, IOException;

	String desc = "";
	protected Configuration conf = null;
}
