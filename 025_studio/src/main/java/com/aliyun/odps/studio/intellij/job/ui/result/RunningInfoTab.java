/*
 * Writes the progress of each job node to a console shown in a "running info" tab, starting every
 * line with the node index. showInfo is called repeatedly for the same node, and three per-node
 * collections make sure each kind of output appears once. A status line is printed only when the
 * status differs from the last one seen, the instance id and job-detail link only the first time
 * an instance exists, and the task summary only on the first success. Running info is printed on
 * every call while the node is running. curTaskId is set at the start of showInfo and used by
 * print for the line prefix.
 */
package com.aliyun.odps.studio.intellij.job.ui.result;

import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.intellij.job.action.JobDetailsOpenAction;
import com.aliyun.odps.studio.job.info.InstanceDetailClickSource;
import com.aliyun.odps.studio.job.odps.InstanceEx;
import com.aliyun.odps.studio.job.odps.ResultEx;
import com.aliyun.odps.studio.job.submit.StudioJobNode;
import com.aliyun.odps.studio.job.submit.TaskStatus;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.tabs.TabInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

class RunningInfoTab {
    private final StudioOdpsProject odpsProject;
    private final ConsoleView myConsoleView;
    private final TabInfo myTabInfo;
    /**
     * Index of the node being printed; print uses it as the "N> " line prefix.
     */
    private Integer curTaskId;
    /**
     * Last printed status for each node index, so repeated calls with an unchanged status print
     * nothing new.
     */
    private Map<Integer, TaskStatus> statusMap = new HashMap<>();
    /**
     * Instance id already announced for each node index.
     */
    private Map<Integer, String> instanceIdMap = new HashMap<>();
    /**
     * Node indexes whose success summary has already been printed.
     */
    private Set<Integer> summaryPrintedSet = new HashSet<>();

    public RunningInfoTab(@NotNull ConsoleView consoleView, @NotNull StudioOdpsProject odpsProject) {
        this.odpsProject = odpsProject;
        myConsoleView = consoleView;
        myTabInfo = new TabInfo(myConsoleView.getComponent());
        myTabInfo.setText(StudioBundle.msg("odps.sql.run.tab.runningInfo"));
    }

    @NotNull
    TabInfo getTabInfo() {
        return myTabInfo;
    }

    void showInfo(StudioJobNode node) {
        curTaskId = node.getNodeIndex();
        TaskStatus previousTaskStatus = statusMap.get(curTaskId);
        TaskStatus taskStatus = node.getJobNodeStatus();

        // Example: calls with RUNNING, RUNNING, SUCCESS print a status line twice, once for
        // RUNNING and once for SUCCESS.
        if (previousTaskStatus == null || !previousTaskStatus.equals(taskStatus)) {
            printStatus(taskStatus);
            if (taskStatus == TaskStatus.FAILED) {
                // On failure, the server exception's stack text is printed in error style. Without
                // an exception, the text of each prepared result is printed as the error output
                // instead.
                if (node.getServerException() != null) {
                    println(StringUtil.getThrowableText(node.getServerException()), ConsoleViewContentType.ERROR_OUTPUT);
                } else {
                    Map<String, ResultEx> resultExMap = node.prepareResult();
                    if (resultExMap != null) {
                        for (ResultEx result : resultExMap.values()) {
                            println(result.getString(), ConsoleViewContentType.ERROR_OUTPUT);
                        }
                    }
                }
            } else if (taskStatus == TaskStatus.SUCCESS) {
                String startTime = StudioBundle.msg("compileResultView.label.startTime",
                    com.aliyun.odps.studio.component.util.StringUtil.formatDate(node.getStartTime()));
                String endTime = StudioBundle.msg("compileResultView.label.endTime",
                    com.aliyun.odps.studio.component.util.StringUtil.formatDate(node.getEndTime()));
                println(startTime + " ~ " + endTime);
            }
            // Recorded only after printing and only inside the change check, so the next call with
            // the same status skips this block.
            statusMap.put(node.getNodeIndex(), taskStatus);
        }

        String instanceId = instanceIdMap.get(curTaskId);
        // The link line is built by hand rather than with println because it puts a prefix, a
        // hyperlink and a newline on one console line.
        if (instanceId == null && node.getInstanceEx() != null) {
            instanceId = node.getInstanceEx().getId();
            println(StudioBundle.msg("compileResultView.label.instanceID", instanceId));
            myConsoleView.print(curTaskId + "> ", ConsoleViewContentType.USER_INPUT);
            myConsoleView.printHyperlink(StudioBundle.msg("RunningResultView.label.openJobDetail"),
                new MyHyperlinkInfo(node.getInstanceEx()));
            myConsoleView.print("\n", ConsoleViewContentType.NORMAL_OUTPUT);
            instanceIdMap.put(curTaskId, instanceId);
        }

        if (taskStatus != TaskStatus.FAILED) {
            if (taskStatus == TaskStatus.RUNNING) {
                // Running info is printed on every RUNNING call, not just on a status change, so
                // progress updates keep appearing.
                String runningInfo = node.getRunningInfo();
                if (com.aliyun.odps.studio.component.util.StringUtil.isNotBlank(runningInfo)) {
                    println(runningInfo);
                }
            }

            // Guarded by its own set because a node can be reported as SUCCESS more than once.
            if (taskStatus == TaskStatus.SUCCESS && !summaryPrintedSet.contains(curTaskId)) {
                summaryPrintedSet.add(curTaskId);
                String summary = node.getTaskSummary();
                if (summary != null) {
                    println(summary);
                }
            }
        }
    }

