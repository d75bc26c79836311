/*
 * Builds a two-column tree table of a job instance's properties and refreshes it in place as newer
 * data arrives. The constructor fills the root from InstanceBasicData. updateBasicData rebuilds
 * rows for non-null fields, and updateTaskDetail adds or replaces quota, planner mode, count and
 * input/output subtrees. Optional partner data gives each node a second value to compare against,
 * and the superclass is set to RATE diff type. Each update ends in nodeUpdates, which fires a
 * structure change and re-expands the group rows on the Swing event thread. Clicks on the value
 * column are routed by the row's localized label to open the queue, table detail, result tab or
 * sub-status history.
 */
package com.aliyun.odps.studio.intellij.job.ui.basic;

import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.component.util.ColorUtil;
import com.aliyun.odps.studio.component.util.InstanceUtil;
import com.aliyun.odps.studio.ide.Environment;
import com.aliyun.odps.studio.intellij.job.action.ViewJobSubStatusAction;
import com.aliyun.odps.studio.intellij.job.manager.InstanceService;
import com.aliyun.odps.studio.job.InstanceActionListener;
import com.aliyun.odps.studio.job.info.IOInfo;
import com.aliyun.odps.studio.job.info.InstanceBasicData;
import com.aliyun.odps.studio.job.info.InstanceQueueInfo;
import com.aliyun.odps.studio.job.info.OdpsTaskDetail;
import com.aliyun.odps.studio.project.odps.Endpoint;

import java.awt.Color;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.jetbrains.annotations.Nullable;

import static com.aliyun.odps.studio.component.util.StudioBundle.msg;

public class InstanceBasicPane extends MyTreeTable {

    /**
     * Read once per pane. It gates the queue row in initData and updateBasicData, and the priority
     * update.
     */
    private boolean isInternal = Environment.isInternal();

    private InstanceBasicData basicData;
    private InstanceActionListener actionListener;

    public InstanceBasicPane(InstanceBasicData basicData,
                             InstanceActionListener actionListener) {
        // initData and expendTreeNodes use the inherited treeRoot and treeTable, so they must run
        // after this superclass constructor.
        super(true, MyTreeTable.DiffType.RATE);

        this.basicData = basicData;
        this.actionListener = actionListener;

        initData();
        expendTreeNodes();
    }

    /**
     * Only the value column (index 1) reacts to clicks. The row kind is found by comparing column
     * 0's text with the same msg keys used to build the nodes, so a label change must be made in
     * both places.
     */
    @Override
    public void doCellClickAction() {
        int row = treeTable.getSelectedRow();
        int column = treeTable.getSelectedColumn();
        if (column == 1) {
            Object cellValue = treeTable.getValueAt(row, column);
            if (cellValue instanceof NodeValue) {
                NodeValue nodeValue = (NodeValue) cellValue;
                String name = treeTable.getValueAt(row, 0).toString();
                // The queue node stores the InstanceQueueInfo itself as its value. When
                // buildQueueNode got null, the instanceof test fails and the click does nothing.
                if (name.equals(msg("jobExplorerView.basicView.basicInfoKey.queue"))) {
                    if (nodeValue.getValue() instanceof InstanceQueueInfo) {
                        InstanceQueueInfo queueInfo = (InstanceQueueInfo) nodeValue.getValue();
                        InstanceService.openJobQueue(queueInfo);
                    }
                } else if (name.equals(msg("jobExplorerView.basicView.io.table"))) {
                    // The value of a table row is the table identifier or output table name given
                    // to buildTableNode. That name is what showTableDetail receives.
                    String tableName = nodeValue.getValue().toString();
                    if (null != tableName) {
                        actionListener.showTableDetail(tableName, null);
                    }
                } else if (name.equals(msg("jobExplorerView.basicView.io.screenPrinter"))) {
                    // Screen-printer rows are built by buildTableNode like tables, but a click
                    // switches to the result tab instead of opening table detail.
                    actionListener.switchToResultTab();
                } else if (name.equals(msg("jobExplorerView.basicView.basicInfoKey.status"))) {
                    // This uses the basicData given at construction. updateBasicData never
                    // reassigns the field, so the name and sub-status list shown here are the
                    // original ones.
                    ViewJobSubStatusAction.viewHistory(null, basicData.getName(), basicData.getSubStatusList());
                }
            }
        }
    }

