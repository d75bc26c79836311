/*
 * Static entry points for Fisher discriminant models: loading by table name, training and
 * prediction. Loading and prediction first read the model name stored in the model table's
 * metadata and refuse any table whose name is not the fisher model name. Training goes through
 * DiscriminantAnalysis.train and keeps only the fisher result. All predict overloads end in the
 * listener overload, which calls DiscriminantAnalysis.predict with the table name.
 */
package com.aliyun.odps.xlib.classification;

import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.table.meta.XLibMetaModelNode;

public class FisherDiscriminant {
  /**
   * Only checks the metadata and wraps the table name; coefficients are not read into the returned
   * model.
   */
  public static FisherDiscriminantModel loadModel(String modelTableName) throws Exception{
    if(null == modelTableName || modelTableName.isEmpty()) throw new Exception("modelTableName is null!");
    String modelName = DiscriminantAnalysis.getModelName(modelTableName);
    if(null == modelName) throw new Exception("modelName in meta is null !");
    if(false == modelName.equals(String.valueOf(XLibMetaModelNode.ModelName.fisher))) throw new Exception( modelTableName + "  is not Fisher Model , not suport !");
    return new FisherDiscriminantModel(modelTableName);
  }

  public static FisherDiscriminantModel train(String inputTableName, String[] inputPartitions, String[] featureColNames, String labelColName, String modelTableName) throws Exception{
	  return train(inputTableName,inputPartitions,featureColNames,labelColName,modelTableName,null);
  }
  public static FisherDiscriminantModel train(String inputTableName, String[] inputPartitions, String[] featureColNames, String labelColName, String modelTableName,JobEventListener jel) throws Exception{
    // Keeps only the fisher field of the combined result.
    return DiscriminantAnalysis.train(inputTableName,inputPartitions,featureColNames,labelColName,null,null,modelTableName,null,jel).fisher;
  }

  public static void predict(String inputTableName,
      String[] inputPartitions,
      String modelTableName,
      String outputTableName,
      String[] appendColNames,
      String outputPartition) throws Exception{
	  predict(inputTableName,inputPartitions,modelTableName,outputTableName,appendColNames,outputPartition,null);
  }
  /**
   * Only the model's table name is used, so the model must have one; coefficients held in memory
   * are not consulted.
   */
  public static void predict(String inputTableName,
                             String[] inputPartitions,
                             FisherDiscriminantModel model,
                             String outputTableName,
                             String[] appendColNames,
                             String outputPartition) throws Exception{
    if(null == model) throw new Exception(" model[FisherDiscriminantModel] is null!");
    predict(inputTableName, inputPartitions, model.getModelTableName(), outputTableName, appendColNames, outputPartition,null);
  }
  public static void predict(String inputTableName,
      String[] inputPartitions,
      String modelTableName,
      String outputTableName,
      String[] appendColNames,
      String outputPartition,
      JobEventListener jel) throws Exception{
    // The type check runs before DiscriminantAnalysis.predict, so a table holding another model
    // type fails before any job starts.
    if(null == modelTableName || modelTableName.isEmpty()) throw new Exception("modelTableName is null!");
    String modelName = DiscriminantAnalysis.getModelName(modelTableName);
    if(null == modelName) throw new Exception("modelName in meta is null !");
    if(false == modelName.equals(String.valueOf(XLibMetaModelNode.ModelName.fisher))) throw new Exception( modelTableName + "  is not Fisher Discriminant Model, not suport !");
    DiscriminantAnalysis.predict(inputTableName, inputPartitions, modelTableName, modelName, outputTableName, appendColNames,outputPartition,jel);
  }
}
