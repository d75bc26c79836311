/*
 * Wires up the cgs_lda GraphLab job. CgsLda registers its named parameters, extra option names and
 * executable uri. The two static cgs_lda entry points fill those parameters with chained set
 * calls, add the extra options and call run. The first entry point passes a dictionary table; the
 * second passes the document and word output tables and a burnin. CgsLda overrides setup_tables to
 * describe each output table that was set, sized from ntopics.
 */
package com.aliyun.odps.xlib.graphlab;

import java.util.Map;

public class TopicModeling {

	public static class CgsLda extends GraphLabApp {
		public CgsLda() {
			uri = XLibExecutableJobUri.uriGraphLabCgsLda;
			method = "cgs_lda";
			// required
			registerParameter("corpus", new InputTableParameter()
					.mandatory(true));
			registerParameter("dictionary", new InputTableParameter());
			registerParameter("word_id_offset", new IntParameter());
			registerParameter("ntopics", new IntParameter().mandatory(true));
			// not required
			registerParameter("burnin", new FloatParameter());
			registerParameter("word_dir", new OutputTableParameter());
			registerParameter("doc_dir", new OutputTableParameter());
			// extra options(advanced options)
			registerExtraParameters(new String[] { "engine", "alpha", "beta",
					"topk", "interval", "max_count" });
		}

		@Override
		protected final void setup_tables() throws Exception {
			// The Integer cast needs ntopics to be set; an unset value is null, and unboxing it
			// throws.
			int ntopics = (Integer) parameters.get("ntopics").getValue();
			OutputTableParameter param = (OutputTableParameter) parameters
					.get("word_dir");
			if (param.isSet()) {
				// Passes ntopics + 1 for both sizes, so ntopics = 10 gives 11 and 11.
				param.setOdpsOutputData(GraphLabUtil.generateDTable(
						param.getTableName(), ntopics + 1, ntopics + 1));
			}
			param = (OutputTableParameter) parameters.get("doc_dir");
			if (param.isSet()) {
				param.setOdpsOutputData(GraphLabUtil.generateDTable(
						param.getTableName(), ntopics + 1, ntopics + 1));
			}
		}
	}

	public static final void cgs_lda(String corpus, int word_id_offset,
			String dictionary, int ntopics, Map<String, String> options,
			int n_instance, long memLimit) throws Exception {
		new CgsLda().set("corpus", corpus)
				.set("word_id_offset", word_id_offset)
				.set("dictionary", dictionary).set("ntopics", ntopics)
				.setExtraOptions(options).run(n_instance, memLimit);
	}

	public static final void cgs_lda(String corpus, int word_id_offset,
			String doc_output, String word_output, int ntopics, float burnin,
			Map<String, String> options, int n_instance, long memLimit)
			throws Exception {
		// Checked before the job is built, so a burnin of 0 or less fails without touching any
		// parameter.
		if (burnin <= 0)
			throw new Exception("burn must >0");
		new CgsLda().set("corpus", corpus)
				.set("word_id_offset", word_id_offset)
				.set("doc_dir", doc_output).set("word_dir", word_output)
				.set("ntopics", ntopics).set("burnin", burnin)
				.setExtraOptions(options).run(n_instance, memLimit);
	}
}