    /**
     * The order of the add calls sets the row order in the table. Rows added later by
     * updateTaskDetail are appended after these.
     */
    private void initData() {
        treeRoot.add(new BasicTreeNode(msg("jobExplorerView.basicView.basicInfoKey.id"), basicData.getId()));
        treeRoot.add(new BasicTreeNode(msg("jobExplorerView.basicView.basicInfoKey.name"), basicData.getName()));
        treeRoot.add(new BasicTreeNode(msg("jobExplorerView.basicView.basicInfoKey.ownerName"), basicData.getUserName()));
        treeRoot.add(buildStatusNode(basicData.getStatus()));
        treeRoot.add(buildTypeNode(basicData.getTaskType()));
        // Priority, executor host and cluster rows exist only when the endpoint is not public
        // cloud.
        if (!Endpoint.isPublicCloud(basicData.getEndPoint())) {
            treeRoot.add(new BasicTreeNode(msg("jobExplorerView.basicView.basicInfoKey.priority"), basicData.getPriority()));
            treeRoot.add(new BasicTreeNode(msg("jobExplorerView.basicView.basicInfoKey.executorHost"), basicData.getExecutorHost()));
            treeRoot.add(new BasicTreeNode(msg("jobExplorerView.basicView.basicInfoKey.clusterName"), basicData.getClusterName()));
        }
        treeRoot.add(new BasicTreeNode(msg("jobExplorerView.basicView.basicInfoKey.startTime"), InstanceUtil.getStrDate(basicData.getStartTime())));
        treeRoot.add(new BasicTreeNode(msg("jobExplorerView.basicView.basicInfoKey.endTime"), InstanceUtil.getStrDate(basicData.getEndTime())));
        // At construction there is no partner, so latency gets no comparison value.
        treeRoot.add(buildDurationNode(msg("jobExplorerView.basicView.basicInfoKey.latency"), basicData.getLatency(), null));

        // The queue row needs three things: an internal environment, an endpoint that is not
        // public cloud, and an instance that has not terminated.
        if (isInternal && !Endpoint.isPublicCloud(basicData.getEndPoint()) &&
                !basicData.isTerminated()) {
            treeRoot.add(buildQueueNode(basicData.getQueueInfo()));
        }

        // A group row with an empty value. Its children are expanded by expendTreeNodes.
        BasicTreeNode serviceInfo = new BasicTreeNode(msg("jobExplorerView.basicView.basicInfoKey.service"), "");
        serviceInfo.add(new BasicTreeNode(msg("jobExplorerView.basicView.basicInfoKey.endpoint"), basicData.getEndPoint()));
        serviceInfo.add(new BasicTreeNode(msg("jobExplorerView.basicView.basicInfoKey.projectName"), basicData.getProjectName()));
        treeRoot.add(serviceInfo);
    }

