/*
 * Turns a string map of PLDA topic-model options into a three-statement script. The first
 * statement converts a key-value input table to a sparse matrix, the second runs PLDA on that
 * matrix, and the third drops the matrix. The constructor picks a temporary matrix name, and all
 * three statements share it. parse() must run before generate(): it validates the options,
 * serializes them into two ordered argument maps (one per call) and rejects leftover keys.
 * generate() then wraps each map's rendered parameters in its call text.
 */
package com.aliyun.odps.xlibclient.algo;

import com.aliyun.odps.xlibclient.exception.AlgoParamErrorException;
import com.aliyun.odps.xlibclient.tools.ParamHandler;
import com.aliyun.odps.xlibclient.tools.PythonParamGenerator;
import com.aliyun.odps.xlibclient.tools.PythonSerializer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PLDA {

	/**
	 * Input keys for the conversion step. The delimiters are read as itemDelimiter and kvDelimiter
	 * but passed to the conversion call as colDelimiter and valDelimiter.
	 */
	private static final String KEY_kvInputTableName = "inputTableName";
	private static final String KEY_kvInputTablePartitions = "inputTablePartitions";
	private static final String KEY_kvSelectedColNames = "selectedColNames";
	private static final String KEY_kvColDelimiter = "itemDelimiter";
	private static final String KEY_kvValDelimiter = "kvDelimiter";
	
	/**
	 * Legal item delimiters are ":" (the default), a space and ",". parse() rejects any other
	 * value.
	 */
	private static final String kvColDelimiter_default = ":";
	private static final String kvColDelimiter_0 = " ";
	private static final String kvColDelimiter_1 = ",";
	
	/**
	 * Legal key-value delimiters; the default is a space. A space is also a legal item delimiter,
	 * so setting itemDelimiter to " " while leaving kvDelimiter unset fails the equality check in
	 * parse().
	 */
	private static final String kvValDelimiter_default = " ";
	private static final String kvValDelimiter_0 = ":";
	private static final String kvValDelimiter_1 = ",";
	
    private static final String   KEY_topicNum    = "topicNum";
    private static final String   KEY_topicWordTableName  = "topicWordTableName";
    
    private static final String   KEY_alpha   = "alpha";
    private static final String   KEY_beta    = "beta";
    private static final String   KEY_pwzTableName    = "pwzTableName";
    private static final String   KEY_pzwTableName    = "pzwTableName";
    private static final String   KEY_pdzTableName    = "pdzTableName";
    private static final String   KEY_pzdTableName    = "pzdTableName";
    private static final String   KEY_pzTableName   = "pzTableName";
    private static final String   KEY_burnInIterations   = "burnInIterations";
    private static final String   KEY_totalIterations = "totalIterations";
    
    /**
     * Argument names for the conversion call. matTableName names its output, which the PLDA call
     * receives as inputMatrixName.
     */
    private static final String   PYTHON_KEY_kvMatTableName   = "kvMatTableName";
    private static final String   PYTHON_KEY_matTableName   = "matTableName";
    private static final String   PYTHON_KEY_kvMatColsName   = "kvMatColsName";
    private static final String   PYTHON_KEY_kvMatPartitions   = "kvMatPartitions";
    private static final String   PYTHON_KEY_colDelimiter   = "colDelimiter";
    private static final String   PYTHON_KEY_valDelimiter   = "valDelimiter";
    
    private static final String   PYTHON_KEY_inputMatrixName   = "inputMatrixName";
    private static final String   PYTHON_KEY_topicNum   = "topicNum";
    private static final String   PYTHON_KEY_topicWordTableName = "topicWordTableName";
    private static final String   PYTHON_KEY_alpha   = "alpha";
    private static final String   PYTHON_KEY_beta    = "beta";
    private static final String   PYTHON_KEY_pwzTableName    = "pwzTableName";
    private static final String   PYTHON_KEY_pzwTableName    = "pzwTableName";
    private static final String   PYTHON_KEY_pdzTableName    = "pdzTableName";
    private static final String   PYTHON_KEY_pzdTableName    = "pzdTableName";
    private static final String   PYTHON_KEY_pzTableName  = "pzTableName";
    private static final String   PYTHON_KEY_burnInIterations = "burnInIterations";
    private static final String   PYTHON_KEY_totalIterations  = "totalIterations";

    
    /**
     * Set once per instance in the constructor. It is the conversion output, the PLDA input and
     * the table dropped last, so all three generated statements agree on it.
     */
    private String ldaInputMatrixName;
    
    private String inputTableName;
    private List<String>      inputTablePartitions;
    private List<String> selectedColNames;
    private String colDelimiter;
    private String valDelimiter;
    
    private Integer topicNum;
    private String topicWordTableName;
    private Double alpha;
    private Double beta;
    private String pwzTableName;
    private String pzwTableName;
    private String pdzTableName;
    private String  pzdTableName;
    private String pzTableName;
    private Integer burnInIterations;
    private Integer totalIterations;
    private Map<String, String> algoParams;
    /**
     * LinkedHashMap keeps insertion order, so each call's arguments come out in the order parse()
     * adds them.
     */
    private Map<String, String> pythonParamKV2SparseMatrix = new LinkedHashMap<>();
    private Map<String, String> pythonParamPLDA = new LinkedHashMap<>();

    public PLDA(Map<String, String> algoParams) {
        this.algoParams = algoParams;
        // Hyphens become underscores and the text is lowercased. For example, UUID "AB12-CD34"
        // would give the prefix "xlab_temp_ab12_cd34_".
        String tempPrefix = "xlab_temp_" + UUID.randomUUID().toString().replaceAll("-", "_").toLowerCase() + "_";
        ldaInputMatrixName = tempPrefix + "lda_input_matrix";
    }
    	
    /**
     * Reads every supported key, applies delimiter defaults and checks, then fills both argument
     * maps. Optional values are added only when non-null.
     */
    public void parse() throws AlgoParamErrorException {
    	Map<String, String> tmpAlgoParams = new LinkedHashMap<String, String>();
    	
    	inputTableName = ParamHandler.handleString(algoParams, KEY_kvInputTableName, tmpAlgoParams, false);
    	inputTablePartitions = ParamHandler.handleList(algoParams, KEY_kvInputTablePartitions, tmpAlgoParams, true);
    	selectedColNames = ParamHandler.handleList(algoParams, KEY_kvSelectedColNames, tmpAlgoParams, true);
    	colDelimiter = ParamHandler.handleStringNoTrim(algoParams, KEY_kvColDelimiter, tmpAlgoParams, true);
    	valDelimiter = ParamHandler.handleStringNoTrim(algoParams, KEY_kvValDelimiter, tmpAlgoParams, true);
    	
    	topicNum = ParamHandler.handleInteger(algoParams, KEY_topicNum, tmpAlgoParams, false);
    	topicWordTableName = ParamHandler.handleString(algoParams, KEY_topicWordTableName, tmpAlgoParams, false);
    	alpha = ParamHandler.handleDouble(algoParams, KEY_alpha, tmpAlgoParams, true);
    	beta = ParamHandler.handleDouble(algoParams, KEY_beta, tmpAlgoParams, true);
    	pwzTableName = ParamHandler.handleString(algoParams, KEY_pwzTableName, tmpAlgoParams, true);
    	pzwTableName = ParamHandler.handleString(algoParams, KEY_pzwTableName, tmpAlgoParams, true);
    	pdzTableName = ParamHandler.handleString(algoParams, KEY_pdzTableName, tmpAlgoParams, true);
    	pzdTableName = ParamHandler.handleString(algoParams, KEY_pzdTableName, tmpAlgoParams, true);
    	pzTableName = ParamHandler.handleString(algoParams, KEY_pzTableName, tmpAlgoParams, true);
    	burnInIterations = ParamHandler.handleInteger(algoParams, KEY_burnInIterations, tmpAlgoParams, true);
    	totalIterations = ParamHandler.handleInteger(algoParams, KEY_totalIterations, tmpAlgoParams, true);
    	
    	// Cleared so that calling parse() again on this instance starts from an empty conversion
    	// argument map.
    	pythonParamKV2SparseMatrix.clear();

    	// A null or empty table name aborts before any conversion argument is recorded.
    	if (inputTableName == null || inputTableName.isEmpty())
    		throw new AlgoParamErrorException("inputTableName is an empty string.");
    	
    	pythonParamKV2SparseMatrix.put(PYTHON_KEY_kvMatTableName, PythonSerializer.serializeString(inputTableName));
    	
    	// Sends the conversion output into the per-instance temporary matrix.
    	pythonParamKV2SparseMatrix.put(PYTHON_KEY_matTableName, PythonSerializer.serializeString(ldaInputMatrixName));
    	
    	// The partition and column lists are passed only when they were supplied.
    	if (inputTablePartitions != null)
			pythonParamKV2SparseMatrix.put(PYTHON_KEY_kvMatPartitions, PythonSerializer.serializeList(inputTablePartitions));
    	if (selectedColNames != null)
			pythonParamKV2SparseMatrix.put(PYTHON_KEY_kvMatColsName, PythonSerializer.serializeList(selectedColNames));

		// Defaults are filled in before validation, so omitted delimiters pass the checks. With
		// neither key given, item ":" and key-value " " are both legal and differ.
		if (colDelimiter == null) {
			colDelimiter = kvColDelimiter_default;
		}
		if (valDelimiter == null) {
			valDelimiter = kvValDelimiter_default;
		}
		if (!colDelimiter.equals(kvColDelimiter_default) && !colDelimiter.equals(kvColDelimiter_0)
				&& !colDelimiter.equals(kvColDelimiter_1))
			throw new AlgoParamErrorException("itemDelimiter is an illegal value. itemDelimiter:" + colDelimiter);
		if (!valDelimiter.equals(kvValDelimiter_0) && !valDelimiter.equals(kvValDelimiter_1)
				&& !valDelimiter.equals(kvValDelimiter_default))
			throw new AlgoParamErrorException("kvDelimiter is an illegal value. kvDelimiter:" + valDelimiter);
		// The two delimiters must differ. For example, itemDelimiter "," with kvDelimiter "," is
		// rejected.
		if (colDelimiter.equals(valDelimiter))
			throw new AlgoParamErrorException("itemDelimiter and kvDelimiter are equal. itemDelimiter:" + colDelimiter + ", "
					+ KEY_kvValDelimiter + ":" + valDelimiter + ".");

		if (colDelimiter != null) {
			// A space item delimiter is written as a literal quoted single space instead of going
			// through serializeString.
			if (colDelimiter.equals(kvColDelimiter_0))
				pythonParamKV2SparseMatrix.put(PYTHON_KEY_colDelimiter, "\" \"");
			else
				pythonParamKV2SparseMatrix.put(PYTHON_KEY_colDelimiter, PythonSerializer.serializeString(colDelimiter));
		}
		if (valDelimiter != null) {
			// Likewise, a space key-value delimiter is written as a literal quoted single space.
			if (valDelimiter.equals(kvValDelimiter_default))
				pythonParamKV2SparseMatrix.put(PYTHON_KEY_valDelimiter, "\" \"");
			else
				pythonParamKV2SparseMatrix.put(PYTHON_KEY_valDelimiter, PythonSerializer.serializeString(valDelimiter));
		}
		
		// The PLDA call always gets the temporary matrix, topicNum and topicWordTableName. alpha,
		// beta, the probability table names and the iteration counts are added only when given.
		pythonParamPLDA.clear();
		pythonParamPLDA.put(PYTHON_KEY_inputMatrixName, PythonSerializer.serializeString(ldaInputMatrixName));
		pythonParamPLDA.put(PYTHON_KEY_topicNum, PythonSerializer.serializeInt(topicNum));
		pythonParamPLDA.put(PYTHON_KEY_topicWordTableName, PythonSerializer.serializeString(topicWordTableName));
		if (alpha != null) {
			pythonParamPLDA.put(PYTHON_KEY_alpha, PythonSerializer.serializeDouble(alpha));
		}
		if (beta != null) {
			pythonParamPLDA.put(PYTHON_KEY_beta, PythonSerializer.serializeDouble(beta));
		}
		if (pwzTableName != null){
			pythonParamPLDA.put(PYTHON_KEY_pwzTableName, PythonSerializer.serializeString(pwzTableName));
		}
		if (pzwTableName != null){
			pythonParamPLDA.put(PYTHON_KEY_pzwTableName, PythonSerializer.serializeString(pzwTableName));
		}
		if (pdzTableName != null){
			pythonParamPLDA.put(PYTHON_KEY_pdzTableName, PythonSerializer.serializeString(pdzTableName));
		}
		if (pzdTableName != null){
			pythonParamPLDA.put(PYTHON_KEY_pzdTableName, PythonSerializer.serializeString(pzdTableName));
		}
		if (pzTableName != null){
			pythonParamPLDA.put(PYTHON_KEY_pzTableName, PythonSerializer.serializeString(pzTableName));
		}
		if (burnInIterations != null) {
			pythonParamPLDA.put(PYTHON_KEY_burnInIterations, PythonSerializer.serializeInt(burnInIterations));
		}
		if (totalIterations != null) {
			pythonParamPLDA.put(PYTHON_KEY_totalIterations, PythonSerializer.serializeInt(totalIterations));
		}

		// Any key still in algoParams at this point is reported as unknown. The check comes after
		// both maps are built, so they stay filled when it throws.
		if (!algoParams.isEmpty()) {
			throw new AlgoParamErrorException("unknown key found " + algoParams.keySet().toString());
		}
    }

    /**
     * Emits three newline-terminated statements in a fixed order. PLDA reads the matrix the
     * conversion writes, and the drop must come last. Without a prior parse() both maps are empty.
     */
    public String generate() throws AlgoParamErrorException {
    	String ret = "";
 	   	ret += genIndexedKV2SparseMatrix(PythonParamGenerator.generate(pythonParamKV2SparseMatrix)) + "\n";
	    ret += genPLDA(PythonParamGenerator.generate(pythonParamPLDA)) + "\n";
	    ret += genDeleteTempTablePy(PythonSerializer.serializeString(ldaInputMatrixName)) + "\n";
	    return ret;

    }
    
    /**
     * Wraps an already rendered parameter string without escaping it.
     */
    public static String genIndexedKV2SparseMatrix(String parametersString)
	{
		return "DataConvert.indexedKVToSparseMatrix(" + parametersString + ")";
	}

	public static String genPLDA(String parametersString) {
		return "NLP.PLDA.calcMatrix(" + parametersString + ")";
	}

	/**
	 * Expects an already serialized table name; generate() passes serializeString output.
	 */
	public static String genDeleteTempTablePy(String ldaTableName)
	{
		return "Table.drop(" + ldaTableName + ")";
	}
}
