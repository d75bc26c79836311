/*
 * Builds the Python call that standardizes columns of a table. When keepOriginal is true, it also
 * adds lines that keep the source columns next to the standardized ones. parse must run before
 * generate: it moves each accepted key from algoParams into pythonParamMap, and when keepOriginal
 * is true it sends the standardize output to a random temporary table. In that case generate
 * follows the call with lines that build varCols, an AppendColumns call that joins the temporary
 * table and the input into the requested output, and a drop of the temporary table.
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

public class Standardize {
    private static String PREFIX = "DataProc.standardize(";
    private static String SUFFIX = ")";
    private static String KEY_INPUT = "inputTableName";
    private static String KEY_OUTPUT = "outputTableName";
    private static String KEY_INPUT_PARTS = "inputPartitions";
    private static String KEY_SELECTED_COLS = "selectedColNames";
    private static String KEY_OUTPUT_PART = "outputPartition";
    private static String KEY_KEEP_ORIGINAL = "keepOriginal";

    private Map<String, String> algoParams;
    /**
     * Holds the standardize call's arguments; as a HashMap it gives them no set order.
     */
    private Map<String, String> pythonParamMap = new HashMap<String, String>();
    private String inputTableName;
    private String outputTableName;
    private List<String> inputPartitions;
    private List<String> selectedColNames;
    private String outputPartition;
    private Boolean keepOriginal;
    /**
     * Set only when keepOriginal is true, and read by the AppendColumns and drop steps.
     */
    private String tmpTableName;

    public Standardize(Map<String, String> algoParams) {
        this.algoParams = algoParams;
    }

    public void parse() throws AlgoParamErrorException {
        inputTableName = ParamHandler.handleString(algoParams, KEY_INPUT, pythonParamMap, false);
        inputPartitions = ParamHandler.handleList(algoParams, KEY_INPUT_PARTS, pythonParamMap, true);
        selectedColNames = ParamHandler.handleList(algoParams, KEY_SELECTED_COLS, pythonParamMap, true);
        // Passed with no target map, so keepOriginal is read but never becomes an argument of the
        // standardize call; when it is absent it counts as false.
        keepOriginal = ParamHandler.handleBoolean(algoParams, KEY_KEEP_ORIGINAL, null, true);
        if (keepOriginal == null) {
            keepOriginal = false;
        }
        if (keepOriginal == false) {
            outputTableName = ParamHandler.handleString(algoParams, KEY_OUTPUT, pythonParamMap, false);
            outputPartition = ParamHandler.handleString(algoParams, KEY_OUTPUT_PART, pythonParamMap, true);
        }
        else {
            // The requested output and partition are kept only for AppendColumns, while the
            // standardize call writes to the temporary table, whose name is quoted here by hand as
            // a Python literal.
            outputTableName = ParamHandler.handleString(algoParams, KEY_OUTPUT, null, false);
            tmpTableName = getTempTableName();
            pythonParamMap.put(KEY_OUTPUT, "'" + tmpTableName + "'");
            outputPartition = ParamHandler.handleString(algoParams, KEY_OUTPUT_PART, null, true);
            // The appended and suffixed column lists are built from selectedColNames, so this mode
            // cannot run without them.
            if (selectedColNames == null) {
                throw new AlgoParamErrorException(KEY_SELECTED_COLS + " is required when " + KEY_KEEP_ORIGINAL + " is true");
            }
        }
        // Keys that no handler read remain in algoParams and are rejected here.
        if (!algoParams.isEmpty()) {
            throw new AlgoParamErrorException("unknown key found " + algoParams.keySet().toString());
        }
    }

    public String generate() throws AlgoParamErrorException {
        String ret = PREFIX + PythonParamGenerator.generate(pythonParamMap) + SUFFIX;

        // Unboxing keepOriginal throws a NullPointerException if parse has not run.
        if(keepOriginal == false) {
            return ret;
        }

        // The order matters: varCols must exist before the AppendColumns call refers to it, and
        // the temporary table is dropped only after it has been read.
        ret += "\n" + genGetTableColsPy();
        ret += "\n" + genAppendColumnsPy();
        ret += "\n" + genDropSqlPy();
        return ret;
    }

    /**
     * Joins the selected names with commas and no spaces, e.g. [a,b] gives "a,b". This needs
     * selectedColNames, which parse requires when keepOriginal is true.
     */
    private String genAppendedCols() {
        StringBuilder result = new StringBuilder();
        boolean flag = false;
        for(String name : selectedColNames)
        {
            if(flag) {
                result.append(",");
            } else {
                flag = true;
            }
            result.append(name);
        }
        return result.toString();
    }

    /**
     * Joins the names in the same way but adds a suffix to each, e.g. [a,b] gives "a_orig,b_orig".
     */
    private String genSuffixedCols() {
        StringBuilder result = new StringBuilder();
        boolean flag = false;
        for(String name : selectedColNames)
        {
            if(flag) {
                result.append(",");
            } else {
                flag = true;
            }
            result.append(name + "_orig");
        }
        return result.toString();
    }

    /**
     * Joins with a comma and a space, e.g. [p1,p2] gives "p1, p2"; it is called only when
     * inputPartitions is set.
     */
    private String genInputPartitions() {
        StringBuilder result = new StringBuilder();
        boolean flag = false;
        for(String name : inputPartitions)
        {
            if(flag) {
                result.append(", ");
            } else {
                flag = true;
            }
            result.append(name);
        }
        return result.toString();
    }

    private String genAppendColumnsPy() throws AlgoParamErrorException {
        Map<String, String> appendColumnsParamMap = new HashMap<String, String>();
        // Lists the temporary standardized table first and the original input second.
        appendColumnsParamMap.put("inputTableNames", tmpTableName + "," + inputTableName);
        appendColumnsParamMap.put("outputTableName", outputTableName);
        // With selected [a,b] this value is ";a,b".
        appendColumnsParamMap.put("selectedColNamesList", ";" + genAppendedCols());
        // The value names the varCols variable that genGetTableColsPy emits earlier in the script.
        appendColumnsParamMap.put("outputTableColNames", "$varCols");
        if (inputPartitions != null) {
            appendColumnsParamMap.put("inputPartitionsInfoList", ";" + genInputPartitions());
        }
        if (outputPartition != null) {
            appendColumnsParamMap.put("outputPartition", outputPartition);
        }
        // The sub-call is checked by the parse of AppendColumns, so a bad value here raises
        // AlgoParamErrorException out of generate.
        AppendColumns apdcl = new AppendColumns(appendColumnsParamMap);
        apdcl.parse();
        return apdcl.generate();
    }

    private String genGetTableColsPy() throws AlgoParamErrorException {
        // Example: input columns [x,a,b] with selected [a,b] leave varCols as
        // [x,a,b,a_orig,b_orig].
        String ret = "varTable = Table(\"" + toPyStringContent(inputTableName) + "\")";
        ret += "\nvarCols = varTable.getColNames()";
        // The suffixed names are parsed back into a list and then written out as a Python list
        // literal.
        ret += "\nvarCols += " + PythonSerializer.serializeList(ParamParser.parseList(genSuffixedCols()));
        return ret;
    }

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

    private String genDropSqlPy() {
        // tmpTableName holds only letters, digits and underscores, so it is written into the SQL
        // without quotes.
        return "sql(\"drop table " + tmpTableName + "\")";
    }

    private String getTempTableName() {
        UUID uuid = UUID.randomUUID();
        // Hyphens become underscores, so the name keeps to letters, digits and underscores.
        return "pai_temp_" + uuid.toString().replace("-", "_");
    }
}
