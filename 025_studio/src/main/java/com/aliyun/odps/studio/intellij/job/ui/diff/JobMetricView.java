/*
 * Shows a list of jobs as a tree table of job, task and operator metrics, optionally paired with a
 * partner view so each value can be shown next to its counterpart. initView first feeds every
 * matched pair of values into a DiffDelta and then builds the tree, so each metric node gets the
 * averaged delta of its kind. Jobs are paired by list position, tasks by name and operators by
 * metric id, and matched tasks and operators are sorted first. An expansion listener copies expand
 * and collapse actions onto the partner view, finding the job node through the partner job name
 * stored as its diff name.
 */
package com.aliyun.odps.studio.intellij.job.ui.diff;

import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.component.util.InstanceUtil;
import com.aliyun.odps.studio.intellij.job.ui.basic.BasicTreeNode;
import com.aliyun.odps.studio.intellij.job.ui.basic.MyTreeTable;
import com.aliyun.odps.studio.job.graph.model.FuxiTaskNode;
import com.aliyun.odps.studio.job.info.FuxiJob;
import com.aliyun.odps.studio.job.info.FuxiTask;
import com.aliyun.odps.studio.job.info.OperatorMetric;

import java.util.List;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.TreePath;

import org.jetbrains.annotations.Nullable;

public class JobMetricView extends MyTreeTable {

    /**
     * Label of the node grouping a job's tasks.
     */
    private static final String TASKS = "tasks";

    /**
     * Label of each task's operator group, and the name the expansion listener and
     * expandDescendants look for.
     */
    private static final String OPERATORS = "operators";

    private static final String INPUT_RECORDS = "input_records";
    private static final String OUTPUT_RECORDS = "output_records";

    private static final String INPUT_BYTES = "input_bytes";
    private static final String OUTPUT_BYTES = "output_bytes";

    private static final String LATENCY = "latency";
    private static final String INNER_TIME_AVG = "inner_time_ms_avg";
    private static final String OUTPUT_COUNT_AVG = "output_count_avg";

    private List<FuxiJob> fuxiJobs;
    /**
     * Collects the deltas of every matched value pair; its averages go to every metric node, so it
     * must be filled before any node is built.
     */
    private DiffDelta diffDelta;

    public JobMetricView(List<FuxiJob> fuxiJobs, boolean forDiff) {
        super(!forDiff, DiffType.ABSOLUTE);

        this.diffDelta = new DiffDelta();
        this.fuxiJobs = fuxiJobs;

        // A plain view is built at once; a diff view waits for initView with its partner, whose
        // jobs decide both the deltas and the node order.
        if (!forDiff) {
            initView(null);
        }
    }

    public void initView(@Nullable JobMetricView partnerView) {
        List<FuxiJob> partnerJobs = partnerView != null ? partnerView.getFuxiJobs() : null;

        // Must run before the build methods, which read the averages it fills.
        calcDiffDelta(fuxiJobs, partnerJobs);

        // Jobs are paired by position: with three jobs here and two in the partner, the third gets
        // no partner and its nodes carry no partner values, while partner jobs beyond this list
        // are ignored.
        for (int i = 0; i < fuxiJobs.size(); i++) {
            FuxiJob fuxiJob = fuxiJobs.get(i);
            FuxiJob partnerJob = null;

            if (CollectionsUtil.isNotEmpty(partnerJobs) && partnerJobs.size() > i) {
                partnerJob = partnerJobs.get(i);
            }

            // Nodes are appended and nothing is cleared, so each further call adds another set of
            // job nodes and feeds diffDelta again.
            treeRoot.add(buildJobNode(fuxiJob, partnerJob));
        }
        // One notification after all jobs are added lets the tree redraw the whole new structure.
        treeTableModel.nodeStructureChanged(treeRoot);

        expandDescendants(treeRoot, OPERATORS);

        // Registered last; with a null partner it only handles the expansion of operators groups.
        initListener(partnerView);
    }

