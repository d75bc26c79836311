/*
 * Builds a job detail with a map task M1 and a reduce task R2_1 plus a JSON summary, then checks
 * two steps. First, JSonSummaryParser.parse fills the inputs, outputs, costs and task stats from
 * the summary. Second, JobGraphParser turns the detail into one graph per job. Without plans the
 * graph holds task nodes and one node per table. With a protobuf plan whose job name matches, it
 * also holds each task's operators, linked by parent ids and pipes. Plans that don't fit the jobs
 * in count, or can't be decoded, fall back to a task graph with no job edges. The tests that
 * expect table nodes call parse first.
 */
package com.aliyun.odps.studio.job.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import alsario.odps.datatask.Datatask;
import alsario.odps.pot.DataSinkProtos;
import alsario.odps.pot.DataSourceProtos;
import alsario.odps.pot.Pot;
import alsario.odps.pot.SelectProtos;
import alsario.odps.pot.Streamlineread;
import alsario.odps.pot.Streamlinewrite;
import alsario.odps.pot.Tablescan;
import alsario.odps.pot.Tablesink;

import com.alibaba.fastjson.JSONException;
import com.aliyun.odps.studio.job.graph.model.Edge;
import com.aliyun.odps.studio.job.graph.model.JobGraphData;
import com.aliyun.odps.studio.job.graph.model.Node;
import com.aliyun.odps.studio.job.graph.model.OperationInfo;
import com.aliyun.odps.studio.job.graph.model.ReplayingJobGraphDataModel;
import com.aliyun.odps.studio.job.info.FuxiJob;
import com.aliyun.odps.studio.job.info.FuxiTask;
import com.aliyun.odps.studio.job.info.IOInfo;
import com.aliyun.odps.studio.job.info.JSonSummaryParser;
import com.aliyun.odps.studio.job.info.OdpsTaskDetail;
import com.aliyun.odps.studio.job.info.PlanData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class JobGraphParserTest {

    /**
     * This is M1's per-task summary: planned resources, per-instance run times and their total,
     * record and byte counts by table and by writer, and per-operator metrics.
     */
    private static final String TASK_SUMMARY = "{'planned_cpu':100,'planned_memory':1024,'task_run_time':3,"
        + "'instance_run_times':[1,3,2],'total_instance_run_time':4,'input_record_counts':{'prj.src':10},"
        + "'input_record_count_stats':{'prj.src':[4,6,5]},'reader_bytes':{'prj.src':100},"
        + "'output_record_counts':{'R2_1':{'w0':10}},'writer_bytes':{'R2_1':{'w0':80}},"
        + "'output_record_count_stats':{},'output_bytes_stats':{},"
        + "'metrics_inner_time_ms':{'TableScan1':[1,2,3,6]},'metrics_output_count':{'TableScan1':[10,10,10,10]}}";

    /** A job of a map task reading two partitions and a reduce task after it writing one. */
    private static OdpsTaskDetail detail() {
        // The detail holds one FuxiJob, job0, whose name matches the job entry in the summary and
        // the plan's job name.
        OdpsTaskDetail detail = new OdpsTaskDetail();
        FuxiJob job = new FuxiJob().setName("job0");
        job.setTasks(new ArrayList<>(Arrays.asList(
            new FuxiTask().setName("M1").setInputRecords(10L).setOutputRecords(10L),
            new FuxiTask().setName("R2_1").setInputRecords(10L).setOutputRecords(4L))));
        detail.setJobs(new ArrayList<>(Arrays.asList(job)));
        // input_output maps each task to its comma-joined partitions, and inputs/outputs map that
        // same text to [records, bytes]. So 'prj.src/ds=1,prj.src/ds=2' with [10,100] yields one
        // input prj.src with 10 records and two partitions. Likewise prj.dst/ds=1 with [4,40]
        // yields output prj.dst with 40 bytes.
        detail.setJsonSummary(("{'cost_cpu':300,'cost_memory':2048,"
            + "'input_output':{'input':{'M1':'prj.src/ds=1,prj.src/ds=2'},'output':{'R2_1':'prj.dst/ds=1'}},"
            + "'inputs':{'prj.src/ds=1,prj.src/ds=2':[10,100]},'outputs':{'prj.dst/ds=1':[4,40]},"
            + "'jobs':[{'name':'job0','cost_cpu':300,'run_time':5,'tasks':{'M1':" + TASK_SUMMARY + "}}]}")
            .replace('\'', '"'));
        return detail;
    }

    private static JobGraphParser graph(OdpsTaskDetail detail, List<PlanData> plans) {
        // A fresh parser is built for each call; plans may be null, which gives the task-only
        // graph.
        return new JobGraphParser(plans, new ReplayingJobGraphDataModel(detail, "Terminated", false));
    }

    @Test
    public void summaryBecomesTaskGraph() {
        OdpsTaskDetail detail = detail();
        JSonSummaryParser.parse(detail);
        // cost_cpu 300 at the root of the summary becomes the detail's CPU cost.
        assertEquals(Long.valueOf(300), detail.getCostCPU());
        IOInfo input = detail.getInputs().get(0);
        assertEquals("prj.src", input.getIdentifier());
        assertEquals(Long.valueOf(10), input.getRecords());
        assertEquals(2, input.getPartitionList().size());
        IOInfo output = detail.getOutputs().get(0);
        assertEquals("prj.dst", output.getIdentifier());
        assertEquals(Long.valueOf(40), output.getBytes());

        List<JobGraphData.FuxiJobGraphData> graphs = graph(detail, null).getFuxiJobNodes();
        assertEquals(1, graphs.size());
        List<String> nodes = graphs.get(0).getNodes().stream().map(Node::getId).collect(Collectors.toList());
        // Each task node is followed by a node for the table it touches, named project_table_task:
        // prj.src read by M1 gives prj_src_M1.
        assertEquals(Arrays.asList("M1", "prj_src_M1", "R2_1", "prj_dst_R2_1"), nodes);
        List<String> edges = graphs.get(0).getEdges().stream().map(Edge::getId).collect(Collectors.toList());
        // Edge ids join the ids of the two nodes they connect. The table edges come first and the
        // task-to-task edge M1_R2_1 comes last.
        assertEquals(Arrays.asList("prj_src_M1_M1", "prj_dst_R2_1_R2_1", "M1_R2_1"), edges);
    }

    @Test
    public void summaryErrors() {
        OdpsTaskDetail detail = detail();
        detail.setJsonSummary("{bad");
        try {
            JSonSummaryParser.parse(detail);
            // fastjson's JSONException for a malformed summary is not caught by parse.
            fail("a malformed summary is reported");
        } catch (JSONException expected) {
        }
        detail = detail();
        detail.setJsonSummary(null);
        // A null summary is not an error: the flag stays false and the input and output lists are
        // empty rather than null.
        JSonSummaryParser.parse(detail);
        assertFalse(detail.isHasJsonSummary());
        assertTrue(detail.getInputs().isEmpty() && detail.getOutputs().isEmpty());
    }

    @Test
    public void taskWithoutRecordCountsHasAnEdgeOfNone() {
        OdpsTaskDetail detail = detail();
        // R2_1 is replaced by a task with no record counts set.
        detail.getJobs().get(0).getTasks().set(1, new FuxiTask().setName("R2_1"));
        JSonSummaryParser.parse(detail);
        Edge edge = graph(detail, null).getFuxiJobNodes().get(0).getEdges().get(2);
        assertEquals("M1_R2_1", edge.getId());
        // The M1 to R2_1 edge is still the third edge, as in the first test, and its record count
        // is 0 instead of causing a failure.
        assertEquals(0, edge.getValue().getRecords());
    }

    @Test
    public void taskWithoutInstanceRunTimesKeepsItsSummary() {
        OdpsTaskDetail detail = detail();
        // getJsonSummary returns the double-quoted form, so the key is removed with double quotes
        // and its trailing comma.
        detail.setJsonSummary(detail.getJsonSummary().replace("\"instance_run_times\":[1,3,2],", ""));
        JSonSummaryParser.parse(detail);
        FuxiTask map = detail.getJobs().get(0).getTasks().get(0);
        // total_instance_run_time of 4 is still read, so the task keeps its cost-time total
        // without per-instance times.
        assertEquals(Long.valueOf(4), map.getCostTimeStats().getTotal());
    }

    @Test
    public void plansThatDontFitFallBackToTaskGraph() {
        OdpsTaskDetail noJobs = detail();
        noJobs.setJobs(new ArrayList<>());
        // A detail without jobs yields no graphs, even though its summary still lists job0.
        assertTrue(graph(noJobs, null).getFuxiJobNodes().isEmpty());

        OdpsTaskDetail detail = detail();
        JobGraphParser morePlansThanJobs = graph(detail, Arrays.asList(new PlanData(), new PlanData()));
        // Two plans for one job don't match in count, so only the task graph is built and there
        // are no job edges.
        assertEquals(1, morePlansThanJobs.getFuxiJobNodes().size());
        assertTrue(morePlansThanJobs.getFuxiJobEdges().isEmpty());
        // An empty PlanData has no content to decode, so the same fallback applies. Since parse
        // was not called, only task nodes appear.
        JobGraphParser unreadablePlan = graph(detail, Arrays.asList(new PlanData()));
        assertEquals(Arrays.asList("M1", "R2_1"), unreadablePlan.getFuxiJobNodes().get(0).getNodes().stream()
            .map(Node::getId).collect(Collectors.toList()));
        assertTrue(unreadablePlan.getFuxiJobEdges().isEmpty());
    }

    /** The plan of job0: M1 scans prj.src and writes to R2_1, which reads it and writes prj.dst. */
    private static PlanData plan() {
        // Operators chain by parentId within a task. The pipe records the hop across tasks from
        // SW1 in M1 to SR1 in R2_1, which becomes the edge SW1_SR1.
        Pot.TaskTree tree = Pot.TaskTree.newBuilder()
            .addTasks(Pot.Task.newBuilder().setId("M1")
                .addOperatorTree(Pot.PhysicalOperator.newBuilder().setDataSource(DataSourceProtos.DataSource.newBuilder()
                    .setId("TS1").setTableScan(Tablescan.TableScan.newBuilder().setProject("prj").setTable("src"))))
                .addOperatorTree(Pot.PhysicalOperator.newBuilder().setSelect(SelectProtos.Select.newBuilder()
                    .setId("SEL1").setParentId("TS1")))
                .addOperatorTree(Pot.PhysicalOperator.newBuilder().setStreamlineWrite(Streamlinewrite.StreamlineWrite.newBuilder()
                    .setId("SW1").setParentId("SEL1"))))
            .addTasks(Pot.Task.newBuilder().setId("R2_1")
                .addOperatorTree(Pot.PhysicalOperator.newBuilder().setStreamlineRead(Streamlineread.StreamlineRead.newBuilder()
                    .setId("SR1").setParentId("SW1")))
                .addOperatorTree(Pot.PhysicalOperator.newBuilder().setDataSink(DataSinkProtos.DataSink.newBuilder()
                    .setId("FS1").setParentId("SR1").setTableSink(Tablesink.TableSink.newBuilder().setProject("prj").setTable("dst")))))
            .addPipes(Pot.TaskTree.Pipes.newBuilder()
                .setSource(Pot.AccessPoint.newBuilder().setTaskId("M1").setOperatorId("SW1"))
                .setDestination(Pot.AccessPoint.newBuilder().setTaskId("R2_1").setOperatorId("SR1")))
            .build();
        // The DataTask entry's id job0 matches the FuxiJob name, and so does the job name set on
        // the PlanData.
        Datatask.DataTask task = Datatask.DataTask.newBuilder().addTasks(Datatask.DataTask.Tasks.newBuilder()
            .setId("job0").setPotTask(Pot.ExecutionPlan.newBuilder().setPot(tree))).build();
        PlanData plan = new PlanData();
        plan.setJobName("job0");
        // The parser expects Base64 text of the serialized DataTask bytes; an empty PlanData, as
        // in the fallback test, has none.
        plan.setPlanContent(Base64.getEncoder().encodeToString(task.toByteArray()));
        return plan;
    }

    @Test
    public void planBecomesOperationGraph() {
        OdpsTaskDetail detail = detail();
        JSonSummaryParser.parse(detail);
        JobGraphParser parser = graph(detail, Arrays.asList(plan()));
        JobGraphData.FuxiJobGraphData graph = parser.getFuxiJobNodes().get(0);
        // The flag marks a graph built from a plan rather than from tasks alone.
        assertTrue(graph.isIncludePotPlan());
        List<String> nodes = graph.getNodes().stream().map(Node::getId).collect(Collectors.toList());
        // With a plan, each task node is followed by its operators. The table nodes take the
        // operator id: prj_src_M1_TS1 for the scan and prj_dst_R2_1_FS1 for the sink.
        assertEquals(Arrays.asList("M1", "TS1", "prj_src_M1_TS1", "SEL1", "SW1", "R2_1", "SR1", "FS1", "prj_dst_R2_1_FS1"), nodes);
        List<String> edges = graph.getEdges().stream().map(Edge::getId).collect(Collectors.toList());
        // The edges are the operator chains from parent ids, the pipe SW1_SR1, the task edge
        // M1_R2_1, and for each table node one edge to its task and one to its operator.
        assertEquals(Arrays.asList("prj_src_M1_TS1_M1", "prj_src_M1_TS1_TS1", "TS1_SEL1", "SEL1_SW1", "M1_R2_1", "SW1_SR1",
            "SR1_FS1", "R2_1_prj_dst_R2_1_FS1", "FS1_prj_dst_R2_1_FS1"), edges);
        OperationInfo scan = (OperationInfo) graph.getNodes().get(1).getValue();
        // Only the text before the first table_scan line is compared: operator kind and id, then
        // the source table as project.table.
        assertEquals("TS: TS1\n  Source: prj.src", scan.getOperationStr().substring(0, scan.getOperationStr().indexOf("\n  table_scan")));
    }
}
