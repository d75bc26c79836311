/*
 * Checked exception for script errors; the runner prints its coded message to standard error.
 */
package com.aliyun.odps.pl.common;

@SuppressWarnings("serial")
public class DEPLException extends Exception {
	public DEPLException () {};
	public DEPLException (String msg) {
		super(msg);
	};
	public DEPLException (Throwable t) {
		super(t);
	};
	public DEPLException (String msg, Throwable t) {
		super(msg, t);
	};
}