    /**
     * Only pairs with both sides present count: unmatched jobs, tasks whose name is missing from
     * the partner job and operators whose metric id is not found add nothing. Job and task
     * latencies share one duration average, and records plus operator output counts share one
     * records average.
     */
    private void calcDiffDelta(List<FuxiJob> fuxiJobs, List<FuxiJob> partnerJobs) {
        for (int i = 0; i < fuxiJobs.size(); i++) {
            FuxiJob fuxiJob = fuxiJobs.get(i);

            if (CollectionsUtil.isNotEmpty(partnerJobs) && partnerJobs.size() > i) {
                FuxiJob partnerJob = partnerJobs.get(i);
                diffDelta.addDurationDelta(fuxiJob.getCostTime(), partnerJob.getCostTime());
                diffDelta.addRecordDelta(fuxiJob.getInputRecords(), partnerJob.getInputRecords());
                diffDelta.addRecordDelta(fuxiJob.getOutputRecords(), partnerJob.getOutputRecords());
                diffDelta.addByteDelta(fuxiJob.getInputBytes(), partnerJob.getInputBytes());
                diffDelta.addByteDelta(fuxiJob.getOutputBytes(), partnerJob.getOutputBytes());

                List<FuxiTask> fuxiTasks = fuxiJob.getTasks();

                if (CollectionsUtil.isNotEmpty(fuxiTasks)) {
                    fuxiTasks.forEach(fuxiTask -> {
                        // Tasks are matched by name, not by position.
                        FuxiTask partnerTask = partnerJob.getTaskByName(fuxiTask.getName());
                        if (partnerTask != null) {
                            diffDelta.addDurationDelta(fuxiTask.getDuration(), partnerTask.getDuration());
                            diffDelta.addRecordDelta(fuxiTask.getInputRecords(), partnerTask.getInputRecords());
                            diffDelta.addRecordDelta(fuxiTask.getOutputRecords(), partnerTask.getOutputRecords());
                            diffDelta.addByteDelta(fuxiTask.getInputBytes(), partnerTask.getInputBytes());
                            diffDelta.addByteDelta(fuxiTask.getOutputBytes(), partnerTask.getOutputBytes());

                            List<OperatorMetric> operatorMetrics = fuxiTask.getOperatorMetrics();
                            List<OperatorMetric> partnerOperators = partnerTask.getOperatorMetrics();
                            operatorMetrics.forEach(operatorMetric -> {
                                // Operators are matched by metric id, only within the already
                                // matched task.
                                OperatorMetric partnerMetric = InstanceUtil.findOperator(partnerOperators, operatorMetric.getMetricId());
                                if (partnerMetric != null) {
                                    diffDelta.addOperatorTimeDelta(operatorMetric.getAvgInnerTime(), partnerMetric.getAvgInnerTime());
                                    diffDelta.addRecordDelta(operatorMetric.getAvgOutputCount(), partnerMetric.getAvgOutputCount());
                                }
                            });
                        }
                    });
                }
            }
        }
    }

    private void initListener(@Nullable JobMetricView partnerView) {
        treeTable.getTree().addTreeExpansionListener(new TreeExpansionListener() {
            @Override
            public void treeExpanded(TreeExpansionEvent event) {
                TreePath path = event.getPath();
                BasicTreeNode selectedNode = (BasicTreeNode) path.getLastPathComponent();

                // Opening an operators group also opens everything under it, so operator metrics
                // appear in one step.
                if (OPERATORS.equals(selectedNode.getName())) {
                    expandDescendants(selectedNode);
                }

                if (partnerView != null) {
                    // The partner maps this path onto its own tree by names; if it has no matching
                    // node, nothing happens there.
                    partnerView.expandPartnerPath(path, true);
                }
            }

            @Override
            public void treeCollapsed(TreeExpansionEvent event) {

                if (partnerView != null) {
                    partnerView.expandPartnerPath(event.getPath(), false);
                }
            }
        });
    }

    public List<FuxiJob> getFuxiJobs() {
        return fuxiJobs;
    }

    /**
     * Called by the partner's listener with a path from the partner's tree; a path with no
     * counterpart here is ignored.
     */
    public void expandPartnerPath(TreePath partnerPath, boolean expand) {
        TreePath treePath = getCorrelatedPathByPartner(partnerPath);

        if (treePath != null) {
            if (expand) {
                treeTable.getTree().expandPath(treePath);
            } else {
                treeTable.getTree().collapsePath(treePath);
            }
        }
    }

