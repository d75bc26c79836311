package com.aliyun.odps.xlib.classification;

import com.aliyun.odps.xlib.common.table.XTable;
import com.aliyun.odps.xlib.statistics.GISS;
import com.aliyun.odps.xlib.statistics.Summary;
import com.aliyun.odps.xlib.statistics.SummaryResultTable;
import com.aliyun.odps.xlib.util.XLibConstant;

/**
 * A Gaussian Naive Bayes classification model.
 */
public class NaiveBayesModel implements ClassificationModelInterface {
	
	/**
	 * The model table name. 
	 */
    private String modelTableName = null;
	
   
    /**
     * The feature names 
     */
    String[] featureColNames = null;
    /**
     * The labels. order-fixed.
     */
    Object[] labelValues  = null;
    /**
     * The probabilities of samples with different labels.
     */
    double[] pLabel = null;
    /**
     * The parameters of Gauss distribution which describes the
     * probability density function of samples corresponding to label and
     * features likewise. The 3-dimensional. 
     * The first dimension refers to the label
     * The second dimension refers to the feature
     * The third dimension is 2. 
     * 0 is the expect and 1 is the variance for gaussDist
     */
    double[][][] params = null;
    
    /**The model configuration. */
    private DiscriminantAnalysisModelConfig modelConf = null;

    
	/**
	 * Default constructor. Only do memory allocation
	 */
	private NaiveBayesModel() {
	}

    /**Constructor.*/
    public NaiveBayesModel(String modelTableName){
        this.modelTableName = modelTableName;
    }

	/**
	 * Get the model table name.
	 * @return String
	 */
    public String getModelTableName(){
        return modelTableName;
    }
	/**
	 * Set the model table name.
	 * @param modelTableName
	 */
    public void setModelTableName(String modelTableName){
        this.modelTableName = modelTableName;
    }
    
    /**
     * Train.
     * @param xt
     * @param featureColNames
     * @param exprsLabel
     * @param labelValues
     * @return
     * @throws Exception
     */
    public static NaiveBayesModel train(XTable xt, String [] featureColNames, String[] exprsLabel, Object[] labelValues)
    		throws Exception{
    	if (null == xt || null == featureColNames || (0 == featureColNames.length) || null == exprsLabel
    			|| null == labelValues || exprsLabel.length != labelValues.length ){
    		throw new RuntimeException("Wrong parameters!");
    	}
    	
    	// One summary per label expression; srts[i] below is looked up by exprsLabel[i], so
    	// labelValues[i] must name the class that exprsLabel[i] selects.
    	GISS giss =  Summary.calcByClasses(xt.tableName, null, featureColNames, exprsLabel , "1", null);
    	int k = exprsLabel.length;
    	SummaryResultTable[] srts = new SummaryResultTable[k];
    	for(int i = 0; i < k ; ++i){
    		srts[i] = giss.getSRT(exprsLabel[i]);
    	}
    	
    	// Label order is kept: pLabel[k] and params[k] line up with labelValues[k].
    	return NaiveBayesModel.train(srts, labelValues);
    }
	// labelValues is Object[], srts is SummaryResultTable[]
	public static NaiveBayesModel train(SummaryResultTable [] srts, Object [] labelValues) throws Exception{
		if(null == srts || null == labelValues || 0 >= srts.length || srts.length != labelValues.length){
			throw new RuntimeException("Wrong parameters!");
		}
		
		// Feature names come from the first label's summary only; every other summary is read by
		// the same column index, so all must share this column order.
		String [] colNames = srts[0].colNames;
		if(null == colNames || 0 >= colNames.length){
			throw new RuntimeException("colNames is null!");
		}
		
		int nFeature = colNames.length;
		int nLabel = srts.length; 
		// params[k][i] holds {mean, variance} of feature i under label k.
		double [][][] params = new double [nLabel] [nFeature] [2];
		double [] pLabel = new double[nLabel];
		
		double s = 0.0;
		for(int k = 0; k < nLabel ; ++k){
			for(int i = 0 ; i < nFeature; ++i){
				
				if(null == srts[k] || null == srts[k].col(i)){
					throw new RuntimeException("srts or col of srts is null!");
				}
				params[k][i][0] = srts[k].col(i).mean;
				params[k][i][1] = srts[k].col(i).variance;
				
			}
			// The prior counts rows of the first feature column; a label with no rows is rejected,
			// so every prior ends up strictly positive. Example: counts 30 and 10 give priors 0.75
			// and 0.25.
			pLabel[k] = srts[k].col(0).count;
			if(pLabel[k] <= 0.0) {throw new RuntimeException("pLabel[k] <= 0!");}
			s += pLabel[k];
		}
		// Cannot be reached after the per-label check, since every count is above zero.
		if(0.0 == s) {throw new RuntimeException("s is zero!");}
		for(int k = 0 ; k < nLabel ; ++k){
			pLabel[k] /= s;
		}

		NaiveBayesModel bayes=new NaiveBayesModel();
		bayes.pLabel = pLabel;
		bayes.params = params;
		bayes.featureColNames = colNames;
		// Copied so later changes to the caller's array do not change the model's label order.
		bayes.labelValues = new Object[labelValues.length];
		System.arraycopy(labelValues, 0, bayes.labelValues, 0, labelValues.length);
		return bayes;
	}
	/**
	 * Predict the label of the record
	 * @param r
	 * @return
	 * @throws Exception
	 */
	Object predict(double [] r) throws Exception{
		
		// Uses the shape of label 0; all labels share the same feature count because train
		// allocated them together.
		int nFeature = params[0].length;
		
		if(nFeature != r.length){
			throw new Exception("the sample's feature number is NOT match the model's.!");
		}
		
		double [] p = new double[pLabel.length];
		for(int k = 0; k < p.length ; ++k){
			p[k] = pLabel[k];
			for(int i = 0 ; i < nFeature; ++i){
				double val = r[i];
				double miu = params[k][i][0];
				double sigma2 = params[k][i][1];
				
				// Gaussian density without the 1/sqrt(2*pi) factor; that factor is the same for
				// every label, so the argmax is unchanged. Example: val 3, mean 1, variance 4
				// gives exp(-0.5)/2, about 0.303.
				if(sigma2 > 0.0){
					p[k] *= Math.exp(-(val - miu) * (val - miu) / sigma2/ 2.0) / Math.sqrt(sigma2);
				}else if(0.0 == sigma2){
					if(val == miu){
						p[k] *= 1.0;
					}else{
						p[k] *= 0.0;
					}
				}else{
					throw new Exception("sigma^2 is less than 0.");
				}
				
			}
		}
		// Ties, including all scores underflowing to 0, go to the lowest index, so labelValues[0]
		// wins by default.
		int sel = 0;
		for(int i = 1 ; i < p.length; ++i){
			if(p[sel] < p[i]) sel = i;
		}
		return labelValues[sel];
	}

