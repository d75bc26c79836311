/*
 * Runs ODPS SQL scripts and returns each statement's result text. A script is split on semicolons,
 * and its statements run one after another through XLibExecutor.syncExecTask; any status other
 * than SUCCESS raises at once. The multi-thread entry points start one ExecSQLByThread per script,
 * wait for all of them, and then return every script's result array or raise the first recorded
 * failure. Overloads without a Project use OdpsSession.getProject(), and those without a stream
 * use System.out.
 */
package com.aliyun.odps.xlib.common.taskexecutor;

import com.aliyun.odps.Instance;
import com.aliyun.odps.Project;
import com.aliyun.odps.task.SQLTask;
import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.session.OdpsSession;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public class SQLExecutor {
	/**
	 * Results come back as one String[] per script, in input order. Every thread is joined before
	 * any failure is raised, so a failing script does not cut the others short, and the failure of
	 * the lowest-index script is the one reported.
	 */
	public static List execSQLMultiThread(Project project, String sql[], PrintStream ps, JobEventListener jel) throws Exception {
		List<String[]> r = new ArrayList<String[]>();
		ExecSQLByThread[] es = new ExecSQLByThread[sql.length];
		for (int i = 0; i < sql.length; ++i) {
			es[i] = new ExecSQLByThread(project, sql[i], ps, jel);
			es[i].start();
		}
		for (int i = 0; i < sql.length; ++i) {
			es[i].join();
		}
		for (int i = 0; i < sql.length; ++i) {
			if (es[i].isException) {
				// If a thread flagged failure without storing an exception, a generic abort
				// exception is raised in its place.
				if (es[i].returnException == null) throw new Exception("abort!");
				else throw es[i].returnException;
			}
			r.add(es[i].returnRes);
		}
		return r;
	}

	/** Runs the scripts at once, one thread each, like execSQLMultiThread. */
	public static List execSQLMultiThreadUsingPool(String sql[]) throws Exception {
		return execSQLMultiThread(sql);
	}

	public static List execSQLMultiThread(String sql[]) throws Exception {
		return execSQLMultiThread(OdpsSession.getProject(), sql, System.out, null);
	}

	public static List execSQLMultiThread(String sql[], JobEventListener jel) throws Exception {
		return execSQLMultiThread(OdpsSession.getProject(), sql, System.out, jel);
	}

	public static String[] execSQL(Project project, String sql, PrintStream ps, JobEventListener jel) throws Exception {
		// split drops trailing empty pieces, and each piece gets its semicolon back, so "a; b;"
		// runs "a;" then "b;". A failure stops the remaining statements from running.
		String[] splits = sql.trim().split(";");
		String[] r = new String[splits.length];
		for (int i = 0; i < splits.length; ++i) {
			r[i] = syncExecSingleQuery(project, splits[i].trim() + ";", ps, jel);
		}
		return r;
	}

	public static String[] execSQL(String sql, PrintStream ps, JobEventListener jel) throws Exception {
		return execSQL(OdpsSession.getProject(), sql, ps, jel);
	}

	public static String[] execSQL(String sql, JobEventListener jel) throws Exception {
		return execSQL(OdpsSession.getProject(), sql, System.out, jel);
	}

	public static String[] execSQL(String sql) throws Exception {
		return execSQL(OdpsSession.getProject(), sql, System.out, null);
	}

	private static String syncExecSingleQuery(Project project, String singleQuery, PrintStream ps, JobEventListener jel)
			throws Exception,
			Exception {
		String taskName = "SQLTask";
		SQLTask task = new SQLTask();
		task.setName(taskName);
		task.setQuery(singleQuery);
		// One-slot array that syncExecTask fills with the task's result text, which is then either
		// returned or put into the failure message.
		String[] calcResult = new String[1];
		Instance.TaskStatus result = XLibExecutor.syncExecTask(project, task, calcResult, jel, ps);
		if (result.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
			throw new Exception("Execute Failed @ Query :" + singleQuery + "\n" + calcResult[0]);
		}
		return calcResult[0];
	}

	/**
	 * The public fields are written in run and are read by the caller only after join, which makes
	 * the writes visible to the joining thread.
	 */
	static class ExecSQLByThread extends Thread {
		private Project project;
		private String sql;
		private PrintStream ps;
		private JobEventListener jel;
		public boolean isException = false;
		public String[] returnRes = null;
		public Exception returnException = null;
		public ExecSQLByThread(Project project, String sql, PrintStream ps, JobEventListener jel) {
			this.project = project;
			this.sql = sql;
			this.ps = ps;
			this.jel = jel;
		}
		@Override
		public void run() {
			try {
				isException = false;
				returnRes = SQLExecutor.execSQL(project, sql, ps, jel);
			}
			catch (Exception ex) {
				isException = true;
				returnException = ex;
				// The exception is already stored for the caller, so this rethrow only ends the
				// thread with an uncaught error.
				throw new RuntimeException(ex.getMessage());
			}
		}
	}
}
