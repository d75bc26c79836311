/*
 * Holds test helpers. One runs a code block and succeeds only if it throws, printing the root
 * cause. Another looks up a standard-stream wrapper class by reflection, reads its line count, and
 * checks that count against an expected value within a tolerance.
 */
package com.aliyun.odps.graph.examples.utils;

import java.io.IOException;
import java.lang.reflect.Method;

import org.apache.commons.lang.exception.ExceptionUtils;

public class TestUtils {
	public static void runExceptionCode(ExceptionCodeBlock ecb)
			throws IOException {
		boolean hasEx = false;
		try {
			ecb.run();
		} catch (IllegalStateException e) {
			hasEx = true;
			// Falls back to e itself when no root cause is found, so a message is always printed.
			Throwable cause = ExceptionUtils.getRootCause(e);
			if (cause == null) {
				cause = e;
			}
			System.err.println("runExceptionCode: " + cause.getMessage());
		} catch (IOException e) {
			hasEx = true;
			Throwable cause = ExceptionUtils.getRootCause(e);
			if (cause == null) {
				cause = e;
			}
			System.err.println("runExceptionCode: " + cause.getMessage());
		}
		// Reaching this point means run finished normally, and that counts as failure.
		if (!hasEx) {
			throw new IOException("should throw ex!");
		}
	}

	public static native long add(long a, long b);

	public static void checkStdOutErrCountLines(boolean isStdOut,
			long expectLines) throws IOException {
		try {
			@SuppressWarnings("unchecked")
			Class systemStreamClass = Class
					.forName("com.alibaba.alsario.wrapper.mapreduce.io.SystemStream");
			Method getStdout = systemStreamClass.getMethod("getSysStdout");
			Method getStderr = systemStreamClass.getMethod("getSysStderr");
			Object systemStream = null;

			if (isStdOut) {
				// The Class object is passed as the receiver, which reflection ignores for a
				// static method.
				systemStream = getStdout.invoke(systemStreamClass);
			} else {
				systemStream = getStderr.invoke(systemStreamClass);
			}

			long countLines = (Long) systemStreamClass.getMethod(
					"getCountLines").invoke(systemStream);

			// Expected counts above 100000 are capped there. For example, expectLines 250000
			// accepts 99800 to 100200 lines, and 500 accepts 300 to 700.
			long limitedLines = expectLines;
			if (limitedLines > 100 * 1000) {
				limitedLines = 100 * 1000;
			}
			if (countLines < limitedLines - 200 || countLines > limitedLines + 200) {
				throw new IOException("count lines error: " + countLines
						+ ", expected: " + expectLines);
			}
		} catch (Exception e) {
			// Any failure is rethrown as an IOException carrying only the original message,
			// whether it is a reflective failure or the count mismatch thrown above.
			throw new IOException(e.getMessage());
		}
	}
}