    private void println(String msg) {
        println(msg, ConsoleViewContentType.NORMAL_OUTPUT);
    }

    private void println(String msg, ConsoleViewContentType type) {
        print(msg, type);
        myConsoleView.print("\n", ConsoleViewContentType.NORMAL_OUTPUT);
    }

    /**
     * The prefix is written even when msg is null, so println with a null message still produces
     * an empty prefixed line.
     */
    private void print(String msg, ConsoleViewContentType type) {
        myConsoleView.print(curTaskId + "> ", ConsoleViewContentType.USER_INPUT);
        if (msg != null) {
            myConsoleView.print(msg, type);
        }
    }

    private void printStatus(TaskStatus taskStatus) {
        ConsoleViewContentType type;
        // FAILED and CANCELLED show in error style; every other status prints as normal output.
        if (TaskStatus.FAILED.equals(taskStatus) || TaskStatus.CANCELLED.equals(taskStatus)) {
            type = ConsoleViewContentType.ERROR_OUTPUT;
        } else {
            type = ConsoleViewContentType.NORMAL_OUTPUT;
        }
        // 在waiting状态的时候，如果是内部prod项目则带超链接打开tesla web ui
        if (taskStatus == TaskStatus.WAITING && odpsProject.isInternalProdProject()) {
            // The status text is formatted with an empty status so that the status word can be
            // printed on its own as a link that browses to the project task URL.
            String msg = StudioBundle.msg("compileResultView.label.status",
                com.aliyun.odps.studio.component.util.StringUtil.getCurrentTime(), "");
            print(msg, ConsoleViewContentType.NORMAL_OUTPUT);
            myConsoleView.printHyperlink(taskStatus.toString(), project -> BrowserUtil.browse(
                odpsProject.calcTeslaProjectTaskUrl()));
            myConsoleView.print("\n", ConsoleViewContentType.NORMAL_OUTPUT);
        } else {
            String msg = StudioBundle.msg("compileResultView.label.status",
                com.aliyun.odps.studio.component.util.StringUtil.getCurrentTime(), taskStatus);
            println(msg, type);
        }
    }

    /**
     * Link target that opens the job detail view for one instance, marked as clicked from running
     * info.
     */
    private class MyHyperlinkInfo implements HyperlinkInfo {
        private InstanceEx instanceEx;

        MyHyperlinkInfo(InstanceEx instance) {
            instanceEx = instance;
        }

        @Override
        public void navigate(Project project) {
            JobDetailsOpenAction.openJobDetail(project, odpsProject, instanceEx, InstanceDetailClickSource.RUNNING_INFO);
        }
    }
}