    /**
     * For each field that is non-null in data, a rebuilt node with the same label is passed to
     * replaceChildNode. A null field leaves the earlier row as it was. Id, start time and service
     * rows are never touched here.
     */
    public void updateBasicData(InstanceBasicData data, @Nullable InstanceBasicData partnerData) {
        if (null != data.getName()) {
            treeRoot.replaceChildNode(new BasicTreeNode(msg("jobExplorerView.basicView.basicInfoKey.name"), data.getName()));
        }
        if (null != data.getUserName()) {
            // The partner's value is passed as the node's third argument, the comparison value. It
            // is null when there is no partner.
            String diffValue = (partnerData != null) ? partnerData.getUserName() : null;
            treeRoot.replaceChildNode(new BasicTreeNode(msg("jobExplorerView.basicView.basicInfoKey.ownerName"), data.getUserName(), diffValue));
        }
        if (null != data.getStatus()) {
            treeRoot.replaceChildNode(buildStatusNode(data.getStatus()));
        }
        if (null != data.getTaskType()) {
            treeRoot.replaceChildNode(buildTypeNode(data.getTaskType()));
        }
        // Priority is refreshed only in an internal environment, whatever the endpoint.
        if (isInternal && null != data.getPriority()) {
            String diffValue = (partnerData != null) ? partnerData.getPriority() : null;
            treeRoot.replaceChildNode(new BasicTreeNode(msg("jobExplorerView.basicView.basicInfoKey.priority"), data.getPriority(), diffValue));
        }
        if (null != data.getExecutorHost()) {
            treeRoot.replaceChildNode(new BasicTreeNode(msg("jobExplorerView.basicView.basicInfoKey.executorHost"), data.getExecutorHost()));
        }
        if (null != data.getClusterName()) {
            String diffValue = (partnerData != null) ? partnerData.getClusterName() : null;
            treeRoot.replaceChildNode(new BasicTreeNode(msg("jobExplorerView.basicView.basicInfoKey.clusterName"), data.getClusterName(), diffValue));
        }
        if (null != data.getEndTime()) {
            treeRoot.replaceChildNode(new BasicTreeNode(msg("jobExplorerView.basicView.basicInfoKey.endTime"), InstanceUtil.getStrDate(data.getEndTime())));
        }
        if (null != data.getLatency()) {
            BasicTreeNode node = buildDurationNode(msg("jobExplorerView.basicView.basicInfoKey.latency"),
                    data.getLatency(),
                    (partnerData != null) ? partnerData.getLatency() : null);
            treeRoot.replaceChildNode(node);
        }
        // Unlike initData, the endpoint is not checked here. The queue row is rebuilt whenever
        // queue info is present, the environment is internal and the instance has not terminated.
        if (null != data.getQueueInfo() && isInternal && !data.isTerminated()) {
            treeRoot.replaceChildNode(buildQueueNode(data.getQueueInfo()));
        }

        // Without this the view keeps showing the old nodes, because replaceChildNode changes the
        // tree without telling the model.
        nodeUpdates();
    }

