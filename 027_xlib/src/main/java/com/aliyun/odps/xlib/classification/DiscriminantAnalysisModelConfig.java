/*
 * Holds a discriminant analysis model's version, feature count and feature names as a
 * Gson-serialized record. write2gson produces the JSON string. readByGson reads it back from the
 * model table's "pt=conf" partition, choosing the column by the model name stored in the table's
 * meta.
 */
package com.aliyun.odps.xlib.classification;

import com.aliyun.odps.xlib.common.io.OdpsTableReader;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.table.meta.XLibMeta;
import com.aliyun.odps.xlib.common.table.meta.XLibMetaNode;
import com.aliyun.odps.xlib.util.XLibConstant;
import com.google.gson.Gson;

import java.util.List;

class DiscriminantAnalysisModelConfig {
	String version;
	int featuresSize;
	String[] featuresList;
	
	private static Gson gson = new Gson();
	
	/**
	 * featuresList is stored as given; Gson skips static fields, so the shared gson does not
	 * appear in the JSON.
	 */
	public static String write2gson(String version, int featuresSize, String[] featuresList){
		DiscriminantAnalysisModelConfig conf = new DiscriminantAnalysisModelConfig();
		conf.version = version;
		conf.featuresSize = featuresSize;
		conf.featuresList = featuresList;
		return gson.toJson(conf);
	}
	
	public static DiscriminantAnalysisModelConfig readByGson(String modelTableName) throws Exception{
		OdpsTable modelTable = new OdpsTable(modelTableName);
		if(null == modelTable || modelTable.getColNames().length == 0){
			throw new Exception("column number of " + modelTableName + " is zero!");
		}
		
		String json = XLibMeta.getXlibMeta(modelTableName);
		XLibMetaNode xmeta = XLibConstant.GSON.fromJson(json, XLibMetaNode.class);
		int idx = 0;
		if(null == xmeta || null == xmeta.model || null == xmeta.model.name){
			throw new Exception("xmeta or xmeta model or xmeta model name is null!");
		}else{
			String smodelName = String.valueOf(xmeta.model.name);
			// The config column is index 2 for nvbayes or bayes models and index 1 for fisher or
			// distance; a bayes table with columns a, b, c is read from column c.
			if("nvbayes".equals(smodelName) || "bayes".equals(smodelName)){
				
				idx = 2;
			}else if("fisher".equals(smodelName) || "distance".equals(smodelName)){
				idx = 1;
			}else{
				throw new Exception("not support model: " + smodelName);
			}
			// Three columns are required whichever index was chosen.
			if(null == modelTable.getColNames() || modelTable.getColNames().length<3){
				throw new Exception("model error !");
			}
		}
		OdpsTableReader modelReader = new OdpsTableReader(modelTable, "pt=conf", 1, modelTable.getColNames()[idx]);
		if(null==modelReader){
			throw new Exception("modelReader is null !");
		}
		List<Object> recData = modelReader.next();
		// The reader is given one column, so exactly one non-null value is expected.
		if(null == recData || recData.size() !=1 || null == recData.get(0)){
			throw new Exception("cannot read model partion of pt=conf");
		}
		
		String modelConfJson = recData.get(0).toString();
		return gson.fromJson(modelConfJson, DiscriminantAnalysisModelConfig.class);
	}
}
