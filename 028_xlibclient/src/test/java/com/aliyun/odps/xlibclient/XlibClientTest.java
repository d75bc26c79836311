/*
 * Checks how the client turns an algorithm name and a map of string parameters into script text,
 * either a PAI command or a Python call. The params helper builds that map in insertion order, and
 * the PAI script keeps that order. Unknown algorithms, unknown keys and missing required keys
 * surface as distinct exceptions. The last test checks that two SVD builders alive at once keep
 * separate temp table names.
 */
package com.aliyun.odps.xlibclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import com.aliyun.odps.xlibclient.algo.SingularValueDecomposition;
import com.aliyun.odps.xlibclient.exception.AlgoNotFoundException;
import com.aliyun.odps.xlibclient.exception.AlgoParamErrorException;
import com.aliyun.odps.xlibclient.tools.ParamHandler;

/**
 * Has no fixtures; each test builds its parameter map with params.
 */
public class XlibClientTest {

    /**
     * Reads the arguments as key, value pairs, so an odd count throws
     * ArrayIndexOutOfBoundsException. The LinkedHashMap keeps keys in insertion order, and a
     * repeated key takes the later value but keeps its first position.
     */
    private static Map<String, String> params(String... kv) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    @Test
    public void paiScriptListsTheParametersInMapOrder() {
        // Each parameter becomes -Dkey='value' in map order, and the command ends with " ;".
        assertEquals("PAI -name=AppendId -DinputTableName='t_in' -DoutputTableName='t_out' ;",
                XlibClient.getPAIScript("AppendId", params("inputTableName", "t_in", "outputTableName", "t_out")));
    }

    @Test
    public void paiScriptEscapesQuotesInValues() {
        // Inside single quotes each ' becomes \' and a backslash is doubled, so p=\ ends as p=\\
        // before the closing quote.
        assertEquals("PAI -name=AppendId -Dfilter='tag=\\'a\\' or p=\\\\' ;",
                XlibClient.getPAIScript("AppendId", params("filter", "tag='a' or p=\\")));
    }

    @Test
    public void kmeansScriptIsAPythonCallWithKeywordArguments() throws Exception {
        String s = XlibClient.getAlgoScript("KMeans", params("inputTableName", "t_in", "selectedColNames", "a,b",
                "centerCount", "3", "idxTableName", "t_idx", "centerTableName", "t_c", "clusterCountTableName", "t_n"));
        // A comma-separated value becomes a Python list of double-quoted strings, and table names
        // become double-quoted keyword arguments.
        assertTrue(s, s.startsWith("Cluster.kmeans("));
        assertTrue(s, s.contains("inputTableName=\"t_in\""));
        assertTrue(s, s.contains("selectedColNames=[\"a\", \"b\"]"));
        assertTrue(s, s.contains("idxTableName=\"t_idx\""));
    }

    @Test
    public void templateScriptFillsPositionalArgumentsAndUnquotesNone() throws Exception {
        String s = XlibClient.getAlgoScript("C50Train", params("inputTableName", "t_in", "modelTableName", "m",
                "featureColNames", "a,b", "labelColName", "y"));
        // This form fills arguments by position: given strings are single-quoted, unset ones
        // become None, and one argument is rendered as the literal False.
        assertTrue(s, s.startsWith("Classification.C5.train('t_in', 'm', [\"a\", \"b\"], None, 'y', None, None, None, False"));
        assertTrue(s, s.endsWith(", None, None, None, None)"));
    }

    @Test
    public void unknownAlgorithmsAndParametersAreRejected() throws Exception {
        try {
            // The missing-algorithm error names the algorithm; parameter errors name the key that
            // is unknown or, in the third case, the required key left out.
            XlibClient.getAlgoScript("NoSuchAlgo", params());
            fail();
        } catch (AlgoNotFoundException e) {
            assertTrue(e.getMessage().contains("NoSuchAlgo"));
        }
        try {
            XlibClient.getAlgoScript("C50Train", params("inputTableName", "t", "nosuchkey", "1"));
            fail();
        } catch (AlgoParamErrorException e) {
            assertTrue(e.getMessage().contains("nosuchkey"));
        }
        try {
            XlibClient.getAlgoScript("C50Train", params("inputTableName", "t"));
            fail();
        } catch (AlgoParamErrorException e) {
            assertTrue(e.getMessage().contains("modelTableName"));
        }
    }

    @Test
    public void noTrimStringKeepsItsSpacesInThePythonParameter() throws Exception {
        Map<String, String> out = params();
        // The raw value, a single space, is returned untouched, while the output map receives it
        // quoted for Python.
        assertEquals(" ", ParamHandler.handleStringNoTrim(params("kvDelimiter", " "), "kvDelimiter", out, false));
        assertEquals("\" \"", out.get("kvDelimiter"));
    }

    /** An SVD script built while another is being built loads and drops only its own temp tables. */
    @Test
    public void svdScriptKeepsItsOwnTempTables() throws Exception {
        String[] kv = {"inputTableName", "kv", "itemDelimiter", ",", "kvDelimiter", ":", "colMap", "m",
                "outputUTableName", "u", "outputSTableName", "s", "outputVTableName", "v"};
        // Both builders parse the same parameters, and the second parses before the first
        // generates, so any temp-name state shared between builders would leak into the first
        // script.
        SingularValueDecomposition first = new SingularValueDecomposition(params(kv));
        first.parse();
        new SingularValueDecomposition(params(kv)).parse();
        String s = first.generate();
        // Splitting on the prefix and skipping the text before its first occurrence leaves one
        // piece per temp table reference; the first 36 characters of every piece must be the same,
        // giving one count.
        assertEquals(s, 1, Arrays.stream(s.split("xlab_temp_")).skip(1).map(t -> t.substring(0, 36)).distinct().count());
    }
}
