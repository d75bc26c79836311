/*
 * Produces a Python Classification.C5.train(...) call from a parameter map. As in prediction, an
 * anonymous ParamGenerator subclass does the work. Its initTemplate lays out 26 positional
 * arguments with a placeholder for each key. isList marks which keys carry lists and of what
 * element type. initParam supplies a default for each of the same 26 keys, so every template slot
 * has a key with a starting value. The public parse and generate only forward to the subclass, and
 * XlibClient calls them in that order.
 */
package com.aliyun.odps.xlibclient.algo;

import com.aliyun.odps.xlibclient.exception.AlgoParamErrorException;
import com.aliyun.odps.xlibclient.tools.ParamGenerator;
import com.aliyun.odps.xlibclient.tools.StringFormatter;

import java.util.Map;

public class C50Train {
	
	private static final String INPUT_TABLE_NAME = "inputTableName";
	private static final String MODEL_TABLE_NAME = "modelTableName";
	private static final String FEATURE_COL_NAMES = "featureColNames";
	private static final String IS_FEATURE_CONTINUOUS = "isFeatureContinuous";
	private static final String LABEL_COL_NAME = "labelColName";
	private static final String NAME_CONF_TABLE_NAME = "nameConfTableName";
	private static final String NAME_CONF_PARTITION = "nameConfPartition";
	private static final String INPUT_PARTITIONS = "inputPartitions";
	private static final String IS_RULE = "isRule";
	private static final String UTILITY = "utility";
	private static final String IS_WINNOW = "isWinnow";
	private static final String BOOST_TRIALS = "boostTrials";
	private static final String IS_PROB_THRESH = "isProbThresh";
	private static final String IS_SUBSET = "isSubset";
	private static final String IS_GLOB_PRUNING = "isGlobPruning";
	private static final String MIN_SPLITS = "minSplits";
	private static final String CF = "cf";
	private static final String SAMPLE = "sample";
	private static final String FOLDS = "folds";
	private static final String IS_SET_RANDOM_SEED = "isSetRandomSeed";
	private static final String RANDOM_SEED = "RandomSeed";
	private static final String TEST_TABLE_NAME = "testTableName";
	private static final String TEST_PARTITIONS = "testPartitions";
	private static final String COST_TABLE_NAME = "costTableName";
	private static final String COST_PARTITIONS = "costPartitions";
	private static final String COST_COL_NAMES = "costColNames";

	private ParamGenerator paramGenerator = null;

