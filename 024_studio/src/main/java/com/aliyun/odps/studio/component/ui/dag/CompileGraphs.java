/*
 * Builds a panel of JGraphX views, one for each job in a compiled stage, and supplies the text
 * those views display. The constructor sorts jobs into rows by dependency depth, each job one row
 * below its deepest parent, and places each view at its column within that row. For each job,
 * createPotGraph builds two levels: a group level of tasks plus input and output table nodes, and
 * an inner level of operations. Views receive this instance as their IObject2String, whose methods
 * turn Task, Operation and InputOutputTable values into labels, titles and tooltips.
 */
package com.aliyun.odps.studio.component.ui.dag;

import alsario.odps.PartitionSpecProtos;
import alsario.odps.pot.DataSourceProtos;
import alsario.odps.pot.Tablescan;

import com.aliyun.odps.compiler.explain.ExplainGenerator;
import com.aliyun.odps.compiler.explain.Job;
import com.aliyun.odps.compiler.explain.Operation;
import com.aliyun.odps.compiler.explain.Stage;
import com.aliyun.odps.compiler.explain.Task;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.component.util.GraphUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.job.graph.model.InputOutputTable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.JPanel;

public class CompileGraphs implements IObject2String {

    /**
     * Two-space indent used as the explain-text delimiter, as the prefix of data source summary
     * lines, and before wrapped continuation lines.
     */
    private static final String delimiter = "  ";
    /**
     * The pattern can match anywhere in the name but needs a suffix of Task_ plus digits. Group 1
     * is that suffix and group 2 the digits, e.g. "M1_Task_12" gives "Task_12" and "12", while
     * "M1_R2" does not match.
     */
    private static final Pattern POT_ID_PARSER = Pattern.compile("\\w*(Task_(\\d+))$");

    private Stage jobStage;
    private IDoubleClickedHandler tableDetailHandler;
    private List<JGraphXView> graphXViewList = new ArrayList<>();
    private JPanel jGraphXPanel = new JPanel(new GridBagLayout());

    public CompileGraphs(Stage jobStage, IDoubleClickedHandler doubleClickedHandler) throws IOException {
        this.tableDetailHandler = doubleClickedHandler;
        this.jobStage = jobStage;
        // Drawing runs inside the constructor, so tableDetailHandler and jobStage must be set
        // first; createPotGraph hands the handler to each view.
        drawPotPlans();
    }

    /**
     * Each job is drawn in its own try: an unmatched name or any other exception is printed and
     * logged, that grid cell stays empty, and the remaining jobs still draw.
     */
    private void drawPotPlans() throws IOException {
        GridBagConstraints c = new GridBagConstraints();
        List<List<Job>> topologyJobList = parsePlanByLayers(jobStage.getJobList());
        // Wheel events are forwarded to the parent so the enclosing container scrolls instead of
        // the panel swallowing them; one listener for the panel, however many jobs it holds.
        jGraphXPanel.addMouseWheelListener(e -> jGraphXPanel.getParent().dispatchEvent(e));
        // Depth counts from 1, so a root job lands in row 0 and its child in row 1.
        for (int depth = 1; depth <= topologyJobList.size(); depth++) {
            List<Job> layerJobs = topologyJobList.get(depth -1);
            for (int column = 0; column < layerJobs.size(); column++) {
                Job potJob = layerJobs.get(column);
                try {
                    JGraphXView potGraph = createPotGraph(potJob);
                    if (potGraph == null){
                        throw new IOException("Pot file job name not matched, expect like Task_0 , real job name " + potJob.name);
                    }

                    // Zero weights with fill NONE keep each view at its preferred size. Reusing
                    // one constraints object works because GridBagLayout copies it when a
                    // component is added.
                    c.weightx = 0;
                    c.weighty = 0;
                    c.gridx = column;
                    c.gridy = depth-1;
                    c.fill = GridBagConstraints.NONE;

                    graphXViewList.add(potGraph);
                    jGraphXPanel.add(potGraph.getView(), c);
                } catch (Exception e) {
                    e.printStackTrace();
                    StudioManager.getInstance().getStudioLogger().error(CompileGraphs.class, "redraw exception", e);
                }
            }
        }
    }

