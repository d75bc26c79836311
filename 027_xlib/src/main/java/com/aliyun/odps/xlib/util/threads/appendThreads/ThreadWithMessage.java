/*
 * Thread base class that records whether run() failed and with which exception, so the starting
 * thread can inspect the outcome after join.
 */
package com.aliyun.odps.xlib.util.threads.appendThreads;

public class ThreadWithMessage extends Thread {
	boolean isException = false;
	Exception returnException = null;

	public boolean isIsException() {
		return isException;
	}

	public void setIsException(boolean isException) {
		this.isException = isException;
	}

	public Exception getReturnException() {
		return returnException;
	}

	public void setReturnException(Exception returnException) {
		this.returnException = returnException;
	}

	/**
	 * Throws the first failure found in array order; a failure flag with no exception becomes
	 * "abort", and returns normally when no thread failed.
	 */
	public static void throwMessage(ThreadWithMessage[] threads)
			throws Exception {
		if (threads != null) {
			for (ThreadWithMessage thread : threads) {
				if (thread.isIsException()) {
					if (null == thread.returnException) {
						throw new Exception("abort");
					} else {
						throw thread.getReturnException();
					}
				}
			}
		}
	}
}
