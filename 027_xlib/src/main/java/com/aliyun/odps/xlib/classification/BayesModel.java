/*
 * Holds a Bayes classifier as one BayesFunc per label, index-aligned with labelValues, plus the
 * feature column names. train from an XTable summarizes each class with Summary.calcByClasses and
 * passes the per-class summaries to the array overload. That overload turns class row counts into
 * priors and builds each BayesFunc. predict returns the label whose function scores highest. A
 * model built from only a table name has no functions, so toString and toJson fall back to a
 * DiscriminantAnalysisModelConfig that loadModelConf reads from the table and caches in modelConf.
 */
package com.aliyun.odps.xlib.classification;

import com.aliyun.odps.xlib.common.table.XTable;
import com.aliyun.odps.xlib.statistics.GISS;
import com.aliyun.odps.xlib.statistics.Summary;
import com.aliyun.odps.xlib.statistics.SummaryResultTable;
import com.aliyun.odps.xlib.util.XLibConstant;

public class BayesModel implements ClassificationModelInterface{

	private String                            modelTableName     = null;
	String[]                 featureColNames    = null;
	/**
	 * labelValues[i] and funcs[i] describe the same class.
	 */
	Object[]                             labelValues        = null;
	BayesFunc[]              funcs              = null;
	private DiscriminantAnalysisModelConfig modelConf          = null;

	/**
	 * Used only by train, so a trained model's modelTableName stays null.
	 */
	private BayesModel(){
		
	}
	public BayesModel(String modelTableName){
		super();
		this.setModelTableName(modelTableName);
	}
	
	public String getModelTableName() {
		return modelTableName;
	}
	public void setModelTableName(String modelTableName) {
		this.modelTableName = modelTableName;
	}
	
	
	
	public static BayesModel train(XTable xt, String[] featureColNames,
			String[] exprsLabel, Object[] labelValues) throws Exception {
		if (null != xt && null != featureColNames
				&& featureColNames.length != 0 && null != exprsLabel
				&& null != labelValues && exprsLabel.length == labelValues.length) {
			// OK
		} else {
			throw new RuntimeException("Wrong parameters!");
		}
		// Each exprsLabel[i] is the key for one class summary, so srts follows exprsLabel order
		// and therefore matches labelValues by index.
		GISS giss = Summary.calcByClasses(xt.tableName, null, featureColNames,
				exprsLabel, "1", null);
		int k = exprsLabel.length;
		SummaryResultTable[] srts = new SummaryResultTable[k];
		for (int i = 0; i < k; i++) {
			srts[i] = giss.getSRT(exprsLabel[i]);
		}
		return train(srts, labelValues);
	}

	public static BayesModel train(SummaryResultTable[] srts, Object[] labelValues)
			throws Exception {
		if (null == srts || null == labelValues || srts.length <= 0
				|| srts.length != labelValues.length) {
			throw new RuntimeException("Wrong parameters!");
		}
		
		int nLabel = srts.length;
		double[] pLabel = new double[nLabel];
		double s = 0;
		for (int k = 0; k < nLabel; k++) {
			if (null == srts[k] || null == srts[k].col(0)) {
				throw new RuntimeException("srts or srts.col is null!");
			}
			// The count of the first feature column serves as that class's row count; each must be
			// positive.
			pLabel[k] = srts[k].col(0).count;
			if(pLabel[k]<=0){
				throw new RuntimeException("pLabel[k] <= 0!");
			}
			s += pLabel[k];
		}
		if (s == 0) {
			throw new RuntimeException("s is zero !");
		}
		
		// Normalizes counts to priors; counts 30 and 10 give s = 40 and priors 0.75 and 0.25.
		for (int k = 0; k < nLabel; k++) {
			pLabel[k] /= s;
		}
		
		BayesModel bayes = new BayesModel();
		bayes.funcs = new BayesFunc[nLabel];
		for (int i = 0; i < nLabel; i++) {
			bayes.funcs[i] = new BayesFunc(srts[i], pLabel[i]);
		}
		// Feature names are taken from the first class summary only.
		if (null != srts[0].colNames && srts[0].colNames.length > 0) {
			bayes.featureColNames = srts[0].colNames;
		} else {
			throw new RuntimeException("featureColNames is null !");
		}
		
		// Copies the array itself, so later changes to the caller's array do not affect the model.
		bayes.labelValues = new Object[labelValues.length];  
		System.arraycopy(labelValues, 0, bayes.labelValues, 0, labelValues.length);  
		
		return bayes;
	}



	/**
	 * Only a strictly greater score replaces the best, so ties keep the lowest index; scores -5,
	 * -2, -2 select label 1.
	 */
	Object predict(double[] x) {
		int idx = -1;
		double dmax = Double.NEGATIVE_INFINITY;
		for (int j = 0; j < funcs.length; j++) {
			double d = funcs[j].calc(x);
			if (d > dmax) {
				dmax = d;
				idx = j;
			}
		}

		return labelValues[idx];
	}
	
