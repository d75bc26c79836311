/*
 * Wraps the name of a logistic regression model table and describes it on demand. The first
 * toString or toJson call reads the model configuration through loadModelConf and caches it in
 * modelConf. toString builds a fixed-layout text report of version, training format, label values
 * and feature names. toJson serializes this object, including any loaded configuration, with the
 * shared Gson instance.
 */
package com.aliyun.odps.xlib.classification;

import com.aliyun.odps.xlib.util.XLibConstant;

public class LogisticRegressionModel implements ClassificationModelInterface {
     String modelTableName;
     public String getModelTableName() {
  	   return modelTableName; 
     }  
      
     public LogisticRegressionModel(String modelTableName) {
    	 this.modelTableName = modelTableName;  	 
     }   
  
     /**
      * Cached configuration; null until a read succeeds.
      */
     private LogisticRegression.LogisticModelConfig modelConf = null;     
      
     /**
      * On a read failure the stack trace is printed and modelConf stays null, so the next call
      * tries again.
      */
     private void loadModelConf() {
    	if (null == modelConf) {
    		try {
    			modelConf = LogisticRegression.LogisticModelConfig.readLogisticModelConfig(modelTableName);
    		}catch(Exception ex) {
    			ex.printStackTrace(); 
    		}
     	}  
     } 
       
     @Override
     public String toString() {
     	loadModelConf();  
     	
     	StringBuilder sbd = new StringBuilder();
     	sbd.append("Logistic Regression Model\n");
     	sbd.append("----------------------------------------\n");
     	
     	String tableNameInfo = "Model Table Name: " + modelTableName + "\n";
     	sbd.append(tableNameInfo);
     	
     	
     	// If the configuration could not be read, the report has only the header and table name.
     	if(null != modelConf) {
     		String tableVersionInfo = "Model Version: " + modelConf.version + "\n";
     		sbd.append(tableVersionInfo);
     		
     		String tableTypeInfo = "Train Table Type: " + modelConf.format + "\n";
     		sbd.append(tableTypeInfo);
     		sbd.append("----------------------------------------\n");
     		
     		String labelInfo = "Label Number: " + modelConf.targetValuesSize + "\n" +
     				"Label Column Name: " + modelConf.targetName + "\n" +
     				"Label Column Type: " + modelConf.targetType + "\n";
     		String featureInfo = "Feature Number: " + modelConf.featuresSize + "\n";
     		sbd.append(labelInfo);
     		sbd.append(featureInfo);
     		sbd.append("----------------------------------------\n");
     		
     		sbd.append("Label Good Value: "); 
     		sbd.append(modelConf.targetGoodValue);
     		sbd.append("\n----------------------------------------\n");
     		
     		sbd.append("Label Value\t\t\tLabel Index\t\t\tLabel Rate\n");
     		// Prints one row per label value and expects targetValueList to hold at least
     		// targetValuesSize entries.
     		for(int i = 0;i < modelConf.targetValuesSize;i++) {
     			sbd.append(modelConf.targetValueList[i].targetValue);
     			sbd.append("\t\t\t");
     			sbd.append(modelConf.targetValueList[i].targetIndex);
     			sbd.append("\t\t\t");
     			sbd.append(modelConf.targetValueList[i].targetRate);
     			sbd.append("\n");
     		}
     		sbd.append("----------------------------------------\n");
     		
     		sbd.append("Feature Name: ");
     		// Prints the feature names comma-separated, with no comma before the first.
     		for(int i = 0;i < modelConf.featuresSize;i++) {
     			if( i != 0) {
     				sbd.append(",");
     			}
     			sbd.append(modelConf.featuresList[i]);
     		}
     		sbd.append("\n");
     	}
     	
     	return sbd.toString();
     }
     public String toJson() {
     	loadModelConf(); 
     	// Loads the configuration first so that the serialized form carries modelConf whenever the
     	// read succeeds.
     	return XLibConstant.GSON.toJson(this);
     }

	/**
	 * Returns toString's report under the name Python uses for an object's printed form.
	 */
	public String __repr__() {
		return toString();
	}
}
