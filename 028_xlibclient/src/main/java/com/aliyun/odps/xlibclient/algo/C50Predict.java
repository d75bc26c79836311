/*
 * Produces a two-line Python script that loads a C5 model and runs prediction with it. The work is
 * handed to an anonymous ParamGenerator subclass. Its initTemplate lays out the script text with a
 * placeholder for each key, isList names the keys that hold string lists, and initParam puts a
 * default for each of the seven keys. The public parse and generate only forward to that subclass.
 */
package com.aliyun.odps.xlibclient.algo;

import com.aliyun.odps.xlibclient.exception.AlgoParamErrorException;
import com.aliyun.odps.xlibclient.tools.ParamGenerator;
import com.aliyun.odps.xlibclient.tools.StringFormatter;

import java.util.Map;

public class C50Predict {
	
	private static final String INPUT_TABLE_NAME = "inputTableName";
	private static final String MODEL = "model";
	private static final String OUTPUT_TABLE_NAME = "outputTableName";
	private static final String INPUT_PARTITIONS = "inputPartitions";
	private static final String APPEND_COL_NAMES = "appendColNames";
	private static final String OUTPUT_PARTITION = "outputPartition";
	private static final String LABEL_VALUE_TO_PREDICT = "labelValueToPredict";
	
	private ParamGenerator paramGenerator = null;

	public C50Predict(Map<String, String> algoParams) {
		paramGenerator = new ParamGenerator(algoParams) {

			@Override
			public void initTemplate() {
				StringBuilder sb = new StringBuilder();
				String split = ", ";
				String newline = "\n";
				// required
				sb.append(MODEL).append(" = ").append("Classification.C5.loadModel(");
				sb.append(StringFormatter.quote(StringFormatter.combine(MODEL)));
				sb.append(")").append(newline);
				
				sb.append("Classification.C5.predict(");
				sb.append(StringFormatter.quote(StringFormatter.combine(INPUT_TABLE_NAME)));
				// The loaded model is passed as a bare variable reference, not quoted. The predict
				// arguments are positional, so their order here decides which Python parameter
				// each value fills.
				sb.append(split).append(MODEL);
				sb.append(split).append(StringFormatter.quote(StringFormatter.combine(OUTPUT_TABLE_NAME)));
				sb.append(split).append(StringFormatter.combine(INPUT_PARTITIONS));
				sb.append(split).append(StringFormatter.combine(APPEND_COL_NAMES));
				sb.append(split).append(StringFormatter.quote(StringFormatter.combine(OUTPUT_PARTITION)));
				sb.append(split).append(StringFormatter.quote(StringFormatter.combine(LABEL_VALUE_TO_PREDICT)));
				sb.append(")");
				template = sb.toString();
			}

			@Override
			public ListProperty isList(String key) {
				// These two list keys are the only keys besides the model variable that the
				// template leaves unquoted.
				if (key.equals(APPEND_COL_NAMES) || key.equals(INPUT_PARTITIONS))
					return ListProperty.LIST_STRING;
				return ListProperty.LIST_NONE;
			}

			@Override
			public void initParam() {
				// required
				algoParams.put(INPUT_TABLE_NAME, "");
				// Required keys get an empty default, and optional keys get the text None.
				algoParams.put(MODEL, "");
				algoParams.put(OUTPUT_TABLE_NAME, "");
				
				// optional
				algoParams.put(APPEND_COL_NAMES, "None");
				algoParams.put(INPUT_PARTITIONS, "None");
				algoParams.put(OUTPUT_PARTITION, "None");
				algoParams.put(LABEL_VALUE_TO_PREDICT, "None");
			}
			
		};
	}

	public void parse() throws AlgoParamErrorException {
		paramGenerator.parse();
	}

	public String generate() {
		return paramGenerator.generate();
	}

}
