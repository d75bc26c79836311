/*
 * Wraps GraphLab clustering jobs as static helpers: each helper builds an app object, fills its
 * table and size parameters through chained set calls, adds caller options and runs it. KMeans and
 * GraphLaplacianForSc size their output tables in setup_tables from the parameters already set.
 * spectral_clustring chains three jobs, Laplacian, SVD and k-means, where each job reads the table
 * the previous one wrote, all named from one prefix.
 */
package com.aliyun.odps.xlib.graphlab;

import com.aliyun.odps.xlib.common.OdpsInputData;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Clustering {

    /*
     * clustring
     */

    public static class KMeans extends GraphLabApp {
        /**
         * data, clusters and both outputs are mandatory; pairwise-reward is optional and set only
         * when the caller names a table.
         */
        public KMeans() {
            uri = "package://odps_xlib_graphlab_a/kmeans";
            method = "kmeans";
            registerParameter("data", new InputTableParameter().mandatory(true));
            registerParameter("pairwise-reward", new InputTableParameter());
            registerParameter("clusters", new LongParameter().mandatory(true));
            registerParameter("output-clusters", new OutputTableParameter().mandatory(true));
            registerParameter("output-data", new OutputTableParameter().mandatory(true));

            // Option names registered for this job beyond its parameters; spectral_clustring
            // supplies normalize from this list.
            registerExtraParameters(new String[]{
                "max-iteration",
                "normalize",
            });
        }


        /**
         * Opens the data table through OdpsInputData to read its column count, so data must
         * already be set when this runs.
         */
        @Override
        protected void setup_tables() throws Exception {
            String data_table = (String)parameters.get("data").getValue();
            // One column is left out of the width: a data table with 5 columns gives d = 4, and
            // output-clusters is then built with d+1 = 5 and 1.
            int d = (int)(new OdpsInputData(data_table).getColSize()) - 1;

            OutputTableParameter param = (OutputTableParameter)parameters.get("output-clusters");
            param.setOdpsOutputData(GraphLabUtil.generateDTable(param.getTableName(), d+1, 1));
     
            param = (OutputTableParameter)parameters.get("output-data");
            // output-data uses fixed arguments 2 and 2, whatever the input width.
            param.setOdpsOutputData(GraphLabUtil.generateDTable(param.getTableName(), 2, 2));
        }      
    }

    /**
     * A null pairwise_reward skips that optional parameter; everything else, including the cluster
     * count boxed to Long, is set before run.
     */
    public static final void kmeans(String data, String pairwise_reward,
        String output_clusters, String output_data, long cluster,
        Map<String, String> options, int n_instance,
        long memLimit) throws Exception{

        App app = new KMeans()
            .set("data", data);
        if (pairwise_reward != null)
            app.set("pairwise-reward", pairwise_reward);

        app
            .set("output-clusters", output_clusters)
            .set("output-data", output_data)
            .set("clusters", cluster)
            .setExtraOptions(options)
            .run(n_instance, memLimit);
    }

    /**
     * Builds the table that spectral_clustring hands to svd as its matrix; its extra options are
     * exactly the three keys spectral_clustring gives defaults for.
     */
    final static class GraphLaplacianForSc extends GraphLabApp {

        public GraphLaplacianForSc(){
            uri = "package://odps_xlib_graphlab_a/graph_laplacian_for_sc";
            method = "graph_laplacian_for_sc";
            registerParameter("data", new InputTableParameter().mandatory(true));
            registerParameter("output", new OutputTableParameter().mandatory(true));

            registerExtraParameters(new String[]{
                "sigma",
                "similarity-thres",
                "t-nearest",
            });   
        }

        @Override
        protected void setup_tables() throws Exception {
            OutputTableParameter param = (OutputTableParameter)parameters.get("output");
            // Output is built with fixed arguments 3 and 2, whatever the input.
            param.setOdpsOutputData(GraphLabUtil.generateDTable(param.getTableName(), 3, 2));
        }
    }

    /**
     * Package-private step of spectral_clustring, which passes options already merged with the
     * Laplacian defaults.
     */
    final static void graph_laplacian_for_sc(String data, String output,
        Map<String, String> options, int n_instance,
        long memLimit) throws Exception {
        new GraphLaplacianForSc()
            .set("data", data)
            .set("output", output)
            .setExtraOptions(options)
            .run(n_instance, memLimit);
    }

    /**
     * With output_prefix "res" the pipeline writes res_glap, then res_svd_u, res_svd_s and
     * res_svd_v, then res_center and res_assignment; a failure in any step ends the call with a
     * RuntimeException.
     */
    public static final void spectral_clustring(String data, 
        String output_prefix, long clusters,
        Map<String, String> graph_laplacian_options,
        Map<String, String> options, int n_instance,
        long memLimit) throws Exception {

        // Defaults for every Laplacian option; these keys are also the only ones
        // graph_laplacian_options may contain.
        Map<String, String> graph_laplacian_default_options = new HashMap<String, String>();
        graph_laplacian_default_options.put("sigma", "0.1");
        graph_laplacian_default_options.put("similarity-thres", "0");
        graph_laplacian_default_options.put("t-nearest", "30");
        
        // An unknown key prints to standard error and returns without running any job, so the
        // caller gets no exception.
        if (graph_laplacian_options != null &&
            !graph_laplacian_default_options.keySet()
            .containsAll(graph_laplacian_options.keySet())) {

            System.err.println("some key in graph_laplacian_options is not valid");
            return;
        }

        if (graph_laplacian_options == null)
            graph_laplacian_options = new HashMap<String, String>();

        // Missing keys are filled from the defaults; a non-null caller map is changed in place, so
        // {sigma=0.5} comes back holding all three keys.
        for (String key: graph_laplacian_default_options.keySet())
            if (!graph_laplacian_options.containsKey(key))
                graph_laplacian_options.put(key,
                    graph_laplacian_default_options.get(key));

        // Options shared by all three jobs may use only these five keys; the same check returns
        // early on any other key.
        Set<String> options_valid_keys = new HashSet<String>(Arrays.asList(
            "ncpus scheduler engine_opts graph_opts scheduler_opts".split(" ")));
        if (options != null &&
            !options_valid_keys.containsAll(options.keySet())) {

            System.err.println("some key in options is not valid");
            return;
        }

        // Any failure is rethrown as a RuntimeException that carries only the original message,
        // prefixed with this method's name.
        try {
            graph_laplacian_for_sc(data, output_prefix+"_glap",
                GraphLabUtil.options_union(
                    graph_laplacian_options, options),
                n_instance, memLimit);
        } catch (Exception ex) {
            throw new RuntimeException("spectral_clustring: " + ex.getMessage());
        }

        // The Laplacian is treated as a square num_data by num_data matrix, so the row count of
        // data gives both SVD dimensions.
        long num_data = GraphLabUtil.nrow(data);
        long rank = GraphLabUtil.get_lanczos_rank_for_spectral_clustering(
            clusters, num_data);

        Map<String, String> svd_options = new HashMap<String, String>();
        // The rank derived from the cluster count and row count becomes the nv option, while the
        // job's nsv parameter is the cluster count itself.
        svd_options.put("nv", new Long(rank).toString());
        svd_options.put("max_iter", "4");
        svd_options.put("ortho_repeats", "3");

        try {
            CollaborativeFilting.svd(
                output_prefix+"_glap",
                num_data, num_data,
                output_prefix+"_svd_u",
                output_prefix+"_svd_s",
                output_prefix+"_svd_v",
                (int)clusters,
                GraphLabUtil.options_union(
                    svd_options,
                    options),
                n_instance,
                memLimit);
        } catch (Exception ex) {
            throw new RuntimeException("spectral_clustring: " + ex.getMessage());
        }

        // k-means runs on the U factor with normalize forced on and no pairwise-reward table.
        Map<String, String> kmeans_options = new HashMap<String, String>();
        kmeans_options.put("normalize", "true");

        try {
            kmeans(output_prefix+"_svd_u", null,
                output_prefix+"_center",
                output_prefix+"_assignment",
                clusters,
                GraphLabUtil.options_union(
                    kmeans_options,
                    options),
                n_instance,
                memLimit);
        } catch (Exception ex) {
            throw new RuntimeException("spectral_clustring: " + ex.getMessage());
        }
    }
}