    /**
     * Returns null when the name lacks a Task_N suffix, and drawPotPlans turns that into an
     * IOException. Each task becomes a group vertex and each of its operations becomes a vertex
     * tagged with the task name. Parent links become edges at the matching level.
     */
    private JGraphXView createPotGraph(Job potJob) {
        String potId = parsePotId(potJob);
        if (StringUtil.isBlank(potId)){
            return null;
        }
        List<Vertex> groupVertices = new ArrayList<>();
        List<Vertex> vertices = new ArrayList<>();
        List<Edge> groupEdges = new ArrayList<>();
        List<Edge> edges = new ArrayList<>();
        JGraphXView graphView = new JGraphXView(calPotTaskName(potJob.name), potId, this, tableDetailHandler);
        for (Task potTask : potJob.values()) {
            groupVertices.add(new Vertex(null, potTask.name, potTask));
            List<Task> parentTaskList = potTask.getParents();
            if (CollectionsUtil.isNotEmpty(parentTaskList)) {
                for (Task parentTask : parentTaskList) {
                    String edgeId = parentTask.name + "_" + potTask.name;
                    groupEdges.add(new Edge(null, edgeId, "", parentTask.name, potTask.name));
                }
            }

            for (Operation operation : potTask.values()) {
                vertices.add(new Vertex(potTask.name, operation.getId(), operation));
                List<Operation> parentList = operation.getParents();
                if (CollectionsUtil.isNotEmpty(parentList)) {
                    for (Operation parentOperation : parentList) {
                        // Parent operations held by another task get no operation-level edge.
                        if (potTask.get(parentOperation.getId()) != null) {
                            edges.add(new Edge(null, null, "", parentOperation.getId(), operation.getId()));
                        }
                    }
                }
                //chains的形式
                if (operation.getOperator().hasStreamlineRead()) {
                    // Unlike the parent edges above, the streamline read's parent id is linked
                    // without checking that it belongs to this task.
                    String parentId = operation.getOperator().getStreamlineRead().getParentId();
                    edges.add(new Edge(null, null, "", parentId, operation.getId()));
                }
                if (operation.getOperator().hasDataSource() && operation.getOperator().getDataSource().hasTableScan()) {
                    // A table scan adds an input table node at group level, with its edge running
                    // from the table id into the owning task.
                    InputOutputTable inputTable = new InputOutputTable(true, operation, potTask);
                    groupVertices.add(new Vertex(null, inputTable.id, inputTable));
                    String edgeId = inputTable.id + "_" + inputTable.belongedTaskName;
                    groupEdges.add(new Edge(null, edgeId, "", inputTable.id, inputTable.belongedTaskName));
                }
                if (operation.getOperator().hasDataSink() && operation.getOperator().getDataSink().hasTableSink()) {
                    // A table sink adds an output node with the edge reversed, from task to table,
                    // and the edge id starts with the task name.
                    InputOutputTable outputTable = new InputOutputTable(false, operation, potTask);
                    groupVertices.add(new Vertex(null, outputTable.id, outputTable));
                    String edgeId = outputTable.belongedTaskName + "_" + outputTable.id;
                    groupEdges.add(new Edge(null, edgeId, "", outputTable.belongedTaskName, outputTable.id));
                }
            }
        }


        graphView.setVertexEdgeAndRefresh(groupVertices, vertices, groupEdges, edges, null);

        return graphView;
    }

    /**
     * The pattern fixes groupCount at 2, so the result depends on find(); a miss returns an empty
     * string, which createPotGraph treats as blank.
     */
    private String parsePotId(Job potJob){
        Matcher matcher = POT_ID_PARSER.matcher(potJob.name);
        if (matcher.find() && matcher.groupCount() == 2){
            return matcher.group(2);
        }
        return "";
    }

    /**
     * Shortens a name to its Task_N suffix for the view, e.g. "M1_Task_12" becomes "Task_12"; a
     * name without the suffix is returned unchanged.
     */
    private String calPotTaskName(String name){
        Matcher matcher = POT_ID_PARSER.matcher(name);
        if (matcher.find() && matcher.groupCount() == 2){
            return matcher.group(1);
        }
        return name;
    }