    // Maps a path of the partner view onto this view: the job is matched by its diff name, deeper levels by name.
    private TreePath getCorrelatedPathByPartner(TreePath treePath) {
        Object[] nodeObjects = treePath.getPath();
        // Index 0 is the root and index 1 the job node, so a path holding only the root has
        // nothing to map.
        if (nodeObjects == null || nodeObjects.length < 2 || !(nodeObjects[1] instanceof BasicTreeNode)) {
            return null;
        }

        // The source view's job node holds this view's job name as its diff name, so a partner
        // path [root, jobB (diff name jobA), tasks, M1, operators] maps to root, jobA, tasks, M1,
        // operators here.
        String jobName = ((BasicTreeNode) nodeObjects[1]).getDiffName();
        BasicTreeNode node = treeRoot.getChildByName(jobName);

        int index = 2;
        // A level with no child of the same name ends the walk with null; elements that are not
        // BasicTreeNode are skipped without going down a level.
        while (node != null && index < nodeObjects.length) {
            Object nodeObject = nodeObjects[index++];

            if (nodeObject instanceof BasicTreeNode) {
                String pathName = ((BasicTreeNode) nodeObject).getName();
                node = node.getChildByName(pathName);
            }
        }

        if (node != null) {
            return new TreePath(node.getPath());
        } else {
            return null;
        }
    }

    /**
     * Children are five metric nodes and the tasks group; each metric node gets this job's value,
     * the partner's value or null, and the average delta of its kind.
     */
    private BasicTreeNode buildJobNode(FuxiJob fuxiJob, @Nullable FuxiJob partnerJob) {
        BasicTreeNode jobNode = new BasicTreeNode(fuxiJob.getName());
        if (partnerJob != null) {
            jobNode.setDiffName(partnerJob.getName());
        }
        jobNode.add(buildDurationNode(
                LATENCY,
                fuxiJob.getCostTime(),
                partnerJob != null ? partnerJob.getCostTime() : null,
                diffDelta.getAvgDurationDelta()));
        jobNode.add(buildNumberNode(
                INPUT_RECORDS,
                fuxiJob.getInputRecords(),
                partnerJob != null ? partnerJob.getInputRecords() : null,
                diffDelta.getAvgRecordsDelta()));
        jobNode.add(buildNumberNode(
                OUTPUT_RECORDS,
                fuxiJob.getOutputRecords(),
                partnerJob != null ? partnerJob.getOutputRecords() : null,
                diffDelta.getAvgRecordsDelta()));
        jobNode.add(buildNumberNode(
                INPUT_BYTES,
                fuxiJob.getInputBytes(),
                partnerJob != null ? partnerJob.getInputBytes() : null,
                diffDelta.getAvgBytesDelta()));
        jobNode.add(buildNumberNode(
                OUTPUT_BYTES,
                fuxiJob.getOutputBytes(),
                partnerJob != null ? partnerJob.getOutputBytes() : null,
                diffDelta.getAvgBytesDelta()));

        BasicTreeNode tasksNode = new BasicTreeNode(TASKS);

        List<FuxiTask> fuxiTasks = fuxiJob.getTasks();
        // Tasks present in the partner job come first, then by in-degree and id.
        if (partnerJob != null && CollectionsUtil.isNotEmpty(partnerJob.getTasks())) {
            // Sorts the list returned by getTasks itself. Example: M2 (in partner, in-degree 1),
            // R3 (absent) and M1 (in partner, in-degree 0) come out as M1, M2, R3; tasks with
            // equal in-degree are ordered by id.
            fuxiTasks.sort((t1, t2) -> {
                boolean exist1 = partnerJob.getTaskByName(t1.getName()) != null;
                boolean exist2 = partnerJob.getTaskByName(t2.getName()) != null;

                int diff = existCompare(exist1, exist2);

                if (diff == 0) {
                    FuxiTaskNode node1 = new FuxiTaskNode(t1);
                    FuxiTaskNode node2 = new FuxiTaskNode(t2);
                    diff = node1.getTaskInDegree() - node2.getTaskInDegree();
                    if (diff == 0) {
                        diff = node1.getId().compareTo(node2.getId());
                    }
                }

                return diff;
            });
        }

        // A task missing from the partner gets a null partner task, so its subtree shows no
        // comparison values.
        fuxiTasks.forEach(fuxiTask -> tasksNode.add(
                buildTaskNode(fuxiTask, partnerJob != null ? partnerJob.getTaskByName(fuxiTask.getName()) : null)));

        jobNode.add(tasksNode);

        return jobNode;
    }

