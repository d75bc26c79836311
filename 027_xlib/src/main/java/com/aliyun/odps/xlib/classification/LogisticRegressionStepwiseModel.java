/*
 * Wraps a stepwise logistic regression model table name, plus an optional selection-info table
 * name set only by the two-argument constructor. The model configuration is read lazily by
 * loadModelConf on the first toString or toJson call and cached in modelConf. toString builds a
 * fixed-layout report of version, training format, label values and feature names. toJson
 * serializes the whole object, both table names included, with the shared Gson instance.
 */
package com.aliyun.odps.xlib.classification;

import com.aliyun.odps.xlib.util.XLibConstant;

public class LogisticRegressionStepwiseModel implements ClassificationModelInterface{
	 
	  String modelTableName;  
      public String getModelTableName() {
    	  return modelTableName; 
      } 
      
      /**
       * Returns null for models made with the one-argument constructor, such as those from
       * LogisticRegressionStepwise.loadModel.
       */
      public String getStepInfoTableName() {
    	  return stepInfoTableName; 
      } 
      
      String stepInfoTableName=null; 
      /**
       * Used when only the model table is known; the step-info name stays null.
       */
      public LogisticRegressionStepwiseModel(String modelTableName) {
    	 this.modelTableName = modelTableName;  
    	 this.stepInfoTableName=null; 
      }   
      /**
       * Used by LogisticRegressionStepwise.train, which records where the selection steps were
       * written.
       */
      public LogisticRegressionStepwiseModel(String modelTableName, String stepInfoTableName) {
     	 this.modelTableName = modelTableName;  
     	 this.stepInfoTableName = stepInfoTableName;
      }   
      
      /**
       * Cached configuration; null until a read succeeds.
       */
      private LogisticRegression.LogisticModelConfig modelConf = null;
      
	
     /**
      * A failed read prints its stack trace and leaves modelConf null, so later calls try again.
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
     	sbd.append("Logistic Regression Stepwise Model\n");
     	sbd.append("----------------------------------------\n");
     	
     	String tableNameInfo = "Model Table Name: " + modelTableName + "\n";
     	sbd.append(tableNameInfo);
     	
     	
     	// Without a readable configuration the report ends after the table name; the step-info
     	// table is never printed.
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
     		// Prints one row per label value and expects targetValueList to have at least
     		// targetValuesSize entries.
     		for(int i = 0;i < modelConf.targetValuesSize ;i++) {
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
     		for(int i = 0;i < modelConf.featuresSize ;i++) {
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
     	// Loads the configuration first so the serialized form includes modelConf next to both
     	// table names.
     	loadModelConf(); 
     	return XLibConstant.GSON.toJson(this);
     }
     
	 /**
	  * Returns toString's report under the name Python uses for an object's printed form.
	  */
	 public String __repr__() {
 		return toString();
 	 }
}