    /**
     * Safe to call again: each row first checks hasChild for its label, then replaces the row or
     * appends it. This way repeated refreshes do not duplicate rows. The quota group is rebuilt on
     * every call, and the other rows only when their data is present.
     */
    public void updateTaskDetail(OdpsTaskDetail fullDetail, @Nullable OdpsTaskDetail partnerData) {
        // cost cpu/memory
        BasicTreeNode quotaInfo = new BasicTreeNode(msg("jobExplorerView.basicView.basicInfoKey.quota"), "");
        BasicTreeNode costCpuNode = new BasicTreeNode(msg("jobExplorerView.basicView.basicInfoKey.costCpu"),
                fullDetail.getCostCPU(),
                (partnerData != null) ? partnerData.getCostCPU() : null);
        // The raw cost stays as the node value, where it is compared with the partner. Only the
        // displayed text is swapped for InstanceUtil's formatted form.
        costCpuNode.setValueText(InstanceUtil.getCostCpu(fullDetail.getCostCPU()));
        quotaInfo.add(costCpuNode);
        BasicTreeNode costMemNode = new BasicTreeNode(msg("jobExplorerView.basicView.basicInfoKey.costMem"),
                fullDetail.getCostMEM(),
                (partnerData != null) ? partnerData.getCostMEM() : null);
        costMemNode.setValueText(InstanceUtil.getCostMem(fullDetail.getCostMEM()));
        quotaInfo.add(costMemNode);
        if (treeRoot.hasChild(msg("jobExplorerView.basicView.basicInfoKey.quota"))) {
            treeRoot.replaceChildNode(quotaInfo);
        } else {
            treeRoot.add(quotaInfo);
        }
        // runningmode
        String runningMode = fullDetail.getPlannerMode();
        if (runningMode != null) {
            String diffValue = (partnerData != null) ? partnerData.getPlannerMode() : null;
            BasicTreeNode modeNode = new BasicTreeNode(msg("jobExplorerView.basicView.basicInfoKey.plannerMode"), runningMode, diffValue);
            if (treeRoot.hasChild(msg("jobExplorerView.basicView.basicInfoKey.plannerMode"))) {
                treeRoot.replaceChildNode(modeNode);
            } else {
                treeRoot.add(modeNode);
            }
        }
        // taskInstanceCount
        String taskInstCount = fullDetail.getTaskInstanceCount();
        if (taskInstCount != null) {
            String diffTaskInstCount = (partnerData != null) ? partnerData.getTaskInstanceCount() : null;
            BasicTreeNode taskInstCountNode = new BasicTreeNode(msg("jobExplorerView.fuxijob.count"), taskInstCount, diffTaskInstCount);
            if (treeRoot.hasChild(msg("jobExplorerView.fuxijob.count"))) {
                treeRoot.replaceChildNode(taskInstCountNode);
            } else {
                treeRoot.add(taskInstCountNode);
            }
        }
        // inputRecords
        long inputRecords = fullDetail.getInputRecords();
        // A zero count is treated as absent. No row is built, and a row left by an earlier call
        // keeps its old number. The same holds for output records and for the input and output
        // bytes below.
        if (inputRecords != 0) {
            // The partner's primitive long is boxed so it can be null when there is no partner.
            Long diffInputRecords = (partnerData != null) ? partnerData.getInputRecords() : null;
            BasicTreeNode inputRecordsNode = buildNumberNode(msg("jobExplorerView.fuxijob.inputRecord"), inputRecords, diffInputRecords);
            if (treeRoot.hasChild(msg("jobExplorerView.fuxijob.inputRecord"))) {
                treeRoot.replaceChildNode(inputRecordsNode);
            } else {
                treeRoot.add(inputRecordsNode);
            }
        }
        // outputRecords
        long outputRecords = fullDetail.getOutputRecords();
        if (outputRecords != 0) {
            Long diffOutputRecords = (partnerData != null) ? partnerData.getOutputRecords() : null;
            BasicTreeNode outputRecordsNode = buildNumberNode(msg("jobExplorerView.fuxijob.outputRecord"), outputRecords, diffOutputRecords);
            if (treeRoot.hasChild(msg("jobExplorerView.fuxijob.outputRecord"))) {
                treeRoot.replaceChildNode(outputRecordsNode);
            } else {
                treeRoot.add(outputRecordsNode);
            }
        }
        // inputBytes
        long inputBytes = fullDetail.getInputBytes();
        if (inputBytes != 0) {
            Long diffInputBytes = (partnerData != null) ? partnerData.getInputBytes() : null;
            BasicTreeNode inputBytesNode = buildNumberNode(msg("jobExplorerView.fuxijob.inputByte"), inputBytes, diffInputBytes);
            if (treeRoot.hasChild(msg("jobExplorerView.fuxijob.inputByte"))) {
                treeRoot.replaceChildNode(inputBytesNode);
            } else {
                treeRoot.add(inputBytesNode);
            }
        }
        // outputBytes
        long outputBytes = fullDetail.getOutputBytes();
        if (outputBytes != 0) {
            Long diffOutputBytes = (partnerData != null) ? partnerData.getOutputBytes() : null;
            BasicTreeNode outputBytesNode = buildNumberNode(msg("jobExplorerView.fuxijob.outputByte"), outputBytes, diffOutputBytes);
            if (treeRoot.hasChild(msg("jobExplorerView.fuxijob.outputByte"))) {
                treeRoot.replaceChildNode(outputBytesNode);
            } else {
                treeRoot.add(outputBytesNode);
            }
        }
        // inputs
        boolean hasInput = treeRoot.hasChild(msg("jobExplorerView.basicView.io.input"));
        List<IOInfo> inputs = fullDetail.getInputs();
        if (null != inputs && !inputs.isEmpty()) {
            BasicTreeNode inputsInfo = new BasicTreeNode(msg("jobExplorerView.basicView.io.input"), "");
            for (IOInfo item : inputs) {
                // Partner inputs are matched by identifier, so inputs in a different order still
                // pair up. partnerData is passed even when it is null.
                IOInfo partner = InstanceUtil.getInputIO(partnerData, item.getIdentifier());
                // Each input table becomes a link row with task, records and bytes children.
                // Unlike outputs, each input carries a single task.
                BasicTreeNode tableNode = buildTableNode(msg("jobExplorerView.basicView.io.table"), item.getIdentifier());
                tableNode.add(new BasicTreeNode(msg("jobExplorerView.basicView.io.task"),
                        item.getTaskName(),
                        (partner != null) ? partner.getTaskName() : null));
                tableNode.add(buildNumberNode(msg("jobExplorerView.basicView.io.records"),
                        item.getRecords(),
                        (partner != null) ? partner.getRecords() : null));
                tableNode.add(buildNumberNode(msg("jobExplorerView.basicView.io.bytes"),
                        item.getBytes(),
                        (partner != null) ? partner.getBytes() : null));
                inputsInfo.add(tableNode);
            }
            if (hasInput) {
                treeRoot.replaceChildNode(inputsInfo);
            } else {
                treeRoot.add(inputsInfo);
            }
        }
        // outputs & screen printer
        boolean hasOutput = treeRoot.hasChild(msg("jobExplorerView.basicView.io.output"));
        Map<String, List<IOInfo>> outputTables = InstanceUtil.getOutputTables(fullDetail);
        Map<String, List<IOInfo>> screenPrinters = InstanceUtil.getScreenPrinters(fullDetail);
        BasicTreeNode outputsInfo = new BasicTreeNode(msg("jobExplorerView.basicView.io.output"), "");

        if (CollectionsUtil.isNotEmpty(outputTables)) {
            Map<String, List<IOInfo>> partnerTables = InstanceUtil.getOutputTables(partnerData);
            for (Map.Entry<String, List<IOInfo>> table : outputTables.entrySet()) {
                String tableName = table.getKey();
                // Map.get gives null when the partner has no table of that name. That null is then
                // passed on as partnerTasks.
                List<IOInfo> partnerTasks = partnerTables.get(tableName);
                BasicTreeNode tableNode = buildTableNode(msg("jobExplorerView.basicView.io.table"), tableName);
                for (IOInfo writeTask : table.getValue()) {
                    IOInfo partner = InstanceUtil.getIOByIdentifier(partnerTasks, writeTask.getIdentifier());
                    // Each writing task under a table gets its own task, records and bytes rows,
                    // paired with the partner task of the same identifier.
                    tableNode.add(buildTaskNode(writeTask, partner));
                }
                outputsInfo.add(tableNode);
            }

            // The outputs node is attached to the root only here. The screen-printer rows added
            // below go into this same node object, and the model is notified of them later by
            // nodeUpdates.
            if (hasOutput) {
                treeRoot.replaceChildNode(outputsInfo);
            } else {
                treeRoot.add(outputsInfo);
            }
        }
        if (CollectionsUtil.isNotEmpty(screenPrinters)) {
            Map<String, List<IOInfo>> partnerScreenPrinters = InstanceUtil.getScreenPrinters(partnerData);
            for (Map.Entry<String, List<IOInfo>> screenItem : screenPrinters.entrySet()) {
                String screenKey = screenItem.getKey();
                List<IOInfo> partnerTasks = partnerScreenPrinters.get(screenKey);
                // Screen-printer keys are rendered as links through buildTableNode, so they carry
                // the table tooltip too. The click handler routes them to the result tab by their
                // label.
                BasicTreeNode screenNode = buildTableNode(msg("jobExplorerView.basicView.io.screenPrinter"), screenKey);
                for (IOInfo writeTask : screenItem.getValue()) {
                    IOInfo partner = InstanceUtil.getIOByIdentifier(partnerTasks, writeTask.getIdentifier());
                    screenNode.add(buildTaskNode(writeTask, partner));
                }
                outputsInfo.add(screenNode);
            }
        }

        nodeUpdates();
    }

