/*
 * Runs a batch of worker threads at the same time and waits for all of them to finish. It then
 * rethrows the first recorded failure in array order; for OdpsUtilThread it otherwise returns each
 * thread's result in the same order.
 */
package com.aliyun.odps.xlib.util.threads;

import com.aliyun.odps.xlib.util.threads.appendThreads.ThreadWithMessage;

public class OdpsUtilThreadManager {

	public static Object[] execute(OdpsUtilThread[] ots) throws Exception {
		if (null != ots) {
			// All threads are started before any join, so they run in parallel rather than one
			// after another.
			for (int i = 0; i < ots.length; i++) {
				ots[i].start();
			}
			for (int i = 0; i < ots.length; i++) {
				ots[i].join();
			}
			Object[] r = new Object[ots.length];
			for (int i = 0; i < ots.length; i++) {
				// A thread flagged as failed with no stored exception is reported as a generic
				// "abort"; the results of the other threads are then discarded.
				if (ots[i].isException) {
					if (null == ots[i].returnException) {
						throw new Exception("abort");
					} else {
						throw ots[i].returnException;
					}
				}
				r[i] = ots[i].returnRes;
			}
			return r;
		} else {
			return null;
		}
	}

	public static void execute(ThreadWithMessage[] threads) throws Exception {
		if (threads != null) {
			for (int i = 0; i < threads.length; i++) {
				threads[i].start();
			}
			for (int i = 0; i < threads.length; i++) {
				threads[i].join();
			}
			ThreadWithMessage.throwMessage(threads);
		}
	}
}
