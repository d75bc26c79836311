/*
 * Prints a job node's progress into a console tab, with each line prefixed by the node index.
 * showInfo is called again and again as a node changes, and three maps keyed by node index decide
 * what to print. A status is printed when it changes. The instance id and a job-detail link are
 * printed once, and the task summary once after success. Running info is printed on every call
 * while the node is RUNNING. Failed nodes get the server exception, or else each prepared result,
 * as error output.
 */
package com.aliyun.odps.studio.intellij.job;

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
     * Index of the node from the latest showInfo call. Every print uses it as the line prefix, so
     * showInfo sets it before printing anything.
     */
    private Integer curTaskId;
    /**
     * Last status printed for each node; repeating the same status prints nothing.
     */
    private Map<Integer, TaskStatus> statusMap = new HashMap<>();
    /**
     * Holds a node's instance id once it has been printed, so the id and link appear only once.
     */
    private Map<Integer, String> instanceIdMap = new HashMap<>();
    /**
     * Node indexes whose summary has been printed, so a SUCCESS seen twice prints the summary
     * once.
     */
    private Set<Integer> summaryPrintedSet = new HashSet<>();

    public RunningInfoTab(@NotNull ConsoleView consoleView, @NotNull StudioOdpsProject odpsProject) {
        this.odpsProject = odpsProject;
        myConsoleView = consoleView;
        myTabInfo = new TabInfo(myConsoleView.getComponent());
        // 设置tab标题
        myTabInfo.setText(StudioBundle.msg("odps.sql.run.tab.runningInfo"));
    }

    @NotNull
    TabInfo getTabInfo() {
        return myTabInfo;
    }

    /**
     * Order of output for each call: the status if it changed, then the instance id and link if
     * new, then running info or the summary. Failed nodes and nodes with no instance yet stop
     * after the first two steps.
     */
    void showInfo(StudioJobNode node) {
        // 将任务状态，运行信息，任务摘要等信息打印在consoleView
        curTaskId = node.getNodeIndex();
        TaskStatus previousTaskStatus = statusMap.get(curTaskId);
        TaskStatus taskStatus = node.getJobNodeStatus();
        // 任务状态
        if (previousTaskStatus == null || !previousTaskStatus.equals(taskStatus)) {
            printStatus(taskStatus);
            if (taskStatus == TaskStatus.FAILED) {
                if (node.getServerException() != null) {
                    println(StringUtil.getThrowableText(node.getServerException()), ConsoleViewContentType.ERROR_OUTPUT);
                } else {
                    // With no server exception, the failure text comes from the node's prepared
                    // results, each printed as an error line.
                    Map<String, ResultEx> resultExMap = node.prepareResult();
                    if (resultExMap != null) {
                        for (ResultEx result : resultExMap.values()) {
                            println(result.getString(), ConsoleViewContentType.ERROR_OUTPUT);
                        }
                    }
                }
            } else if (taskStatus == TaskStatus.SUCCESS) {
                // Success also prints the node's start and end times as "start ~ end".
                String startTime = StudioBundle.msg("compileResultView.label.startTime",
                        com.aliyun.odps.studio.component.util.StringUtil.formatDate(node.getStartTime()));
                String endTime = StudioBundle.msg("compileResultView.label.endTime",
                        com.aliyun.odps.studio.component.util.StringUtil.formatDate(node.getEndTime()));
                println(startTime + " ~ " + endTime);
            }
            // Stored only after printing, so the next call with the same status skips this whole
            // block.
            statusMap.put(node.getNodeIndex(), taskStatus);
        }
        // 任务实例ID
        String instanceId = instanceIdMap.get(curTaskId);
        // The id is printed only once an instance exists; earlier calls print nothing here and try
        // again next time.
        if (instanceId == null && node.getInstanceEx() != null) {
            instanceId = node.getInstanceEx().getId();
            println(StudioBundle.msg("compileResultView.label.instanceID", instanceId));
            myConsoleView.print(curTaskId + "> ", ConsoleViewContentType.USER_INPUT);
            myConsoleView.printHyperlink(StudioBundle.msg("RunningResultView.label.openJobDetail"), new MyHyperlinkInfo(node.getInstanceEx()));
            myConsoleView.print("\n", ConsoleViewContentType.NORMAL_OUTPUT);
            instanceIdMap.put(curTaskId, instanceId);
        }

        // Nothing more is shown for a failed node or a node with no instance yet.
        if (taskStatus == TaskStatus.FAILED || node.getInstanceEx() == null) {
            return;
        }

        // 任务执行情况
        if (taskStatus == TaskStatus.RUNNING) {
            String runningInfo = node.getRunningInfo();
            if (com.aliyun.odps.studio.component.util.StringUtil.isNotBlank(runningInfo)) {
                println(runningInfo);
            }
        }

        // 任务概要
        if (taskStatus == TaskStatus.SUCCESS && !summaryPrintedSet.contains(curTaskId)) {
            summaryPrintedSet.add(curTaskId);
            String summary = node.getTaskSummary();
            if (summary != null) {
                println(summary);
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
     * Every printed fragment begins with "<index>> " in USER_INPUT style; for node 3 a line reads
     * "3> message".
     */
    private void print(String msg, ConsoleViewContentType type) {
        myConsoleView.print(curTaskId + "> ", ConsoleViewContentType.USER_INPUT);
        myConsoleView.print(msg, type);
    }

    private void printStatus(TaskStatus taskStatus) {
        ConsoleViewContentType type;
        // FAILED and CANCELLED are shown as error output, and every other status as normal output.
        if (TaskStatus.FAILED.equals(taskStatus) || TaskStatus.CANCELLED.equals(taskStatus)) {
            type = ConsoleViewContentType.ERROR_OUTPUT;
        } else {
            type = ConsoleViewContentType.NORMAL_OUTPUT;
        }
        // For WAITING on an internal prod project, the status text is left empty in the message.
        // The status name is then printed as a link that opens the project's task URL in the
        // browser.
        if (taskStatus == TaskStatus.WAITING && odpsProject.isInternalProdProject()) {
            String msg = StudioBundle.msg("compileResultView.label.status",
                    com.aliyun.odps.studio.component.util.StringUtil.getCurrentTime(), "");
            print(msg, ConsoleViewContentType.NORMAL_OUTPUT);
            myConsoleView.printHyperlink(taskStatus.toString(),
                    (project) -> BrowserUtil.browse(odpsProject.calcTeslaProjectTaskUrl()));
            myConsoleView.print("\n", ConsoleViewContentType.NORMAL_OUTPUT);
        } else {
            String msg = StudioBundle.msg("compileResultView.label.status",
                    com.aliyun.odps.studio.component.util.StringUtil.getCurrentTime(), taskStatus);
            println(msg, type);
        }
    }

    /**
     * The link opens job details for its instance, tagged with the RUNNING_INFO click source and
     * the outer tab's project.
     */
    private class MyHyperlinkInfo implements HyperlinkInfo {
        private InstanceEx instanceEx;

        MyHyperlinkInfo(InstanceEx instance) {
            this.instanceEx = instance;
        }

        @Override
        public void navigate(Project project) {
            JobDetailsOpenAction.openJobDetail(project, odpsProject, instanceEx, InstanceDetailClickSource.RUNNING_INFO);
        }
    }
}