    /**
     * Mirrors buildJobNode one level down, using the task duration as latency and ending with the
     * operators group.
     */
    private BasicTreeNode buildTaskNode(FuxiTask fuxiTask, @Nullable FuxiTask partnerTask) {
        BasicTreeNode taskNode = new BasicTreeNode(fuxiTask.getName());
        taskNode.add(buildDurationNode(
                LATENCY,
                fuxiTask.getDuration(),
                partnerTask != null ? partnerTask.getDuration() : null,
                diffDelta.getAvgDurationDelta()));
        // These literals equal the record and byte constants; partner path mapping matches nodes
        // by name, so both views must use the same labels.
        taskNode.add(buildNumberNode(
                "input_records",
                fuxiTask.getInputRecords(),
                partnerTask != null ? partnerTask.getInputRecords() : null,
                diffDelta.getAvgRecordsDelta()));
        taskNode.add(buildNumberNode(
                "output_records",
                fuxiTask.getOutputRecords(),
                partnerTask != null ? partnerTask.getOutputRecords() : null,
                diffDelta.getAvgRecordsDelta()));
        taskNode.add(buildNumberNode(
                "input_bytes",
                fuxiTask.getInputBytes(),
                partnerTask != null ? partnerTask.getInputBytes() : null,
                diffDelta.getAvgBytesDelta()));
        taskNode.add(buildNumberNode(
                "output_bytes",
                fuxiTask.getOutputBytes(),
                partnerTask != null ? partnerTask.getOutputBytes() : null,
                diffDelta.getAvgBytesDelta()));

        BasicTreeNode operatorsNode = new BasicTreeNode(OPERATORS);

        List<OperatorMetric> operatorMetrics = fuxiTask.getOperatorMetrics();
        List<OperatorMetric> partnerOperators = partnerTask != null ? partnerTask.getOperatorMetrics() : null;

        // Operators present in the partner task come first.
        if (CollectionsUtil.isNotEmpty(partnerOperators)) {
            operatorMetrics.sort((o1, o2) -> {
                boolean exist1 = InstanceUtil.findOperator(partnerOperators, o1.getMetricId()) != null;
                boolean exist2 = InstanceUtil.findOperator(partnerOperators, o2.getMetricId()) != null;

                return existCompare(exist1, exist2);
            });
        }

        // An operator whose metric id is not found among the partner's operators gets a null
        // partner, so its node shows no comparison.
        operatorMetrics.forEach(operatorMetric -> operatorsNode.add(
                buildOperatorNode(operatorMetric, InstanceUtil.findOperator(partnerOperators, operatorMetric.getMetricId()))));

        taskNode.add(operatorsNode);

        return taskNode;
    }

    /**
     * Inner time is built straight as a BasicTreeNode with the operator-time average, not through
     * buildDurationNode; the output count uses the shared records average.
     */
    private BasicTreeNode buildOperatorNode(OperatorMetric operatorMetric,
                                            @Nullable OperatorMetric partnerOperator) {
        BasicTreeNode operatorNode = new BasicTreeNode(operatorMetric.getMetricId());
        operatorNode.add(new BasicTreeNode(
                INNER_TIME_AVG,
                operatorMetric.getAvgInnerTime(),
                partnerOperator != null ? partnerOperator.getAvgInnerTime() : null,
                diffDelta.getAvgOperatorTimeDelta()));
        operatorNode.add(buildNumberNode(
                OUTPUT_COUNT_AVG,
                operatorMetric.getAvgOutputCount(),
                partnerOperator != null ? partnerOperator.getAvgOutputCount() : null,
                diffDelta.getAvgRecordsDelta()));

        return operatorNode;
    }

    /**
     * Puts present before absent: (true, false) gives -1, (false, true) gives 1, and equal flags
     * give 0 so the next sort key decides.
     */
    private int existCompare(boolean exist1, boolean exist2) {
        if (exist1 && !exist2) {
            return -1;
        } else if (!exist1 && exist2) {
            return 1;
        } else {
            return 0;
        }
    }
}
