package com.aliyun.odps.xlib.common.taskexecutor;

public class XLibExecutableJobUri {
	// 脚本
	private static final String packageMPI_Release = "package://odps_xlib_mpi_matrix";
	private static final String packageMR_Release = "package://odps_xlib_mr_matrix";

	private static final String packageMR_Count = "package://odps_xlib_mr_count";
	/**
	 * MRD and MPID each have A, B and C packages, and a URI moves to another package only by
	 * changing the prefix it is built on.
	 */
	private static final String packageMRD_A = "package://odps_xlib_mrd_a";
	private static final String packageMRD_B = "package://odps_xlib_mrd_b";
	private static final String packageMRD_C = "package://odps_xlib_mrd_c";

	private static final String packageMPID_A = "package://odps_xlib_mpid_a";
	private static final String packageMPID_B = "package://odps_xlib_mpid_b";
	private static final String packageMPID_C = "package://odps_xlib_mpid_c";

	/**
	 * Used only by uriMPI_JOB_PACKAGE_DEBUG and by the matrix-add and package-test URIs at the end
	 * of the class.
	 */
	private static final String packageMPI_Debug = "package://odps_xlib_dbg_mpi";
	private static final String packageMR_Debug = "package://odps_xlib_dbg_mr";

	// 1. 发布版本
	// MR
	public static final String uriAppendTable = packageMR_Release + "/append_table";
	public static final String uriSVD4Table = packageMR_Release + "/svd_task_worker";
	// MR+MPI
	public static final String uriImportSparseMatrix = packageMPI_Release + "/" + "mpimatrixexe";
	public static final String uriAssociationRulesDataConvert = packageMPI_Release + "/" + "mpimatrixexe";
	/**
	 * Built on the MRD A prefix rather than a release prefix.
	 */
	public static final String uriAssociationRules = packageMRD_A + "/" + "mr_ar";
	// MPI
	public static final String uriMPI_SVD = packageMPI_Release + "/" + "mpimatrixexe";
	public static final String uriMPIStat = packageMPI_Release + "/" + "mpimatrixexe";
	public static final String urlLogistic = packageMPI_Release + "/" + "mpimatrixexe";
	// 新rm函数
	public static final String uriKvmMatrixIo = packageMR_Release + "/kvmatrix_io_exe"; 				// MR
	public static final String uriXTableWrite = packageMR_Release + "/xtable_write";    				// MR
    /**
     * uriKmeans and uriSortRankGroup are separate binaries in the same MPI release package as
     * mpimatrixexe.
     */
    public static final String uriKmeans = packageMPI_Release + "/" + "mpikmeansexe";  					// MPI
	public static final String uriCanopy = packageMRD_A + "/" + "mr_canopy"; 							// MR
    /**
     * uriTableCmpPackageBin resolves to this same string.
     */
    public static final String uriSortRankGroup = packageMPI_Release + "/" + "mpisortrankgroupexe";  	// MPI

	public static final String uriRMSparseMatrixTransform = packageMPI_Release + "/" + "mpimatrixexe";  // MPI

	public static final String uriAppendMul = packageMR_Release + "/append_mul_table";

	public static final String uriExtractKV = packageMR_Release + "/extract_kv";
	public static final String uriColJoin = packageMR_Release + "/col_join";

	// mr
	public static final String uriRandomForest = packageMR_Release + "/mr_decision_tree"; //MR
    /**
     * The matrix_to_table name recurs as uriMatrixToTableForJxy under a debug prefix.
     */
    public static final String uriMatrixToTable = packageMR_Release + "/matrix_to_table"; //MR

    //统计相关函数
	public static final String uriRankingList =  packageMR_Release + "/mr_stat"; //MR
	public static final String uriRankingList_Production =  packageMRD_A + "/rank_mr_stat"; 								//MRD
	public static final String uriRankingList_Production_normal =  packageMRD_A + "/rank_mr_stat_normal"; 								//MRD

    public static final String uriAppendID = packageMR_Release + "/append_id"; //MR


    //数据类型转化函数
    public static final String uriToSparse = packageMRD_B + "/to_sparse";		// MRD
    public static final String uriFromSparse = packageMRD_B + "/from_sparse"; // MRD
    public static final String uriTableInverseDense = packageMRD_B + "/table_inverse_dense"; // MRD


