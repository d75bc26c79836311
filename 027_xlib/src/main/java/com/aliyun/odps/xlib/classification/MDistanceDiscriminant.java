/*
 * Provides load, train and predict entry points for a Mahalanobis distance discriminant model
 * built on DiscriminantAnalysis. loadModel and the listener-taking predict both read the model
 * name stored in the table's metadata. They accept the table only when that name matches the
 * distance constant of XLibMetaModelNode.ModelName. train delegates to DiscriminantAnalysis.train
 * and returns the dist member of its result. The other predict overloads pass through to the full
 * one with a null listener.
 */
package com.aliyun.odps.xlib.classification;

import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.table.meta.XLibMetaModelNode;

public class MDistanceDiscriminant {
	
	 /**
	  * Rejects a null or empty name, then a missing metadata model name, then any model of another
	  * kind, in that order.
	  */
	 static public MDistanceDiscriminantModel loadModel(String modelTableName) throws Exception {	
		if (null == modelTableName || modelTableName.isEmpty()) {
			throw new Exception("modelTableName is null!");
		}
		String modelName=DiscriminantAnalysis.getModelName(modelTableName);
		
		if(null==modelName){
			throw new Exception("modelName in meta is null !");
		}
		
		// Compares against the string form of the distance constant; the null check above keeps
		// equals from being called on null.
		if(!(modelName.equals(String.valueOf(XLibMetaModelNode.ModelName.distance)))){
			throw new Exception(modelTableName + "  is not Mahalanobis Distance Model , not suport !");
		}
		
		return new MDistanceDiscriminantModel(modelTableName); 
	}
	 
	public static MDistanceDiscriminantModel train( String inputTableName,
													String[] inputPartitions,
													String[] featureColNames,
													String labelColName,		
													String modelTableName						
													) throws Exception {
		// Passes a null listener to the full overload.
		return train(inputTableName, inputPartitions, featureColNames,labelColName,modelTableName,null);
	} 	
	

	public static MDistanceDiscriminantModel train(String inputTableName,
			                       String[] inputPartitions,
			                       String[] featureColNames,
			                       String labelColName,			                       	                  
			                       String modelTableName,
			                       JobEventListener jel) throws Exception {
	    // Of the result DiscriminantAnalysis.train returns, only the dist member is handed back.
	    return DiscriminantAnalysis.train(	inputTableName, inputPartitions, featureColNames, labelColName, 
	    									null,//model
											null,//cutValueTableName
											null,//cutParameterTableName
											modelTableName,
											jel).dist;
	}
	
	public static void predict(String inputTableName, 
			String[] inputPartitions, 
			String modelTableName, 
			String outputTableName,
			String[] appendColNames,
			String outputPartition) throws Exception {
		
		predict(inputTableName, inputPartitions, modelTableName, outputTableName, appendColNames, outputPartition, null);
	}
	
	public static void predict(String inputTableName, 
			String[] inputPartitions, 
			MDistanceDiscriminantModel model, 
			String outputTableName,
			String[] appendColNames,
			String outputPartition) throws Exception {
		
		// The model is unwrapped to its table name, so the full predict checks the table's kind
		// again.
		if( null==model ){
			throw new Exception(" model[MahalanobisDistanceDiscriminantModel] is null!");
		}			
		predict(inputTableName, inputPartitions, model.getModelTableName(), outputTableName, appendColNames, outputPartition, null);
	}
	
	/**
	 * Repeats loadModel's three checks, so a table of another discriminant kind is refused before
	 * any job starts.
	 */
	public static void predict(String inputTableName, 
			String[] inputPartitions, 
			String modelTableName, 
			String outputTableName,
			String[] appendColNames,
			String outputPartition			
			,JobEventListener jel) throws Exception {		
		if (null == modelTableName || modelTableName.isEmpty()) {
			throw new Exception("modelTableName is null!");
		}
		String modelName=DiscriminantAnalysis.getModelName(modelTableName);
		
		if(null==modelName){
			throw new Exception("modelName in meta is null !");
		}
		
		if(!(modelName.equals(String.valueOf(XLibMetaModelNode.ModelName.distance)))){
			throw new Exception(modelTableName + "  is not Mahalanobis Distance Model , not suport !");
		}
		
		// Passes the checked model name on together with the table name.
		DiscriminantAnalysis.predict(inputTableName, inputPartitions, modelTableName,modelName, outputTableName, appendColNames, outputPartition, jel);
	}	
	
}
