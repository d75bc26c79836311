/*
 * Launches GraphLab graph algorithms as jobs on ODPS tables. Each nested GraphLabApp subclass
 * fixes the remote uri and method, registers its named parameters, and in setup_tables describes
 * the output table it will write. Each static method builds one app, sets the input table, output
 * table and extra options, then calls run. For the XGraph-based pagerank and connected_component
 * entry points, a PlanRes4 planner can derive the resource counts from the edge count.
 * partitioning chains three jobs (Laplacian, SVD, k-means) through tables whose names all come
 * from one output prefix.
 */
package com.aliyun.odps.xlib.graphlab;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GraphAnalytics {

    /**
     * Triangle count for undirected graphs. Besides the five base keys, only "ht" is accepted by
     * setExtraOptions. graph, per_vertex and output must all be set before run.
     */
    public static class UndirectedTriangleCount extends GraphLabApp {
        public UndirectedTriangleCount() {
            this.uri = "package://odps_xlib_graphlab_b/undirected_triangle_count";
            this.method = "undirected_triangle_count";
            // Because these three are mandatory, run throws "<key> is mandatory." if the static
            // helper leaves any of them unset.
            registerParameter("graph", new InputTableParameter().mandatory(true));
            registerParameter("per_vertex", new Parameter().mandatory(true));
            registerParameter("output", new OutputTableParameter().mandatory(true));
            registerExtraParameters("ht".split(" "));
        }

        @Override
        protected void setup_tables() throws Exception {
            OutputTableParameter param = (OutputTableParameter)parameters.get("output");
            // The cast relies on per_vertex having been set from a boolean, as the static helper
            // does.
            boolean per_vertex = (Boolean)parameters.get("per_vertex").getValue();
            if (per_vertex) {
                // Per-vertex output is four Long columns col1..col4, and the whole-graph result is
                // a single Long column. generateDTable throws if the table already exists, so the
                // output name must be new.
                param.setOdpsOutputData(GraphLabUtil.generateDTable(param.getTableName(), 4, 4));
            } else {
                param.setOdpsOutputData(GraphLabUtil.generateDTable(param.getTableName(), 1, 1));
            }
        }
    }

    /**
     *
     * Simple algorithm for counting triangles in undirected graph.
     *
     * i.e. how many loops are there of the form a-b, b-c, c-a
     *
     **/
    public static final void undirected_triangle_count(String inputTable, String outputTable,
            boolean per_vertex, Map<String, String> options,
            int n_instance, long memLimit) throws Exception {
        (new UndirectedTriangleCount()).set("graph", inputTable)
            .set("output", outputTable)
            .set("per_vertex", per_vertex)
            .setExtraOptions(options)
            .run(n_instance, memLimit);
    }

    /**
     * Directed variant. It takes the same parameters and extra key as the undirected app but
     * writes wider output layouts.
     */
    public static class DirectedTriangleCount extends GraphLabApp {
        public DirectedTriangleCount() {
            this.uri = "package://odps_xlib_graphlab_b/directed_triangle_count";
            this.method = "directed_triangle_count";
            registerParameter("graph", new InputTableParameter().mandatory(true));
            registerParameter("per_vertex", new Parameter().mandatory(true));
            registerParameter("output", new OutputTableParameter().mandatory(true));
            registerExtraParameters("ht".split(" "));
        }

        @Override
        protected void setup_tables() throws Exception {
            OutputTableParameter param = (OutputTableParameter)parameters.get("output");
            boolean per_vertex = (Boolean)parameters.get("per_vertex").getValue();
            if (per_vertex) {
                // Per-vertex output is seven Long columns. Otherwise the output is four Long
                // columns.
                param.setOdpsOutputData(GraphLabUtil.generateDTable(param.getTableName(), 7, 7));
            } else {
                param.setOdpsOutputData(GraphLabUtil.generateDTable(param.getTableName(), 4, 4));
            }
        }
    };

    /**
     * Simple algorithm for counting triangles in directed graph.
     *
     * i.e. how many loops are there of the form a->b, b->c, c->a
     */
    public static final void directed_triangle_count(String inputTable, String outputTable,
            boolean per_vertex, Map<String, String> options,
            int n_instance, long memLimit) throws Exception {
        (new DirectedTriangleCount()).set("graph", inputTable)
            .set("output", outputTable)
            .set("per_vertex", per_vertex)
            .setExtraOptions(options)
            .run(n_instance, memLimit);
    }

    /**
     * PageRank app. Its output parameter is named saveprefix, and engine, tol, reset_prob,
     * iterations and use_delta are its own extra keys.
     */
    public static class Pagerank extends GraphLabApp {
        public Pagerank() {
            this.uri = "package://odps_xlib_graphlab_a/pagerank";
            this.method = "pagerank";
            registerParameter("graph", new InputTableParameter().mandatory(true));
            registerParameter("saveprefix", new OutputTableParameter().mandatory(true));
            registerExtraParameters("engine tol reset_prob iterations use_delta".split(" "));
        }

        @Override
        protected void setup_tables() throws Exception {
            OutputTableParameter param = (OutputTableParameter) parameters.get("saveprefix");
            // Two columns: col1 is a Long index and col2 a Double, giving the node id and score
            // layout described on the XGraph overloads.
            param.setOdpsOutputData(GraphLabUtil.generateDTable(param.getTableName(), 2, 1));
        }
    }

    /**
     *
     * Run PageRank on a graph.
     *
     * All columns of input table will be selected.
     *
     */
    public static final void pagerank(String inputTable, String outputTable, Map<String, String> options,
            int n_instance, long memLimit)
            throws Exception {

        (new Pagerank()).set("graph", inputTable).set("saveprefix", outputTable)
            .setExtraOptions(options)
            .run(n_instance, memLimit);
    }


    /**
     *
     * Run PageRank on a graph.
     *
     * Partial(2) columns of input table will be selected. Partitions of input table will be specified.
     *
     */
    public static final void pagerank(String inputTable, String[] selectedColsName, String[] partitions,
                                      String outputTable, Map<String, String> options,
                                      int n_instance, long memLimit)
            throws Exception {

        (new Pagerank()).set("graph", inputTable, selectedColsName, partitions).set("saveprefix", outputTable)
                .setExtraOptions(options)
                .run(n_instance, memLimit);
    }

    /**
     * Chooses instance count, CPU quota and per-instance memory from the edge count, estimating
     * lambda bytes per edge. Example: 10,000,000 edges give memUsing 1,000,000,000 bytes, which is
     * below 3 GB, so the plan is 3 instances, quota 100 and memLimit 1e9/3 + 1,073,741,824 ≈
     * 1,407,075,157 bytes.
     */
    static class PlanRes4Pagerank { //首先进行资源规划
        // 常量
        long GB = 1024 * 1024 * 1024; // 1GB
        long MB = 1024 * 1024; // 1MB
        long lambda = 100; // 经验数据， 100Bytes

        // 预规划结果
        int n_instance;
        int cpuQuota;
        /**
         * Memory is in bytes here; GraphLabApp.run turns it into a megabyte plan.
         */
        long memLimit;

        PlanRes4Pagerank(XGraph graph) throws Exception {
            // A count of zero or less stops planning with an exception instead of picking a tier.
            if (graph.getEdgesCount() <= 0) { // 如果表容量得不到则报错
                throw new Exception("Edges count error.");
            }
            // Graphs of at most 1024 edges skip the estimate and get the smallest fixed plan.
            if (graph.getEdgesCount() <= 1024L) {
                // 使用最小资源组进行计算
                n_instance = 1;
                cpuQuota = 100;
                memLimit = GB;
            } else {
                long memUsing = graph.getEdgesCount() * lambda;

                //根据选择资源组
                if (memUsing < 3 * GB) { // 3 台usual 机器
                    n_instance = 3;
                    cpuQuota = 100;
                    memLimit = (long) ((memUsing / 3.0) + GB);
                } else if (memUsing < 52 * GB) { // 13 台usual 机器
                    n_instance = 13;
                    cpuQuota = 200;
                    memLimit = (long) ((memUsing / 13.0) + GB);
                } else if (memUsing < 310 * GB) { // 31 台usual 机器
                    n_instance = 31;
                    cpuQuota = 400;
                    memLimit = (long) ((memUsing / 31.0) + GB);
                } else if (memUsing < 855 * GB) { // 57 台usual 机器
                    // 855 GB at 100 bytes per edge is about 9.18 billion edges. Any estimate at or
                    // above that bound falls through to the exception.
                    n_instance = 57;
                    cpuQuota = 900;
                    memLimit = (long) ((memUsing / 57.0) + GB);
                } else {
                    // 超过最大阈值
                    throw new Exception("Need to manually configure resources.");
                }
            }
        }

        /**
         * The auto-planning pagerank overload reads these getters right after construction. The
         * setters only matter if a caller adjusts a plan before reading it.
         */
        public int getN_instance() {
            return n_instance;
        }

        public void setN_instance(int n_instance) {
            this.n_instance = n_instance;
        }

        public int getCpuQuota() {
            return cpuQuota;
        }

        public void setCpuQuota(int cpuQuota) {
            this.cpuQuota = cpuQuota;
        }

        public long getMemLimit() {
            return memLimit;
        }

        public void setMemLimit(long memLimit) {
            this.memLimit = memLimit;
        }
    }

    /**
     * Simple Pagerank graph to use.
     * @param graph
     * @param outputTable 结点排名结果，列：节点id(Long)，得分(Double)
     * @param options 配置
     */
    public static final void pagerank(XGraph graph, String outputTable, Map<String, String> options) throws Exception {
        // Construction throws for a non-positive or too large edge count, so no job starts in
        // those cases.
        PlanRes4Pagerank res = new PlanRes4Pagerank(graph);

        // Goes through the overload that forwards cpuQuota, so the planned quota replaces run's
        // default of 900.
        pagerank(graph, outputTable, options, res.getN_instance(), res.getCpuQuota(), res.getMemLimit()); //使用自动规划的计算资源
    }

    /**
     * For advanced use.
     * @param graph
     * @param outputTable 结点排名结果，列：节点id(Long)，得分(Double)
     * @param options 配置
     */
    public static final void pagerank(XGraph graph, String outputTable, Map<String, String> options,
                                      int n_instance, int cpuQuota, long memLimit)
            throws Exception {
        (new Pagerank()).set("graph", graph.getTableName(), new String[]{graph.getSourceNodeIdColName(), graph.getTargetNodeIdColName()}, graph.getPartitions())
                        .set("saveprefix", outputTable)
                        .setExtraOptions(options)
                        .run(n_instance, cpuQuota, memLimit);
    }

    /**
     * Advanced version for pagerank. Entered by developers.
     * @param graph
     * @param outputTable 结点排名结果，列：节点id(Long)，得分(Double)
     * @param options 配置
     * @throws Exception
     */
    public static final void pagerank(XGraph graph, String outputTable, Map<String, String> options, int n_instance, long memLimit) throws Exception {
        (new Pagerank()).set("graph", graph.getTableName(), new String[]{graph.getSourceNodeIdColName(), graph.getTargetNodeIdColName()}, graph.getPartitions())
                .set("saveprefix", outputTable)
                .setExtraOptions(options)
                .run(n_instance, memLimit);
    }

    /**
     * Coloring app. edgescope is its own extra key, and its output is two Long columns.
     */
    public static class SimpleColoring extends GraphLabApp {
        public SimpleColoring() {
            this.uri = "package://odps_xlib_graphlab_b/simple_coloring";
            this.method = "simple_coloring";
            registerParameter("graph", new InputTableParameter().mandatory(true));
            registerParameter("output", new OutputTableParameter().mandatory(true));
            registerExtraParameters("edgescope".split(" "));
        }

        @Override
        protected void setup_tables() throws Exception {
            OutputTableParameter param = (OutputTableParameter)parameters.get("output");
            param.setOdpsOutputData(GraphLabUtil.generateDTable(param.getTableName(), 2, 2));
        }
    }
    /**
     * Simple algorithm for coloring a graph.
     */
    private static final void simple_coloring(String inputTable, String outputTable, Map<String, String> options, int n_instance, long memLimit) throws Exception {
        (new SimpleColoring()).set("graph", inputTable)
                          .set("output", outputTable)
                          .setExtraOptions(options)
                          .run(n_instance, memLimit);
    }

    /**
     * Connected-component app. It registers no extra keys of its own, so setExtraOptions accepts
     * only ncpus, scheduler, engine_opts, graph_opts and scheduler_opts.
     */
    public static class ConnectedComponent extends GraphLabApp {
        public ConnectedComponent() {
            this.uri = "package://odps_xlib_graphlab_a/connected_component";
            this.method = "connected_component";
            registerParameter("graph", new InputTableParameter().mandatory(true));
            registerParameter("saveprefix", new OutputTableParameter().mandatory(true));
        }

        @Override
        protected void setup_tables() throws Exception {
            OutputTableParameter param = (OutputTableParameter)parameters.get("saveprefix");
            // Two Long columns.
            param.setOdpsOutputData(GraphLabUtil.generateDTable(param.getTableName(), 2, 2));
        }
    };

    /**
     * A Simple implementation of weakly connected components.
     * 求连通图, 和图是否为连通图
     */
    public static final void connected_component(String inputTable, String outputTable, Map<String, String> options, int n_instance, long memLimit) throws Exception {
        (new ConnectedComponent()).set("graph", inputTable).set("saveprefix", outputTable).setExtraOptions(options).run(n_instance, memLimit);
    }

    /**
     * Uses the same tiers as the PageRank planner but a larger per-edge estimate: edges*8*2*120 =
     * edges*1920 bytes. Example: 1,000,000 edges give 1,920,000,000 bytes, under 3 GB, so the plan
     * is 3 instances, quota 100 and memLimit 640,000,000 + 1,073,741,824 = 1,713,741,824 bytes.
     */
    static class PlanRes4ConnectedComponent { //首先进行资源规划
        // 预规划结果
        int n_instance;
        int cpuQuota;
        long memLimit;

        PlanRes4ConnectedComponent(XGraph graph) throws Exception {
            // 常量
            long GB = 1024 * 1024 * 1024; // 1GB
            long MB = 1024 * 1024; // 1MB
            long lambda = 120; // 经验数据, 120Bytes

            long countEdges = graph.getEdgesCount();
            long memUsing = countEdges * 8 * 2 * lambda; // 总的内存使用估计 (词条数目*8(Byte)*2(边)*lambda()经验值）
            // Any count of 1024 or less, including zero, takes the smallest plan without using
            // memUsing.
            if (countEdges <= 1024L) {
                // 使用最小资源组进行计算
                n_instance = 1;
                cpuQuota = 100;
                memLimit = 1 * GB;
            } else if (memUsing < 3 * GB) { // 3 台usual 机器
                n_instance = 3;
                cpuQuota = 100;
                memLimit = (long) ((memUsing / 3.0) + GB);
            } else if (memUsing < 52 * GB) { // 13 台usual 机器
                n_instance = 13;
                cpuQuota = 200;
                memLimit = (long) ((memUsing / 13.0) + GB);
            } else if (memUsing < 310 * GB) { // 31 台usual 机器
                n_instance = 31;
                cpuQuota = 400;
                memLimit = (long) ((memUsing / 31.0) + GB);
            } else if (memUsing < 855 * GB) { // 57 台usual 机器
                n_instance = 57;
                cpuQuota = 900;
                memLimit = (long) ((memUsing / 57.0) + GB);
            } else {
                // 超过最大阈值
                throw new Exception("Need to manually configure resources.");
            }
        }
    }

    /**
     * Simple Connected Component compute.
     * @param graph
     * @param outputTable 求连通图结果
     */
    public static final void connected_component(XGraph graph, String outputTable) throws Exception {
        // Options are passed as null, which setExtraOptions skips. Only the planned resources and
        // the graph's table, two id columns and partitions reach the job.
        PlanRes4ConnectedComponent res = new PlanRes4ConnectedComponent(graph);
         // 使用自动规划的计算资源
        connected_component(graph, outputTable, null, res.n_instance, res.cpuQuota, res.memLimit);
    }
    /**
     * Advanced Connected Component compute. Entered by developers.
     * @param graph
     * @param outputTable 求连通图结果
     * @param options 配置
     */
    public static final void connected_component(XGraph graph, String outputTable, Map<String, String> options, int n_instance, long memLimit) throws Exception {
        (new ConnectedComponent()).set("graph", graph.getTableName(), new String[]{graph.getSourceNodeIdColName(), graph.getTargetNodeIdColName()}, graph.getPartitions())
                .set("saveprefix", outputTable)
                .setExtraOptions(options)
                .run(n_instance, memLimit);
    }

    /**
     * Advanced Connected Component compute. Entered by developers.
     * @param graph
     * @param outputTable 求连通图结果
     * @param options 配置
     */
    public static final void connected_component(XGraph graph, String outputTable, Map<String, String> options, int n_instance, int cpuQuota, long memLimit) throws Exception {
        (new ConnectedComponent()).set("graph", graph.getTableName(), new String[]{graph.getSourceNodeIdColName(), graph.getTargetNodeIdColName()}, graph.getPartitions())
                .set("saveprefix", outputTable)
                .setExtraOptions(options)
                .run(n_instance, cpuQuota, memLimit);
    }

    /**
     * Approximate diameter app. Its output is a single Long column, and tol and use-sketch are its
     * extra keys.
     */
    public static class ApproximateDiameter extends GraphLabApp {
        public ApproximateDiameter() {
            this.uri = "package://odps_xlib_graphlab_b/approximate_diameter";
            this.method = "approximate_diameter";
            registerParameter("graph", new InputTableParameter().mandatory(true));
            registerParameter("output", new OutputTableParameter().mandatory(true));
            registerExtraParameters("tol use-sketch".split(" "));
        }

        @Override
        protected void setup_tables() throws Exception {
            OutputTableParameter param = (OutputTableParameter)parameters.get("output");
            param.setOdpsOutputData(GraphLabUtil.generateDTable(param.getTableName(), 1, 1));
        }
    };

    /**
     * Simple algorithm for approximating the diameter of a graph.
     */
    public static final void approximate_diameter(String inputTable, String outputTable, Map<String, String> options, int n_instance, long memLimit) throws Exception {
        (new ApproximateDiameter()).set("graph", inputTable).set("output", outputTable)
                                   .setExtraOptions(options)
                                   .run(n_instance, memLimit);
    }

    /**
     * k-core app writing to the savecores parameter as three Long columns. kmin and kmax are its
     * extra keys.
     */
    public static class Kcore extends GraphLabApp {
        public Kcore() {
            this.uri = "package://odps_xlib_graphlab_a/kcore";
            this.method = "kcore";
            registerParameter("graph", new InputTableParameter().mandatory(true));
            registerParameter("savecores", new OutputTableParameter().mandatory(true));
            registerExtraParameters("kmin kmax".split(" "));
        }

        @Override
        protected void setup_tables() throws Exception {
            OutputTableParameter param = (OutputTableParameter)parameters.get("savecores");
            param.setOdpsOutputData(GraphLabUtil.generateDTable(param.getTableName(), 3, 3));
        }
    };

    /**
     * Simple algorithm for finding the k core of a large graph
     */
    public static final void kcore(String inputTable, String outputTable, Map<String, String> options, int n_instance, long memLimit) throws Exception {
        (new Kcore()).set("graph", inputTable).set("savecores", outputTable)
                .setExtraOptions(options)
                .run(n_instance, memLimit);
    }

    /**
     * Package-private app that partitioning uses to build the Laplacian table. format is its extra
     * key.
     */
    final static class GraphLaplacian extends GraphLabApp {
        public GraphLaplacian() {
            this.uri = "package://odps_xlib_graphlab_a/graph_laplacian";
            this.method = "graph_laplacian";
            registerParameter("graph", new InputTableParameter().mandatory(true));
            registerParameter("output", new OutputTableParameter().mandatory(true));
            registerExtraParameters("format".split(" "));
        }

        @Override
        protected void setup_tables() throws Exception {
            OutputTableParameter param = (OutputTableParameter)parameters.get("output");
            // Three columns with n_index 2: col1 and col2 are Long, and col3 is Double.
            param.setOdpsOutputData(GraphLabUtil.generateDTable(param.getTableName(), 3, 2));
        }
    }

    /**
     * Compute a graph laplacian matrix from a graph (i.e. list of edges)
     * Input: edges, triple(or tuple)
     */
    final static void graph_laplacian(String data, String output, Map<String, String> options, int n_instance, long memLimit) throws Exception {
        (new GraphLaplacian()).set("graph", data).set("output", output)
                              .setExtraOptions(options)
                              .run(n_instance, memLimit);
    }

    /**
     * Partitioning a graph, output the clustering assignment of graph laplacian matrix.
     */
    public static final void partitioning(String data, String output_prefix, String format,
                                          long partitions,
                                          Map<String, String> options, int n_instance, long memLimit)
            throws Exception {

        // The allowed keys match the five that GraphLabApp registers for every app, so the
        // caller's map cannot hold a stage-specific key such as format.
        String options_valid_keys = "ncpus scheduler engine_opts graph_opts scheduler_opts";
        Set<String> options_valid = new HashSet<String>(Arrays.asList(options_valid_keys.split(" ")));
        // A null map becomes empty so that the key check and the unions below can work with it.
        if (options == null) {
            options = new HashMap<String, String>();
        }
        // Bad keys or formats only print to standard error and return. The caller gets no
        // exception, and no job is started.
        if (!options_valid.containsAll(options.keySet())) {
            System.err.println("some key in options is not valid");
            return;
        }
        if (!format.equals("tsv") && !format.equals("weight")) {
            System.err.println("format is not valid");
            return;
        }

        Map<String, String> graph_laplacian_options = new HashMap<String, String>();
        // The caller's map cannot contain format, so options_union keeps this value.
        graph_laplacian_options.put("format", format);
        try {
            // The Laplacian is written to <prefix>_glap, which the SVD stage reads next.
            graph_laplacian(data, output_prefix+"_glap",
                    GraphLabUtil.options_union(graph_laplacian_options, options),
                    n_instance, memLimit);
        } catch (Exception ex) {
            // Each stage's failure is rethrown as a RuntimeException that keeps only the message,
            // prefixed with "partitioning: ". Later stages are not run.
            throw new RuntimeException("partitioning: " + ex.getMessage());
        }

        // The input table's row count serves as both SVD dimensions and as the data size for the
        // rank choice.
        long num_data = GraphLabUtil.nrow(data);
        // Example: 5 partitions with 500 rows give rank 15, and with 5000 rows give 30.
        long rank = GraphLabUtil.get_lanczos_rank_for_partitioning(partitions, num_data);
        Map<String, String> svd_options = new HashMap<String, String>();
        // nv carries the computed rank. max_iter and ortho_repeats are fixed at 4 and 3.
        svd_options.put("nv", (new Long(rank)).toString());
        svd_options.put("max_iter", "4");
        svd_options.put("ortho_repeats", "3");
        try {
            // partitions is narrowed to int for this call. The stage writes the _svd_u, _svd_s and
            // _svd_v tables.
            CollaborativeFilting.svd(output_prefix+"_glap", num_data, num_data,
                    output_prefix+"_svd_u", output_prefix+"_svd_s", output_prefix+"_svd_v", (int)partitions,
                    GraphLabUtil.options_union(svd_options, options),
                    n_instance, memLimit);
        } catch (Exception ex) {
            throw new RuntimeException("partitioning: " + ex.getMessage());
        }

        Map<String, String> kmeans_options = new HashMap<String, String>();
        kmeans_options.put("normalize", "true"); //通常归一化能聚得更好
        try {
            // Groups the rows of _svd_u into partitions clusters, writing centers to _center and
            // the row assignment to _assignment.
            Clustering.kmeans(output_prefix+"_svd_u", null, output_prefix+"_center",
                              output_prefix+"_assignment",
                              partitions, GraphLabUtil.options_union(kmeans_options, options),
                              n_instance, memLimit);
        } catch (Exception ex) {
            throw new RuntimeException("partitioning: " + ex.getMessage());
        }
    }


}
