/*
 * Turns a map of key-value parameters into one NLP.Word2Vec.train call in Python. parse reads the
 * input table, word column and output table with the flag false, and reads sixteen more keys with
 * true, covering vocabulary tables and partitions, training settings and output partitions.
 * Integer settings go through handleInteger and the two fractional ones through handleDouble.
 * parse then rejects any leftover key. generate must run after parse and wraps the collected
 * argument text in the call.
 */
package com.aliyun.odps.xlibclient.algo;

import com.aliyun.odps.xlibclient.exception.AlgoParamErrorException;
import com.aliyun.odps.xlibclient.tools.ParamHandler;
import com.aliyun.odps.xlibclient.tools.PythonParamGenerator;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Word2Vec {
    private static final String PREFIX = "NLP.Word2Vec.train(";
    private static final String SUFFIX = ")";

    private static final String KEY_inputTableName = "inputTableName";
    private static final String KEY_wordColName = "wordColName";
    private static final String KEY_outputTableName = "outputTableName";
    private static final String KEY_inputPartitions = "inputPartitions";
    private static final String KEY_inVocabularyTableName = "inVocabularyTableName";
    private static final String KEY_inVocabularyPartitions = "inVocabularyPartitions";
    private static final String KEY_layerSize = "layerSize";
    private static final String KEY_cbow = "cbow";
    private static final String KEY_window = "window";
    private static final String KEY_minCount = "minCount";
    private static final String KEY_hs = "hs";
    private static final String KEY_negative = "negative";
    private static final String KEY_sample = "sample";
    private static final String KEY_alpha = "alpha";
    private static final String KEY_iterTrain = "iterTrain";
    private static final String KEY_randomWindow = "randomWindow";
    private static final String KEY_outVocabularyTableName = "outVocabularyTableName";
    private static final String KEY_outVocabularyPartition = "outVocabularyPartition";
    private static final String KEY_outputPartition = "outputPartition";

    private String inputTableName;
    private String wordColName;
    private String outputTableName;
    private List<String> inputPartitions;
    private String inVocabularyTableName;
    private List<String> inVocabularyPartitions;
    private Integer layerSize;
    private Integer cbow;
    private Integer window;
    private Integer minCount;
    private Integer hs;
    private Integer negative;
    private Double sample;
    private Double alpha;
    private Integer iterTrain;
    private Integer randomWindow;
    private String outVocabularyTableName;
    private String outVocabularyPartition;
    private String outputPartition;

    private Map<String, String> algoParams;
    /**
     * LinkedHashMap keeps insertion order, so the generated arguments appear in the same order as
     * the parse steps below.
     */
    private Map<String, String> pythonParamMap = new LinkedHashMap<String, String>();

    public Word2Vec(Map<String, String> algoParams) {
        this.algoParams = algoParams;
    }

    public void parse() throws AlgoParamErrorException {
        // The first three keys are passed with false, which the other algorithm classes use for
        // required values, so the training call always names its input, word column and output.
        inputTableName = ParamHandler.handleString(algoParams, KEY_inputTableName, pythonParamMap, false);
        wordColName = ParamHandler.handleString(algoParams, KEY_wordColName, pythonParamMap, false);
        outputTableName = ParamHandler.handleString(algoParams, KEY_outputTableName, pythonParamMap, false);
        // Partition lists and vocabulary tables are passed with true and are added to the call
        // only through the handler.
        inputPartitions = ParamHandler.handleList(algoParams, KEY_inputPartitions, pythonParamMap, true);
        inVocabularyTableName = ParamHandler.handleString(algoParams, KEY_inVocabularyTableName, pythonParamMap, true);
        inVocabularyPartitions = ParamHandler.handleList(algoParams, KEY_inVocabularyPartitions, pythonParamMap, true);
        // These settings are read as integers, which includes cbow and hs.
        layerSize = ParamHandler.handleInteger(algoParams, KEY_layerSize, pythonParamMap, true);
        cbow = ParamHandler.handleInteger(algoParams, KEY_cbow, pythonParamMap, true);
        window = ParamHandler.handleInteger(algoParams, KEY_window, pythonParamMap, true);
        minCount = ParamHandler.handleInteger(algoParams, KEY_minCount, pythonParamMap, true);
        hs = ParamHandler.handleInteger(algoParams, KEY_hs, pythonParamMap, true);
        negative = ParamHandler.handleInteger(algoParams, KEY_negative, pythonParamMap, true);
        // sample and alpha are the two settings read as doubles.
        sample = ParamHandler.handleDouble(algoParams, KEY_sample, pythonParamMap, true);
        alpha = ParamHandler.handleDouble(algoParams, KEY_alpha, pythonParamMap, true);
        iterTrain = ParamHandler.handleInteger(algoParams, KEY_iterTrain, pythonParamMap, true);
        randomWindow = ParamHandler.handleInteger(algoParams, KEY_randomWindow, pythonParamMap, true);
        outVocabularyTableName = ParamHandler.handleString(algoParams, KEY_outVocabularyTableName, pythonParamMap, true);
        outVocabularyPartition = ParamHandler.handleString(algoParams, KEY_outVocabularyPartition, pythonParamMap, true);
        outputPartition = ParamHandler.handleString(algoParams, KEY_outputPartition, pythonParamMap, true);
        // Any key still in algoParams was not read by the nineteen handlers above and is rejected
        // with the whole leftover set.
        if (!algoParams.isEmpty()) {
            throw new AlgoParamErrorException("unknown key found " + algoParams.keySet().toString());
        }
    }

    /**
     * The result is built only from pythonParamMap, so calling this before parse leaves out every
     * argument.
     */
    public String generate() {
        return PREFIX + PythonParamGenerator.generate(pythonParamMap) + SUFFIX;
    }
}