    /**
     * load model configuration.
     * @return true for succeed.
     */
    private boolean loadModelConf() {
        boolean isOk = false;

        // The config is read once and cached; later calls return true without checking the table
        // again.
        if (null == modelConf) {
            try {
                // Only tables whose model name is "nvbayes" are accepted; any failure is printed
                // and reported as false, never thrown.
                if ((null == DiscriminantAnalysis.getModelName(modelTableName))
                        || !DiscriminantAnalysis.getModelName(modelTableName).equals("nvbayes")) {
                    throw new Exception(modelTableName + " is not Naive Bayes Model!");
                } else {
                    modelConf = DiscriminantAnalysisModelConfig.readByGson(modelTableName);
                    isOk = true;
                }
            } catch (Exception ex) {
            	ex.printStackTrace();
            }
        } else {
            isOk = true;
        }

        return isOk;
    }
	
	
	/**
	 * Pretty print-out.
	 */
	@Override
	public String toString() {

    	StringBuilder sbd = new StringBuilder();

        // A model not trained here whose config fails to load yields an empty string, not an
        // exception.
        if (null == params && loadModelConf() == false) {
            return sbd.toString();
        }
    	sbd.append("Naive Bayes Model\n");
        sbd.append("----------------------------------------\n");
        
        String modelTableName = "Model Table Name: " + this.modelTableName + "\n";
        sbd.append(modelTableName);



        String featureInfo = null;
        
        String trainTableType = "Train Table Type: table\n";
        sbd.append(trainTableType);
        // print model details
        if (null != labelValues && null != featureColNames && null != pLabel && null != params) {
            String classInfo = "Label Number: " + labelValues.length + "\n";
            featureInfo = "Feature Number: " + featureColNames.length + "\n";
            sbd.append(classInfo);
            sbd.append(featureInfo);

            sbd.append("Label Name: ");
            for (int i = 0; i < labelValues.length; i++) {
                if (i != 0)
                    sbd.append(",");
                sbd.append(labelValues[i]);
            }
            sbd.append("\n");

            sbd.append("Feature Name: ");
            for (int i = 0; i < featureColNames.length; i++) {
                if (i != 0)
                    sbd.append(",");
                sbd.append(featureColNames[i]);
            }
            sbd.append("\n");

            sbd.append("----------------------------------------\n");
            sbd.append("Label Name\tLabel Probility\n");
            for (int i = 0; i < labelValues.length; i++) {
                sbd.append(labelValues[i]);
                sbd.append("\t");
                sbd.append(pLabel[i]);
                sbd.append("\n");
            }
            sbd.append("----------------------------------------\n");
            sbd.append("Label Name\tFeature Name\tMean\tVariance\n");
            for (int i = 0; i < labelValues.length; i++) {
                for (int j = 0; j < featureColNames.length; j++) {
                    sbd.append(labelValues[i]);
                    sbd.append("\t");
                    sbd.append(featureColNames[j]);
                    sbd.append("\t");
                    sbd.append(params[i][j][0]);
                    sbd.append("\t");
                    sbd.append(params[i][j][1]);
                    sbd.append("\n");
                }
            }

        } else { // print old model summary
            // get model version
            if (null != modelConf) {
                String versionInfo = "Model Version: " + modelConf.version + "\n";
                sbd.append(versionInfo);

                featureInfo = "Feature Number: " + modelConf.featuresSize + "\n";
                
                sbd.append(featureInfo);

                // training features
                if (null != modelConf.featuresList) {
                    sbd.append("Feature Name: ");
                    // Loops to featuresSize, so featuresList must hold at least that many entries.
                    for (int i = 0; i < modelConf.featuresSize; i++) {
                        if (i != 0)
                            sbd.append(",");
                        sbd.append(modelConf.featuresList[i]);
                    }
                    sbd.append("\n");
                }
            }
        }
        return sbd.toString();
	}
	/**
	 * Returns the model meta data in JSON format.
	 * @return String
	 */
	public String toJson() {
        // Returns "" when the model was not trained here and the config cannot be loaded.
        if (null == params && loadModelConf() == false) {
            return "";
        }
		return XLibConstant.GSON.toJson(this);
	}
	/**
	 * Print the model meta data(The same with toString().
	 * @return String
	 */
	public String __repr__() {
		return toString();
	}
}