    /**
     * The structure event covers the whole tree from the root. The group rows are then re-expanded
     * so they do not stay collapsed after a refresh.
     */
    private void nodeUpdates() {
        treeTableModel.nodeStructureChanged(treeRoot);
        expendTreeNodes();
    }

    /**
     * Builds one task row with records and bytes children. Each child carries the partner task's
     * value, or null when no partner task matched.
     */
    private BasicTreeNode buildTaskNode(IOInfo taskInfo, @Nullable IOInfo partner) {
        BasicTreeNode taskNode = new BasicTreeNode(msg("jobExplorerView.basicView.io.task"),
                taskInfo.getTaskName(),
                (partner != null) ? partner.getTaskName() : null);
        taskNode.add(buildNumberNode(msg("jobExplorerView.basicView.io.records"),
                taskInfo.getRecords(),
                (partner != null) ? partner.getRecords() : null));
        taskNode.add(buildNumberNode(msg("jobExplorerView.basicView.io.bytes"),
                taskInfo.getBytes(),
                (partner != null) ? partner.getBytes() : null));
        return taskNode;
    }

    /**
     * invokeLater runs the expansion on the event thread after pending events, including the
     * structure change just fired. Only the four group rows are expanded here, so table and task
     * rows nested below them are not.
     */
    private void expendTreeNodes() {
        SwingUtilities.invokeLater(() -> {
            BasicTreeNode serviceNode = treeRoot.getChildByName(msg("jobExplorerView.basicView.basicInfoKey.service"));
            if (null != serviceNode) {
                treeTable.getTree().expandPath(new TreePath(serviceNode.getPath()));
            }
            BasicTreeNode quotaNode = treeRoot.getChildByName(msg("jobExplorerView.basicView.basicInfoKey.quota"));
            if (null != quotaNode) {
                treeTable.getTree().expandPath(new TreePath(quotaNode.getPath()));
            }
            BasicTreeNode inputsNode = treeRoot.getChildByName(msg("jobExplorerView.basicView.io.input"));
            if (null != inputsNode) {
                treeTable.getTree().expandPath(new TreePath(inputsNode.getPath()));
            }
            BasicTreeNode outputsNode = treeRoot.getChildByName(msg("jobExplorerView.basicView.io.output"));
            if (null != outputsNode) {
                treeTable.getTree().expandPath(new TreePath(outputsNode.getPath()));
            }
        });
    }

