/*
 * Trains a set of discriminant classifiers (Mahalanobis distance, Fisher, naive Bayes and Bayes)
 * from per-class summary statistics and holds them in public fields. The table-based train first
 * summarizes the label column to get the class expressions and label values. It then checks the
 * class count and, except for "nvbayes", the covariance memory. Next it summarizes the features
 * once per class and hands the array of per-class summaries, with the matching label values, to
 * each model's own train. The temporary summary tables are dropped once they have been read.
 */
package com.aliyun.odps.xlib.classification;

import com.aliyun.odps.xlib.common.listener.EmptyJobEventListener;
import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.table.XTable;
import com.aliyun.odps.xlib.session.XLibSession;
import com.aliyun.odps.xlib.statistics.GISS;
import com.aliyun.odps.xlib.statistics.Summary;
import com.aliyun.odps.xlib.statistics.SummaryResultCol;
import com.aliyun.odps.xlib.statistics.SummaryResultTable;
import com.aliyun.odps.xlib.statistics.analysis.CorrespondenceAnalysis;

public class DiscriminantAnalysisModels {
  /**
   * Each model field stays null unless the chosen modelType trains it.
   */
  public MDistanceDiscriminantModel dist = null;
  public FisherDiscriminantModel fisher = null;
  public NaiveBayesModel nvbayes = null;
  public BayesModel bayes=null;

  private DiscriminantAnalysisModels() {
  }

  /**
   * Same as the listener overload with a null listener; always trains all four models.
   */
  public static DiscriminantAnalysisModels train(XTable xt,
                                                 String[] featureColNames,
                                                 String[] exprsLabel, Object[] labelValues)
      throws Exception {
    return train(xt, featureColNames, exprsLabel, labelValues, null);
  }
  public static DiscriminantAnalysisModels train(String tableName,
      String[] inputPartitions,
      String[] featureColNames,
      String labelColName,JobEventListener jel) throws Exception {
	  // A null modelType makes the main overload train all four models.
	  return train(tableName, inputPartitions, featureColNames,labelColName,null,jel);
  }
  /**
   * Compared with String.valueOf of each label value, so non-string labels are checked by their
   * printed length.
   */
  private final static int MAX_LABEL_VALUE_LENGTH=128; //label值的最大长度
  /**
   * Class cap applied only when modelType is "nvbayes"; other types use a cap of 100.
   */
  private final static int MAX_LABEL_NUMBER=128;
  /**
   * Limit for features² × classes × 8 bytes, i.e. 160,000,000 bytes.
   */
  private final static double MAX_COV_MEMORY=1600*100*1000; // 协方差矩阵内存上限（字节）
  