    // 数据，指标生成、补全
    public static final String uriDataPartition = packageMR_Release + "/mr_stat"; //MR

    //分类相关函数
    public static final String c50train = packageMRD_B + "/c50_train"; //MRD
    /**
     * Training and prediction are distinct binaries in the same MRD B package.
     */
    public static final String c50predict = packageMRD_B + "/c50_predict"; //MRD

    // 统计相关函数 public
    public static final String uriCrossTabulation = packageMRD_B + "/cross_stat";

    // matrix calc
    public static final String uriMPIMatrixCalc = packageMPID_B + "/mpi_matrix_calc"; //MPID

    // matrix calc
    public static final String uriMRMul = packageMRD_B + "/mul_exe"; // MR
    /**
     * Each matrix operation has its own binary in MRD B, while uriMPIMatrixCalc is in MPID B.
     */
    public static final String uriMRNorm = packageMRD_B + "/norm_exe"; // MR
    public static final String uriMRDot = packageMRD_B + "/dot_exe"; // MR
    public static final String uriMRTrace = packageMRD_B + "/trace_exe"; // MR
    public static final String uriMRAxAddBy = packageMRD_B + "/ax_add_by_exe"; // MR

    public static final String uriMRLRPredict = packageMRD_B + "/lr_predict_exe"; // MR

    // dmc project
    public static final String uriMPILR4CTR = packageMPID_C + "/mpilrexe"; //MPID
    /**
     * Together with uriMPILR4CTR, one of the only two URIs on the MPID C prefix.
     */
    public static final String uriMRCalMem4CTR = packageMPID_C + "/calmemexe"; //MPID


	// screc project
	public static final String uriMPISCRec = packageMPID_B + "/mpiscrecexe"; //MPI

    // data generator
    public static final String uriDataGenerator = packageMRD_B + "/random_generator";

    // matrix transform
    public static final String uriMRTransform = packageMRD_B + "/transform_exe";

    // pca
    public static final String uriMRPCAScoring = packageMRD_B + "/pca_score_exe";

    // internal table_compare procedure , the only function of using this package uri is using it's mpisortrankgroupexe binary file.
    public static final String uriTableCmpPackageBin = packageMPI_Release + "/" + "mpisortrankgroupexe";

    //拿NULL改
    public static final String uriCFPredict = packageMRD_A + "/criterion_mr";
    //拿NULL改
    public static final String uriPrecision = packageMRD_B + "/precision_mr";


    // EM DEBUG
	public static final String uriCFPredict1 = packageMRD_A + "/cf_predict_mr"; // MRD

    /**
     * uripgbrt, urigbdt and uriPLDA are the only URIs on the MPID A prefix.
     */
    public static final String uripgbrt = packageMPID_A + "/mpipgbrtexe"; //MPI
    public static final String urigbdt = packageMPID_A + "/mpigbdtexe"; //MPI

    public static final String uriMat2KV = packageMRD_B + "/kv_matrix_mr";
    /**
     * The only public constant that is a bare package URI with no binary name after it.
     */
    public static final String packageReserve = "package://odps_xlib_reserve";


    // BigData2Vec GBDT RankSVD
	public static final String uriEtrecPrepare = packageMRD_A + "/etrec_prepare_mr"; //MRD
	/**
	 * Both etrec binaries are in MRD A. Of the ones below, the MinHash and SVM prediction binaries
	 * use MRD B, and SVM training uses MPID B.
	 */
	public static final String uriEtrec = packageMRD_A + "/mr_etrec"; //MRD
	public static final String uriMinwiseHash = packageMRD_B + "/mr_minwise_hash"; //MRD
	public static final String uriLinearSVMTrainTable = packageMPID_B + "/mpi_svm_table_exe"; //MPID
	public static final String uriLinearSVMTrainSparse = packageMPID_B + "/mpi_svm_sparse_exe"; //MPID
	public static final String uriLinearSVMPredict = packageMRD_B + "/svm_predict_mr"; //MRD
	public static final String uriKernelSVMTrain = packageMPID_B + "/mpi_kernelsvmtrain_exe"; //MPID
	public static final String uriKernelSVMPredict = packageMRD_B + "/kernelsvm_predict_exe"; //MRD
	public static final String uriKernelSVMPredictSparse = packageMRD_B + "/kernelsvm_predict_sparse_exe"; //MRD

