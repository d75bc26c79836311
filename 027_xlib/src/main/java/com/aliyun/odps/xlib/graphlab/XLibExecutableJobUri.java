/*
 * Holds the package uris of the GraphLab executables. Each public constant joins one of the
 * package roots with the algorithm name as a path. For example, the cgs_lda uri is the first root
 * followed by /cgs_lda, which TopicModeling's CgsLda assigns to its uri field.
 */
package com.aliyun.odps.xlib.graphlab;

public class XLibExecutableJobUri {
	/**
	 * The roots are private, so callers see only the full per-algorithm uris.
	 */
	private static final String packageGraphlab_A = "package://odps_xlib_graphlab_a";
	private static final String packageGraphlab_B = "package://odps_xlib_graphlab_b";
	private static final String packageGraphlab_C = "package://odps_xlib_graphlab_c";
	
	/**
	 * Every constant from here through graph_laplacian uses the first root.
	 */
	public static final String uriGraphLabSvd = packageGraphlab_A + "/svd";
	public static final String uriGraphLabAls = packageGraphlab_A + "/als";
	public static final String uriGraphLabSparseAls = packageGraphlab_A + "/sparse_als";
	public static final String uriGraphLabSvdpp = packageGraphlab_A + "/svdpp";
	
	public static final String uriGraphLabCgsLda = packageGraphlab_A + "/cgs_lda";
	public static final String uriGraphLabPagerank = packageGraphlab_A + "/pagerank";
	public static final String uriGraphLabConnectedComponent = packageGraphlab_A + "/connected_component";
	public static final String uriGraphLabKcore = packageGraphlab_A + "/kcore";
	public static final String uriGraphLabKmeans = packageGraphlab_A + "/kmeans";
	public static final String uriGraphLabGraphLaplacianForSc = packageGraphlab_A + "/graph_laplacian_for_sc";
	public static final String uriGraphLabGraphLaplacian = packageGraphlab_A + "/graph_laplacian";
	
	/**
	 * From here to the end, every constant uses the second root instead of the first.
	 */
	public static final String uriGraphLabWals = packageGraphlab_B + "/wals";
	public static final String uriGraphLabSgd = packageGraphlab_B + "/sgd";
	public static final String uriGraphLabBiassgd = packageGraphlab_B + "/biassgd";
	public static final String uriGraphLabNmf = packageGraphlab_B + "/nmf";
	
	public static final String uriGraphLabSimpleColoring = packageGraphlab_B + "/simple_coloring";
	public static final String uriGraphLabUndirectedTriangleCount = packageGraphlab_B + "/undirected_triangle_count";
	public static final String uriGraphLabDirectedTriangleCount = packageGraphlab_B + "/directed_triangle_count";
	public static final String uriGraphLabApproximateDiameter = packageGraphlab_B + "/approximate_diameter";
}