  public static DiscriminantAnalysisModels train(String tableName,
                                                 String[] inputPartitions,
                                                 String[] featureColNames,
                                                 String labelColName,
                                                 String modelType,
                                                 JobEventListener jel) throws Exception {
    if(null == tableName || null == featureColNames || 0 == featureColNames.length || null == labelColName){
      throw new RuntimeException("Wrong parameters!");
    }
    DiscriminantAnalysisModels dm = new DiscriminantAnalysisModels();
    String tmpSrtTableName1 = XLibSession.getTempTableName();
    SummaryResultTable srt = Summary.calc(tableName, inputPartitions, new String[]{labelColName}, tmpSrtTableName1,new EmptyJobEventListener());
    if(null == srt) throw new Exception("srt is null !");
    String[] exprsLabel = CorrespondenceAnalysis.getExprs(srt,labelColName);
    if(null == exprsLabel) throw new Exception("exprsLabel is null !"); 
    int k = exprsLabel.length;  //获得类数量k
    if(k <= 1) throw new Exception("number of distinct label value should be two at least!");
	// Only "nvbayes" takes the 128-class limit without a memory check; null and every other
	// modelType cap classes at 100 and check covariance memory.
	if(null != modelType && (null==modelType||modelType.equals("nvbayes")==true)){
		if(	null!=modelType&&modelType.equals("nvbayes")==true&& k > MAX_LABEL_NUMBER){
			throw new Exception("label number is too large !");
		}}
	else{
		if ((k > 100)) {
			throw new Exception("label number is too large !");
		}
		// One nX×nX double matrix per class, e.g. 500 features and 100 classes give 500·500·100·8
		// = 200,000,000 bytes, over the limit; 100 features give 8,000,000.
		double usageMemory = ((double) featureColNames.length * featureColNames.length
				* k * 8);
		if (usageMemory > MAX_COV_MEMORY) {
			throw new Exception("product of distinct label number and feature number is too large !");
					}
	}
    // labelValues[i] is later paired by index with the summary of exprsLabel[i], so each model
    // maps class i to labelValues[i].
    Object[] labelValues = new Object[k];
    {
      SummaryResultCol src = srt.col(labelColName);
      if (null == src || null == src.getFrequencyMap() || null == src.getFrequencyMap().keySet()) throw new Exception("src freq is null !");
      // Rejects a label column containing any missing, NaN or infinite value before the label
      // values are taken.
      checkInvalidNumber(src);
      Object[] keySet = src.getFrequencyMap().keySet().toArray();
      // The label summary table is no longer needed once its frequency keys are copied.
      OdpsTable.dropTempTable(tmpSrtTableName1);
      if(null == keySet) throw new Exception("keySet of src is null !");
      System.arraycopy(keySet, 0, labelValues, 0, keySet.length); 
      if(true == isLarger(labelValues)) throw new Exception("length of label value is too large , only support 128 char !");
    }
    String tmpSrtTableName2 = XLibSession.getTempTableName();
    // One summary table per class expression, holding counts, means and covariances of the feature
    // columns.
    GISS giss = Summary.calcByClasses(tableName, inputPartitions, featureColNames, exprsLabel, "1", tmpSrtTableName2, false, false,jel);
    if(null == giss) throw new Exception("giss is null !"); 
    SummaryResultTable[] srts = new SummaryResultTable[k];
    if(null == srts) throw new Exception("srts is null !");
    // Every class must have a summary with every feature column, and no feature may hold missing,
    // NaN or infinite values, or training stops here.
    for (int i = 0; i < k; i++) {
      srts[i] = giss.getSRT(exprsLabel[i]);
      if(null == srts[i]) throw new Exception("srts[i] is null !"); 
      for(int j = 0;j<featureColNames.length;j++){
        if(null == srts[i].col(featureColNames[j])) throw new Exception("srts[i].col(j) is null !"); 
        checkInvalidNumber(srts[i].col(featureColNames[j]));
      }
    }
    // Null or empty modelType trains all four models; the later dispatch then matches none of its
    // names, so nothing is trained twice.
    if (null == modelType || modelType.isEmpty()) { 
        dm.dist = MDistanceDiscriminantModel.train(srts, labelValues);
        dm.fisher = FisherDiscriminantModel.train(srts, labelValues);
        dm.nvbayes = NaiveBayesModel.train(srts, labelValues);
        dm.bayes=BayesModel.train(srts,labelValues);
      
    }
    // Named types train just one model; an unrecognized name trains none and returns an object
    // whose fields are all null.
    if (null != modelType && modelType.equals("nvbayes")) {
        dm.nvbayes = NaiveBayesModel.train(srts, labelValues);
    } else{if (null != modelType && modelType.equals("bayes"))
    	dm.bayes=BayesModel.train(srts,labelValues);
    else{
    if (null != modelType && modelType.equals("fisher")) {
        dm.fisher = FisherDiscriminantModel.train(srts, labelValues);
      } else if (null != modelType && modelType.equals("distance")) {
        dm.dist = MDistanceDiscriminantModel.train(srts, labelValues);
      }
    }}
    // Reached only when training succeeds; an exception above leaves this temp table in place.
    OdpsTable.dropTempTable(tmpSrtTableName2);
    return dm;
  }
  
  public static DiscriminantAnalysisModels train(XTable xt,
                                                 String[] featureColNames,
                                                 String[] exprsLabel, 
                                                 Object[] labelValues,
                                                 JobEventListener jel)
      throws Exception { 
    // Caller supplies exprsLabel and labelValues already aligned by index; unlike the table path,
    // no class-count, memory or invalid-value checks run here.
    if(null == xt || null == featureColNames || 0 == featureColNames.length || null == exprsLabel || null == labelValues || exprsLabel.length != labelValues.length ) throw new RuntimeException("Wrong parameters!");
    DiscriminantAnalysisModels dm = new DiscriminantAnalysisModels();
    // Unlike the table path, no output table name is given and giss is not null-checked.
    GISS giss = Summary.calcByClasses(xt.tableName, null,  featureColNames, exprsLabel, "1", null,  jel);
    int k = exprsLabel.length; //类数量k
    SummaryResultTable[] srts = new SummaryResultTable[k];
    for (int i = 0; i < k; i++) {
      srts[i] = giss.getSRT(exprsLabel[i]);
    }
    dm.dist = MDistanceDiscriminantModel.train(srts, labelValues);
    dm.fisher = FisherDiscriminantModel.train(srts, labelValues);
    dm.nvbayes = NaiveBayesModel.train(srts, labelValues);
    dm.bayes=BayesModel.train(srts,labelValues);
    return dm;
  }
  /**
   * Returns true as soon as any label's printed form exceeds 128 characters; an empty array
   * returns false.
   */
  private static boolean isLarger(Object[] labelValues){ 
    for(int i=0;i<labelValues.length;i++){
      if(String.valueOf(labelValues[i]).length()>MAX_LABEL_VALUE_LENGTH) return true;
    }
    return false;
  }
  /**
   * Counts are checked in order missing, NaN, -inf, +inf, so the first nonzero one decides the
   * message.
   */
  private static void checkInvalidNumber(SummaryResultCol src) throws Exception{
    if(0 != src.countMissValue) throw new Exception("label has null, not support !");
    if(0 != src.countNanValue) throw new Exception("label has nan, not support !");
    if(0 != src.countNegativInfinity) throw new Exception("label has -inf, not support !");
    if(0 != src.countPositiveInfinity) throw new Exception("label has inf, not support !");
  }
}
