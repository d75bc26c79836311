/*
 * Builds the script for a DataProc.normalize call and, when keepOriginal is set, extends it so the
 * untouched input columns survive beside the normalized ones. parse reads the keys into fields and
 * into pythonParamMap, which holds the argument text of the normalize call. generate renders that
 * call and, for keepOriginal, adds lines that gather column names, join a temporary result with
 * the input through AppendColumns, and drop the temporary table. parse must run first:
 * keepOriginal stays null until then, and generate unboxes it.
 */
package com.aliyun.odps.xlibclient.algo;

import com.aliyun.odps.xlibclient.exception.AlgoParamErrorException;
import com.aliyun.odps.xlibclient.tools.ParamHandler;
import com.aliyun.odps.xlibclient.tools.ParamParser;
import com.aliyun.odps.xlibclient.tools.PythonParamGenerator;
import com.aliyun.odps.xlibclient.tools.PythonSerializer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Normalize {
	private static String PREFIX = "DataProc.normalize(";
	private static String SUFFIX = ")";

	private static String KEY_INPUT = "inputTableName";
	private static String KEY_OUTPUT = "outputTableName";
	private static String KEY_INPUT_PARTS = "inputPartitions";
	private static String KEY_SELECTED_COLS	 = "selectedColNames";
	private static String KEY_OUTPUT_PART = "outputPartition";
	private static String KEY_KEEP_ORIGINAL = "keepOriginal";
	
	/**
	 * This is the caller's map. Once parse has run, any key still in it counts as unknown.
	 */
	private Map<String, String> algoParams;
	private Map<String, String> pythonParamMap = 
			new HashMap<String, String>();
	
	private String		inputTableName;
	private String		outputTableName;
	private List<String> inputPartitions; 
	private List<String> selectedColNames; 
	private String 		outputPartition;
	private Boolean		keepOriginal;
	/**
	 * Set only when keepOriginal is true. It names the table the normalize call writes to before
	 * its columns are joined into the real output.
	 */
	private String		tmpTableName;
	
	
	public Normalize(Map<String, String> algoParams) {
		this.algoParams = algoParams;
	}
	
	public void parse() throws AlgoParamErrorException {
		inputTableName = ParamHandler.handleString(algoParams, KEY_INPUT , pythonParamMap, false);
		inputPartitions = ParamHandler.handleList(algoParams, KEY_INPUT_PARTS , pythonParamMap, true);
		selectedColNames = ParamHandler.handleList(algoParams, KEY_SELECTED_COLS, pythonParamMap, true);
		keepOriginal = ParamHandler.handleBoolean(algoParams, KEY_KEEP_ORIGINAL, null, true);
		
		if (keepOriginal == null) {
			keepOriginal = false;
		}
		
		// An absent keepOriginal is treated as false. In that case the output table and partition
		// go straight into the normalize arguments. Otherwise they are kept only in fields for the
		// AppendColumns step, and the normalize call is pointed at a fresh quoted temporary table
		// name.
		if (!keepOriginal){
			outputTableName = ParamHandler.handleString(algoParams, KEY_OUTPUT, pythonParamMap, false);
			outputPartition = ParamHandler.handleString(algoParams, KEY_OUTPUT_PART, pythonParamMap, true);
		}else {
			outputTableName = ParamHandler.handleString(algoParams, KEY_OUTPUT, null, false);
			tmpTableName = getTempTableName();
			pythonParamMap.put(KEY_OUTPUT, "'" + tmpTableName + "'");
			outputPartition = ParamHandler.handleString(algoParams, KEY_OUTPUT_PART, null, true);
		}
		
		// Any key the handlers above left behind is rejected, so a misspelled key fails here
		// instead of being ignored.
		if (!algoParams.isEmpty()) {
			throw new AlgoParamErrorException("unknown key found " +
					algoParams.keySet().toString());
		}
	}
	
	public String generate() throws AlgoParamErrorException {
		String ret = PREFIX + PythonParamGenerator.generate(pythonParamMap) + SUFFIX;
		
		if (!keepOriginal) {
			return ret;
		}
		
		// The later steps iterate over selectedColNames, so keepOriginal without it is refused
		// before those lines are built.
		if (selectedColNames == null) {
			throw new AlgoParamErrorException(KEY_SELECTED_COLS + " is required when " +
					KEY_KEEP_ORIGINAL + " is true");
		}
		
		// The column-name lines define varCols, which the AppendColumns call refers to. The drop
		// comes last so the temporary table still exists while it is read.
		ret += "\n" + genGetTableColsPy();
		ret += "\n" + genAppendColumnsPy();
		
		ret += "\n" + genDropSqlPy();
		return ret;
	}
	
	private String genAppendedCols(){
		StringBuilder result = new StringBuilder();
		boolean flag = false;
		
		// Comma-joined with no spaces: [a, b] gives a,b.
		for(String name : selectedColNames){
			if (flag){
				result.append(",");
			} else {
				flag = true;
			}
			
			result.append(name);
		}
		return result.toString();
	}
	
	private String genSuffixedCols(){
		StringBuilder result = new StringBuilder();
		boolean flag = false;
		
		for(String name : selectedColNames){
			if (flag){
				result.append(",");
			} else {
				flag = true;
			}
			
			// Each selected column gets an _orig suffix: [a, b] gives a_orig,b_orig.
			result.append(name + "_orig");
		}
		return result.toString();
	}
	
	private String genInputPartitions(){
		StringBuilder result = new StringBuilder();
		boolean flag = false;
		
		for(String name : inputPartitions){
			if (flag){
				result.append(", ");
			} else {
				flag = true;
			}
			
			result.append(name);
		}
		return result.toString();
	}
	
	private String genAppendColumnsPy() throws AlgoParamErrorException{
		Map<String, String> appendColumnsParamMap = new HashMap<String, String>();
		// The temporary normalized table is listed first and the original input second, and the
		// selection text starts with a semicolon: [a, b] becomes ;a,b.
		appendColumnsParamMap.put("inputTableNames", tmpTableName + "," + inputTableName);
		appendColumnsParamMap.put("outputTableName", outputTableName);
		appendColumnsParamMap.put("selectedColNamesList", ";" + genAppendedCols());
		appendColumnsParamMap.put("outputTableColNames", "$varCols");
		if (inputPartitions != null){
			appendColumnsParamMap.put("inputPartitionsInfoList", ";" + genInputPartitions());
		}
		
		if (outputPartition != null){
			appendColumnsParamMap.put("outputPartition", outputPartition);
		}
		
		AppendColumns apdcl = new AppendColumns(appendColumnsParamMap);
		apdcl.parse();
		return apdcl.generate();
	}

	private String genGetTableColsPy() throws AlgoParamErrorException{
		String ret ="varTable = Table(\"" + inputTableName + "\")";
		ret += "\nvarCols = varTable.getColNames()";
		// varCols becomes the input table's column names followed by the suffixed names, for
		// example [id, a, b] plus [a_orig, b_orig].
		ret += "\nvarCols += " + PythonSerializer.serializeList(
				ParamParser.parseList(genSuffixedCols()));
		
		return ret;
	}
	
	private String genDropSqlPy(){
		return "sql(\"drop table " + tmpTableName + "\")";
	}
	
	
	private String getTempTableName(){
		// Hyphens in the random UUID are turned into underscores, so the name holds only letters,
		// digits and underscores.
		UUID uuid = UUID.randomUUID();
		return "pai_temp_" + uuid.toString().replace("-", "_");
	}
}
