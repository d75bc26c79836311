/*
 * Holds shared fixed settings for the program: default job and algorithm choices, volume file
 * names, thread, batch and queue sizes for build and seek, category-mode defaults, k-means tuning
 * values and ODPS setting keys. The class has no state or behavior. The int, long, float, double,
 * boolean and String constants are compile-time constants, so javac inlines them into each user,
 * and changing one requires recompiling those users.
 */
package com.alibaba.proxima2.ce.common;

/**
 * <pre>
 * Constants
 *
 * </pre>
 */
public class Constants {
    public static final String PIPELINE_CONTEXT = "pipelineContext";
    public static final int TOPK = 200;
    public static final boolean CLEAN_BUILD_VOLUME = true;
    public static final String DISTANCE_METHOD = "squared_euclidean";
    public static final String JOB_MODEL = "train:build:seek";
    /**
     * Matches AlgoModelEnum.HNSW's short name, so AlgoModelEnum.get on this value returns HNSW.
     */
    public static final String DEFAULT_ALGO_MODEL = "hnsw";
    public static final String SHARDING_MODE_HASH = "hash";
    public static final String SHARDING_MODE_CLUSTER = "cluster";
    public static final String CLUSTER_CENTER_MATRIX_INDEX_VOLUME_FILE_NAME = "center_matrix.index";
    public static final String CLUSTER_CENTER_MAP_VOLUME_FILE_NAME = "center_matrix.map";
    /**
     * String separator constant; it is a plain "~" character, not a regular expression pattern.
     */
    public static final String VECTOR_SEPARATOR = "~";
    public static final long ODPS_MEM_LIMIT = 10240L;
    public static final int SDK_RESULT_SUCCESS = 0;

    /**
     * Thread counts and batch, queue and serialization limits for the build and seek stages.
     */
    public static final int BUILD_THREAD_COUNT = 15;
    public static final int SEEK_JOB_QUERY_BATCH_SIZE = 32;
    public static final long SEEK_JOB_BATCH_SEARCH_LOG_PRINT = 312;
    public static final int SEEK_JOB_THREAD_NUM = 10;
    public static final int SEEK_JOB_RESULT_QUEUE_SIZE = 20000;
    public static final int SEEK_RESULT_SERIALIZE_MAX_COUNT = 10000;
    public static final long LOGGER_PRINT_SPACE = 10000L;

    public static final String CHECK_SIGN_RESOURCE_NAME = "PROXIMA_CE_CHECK_SIGN";

    public static final String BLANK_SPACE = "blank";
    public static final String DOC_COUNT_LABEL = "doccountlabel";
    /**
     * The default is kept as a String, like KMEANS_CLUSTER_NUMBER, so a caller must parse it
     * before using it as a number.
     */
    public static final String DEFAULT_CATEGORY_THRESHOLD = "1000000";
    /**
     * 类目任务多线程处理
     */
    public static final int CATEGORY_THREAD_NUM = 10;
    /**
     * These two are boxed Long objects, not compile-time constants, so they are not inlined. The
     * values 0 and 1 keep the two tags distinct.
     */
    public static final Long TYPE_DOC = 0L;
    public static final Long TYPE_QUERY = 1L;
    public static final int RECALL_VECTOR_COUNT = 2000;

    // kmeans config
    public static final float KMEANS_SAMPLE_RATIO = (float) 0.05;
    public static final int KMEANS_ITER_NUM = 30;
    public static final double KMEANS_CONVERGED_VALUE = 0.05;
    public static final int KMEANS_SAMPLE_BOUND = 1000000000;
    public static final String KMEANS_CLUSTER_NUMBER = "1000";
    public static final int KMEANS_WORKER_SPLIT_SIZE = 6;
    // kmc2 参数
    public static final int KMEANS_KMC2_CHAIN_NUM = 20;
    public static final String KMEANS_INIT_CENTER_KMC2 = "kmc2";
    public static final int MAX_KMEANS_KMC2_SAMPLE_COUNT = 20000000;
    /**
     * Two worker caps sit side by side here, 3000 and the smaller 1000.
     */
    public static final int KMEANS_MAX_WORKER_NUM = 3000;
    public static final int KMEANS_MAX_WORKER_NUM_IF_NOT_CONFIG = 1000;

    public static final String ODPS_REDUCER_CPU_LIMIT = "800";

    /**
     * Key names used for ODPS task settings, not the setting values themselves.
     */
    public static final String ODPS_OWNER_ID_KEY = "ownerId";

    public static final String ODPS_TUNNEL_ENDPOINT_KEY = "tunnelEndpoint";

    public static final String ODPS_TASK_PRIORITY_KEY = "taskPriority";
    public static final String ODPS_SQL_TASK_NAME = "proxima_ce_inner_sql";
}