	// Regression
	public static final String uriLinearSVRTrainTable = packageMPID_B + "/mpi_svr_table_exe"; //MPID
	/**
	 * As with SVM, training binaries are in MPID B and the predictor is in MRD B.
	 */
	public static final String uriLinearSVRTrainSparse = packageMPID_B + "/mpi_svr_sparse_exe"; //MPID
	public static final String uriLinearSVRPredict = packageMRD_B + "/svr_predict_mr"; //MRD

	// Discriminant
	public static final String uriDiscriminantPredict = packageMRD_B + "/discriminant_predict_mr"; //MRD

	// NLP
	public static final String uriWord2VecTrain = packageMPID_B + "/word2vec_xlib_mpi"; //MPID
	/**
	 * Word2vec training is in MPID B, while prediction and every text-processing binary from here
	 * to uriChiSquare are in MRD B.
	 */
	public static final String uriWord2VecPredict = packageMRD_B + "/word2vec_mr"; //MRD
    public static final String uriAliwsPredict = packageMRD_B + "/aliws_predict_mr"; //MRD
    public static final String uriWordCount = packageMRD_B + "/nlp_word_count_mr"; // MRD
    public static final String uriTFIDF = packageMRD_B + "/nlp_tf_idf_mr"; // MRD
    public static final String uriSplitTriple = packageMRD_B + "/nlp_split_words_triple_mr"; // MRD
    public static final String uriSplitMultiRows = packageMRD_B + "/nlp_split_words_multirows_mr"; // MRD
    public static final String uriNormalizer = packageMRD_B + "/nlp_normalizer_mr"; // MRD
    public static final String uriInfoGain = packageMRD_B + "/nlp_info_gain_mr"; // MRD
    public static final String uriChiSquare = packageMRD_B + "/nlp_chi_square_mr"; // MRD

    // GRE
    public static final String uriStatByRow = packageMRD_B + "/stat_by_row_mr"; // MRD

    //// Secondary Development Functions
    public static final String uriPivot = packageMRD_B + "/xlab_pivot_exe"; // MRD
    public static final String uriUnPivot = packageMRD_B + "/xlab_pivot_exe";
	/**
	 * The EM cluster binary is in MPID B, while its neighbours are in MRD B.
	 */
	public static final String uriEMCluster = packageMPID_B  + "/xlib_mpi_em_cluster"; // MPID
    public static final String uriReSort = packageMRD_B + "/xlab_resort_exe"; // MRD
	public static final String uriNaiveBayes = packageMRD_B + "/xlab_naivebayes_exe"; // MRD
	// Feature selection (two versions) and online-prediction export; the binaries' names are not in the repo.
	public static final String uriFeatureSelection = packageMRD_B + "/xlab_feature_selection_exe"; // MRD
	public static final String uriFeatureSelection1 = packageMRD_B + "/xlab_feature_selection1_exe"; // MRD
	public static final String uriOLPrediction = packageMRD_B + "/xlab_olprediction_exe"; // MRD

    //// Topic Functions
    public static final String uriPLDA = packageMPID_A + "/lda"; // MPID

    //// TensorMatrix Functions
    public static final String uriDintrucker = packageMRD_A + "/dintucker_predict";
    /**
     * uriDintruckerTrain and uriDintruckerInitU name the same dintucker_train binary.
     * uriDintrucker points at a predictor in MRD A, while uriDintruckerPredict uses
     * dintucker_predict_2 in MPID B.
     */
    public static final String uriDintruckerTrain = packageMPID_B + "/dintucker_train";
    public static final String uriDintruckerInitU = packageMPID_B + "/dintucker_train";
    public static final String uriDintruckerPartition = packageMPID_B + "/dintucker_partition";
    public static final String uriDintruckerPredict = packageMPID_B + "/dintucker_predict_2";
    public static final String uriTensorMakeModel = packageMPID_B + "/tensor_make_model";

    //// GraphLab Functions
    public static final String uriPageRankMPI = packageMPID_B + "/directed_graph_pagerank_openmp_exe";
    /**
     * The graph binaries here are in MPID B, while uriCCWithBFSMR and uriCountSelfLoopsMR below
     * use MRD B.
     */
    public static final String uriCCMPI = packageMPID_B + "/xlab_undirected_graph_connected_components_exe";
    public static final String uriWCCMPI = packageMPID_B + "/xlab_directed_graph_weakly_cc_exe";