	@Override
	public String toJson() {
		// Empty when the model was not trained here and the config cannot be loaded.
		if(!loadModelConf() && null == funcs){
			return "";
		}
		// Serializes every field with the shared GSON, including modelConf once it has been
		// loaded.
		return XLibConstant.GSON.toJson(this);
	}
	
	/**
	 * Returns true if the config is already cached or is read now. Reading requires the stored
	 * model name to be exactly "bayes". Any failure is caught and printed, and false is returned,
	 * so callers never see the exception.
	 */
	private boolean loadModelConf(){
		boolean isOk = false;
		if(null == modelConf){
			try {
				if(null == DiscriminantAnalysis.getModelName(modelTableName) || !DiscriminantAnalysis.getModelName(modelTableName).equals("bayes")){
					throw new Exception(modelTableName + " is not Bayes Model!");
				}
				modelConf = DiscriminantAnalysisModelConfig.readByGson(modelTableName);
				isOk = true;
			} catch (Exception ex) {
				System.err.println(ex.getStackTrace());
			}
		}else{
			isOk = true;
		}
		
		return isOk;
	}
	@Override
	public String toString(){
		StringBuilder sbd = new StringBuilder();
		// loadModelConf runs first even for a trained model, so it may print an error before the
		// trained fields are used.
		if(!loadModelConf() && null == funcs){
			return sbd.toString();
		}
		
		sbd.append("Bayes Model\n");
		
		sbd.append("----------------------------------------\n");
		String tableNameInfo = "Model Table Name: " + modelTableName + "\n";
		sbd.append(tableNameInfo);
		sbd.append("Train Table Type: table\n");
		// In-memory branch: prints counts, names, each label's rest, the per-label means and the
		// inverse covariance matrices.
		if(null != labelValues && null != featureColNames && null != funcs){
			String classInfo = "Label Number: " + labelValues.length + "\n";
			String featureInfo = "Feature Number: " + featureColNames.length + "\n";
			sbd.append(classInfo);
			sbd.append(featureInfo);
			sbd.append("Label Name: ");
			for(int i=0; i<labelValues.length; i++){
				if(i != 0){
					sbd.append(",");
				}
				sbd.append(labelValues[i]);
			}
			sbd.append("\n");
			sbd.append("Feature Name: ");
			for(int i=0; i<featureColNames.length; i++){
				if(i != 0){
					sbd.append(",");
				}
				sbd.append(featureColNames[i]);
			}
			sbd.append("\n");
			
			
			sbd.append("----------------------------------------\n");
			sbd.append("Label Name\tLabel Rest\n");
			for(int i=0; i<labelValues.length; i++){
				sbd.append(labelValues[i]);
				sbd.append("\t");
				sbd.append(funcs[i].rest);
				sbd.append("\n");
			}
			
			sbd.append("----------------------------------------\n");
			sbd.append("Label Name\tFeature Name\tMean\n");
			for(int i=0; i<labelValues.length; i++){
				if(null != funcs[i] && null != funcs[i].mu){
					for(int j=0; j<featureColNames.length; j++){
						sbd.append(labelValues[i]);
						sbd.append("\t");
						sbd.append(featureColNames[j]);
						sbd.append("\t");
						sbd.append(funcs[i].mu[j]);
						sbd.append("\n");
					}
				}
			}
			
			sbd.append("----------------------------------------\n");
			// The header has one Inv_<feature> column per feature.
			sbd.append("Label Name\tFeature Name");
			for(int i=0; i<featureColNames.length; i++){
				sbd.append("\t");
				sbd.append(concat("Inv_",featureColNames[i]));
			}
			sbd.append("\n");
			// Each label contributes nx rows; row j lists inv[j][0..nx-1] for that label.
			for(int i=0; i<labelValues.length; i++){
				if(null != funcs[i] && null != funcs[i].inv){
					for(int j=0; j<featureColNames.length; j++){
						sbd.append(labelValues[i]);
						sbd.append("\t");
						sbd.append(featureColNames[j]);
						for(int k=0; k<featureColNames.length; k++){
							sbd.append("\t");
							sbd.append(funcs[i].inv[j][k]);
						}
						sbd.append("\n");
					}
				}
			}
		}else if(null != modelConf){
			String versionInfo = "Model Version: " + modelConf.version + "\n";
			sbd.append(versionInfo);
			String featureInfo = "Feature Number: " + modelConf.featuresSize + "\n";
			sbd.append(featureInfo);
			if(null != modelConf.featuresList){
				sbd.append("Feature Name: ");
				// Bounded by featuresSize rather than the length of featuresList.
				for(int i=0; i<modelConf.featuresSize; i++){
					if(i != 0){
						sbd.append(",");
					}
					sbd.append(modelConf.featuresList[i]);
				}
				sbd.append("\n");
			}
			
		}
		return sbd.toString();
	}
	
	@Override
	public String __repr__() {
		return toString();
	}
	
	/**
	 * The suffix must be non-null because toString is called on it.
	 */
	private static String concat(final String prefix, final Object suffix) {
    	return prefix + suffix.toString();
    }
}
