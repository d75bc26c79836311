/* Stand-in for the connector library's retry helper. */
package com.alibaba.ververica.connectors.common.util;

import java.util.concurrent.Callable;

/** Runs a call again after a failure. */
public class RetryUtils {

	/**
	 * Runs the call; after a failure waits intervalMs (doubled each time when exponential) and tries
	 * again, at most maxRetries more times, then rethrows the last failure.
	 */
	public static <T> T executeWithRetry(Callable<T> call, int maxRetries, long intervalMs, boolean exponential)
			throws Exception {
		long wait = intervalMs;
		for (int attempt = 0; ; attempt++) {
			try {
				return call.call();
			} catch (Exception e) {
				if (attempt >= maxRetries) {
					throw e;
				}
				Thread.sleep(wait);
				if (exponential) {
					wait *= 2;
				}
			}
		}
	}
}