    /**
     * Indexes jobs by name, then computes each job's depth once, with depths doubling as the
     * visited set so that shared ancestors are placed only once. Within a layer, jobs appear in
     * the order their depths are settled, parents before children, not in input order.
     */
    private List<List<Job>> parsePlanByLayers(List<Job> jobList) {
        List<List<Job>> result = new ArrayList<>();
        Map<String, Job> jobMap = new HashMap<>();
        Map<String, Integer> depths = new HashMap<>();
        for (Job job : jobList) {
            jobMap.put(job.name, job);
        }
        for (Job job : jobList) {
            if (depths.get(job.name) == null) {
                calculateDepth(job, jobMap, depths, result);
            }
        }
        return result;
    }

    /**
     * Depth is 1 for a job with no parents, otherwise one more than the deepest parent found in
     * subQuerys. Parent names missing from the map are ignored, so a job whose parents all lie
     * outside the list also gets 1. E.g. A is a root, B is under A, and C is under both: A=1, B=2,
     * C=3.
     */
    public static int calculateDepth(Job currentJob, Map<String, Job> subQuerys, Map<String, Integer> depths, List<List<Job>> result) {
        Integer depth = depths.get(currentJob.name);
        if (depth != null) {
            return depth;
        }
        if (currentJob.parentsJobs.isEmpty()) {
            depths.put(currentJob.name, 1);
            insertAtDepth(currentJob, result, 1);
            return 1;
        } else {
            int parentMaxDepth = 0;
            for (String parentId : currentJob.parentsJobs) {
                if (subQuerys.get(parentId) != null) {
                    int parentDepth = calculateDepth(subQuerys.get(parentId), subQuerys, depths, result);
                    parentMaxDepth = Math.max(parentMaxDepth, parentDepth);
                }
            }
            depths.put(currentJob.name, parentMaxDepth + 1);
            insertAtDepth(currentJob, result, parentMaxDepth + 1);
            return parentMaxDepth + 1;
        }
    }

    /**
     * When called from calculateDepth, parents are placed before their children, so at most one
     * new layer is added before the job is appended; e.g. depth 1 on an empty result creates the
     * first layer.
     */
    public static void insertAtDepth(Job currentJob, List<List<Job>> result, int depth) {
        while (result.size() < depth) {
            result.add(new ArrayList<>());
        }
        if (result.size() >= depth) {
            result.get(depth - 1).add(currentJob);
        }
    }

    public void zoomAllGraph(boolean in) {
        for (JGraphXView view : graphXViewList) {
            if (in) {
                view.zoomIn();
            } else {
                view.zoomOut();
            }
        }
    }

    public JPanel getJGraphXPanel() {
        return jGraphXPanel;
    }

