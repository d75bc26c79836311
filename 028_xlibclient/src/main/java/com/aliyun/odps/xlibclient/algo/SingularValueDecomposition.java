/*
 * Builds a Python script that runs a singular value decomposition over a key-value input table.
 * The script converts the input to triples, then to indexed triples, then to a sparse matrix,
 * calls svd, saves u, s and v to the named tables and finally drops the three intermediate tables.
 * The constructor names those intermediates with a random prefix for each instance. parse must run
 * next: it moves each accepted key from algoParams into one of five parameter maps, one per script
 * step. generate then writes the steps in that order, because each step reads the table the step
 * before it wrote.
 */
package com.aliyun.odps.xlibclient.algo;

import com.aliyun.odps.xlibclient.exception.AlgoParamErrorException;
import com.aliyun.odps.xlibclient.tools.ParamHandler;
import com.aliyun.odps.xlibclient.tools.PythonParamGenerator;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SingularValueDecomposition {
    private static final String KEY_inputTableName = "inputTableName";
    private static final String KEY_itemDelimiter = "itemDelimiter";
    private static final String KEY_kvDelimiter = "kvDelimiter";
    private static final String KEY_outputUTableName= "outputUTableName";
    private static final String KEY_outputSTableName= "outputSTableName";
    private static final String KEY_outputVTableName= "outputVTableName";
    private static final String KEY_outputColMapTableName = "colMap";
    private static final String KEY_k = "k";
    private static final String KEY_tol = "tol";
    private static final String KEY_selectedColsIndex = "selectedColsIndex";
    private static final String KEY_trim = "trim";

    /**
     * Random prefix shared by the three intermediate table names, so that two instances never
     * produce the same names; generate looks for it before it adds the drops.
     */
    private String tempPrefix;
    private String inputtriple;
    private String inputindexedtriple;
    private String inputsparse;

    private String inputTableName;
    private String itemDelimiter;
    private String kvDelimiter;
    private String outputUTableName;
    private String outputSTableName;
    private String outputVTableName;
    private String colMap;
    private int k;
    private Double tol;
    private List<Integer> selectedColsIndex;
    private Boolean trim;
    private Map<String, String> algoParams;

    /**
     * Each map holds the argument text for one generated step, and LinkedHashMap keeps those
     * arguments in the order parse puts them.
     */
    private Map<String, String> pythonParamMapKVToTriple = new LinkedHashMap<String, String>();
    private Map<String, String> pythonParamMapTripleToIndexedTriple = new LinkedHashMap<String, String>();
    private Map<String, String> pythonParamMapIndexedTripleToSparse = new LinkedHashMap<String, String>();
    private Map<String, String> pythonParamMapSVD = new LinkedHashMap<String, String>();
    private Map<String, String> pythonParamMapSave = new LinkedHashMap<String, String>();

    public SingularValueDecomposition(Map<String, String> algoParams) {
        this.algoParams = algoParams;

        // Each instance gets its own temp names, which generate() reads.
        tempPrefix = "xlab_temp_" + UUID.randomUUID().toString().replaceAll("-", "_").toLowerCase() + "_";
        // Each name is stored already wrapped in double quotes, so it can go straight into the
        // script as a Python string literal, e.g. "xlab_temp_<uuid with underscores>_inputtriple".
        inputtriple = "\"" + tempPrefix + "inputtriple\"";
        inputindexedtriple = "\"" + tempPrefix + "inputindexedtriple\"";
        inputsparse = "\"" + tempPrefix + "inputsparse\"";
    }

    public void parse() throws AlgoParamErrorException {
        // params for KV to Triple
        inputTableName = ParamHandler.handleString(algoParams, KEY_inputTableName, pythonParamMapKVToTriple, false);
        // Renames the entry to the argument name the conversion call uses and trims the stored
        // text; the same pattern follows for the two delimiters.
        pythonParamMapKVToTriple.put("kvTableName", pythonParamMapKVToTriple.remove(KEY_inputTableName).trim());
        itemDelimiter = ParamHandler.handleString(algoParams, KEY_itemDelimiter, pythonParamMapKVToTriple, false);
        pythonParamMapKVToTriple.put("colSeparator", pythonParamMapKVToTriple.remove(KEY_itemDelimiter).trim());
        kvDelimiter = ParamHandler.handleString(algoParams, KEY_kvDelimiter, pythonParamMapKVToTriple, false);
        pythonParamMapKVToTriple.put("vSeparator", pythonParamMapKVToTriple.remove(KEY_kvDelimiter).trim());
        // The conversion writes to the first intermediate table, and the next step reads that
        // table as its triple input.
        pythonParamMapKVToTriple.put("outputTriple", inputtriple);
        selectedColsIndex = ParamHandler.handleListInteger(algoParams, KEY_selectedColsIndex, pythonParamMapKVToTriple, true);
        trim = ParamHandler.handleBoolean(algoParams, KEY_trim, pythonParamMapKVToTriple, true);
        // params for Triple to Indexed Triple
        pythonParamMapTripleToIndexedTriple.put("triple", inputtriple);
        // The indexed-triple table written here is the input of the sparse step, whose matrix name
        // generate later passes to Matrix.
        pythonParamMapTripleToIndexedTriple.put("indexedTriple", inputindexedtriple);
        colMap = ParamHandler.handleString(algoParams, KEY_outputColMapTableName, pythonParamMapTripleToIndexedTriple, false);
        // params for Indexed Triple to Sparse
        pythonParamMapIndexedTripleToSparse.put("indexedTriple", inputindexedtriple);
        pythonParamMapIndexedTripleToSparse.put("sparseMatrixName", inputsparse);
        // params for SVD
        ParamHandler.handleInteger(algoParams, KEY_k, pythonParamMapSVD, true);
        tol = ParamHandler.handleDouble(algoParams, KEY_tol, pythonParamMapSVD, true);
        // params for save result
        outputUTableName = ParamHandler.handleString(algoParams, KEY_outputUTableName, pythonParamMapSave, false);
        outputSTableName = ParamHandler.handleString(algoParams, KEY_outputSTableName, pythonParamMapSave, false);
        outputVTableName = ParamHandler.handleString(algoParams, KEY_outputVTableName, pythonParamMapSave, false);
        // Any key still left in algoParams after the handlers run is reported as unknown, so keys
        // the handlers do not read cause a failure.
        if (!algoParams.isEmpty()) {
            throw new AlgoParamErrorException("unknown key found " + algoParams.keySet().toString());
        }
    }

    public String generate() throws AlgoParamErrorException {
        String ret = "";
        // The order of these lines is the data flow: each call reads the table written by the call
        // before it, and a, u, s and v are Python variables that later lines use.
        ret += (genKVToTriplePy(PythonParamGenerator.generate(pythonParamMapKVToTriple)) + "\n");
        ret += (genTripleToIndexedTriplePy(PythonParamGenerator.generate(pythonParamMapTripleToIndexedTriple)) + "\n");
        ret += (genIndexedTripleToSparseMatrixPy(PythonParamGenerator.generate(pythonParamMapIndexedTripleToSparse)) + "\n");
        ret += ("a = Matrix(" + inputsparse + ")\n");
        ret += (genSVDPy(PythonParamGenerator.generate(pythonParamMapSVD)) + "\n");
        // Output names are raw text from algoParams, so they are escaped before being quoted; this
        // also means generate needs parse to have set them first.
        ret += ("u.saveTo(\"" + toPyStringContent(outputUTableName) + "\")\n");
        ret += ("s.saveTo(\"" + toPyStringContent(outputSTableName) + "\")\n");
        ret += ("v.saveTo(\"" + toPyStringContent(outputVTableName) + "\")\n");
        // The drops are added only when all three intermediate names carry this instance's prefix,
        // as the constructor builds them.
        if (inputtriple.contains(tempPrefix) && inputindexedtriple.contains(tempPrefix)
                && inputsparse.contains(tempPrefix)) {
            ret += genDeleteTempTablePy(inputtriple, inputindexedtriple, inputsparse);
        }
        return ret;
    }

    /**
     * Escapes text for use inside a Python quoted string: backslash and both quote marks get a
     * backslash, and control characters and DEL become \xNN, e.g. a"b becomes a\"b and a tab
     * becomes \x09.
     */
    private static String toPyStringContent(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c == '\\' || c == '"' || c == '\'') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == 0x7f) {
                sb.append(String.format("\\x%02x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String genKVToTriplePy(String parametersString) {
        return "DataConvert.KVToTriple(" + parametersString + ")";
    }

    public static String genTripleToIndexedTriplePy(String parametersString) {
        return "DataConvert.tripleToIndexedTriple(" + parametersString + ")";
    }

    public static String genIndexedTripleToSparseMatrixPy(String parametersString) {
        return "DataConvert.indexedTripleToSparseMatrix(" + parametersString + ")";
    }

    public static String genSVDPy(String parametersString) {
        return "[u, s, v] = a.svd(" + parametersString + ")";
    }

    /**
     * Expects names that are already quoted, as the constructor makes them; each drop ends with a
     * newline so that every statement stays on its own line.
     */
    public static String genDeleteTempTablePy(String inputtriplePar, String inputindexedtriplePar, String inputsparsePar) {
        String ret = "Table.drop(" + inputtriplePar + ")" + "\n";
        ret += "Table.drop(" + inputindexedtriplePar + ")" + "\n";
        ret += "Table.drop(" + inputsparsePar + ")" + "\n";
        return ret;
    }

}