    /**
     * The colour is derived from the first three bytes of the type string in the platform default
     * charset. For "SQL" (bytes 83, 81, 76) that gives red (95+83)%255=178, green 81 and blue
     * (76+15)%255=91. A string shorter than three bytes keeps the default colour.
     */
    private BasicTreeNode buildTypeNode(String type) {
        BasicTreeNode result = new BasicTreeNode(msg("jobExplorerView.basicView.basicInfoKey.type"), type);
        if (null != type) {
            byte[] bytes = type.getBytes();
            if (bytes.length >= 3) {
                result.setValueColor(new Color((95 + bytes[0]) % 255, bytes[1], (bytes[2] + 15) % 255));
            }
        }
        return result;
    }

    /**
     * The value shown is "position/priority", with "-" for a missing part and "-/-" when queueInfo
     * is null. A queue position of 3 and priority of 1 show as 3/1. Only internal prod endpoints
     * get link styling and the click tooltip.
     */
    private BasicTreeNode buildQueueNode(InstanceQueueInfo queueInfo) {
        BasicTreeNode result = new BasicTreeNode(msg("jobExplorerView.basicView.basicInfoKey.queue"), queueInfo);
        String valueText = "-/-";
        if (queueInfo != null) {
            String priority = (null != queueInfo.getPriority()) ?
                    String.valueOf(queueInfo.getPriority()) : "-";
            String position = (null != queueInfo.getQueuePosition()) ?
                    String.valueOf(queueInfo.getQueuePosition()) : "-";
            valueText = position + "/" + priority;
            if (Endpoint.isInternalProd(queueInfo.getEndpoint())) {
                valueText = calcLink(valueText, true);
                result.setValueTooltip("Click to view job queue.");
            } else {
                result.setValueTooltip("You can view job queue in job explorer.");
            }
        }
        result.setValueText(valueText);
        return result;
    }

    /**
     * calcLink is called without colour, so the status colour from ColorUtil is not overridden by
     * the blue link font.
     */
    private BasicTreeNode buildStatusNode(String status) {
        BasicTreeNode result = new BasicTreeNode(msg("jobExplorerView.basicView.basicInfoKey.status"), status);
        result.setValueColor(ColorUtil.getColorByStatus(status));
        result.setValueText(calcLink(status, false));
        result.setValueTooltip("Click to view sub status history.");
        return result;
    }

    /**
     * Used for both table names and screen-printer keys. The raw name stays as the node value for
     * the click handler, and the displayed text becomes the HTML link.
     */
    private BasicTreeNode buildTableNode(String key, String table) {
        BasicTreeNode result = new BasicTreeNode(key, table);
        result.setValueText(calcLink(table, true));
        result.setValueTooltip("Click to show table detail.");
        return result;
    }

    /**
     * Wraps the text in Swing HTML with an underline, plus a blue font when withColor is set. For
     * example, calcLink("t1", true) returns <html><font color="#4169E1"><u>t1</u></font></html>.
     * The text is appended as is.
     */
    private String calcLink(String text, boolean withColor) {
        StringBuilder link = new StringBuilder();
        link.append("<html>");
        if (withColor) {
            link.append("<font color=\"#4169E1\">");
        }
        link.append("<u>");
        link.append(text);
        link.append("</u></font></html>");
        return link.toString();
    }
}