    /**
     * Null gives null and a String passes through; detail and graphId are not used. An Operation
     * with a data source gets a summary of up to four partitions ahead of its explain text; other
     * operations with a key before ':' have their text wrapped. Types not handled here give an
     * empty string.
     */
    @Override
    public String convertObject2String(Object value, boolean detail, String graphId) {
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            return (String) value;
        }
        String explainStr = "";
        if (value instanceof Task) {
            String taskName = ((Task) value).name;
            return GraphUtil.getHtmlString(taskName, null, StudioBundle.msg("jobExplorerView.potGraph.tip"));
        }
        if (value instanceof Operation) {
            Operation operation = (Operation) value;
            String operationDetail = ExplainGenerator.visitOperation(null,null, operation.getOperator(), delimiter);
            if(operation.getOperator().hasDataSource()){
                String dataSource = formatDataSource(operation.getOperator().getDataSource(), 3);
                operationDetail = dataSource + operationDetail;
            } else if (operationDetail.contains(":")) {
                String operationKey = operationDetail.substring(0, operationDetail.indexOf(":")) + ": ";
                // Pads a single space to the key's width, e.g. a key "Filter: " of 8 characters
                // gives 8 spaces, so continuation lines line up under the value.
                String fixedLengthSpace = String.format("%1$" + operationKey.length() + "s", " ");
                // Because '.' does not match newlines, each unbroken run of 100 characters gets a
                // break, e.g. a 250-character line splits into 100, 100 and 50 characters.
                operationDetail = operationDetail.replaceAll("(.{100})", "$1\n" + delimiter + fixedLengthSpace);
            }
            explainStr = GraphUtil.getHtmlRawString(operation.getId(), operationDetail);
        }
        if (value instanceof InputOutputTable) {
            InputOutputTable inputOutputTable = (InputOutputTable) value;
            String tableFullName = inputOutputTable.projectName + "." + inputOutputTable.tableName;
            String displayPartition = "";
            for (int i = 0; i < inputOutputTable.partitionList.size(); ++i){
                displayPartition += inputOutputTable.partitionList.get(i) + "\n";
                // Stops after the third partition and appends "..." even when there are exactly
                // three.
                if (i == 2){
                    displayPartition += "...";
                    break;
                }
            }
            explainStr = GraphUtil.getHtmlString("", "", tableFullName, displayPartition);
            return explainStr;
        }
        return explainStr;
    }

    /**
     * Only a Task has a title, its name; every other value, null included, gets null.
     */
    @Override
    public String convertObject2Title(Object value) {
        if (value instanceof Task) {
            Task task = (Task) value;
            return task.name;
        }
        return null;
    }

    /**
     * An operation with a data source shows every partition, because -1 never equals the counter;
     * other operations and tasks share the bundle tip, and anything else gets an empty string.
     */
    @Override
    public String convertObject2Tooltip(Object value) {
        if (value instanceof InputOutputTable) {
            return genToolTipForIO(value);
        }
        String result = "";
        if (value instanceof Operation && ((Operation) value).getOperator().hasDataSource()) {
            DataSourceProtos.DataSource dataSource = ((Operation) value).getOperator().getDataSource();
            result = formatDataSource(dataSource, -1);
        } else if (value instanceof Operation || value instanceof Task) {
            result = StudioBundle.msg("jobExplorerView.potGraph.tip");
        }
        return result;
    }

    /**
     * Partitions are wrapped in parentheses and printed through List.toString, e.g. [(p1), (p2)];
     * the line is left out when there are none.
     */
    private String genToolTipForIO(Object value) {
        if (value instanceof InputOutputTable) {
            InputOutputTable inputOutputTable = (InputOutputTable) value;
            StringBuilder toolTip = new StringBuilder();
            toolTip.append("Project: ").append(inputOutputTable.projectName).append("\n")
                    .append("Table: ").append(inputOutputTable.tableName).append("\n");
            if (CollectionsUtil.isNotEmpty(inputOutputTable.partitionList)){
                List prettyPartitionList = inputOutputTable.partitionList.stream().map(part -> "(" + part + ")").collect(Collectors.toList());
                toolTip.append("Partition List: ").append(prettyPartitionList);
            }
            return toolTip.toString();
        }
        return "";
    }
    /**
     * The counter is tested after each add, so 3 shows four partitions then "...", and -1 shows
     * all of them. A source without a table scan yields only the "Data Source: " header line and a
     * newline.
     */
    private String formatDataSource(DataSourceProtos.DataSource dataSource, int maxVisibleCount){
        StringBuilder prettyDataSource = new StringBuilder();
        prettyDataSource.append(delimiter).append("Data Source: ");
        if (dataSource.hasTableScan()){
            Tablescan.TableScan tableScan = dataSource.getTableScan();
            String tableFullName = tableScan.getProject() + "." + tableScan.getTable();
            prettyDataSource.append(tableFullName);
            List<PartitionSpecProtos.PartitionSpec> partitionSpecs = tableScan.getPartitionsList();
            if (CollectionsUtil.isNotEmpty(partitionSpecs)){
                prettyDataSource.append("\n").append(delimiter).append("Partition: ");
            }
            List<String> partitionList = new ArrayList<>();
            int currentCount = 0;
            for (String partition: InputOutputTable.analysisPartition(partitionSpecs)){
                partitionList.add(partition);
                if ((currentCount++) == maxVisibleCount){
                    partitionList.add("...");
                    break;
                }
            }
            if (CollectionsUtil.isNotEmpty(partitionList)){
                List prettyPartitionList = partitionList.stream().map(part ->{
                    if (part.equals("...")){
                        return "...";
                    }
                    return "(" + part + ")";
                }).collect(Collectors.toList());
                prettyDataSource.append(prettyPartitionList);
            }
        }
        prettyDataSource.append("\n");
        return prettyDataSource.toString();
    }


}