	public C50Train(Map<String, String> algoParams) {
		paramGenerator = new ParamGenerator(algoParams) {

			@Override
			public void initTemplate() {
				StringBuilder sb = new StringBuilder();
				String split = ", ";
				sb.append("Classification.C5.train(");
				// The arguments are positional, so each entry here must stay in step with the
				// Python function's parameter order. Single names of tables, columns and
				// partitions are wrapped in quotes. Lists, booleans and numbers go in bare.
				sb.append(StringFormatter.quote(StringFormatter.combine(INPUT_TABLE_NAME)));
				sb.append(split);
				sb.append(StringFormatter.quote(StringFormatter.combine(MODEL_TABLE_NAME)));
				sb.append(split);
				// featureColNames and isFeatureContinuous sit side by side. According to isList,
				// the first is a string list and the second is an integer list.
				sb.append(StringFormatter.combine(FEATURE_COL_NAMES));
				sb.append(split);
				sb.append(StringFormatter.combine(IS_FEATURE_CONTINUOUS));
				sb.append(split);
				sb.append(StringFormatter.quote(StringFormatter.combine(LABEL_COL_NAME)));
				sb.append(split);
				sb.append(StringFormatter.quote(StringFormatter.combine(NAME_CONF_TABLE_NAME)));
				sb.append(split);
				sb.append(StringFormatter.quote(StringFormatter.combine(NAME_CONF_PARTITION)));
				sb.append(split);
				sb.append(StringFormatter.combine(INPUT_PARTITIONS));
				sb.append(split);
				sb.append(StringFormatter.combine(IS_RULE));
				sb.append(split);
				sb.append(StringFormatter.combine(UTILITY));
				sb.append(split);
				sb.append(StringFormatter.combine(IS_WINNOW));
				sb.append(split);
				sb.append(StringFormatter.combine(BOOST_TRIALS));
				sb.append(split);
				sb.append(StringFormatter.combine(IS_PROB_THRESH));
				sb.append(split);
				sb.append(StringFormatter.combine(IS_SUBSET));
				sb.append(split);
				sb.append(StringFormatter.combine(IS_GLOB_PRUNING));
				sb.append(split);
				sb.append(StringFormatter.combine(MIN_SPLITS));
				sb.append(split);
				sb.append(StringFormatter.combine(CF));
				sb.append(split);
				sb.append(StringFormatter.combine(SAMPLE));
				sb.append(split);
				sb.append(StringFormatter.combine(FOLDS));
				sb.append(split);
				// isSetRandomSeed and RandomSeed travel as separate arguments. The RandomSeed key
				// starts with a capital letter, unlike the others, and callers must use that
				// spelling.
				sb.append(StringFormatter.combine(IS_SET_RANDOM_SEED));
				sb.append(split);
				sb.append(StringFormatter.combine(RANDOM_SEED));
				sb.append(split);
				// The test and cost table names are quoted. Their partitions and the cost column
				// names are lists and stay unquoted.
				sb.append(StringFormatter.quote(StringFormatter.combine(TEST_TABLE_NAME)));
				sb.append(split);
				sb.append(StringFormatter.combine(TEST_PARTITIONS));
				sb.append(split);
				sb.append(StringFormatter.quote(StringFormatter.combine(COST_TABLE_NAME)));
				sb.append(split);
				sb.append(StringFormatter.combine(COST_PARTITIONS));
				sb.append(split);
				sb.append(StringFormatter.combine(COST_COL_NAMES));
				sb.append(")");
				template = sb.toString();
			}

			@Override
			public ListProperty isList(String key) {
				// Five keys are string lists and one is an integer list. All six appear unquoted
				// in the template, and every other key counts as a scalar.
				if (key.equals(FEATURE_COL_NAMES) || key.equals(INPUT_PARTITIONS) 
						|| key.equals(TEST_PARTITIONS) || key.equals(COST_PARTITIONS) || key.equals(COST_COL_NAMES))
					return ListProperty.LIST_STRING;
				else if (key.equals(IS_FEATURE_CONTINUOUS))
					return ListProperty.LIST_INT;
				else
					return ListProperty.LIST_NONE;
			}

			@Override
			public void initParam() {
				// required
				algoParams.put(INPUT_TABLE_NAME, "");
				algoParams.put(MODEL_TABLE_NAME, "");
				
				// conditional required
				algoParams.put(FEATURE_COL_NAMES, "None");
				// The keys grouped as conditionally required default to the text None, like most
				// optional keys.
				algoParams.put(IS_FEATURE_CONTINUOUS, "None");
				algoParams.put(LABEL_COL_NAME, "None");
				algoParams.put(NAME_CONF_TABLE_NAME, "None");
				algoParams.put(NAME_CONF_PARTITION, "None");

				// optional
				algoParams.put(INPUT_PARTITIONS, "None");
				// Optional defaults are written as Python literals that fit the bare template
				// slots. Booleans default to False, integer settings to -1, and cf and sample to
				// -1.0.
				algoParams.put(IS_RULE, "False");
				algoParams.put(UTILITY, "-1");
				algoParams.put(IS_WINNOW, "False");
				algoParams.put(BOOST_TRIALS, "-1");
				algoParams.put(IS_PROB_THRESH, "False");
				algoParams.put(IS_SUBSET, "False");
				// isGlobPruning is the only boolean here that defaults to True.
				algoParams.put(IS_GLOB_PRUNING, "True");
				algoParams.put(MIN_SPLITS, "-1");
				algoParams.put(CF, "-1.0");
				algoParams.put(SAMPLE, "-1.0");
				algoParams.put(FOLDS, "-1");
				algoParams.put(IS_SET_RANDOM_SEED, "False");
				algoParams.put(RANDOM_SEED, "-1");
				// The test and cost parameters default to None. The two table names among them go
				// into quoted slots, and the rest go into bare list slots.
				algoParams.put(TEST_TABLE_NAME, "None");
				algoParams.put(TEST_PARTITIONS, "None");
				algoParams.put(COST_TABLE_NAME, "None");
				algoParams.put(COST_PARTITIONS, "None");
				algoParams.put(COST_COL_NAMES, "None");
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
