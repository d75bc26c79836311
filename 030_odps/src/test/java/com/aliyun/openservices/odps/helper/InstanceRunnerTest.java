/*
 * Runs SQL tasks through InstanceRunner against an in-process RestService rooted at a temporary
 * folder, and checks the retry strategy on its own. The first test submits a query that sleeps
 * 4000 ms, makes the service fail its next two requests, and still expects the result text, the
 * stages create, task progress and finish in that order, and a first progress snapshot with one
 * running instance out of one. A second task on a missing table must end in ODPSException. The
 * second test expects an AbsRetryStrategy that allows no errors to pass its single failure to the
 * caller.
 */
package com.aliyun.openservices.odps.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.aliyun.openservices.odps.Account;
import com.aliyun.openservices.odps.ODPSConnection;
import com.aliyun.openservices.odps.ODPSException;
import com.aliyun.openservices.odps.Project;
import com.aliyun.openservices.odps.helper.internal.AbsRetryStrategy;
import com.aliyun.openservices.odps.jobs.Job;
import com.aliyun.openservices.odps.jobs.SqlTask;
import com.aliyun.openservices.odps.jobs.TaskProgress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import restservice.RestService;

public class InstanceRunnerTest {

  /**
   * JUnit gives each test a fresh folder and deletes it afterwards; its root becomes the service's
   * storage.
   */
  @Rule
  public TemporaryFolder warehouse = new TemporaryFolder();

  @Test
  public void retriesFailedPollsReportsEachStageAndFailsOnAFailedTask() throws Exception {
    RestService service = RestService.start(0, warehouse.getRoot());
    // The finally block stops the service even when an assertion fails.
    try {
      Project project = new Project(new ODPSConnection("http://127.0.0.1:" + service.getPort(),
                                                       new Account("aliyun", "id", "secret")),
                                    "demo");
      final List<InstanceProgress.InstanceStage> stages =
          new ArrayList<InstanceProgress.InstanceStage>();
      final List<TaskProgress> progresses = new ArrayList<TaskProgress>();
      InstanceRunner runner = new InstanceRunner(
          project, new SqlTask("nap", "CREATE ALIAS SLEEP FOR 'java.lang.Thread.sleep';"
                                      + "SELECT 'rested' AS state FROM (VALUES (SLEEP(4000)))"),
          new IProgressReporter() {
            @Override
            public void report(InstanceProgress progress) {
              // Only progress-stage reports carry a TaskProgress; these are collected so the
              // snapshot can be inspected later.
              if (progress.getStage() == InstanceProgress.InstanceStage.REPORT_TASK_PROGRESS) {
                progresses.add(progress.getTaskProgress());
              }
              // Repeats of the same stage are collapsed, so many progress reports in a row leave
              // one REPORT_TASK_PROGRESS entry and the list stays comparable to a fixed sequence.
              if (stages.isEmpty() || stages.get(stages.size() - 1) != progress.getStage()) {
                stages.add(progress.getStage());
              }
            }
          }, new Options(5, 1, 9));
      // Called before the failures are injected, so they fall on requests made after submission.
      runner.submit();
      // The first two status polls fail with a service error and are retried.
      service.failNextRequests(2);

      // The expected text is a header line with the quoted column name, then the value, each
      // ending in a newline.
      assertEquals("\"state\"\nrested\n", runner.waitForCompletion());
      assertEquals(Arrays.asList(InstanceProgress.InstanceStage.CREATE_INSTANCE,
                                 InstanceProgress.InstanceStage.REPORT_TASK_PROGRESS,
                                 InstanceProgress.InstanceStage.FINISH), stages);
      // The first snapshot is taken while the task still runs, so its first system task reports
      // one running instance out of one.
      TaskProgress.SysTask running = progresses.get(0).getSysJobs().get(0).getSysTasks().get(0);
      assertEquals(1, running.getRunningSysInstances());
      assertEquals(1, running.getTotalSysInstances());

      try {
        // No reporter is given and submit is never called explicitly; the run must still fail, and
        // the message must name the missing table.
        new InstanceRunner(project, new SqlTask("bad", "SELECT * FROM nowhere"), null,
                           new Options(5, 0, 9)).waitForCompletion();
        fail("a failed task ends the run");
      } catch (ODPSException e) {
        assertTrue(e.getMessage(), e.getMessage().contains("nowhere"));
      }
    } finally {
      service.stop();
    }
  }

  /** With no retries (maxErrors 0) the one failed call reaches the caller. */
  @Test
  public void strategyWithoutRetriesRethrowsTheFailure() {
    try {
      new AbsRetryStrategy(0, 0) {
        @Override
        protected Object doRetry() throws ODPSException {
          // doRetry always throws, so runWithRetry can only end by rethrowing.
          throw new ODPSException("busy");
        }
      }.runWithRetry();
      fail("the failure is rethrown");
    } catch (ODPSException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("busy"));
    }
  }
}