    public static final String uriCCWithBFSMR = packageMRD_B + "/undirected_graph_calc_connected_components_with_bfs_exe";
    public static final String uriCountSelfLoopsMR = packageMRD_B + "/graph_count_self_loops_exe";

    //// GigaTensor
    public static final String uriTupleTrans = packageMPID_B + "/giga_tensor_trans";
    /**
     * Tuple transform, training and prediction are three binaries in MPID B.
     */
    public static final String uriGigaTensorTrain = packageMPID_B + "/giga_tensor_train";
    public static final String uriGigaTensorPredict = packageMPID_B + "/giga_tensor_predict";

    // debug packages
    private static final String packageMPI_Debug_LY = "package://odps_xlib_dbg_mpi_ly";
    /**
     * Extra debug prefixes; no release URI is built on them.
     */
    private static final String packageMR_Debug_LS = "package://odps_xlib_dbg_mr_ls";

    private static final String packageMPI_Debug_WSM = "package://odps_xlib_dbg_mpi_wsm";

    private static final String packageMR_Debug_WSM = "package://odps_xlib_dbg_mr_wsm";

    private static final String packageMR_Debug_DB = "package://odps_xlib_dbg_db";
    private static final String packageMPI_Debug_DB = "package://odps_xlib_dbg_mpi_db";

    private static final String packageMR_Debug_JXY = "package://odps_xlib_dbg_mr_jxy";

    private static final String packageMR_Debug_CN = "package://odps_xlib_dbg_mr_cn";

    private static final String packageMR_Debug_LY = "package://odps_xlib_dbg_mr_ly";

	public static final String uriMPI_JOB_PACKAGE_DEBUG = packageMPI_Debug + "/" + "mpidebugexe";

    // int64 matrix addition
    public static final String uriOpAxBy = packageMR_Debug + "/matrix_add"; //MR                //MATAdapter AxBy >= MATAdapter2Table

    // for package test
    public static final String uriMulAB = packageMR_Debug + "/ab_task_worker";
    /**
     * Package-test binaries on the base MR debug prefix, like uriOpAxBy above.
     */
    public static final String uriMulATA = packageMR_Debug + "/ata_task_worker";
    public static final String uriNormEntryWise = packageMR_Debug + "/matrix_norm_worker";
    public static final String uriValidateAppendTable = packageMR_Debug + "/validate_append_table";

    /**
     * Same binary name as uriRandomForest, but taken from a debug package.
     */
    public static final String uriRandomForest_WSM = packageMR_Debug_WSM + "/mr_decision_tree"; //MR
    public static final String uriTestSortRank = packageMR_Debug_WSM + "/test_sort_rank"; //MR
    /**
     * These two name binaries in the MPI debug package with the WSM suffix, while the two above
     * are in its MR counterpart.
     */
    public static final String uriTestC45 = packageMPI_Debug_WSM + "/mpidecisiontreeexe";
    public static final String uriTestGraphLabOutMul = packageMPI_Debug_WSM + "/mpicriterionexe";


    /**
     * The mr_decision_tree and matrix_to_table names match uriRandomForest and uriMatrixToTable
     * but come from a debug package.
     */
    public static final String uriRandomForestForJxy = packageMR_Debug_JXY + "/mr_decision_tree";
    public static final String uriMatrixToTableForJxy = packageMR_Debug_JXY + "/matrix_to_table";
    public static final String uriTableToMatrixForJxy = packageMR_Debug_JXY + "/table_to_matrix";
    // Professional
    public static final String uriDenseInverseMatrixForJxy = packageMR_Debug_JXY + "/dense_inverse_sparse";

    /**
     * Same binary names as uriPivot, uriUnPivot, uriReSort and uriNaiveBayes, but in an MR debug
     * package instead of MRD B; uriPivot4LS and uriUnPivot4LS share one binary.
     */
    public static final String uriPivot4LS = packageMR_Debug_LS + "/xlab_pivot_exe"; // MRD
    public static final String uriUnPivot4LS = packageMR_Debug_LS + "/xlab_pivot_exe";
    public static final String uriReSort4LS = packageMR_Debug_LS + "/xlab_resort_exe"; // MRD
    public static final String uriNaiveBayes4LS = packageMR_Debug_LS + "/xlab_naivebayes_exe"; // MRD

}
