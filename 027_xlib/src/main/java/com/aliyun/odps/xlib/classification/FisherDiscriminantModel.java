/*
 * Fisher linear discriminant built one class pair at a time. For each pair (i, j) with i < j,
 * train solves the pooled scatter system S·c = mean_j − mean_i for a coefficient vector c and
 * stores the count-weighted mean of the two classes as the cut point mu. Pair rows sit at index
 * j(j−1)/2 + i. predict runs a knockout over the classes using those pairwise decisions. toString
 * and toJson print the in-memory coefficients, or fall back to a configuration read from the model
 * table.
 */
package com.aliyun.odps.xlib.classification;

import com.aliyun.odps.xlib.common.table.XTable;
import com.aliyun.odps.xlib.statistics.GISS;
import com.aliyun.odps.xlib.statistics.Summary;
import com.aliyun.odps.xlib.statistics.SummaryResultTable;
import com.aliyun.odps.xlib.util.XLibConstant;
import com.aliyun.odps.xlib.util.jama.JMatrix;

public class FisherDiscriminantModel implements ClassificationModelInterface{
  private String modelTableName=null;
  String[] featureColNames = null;
  Object[] labelValues = null;
  /**
   * Both arrays have k(k−1)/2 rows, one per class pair, and one column per feature.
   */
  double[][] c = (double[][])null, mu = (double[][])null;
  /**
   * Filled lazily by loadModelConf and reused after the first successful read.
   */
  private DiscriminantAnalysisModelConfig modelConf=null;
  
  /**
   * Used by train; the public constructor leaves coefficients null, so such an instance can only
   * describe itself through its configuration.
   */
  private FisherDiscriminantModel(){

  }
  public FisherDiscriminantModel(String modelTableName){
    this.modelTableName = modelTableName;
  }
  public String getModelTableName(){
    return modelTableName;
  }
  public void setModelTableName(String modelTableName) {
	this.modelTableName = modelTableName;
}



  public static FisherDiscriminantModel train(XTable xt,
                                              String[] featureColNames,
                                              String[] exprsLabel, 
                                              Object[] labelValues)
                                                  throws Exception{
    if( null == xt || null == featureColNames || 0 == featureColNames.length || null == exprsLabel || null == labelValues || exprsLabel.length != labelValues.length) throw new RuntimeException("Wrong parameters!");
    // Passes a null output table name to calcByClasses.
    GISS giss = Summary.calcByClasses(xt.tableName, null, featureColNames, exprsLabel, "1", null);
    int k = exprsLabel.length; //类数量k
    SummaryResultTable[] srts = new SummaryResultTable[k];
    for (int i = 0; i < k; i++) {
      srts[i] = giss.getSRT(exprsLabel[i]);
    }
    return train(srts, labelValues);
  }
  /**
   * srts[i] is the summary of class labelValues[i]; feature names come from srts[0], and the other
   * summaries are read by column position.
   */
  public static FisherDiscriminantModel train(SummaryResultTable[] srts, Object[] labelValues) throws Exception{
    if(null == srts || null == labelValues ||srts.length <= 0||srts.length != labelValues.length ) throw new RuntimeException("Wrong parameters!");

    FisherDiscriminantModel fisher = new FisherDiscriminantModel();
    int k = labelValues.length;
    String [] colNames = srts[0].colNames;
    if(null == colNames) throw new RuntimeException("colNames of srts[0] is null!");
    int nX = colNames.length; //特征数量
    if( nX <= 0) throw new RuntimeException("number of feature is zero !");
    if(k < 1) throw new RuntimeException("number of distinct label values should be larger then one!");
    // Example: k = 4 classes give 6 pair rows; k = 1 gives zero rows, and predict then always
    // returns labelValues[0].
    fisher.mu = new double[k*(k-1)/2][nX];
    fisher.c = new double[k*(k-1)/2][nX];
    for (int j = 1; j < k; j++) {
      for (int i = 0; i < j; i++) {
        if(null == srts[i] || null == srts[j]) throw new RuntimeException("srts[i] or srts[j] is null!");
        // Row index for pair (i, j): (0,1)→0, (0,2)→1, (1,2)→2, (0,3)→3, so each pair gets its own
        // row.
        subtrain(srts[i], srts[j], fisher, nX, j*(j-1)/2+i);
      }
    }
    fisher.featureColNames = colNames;
    fisher.labelValues = new Object[labelValues.length];
    // Copied so later changes to the caller's array do not alter the model.
    System.arraycopy(labelValues, 0, fisher.labelValues, 0, labelValues.length);
    if(null == fisher.featureColNames || null == fisher.labelValues) throw new RuntimeException("fisher featureColNames is null or fisher labelValues is null!");
    return fisher;
  }
  private static void subtrain(SummaryResultTable srt0, SummaryResultTable srt1, FisherDiscriminantModel fisher, int nX, int idx) throws Exception {
    double[] B = new double[nX];//两类均值之差
    if(null == srt0.col(0) || null == srt1.col(0)) throw new RuntimeException("srt0.col(0) or srt1.col(0) is null!");
    // The count of the first column is used as the class size for every feature.
    double n0 = srt0.col(0).count;//各类样本个数
    double n1 = srt1.col(0).count;
    if(n0 <= 0 || n1 <= 0) throw new RuntimeException("n0 <= 0 or n1 <= 0");
    for (int i = 0; i < nX; i++) {
      if(null == srt0.col(i) || null == srt1.col(i)) throw new RuntimeException("srt0.col(i) or srt1.col(i) is null!");
      // Difference is class 1 minus class 0, so a positive projection favours the higher-index
      // class.
      B[i] = srt1.col(i).mean - srt0.col(i).mean;
      // Example: n0 = 30, n1 = 10, means 2 and 6 give 0.75·2 + 0.25·6 = 3.
      fisher.mu[idx][i] = n0 / (n0 + n1) * srt0.col(i).mean + n1 / (n0 + n1) * srt1.col(i).mean;
    }

    double[][] cov0 = srt0.getCov();
    double[][] cov1 = srt1.getCov();
    if(null == cov0 || null == cov1) throw new RuntimeException("cov0 or cov1 is null!");
    double[][] S = new double[nX][nX];//协方差矩阵加权之和
    for (int i = 0; i < nX; i++) 
      for (int j = 0; j < nX; j++) {
        // Each covariance is scaled by its class size minus one before the two are added, giving
        // the pooled scatter.
        S[i][j] = cov0[i][j] * (n0-1) + cov1[i][j] * (n1-1);
      }
    // C holds the solution of S·C = B, read back below as an nX×1 column.
    JMatrix C = (new JMatrix(S)).solveLS(new JMatrix(B, nX));
    if(null == C) throw new RuntimeException("C is null!");
    for (int i = 0; i < nX; i++) {
      fisher.c[idx][i] = C.get(i, 0);
    }
  }
  /**
   * Knockout: s starts at class 0 and plays class 1, 2, … in turn; with k = 3, the winner of (0,1)
   * then plays 2.
   */
  Object predict(double[] x) {
    int s = 0; //s对应labelValues的分量，即x此时指向label为labelValues[s]
    for (int i = 1; i < labelValues.length; i++) {
      s = selectIn2(x, s, i);
    }
    return labelValues[s];
  }
  /**
   * Projects x − mu onto c for the pair; a score of zero or less picks the lower index, so ties go
   * to the lower class.
   */
  private int selectIn2(double[] x, int k1, int k2) {
    int nX = featureColNames.length; //特征数量
    if(k1 == k2) return k1;
    int kmin = Math.min(k1, k2);
    int kmax = Math.max(k1, k2);
    // Same triangular index used when the pair row was written in train.
    int idx = kmax*(kmax-1)/2+kmin;
    double s = 0;
    for (int i = 0; i < nX; i++) {
      s += c[idx][i] * (x[i] - mu[idx][i]);
    }
    if(s <= 0) return kmin;
    else return kmax;
  }

  /**
   * Returns true when a configuration is already held or can be read from a table whose stored
   * model name is "fisher"; any failure is printed and gives false.
   */
  private boolean loadModelConf(){
    boolean isOk = false;
    if(null == modelConf){
      try {
        if(null == DiscriminantAnalysis.getModelName(modelTableName) || false == DiscriminantAnalysis.getModelName(modelTableName).equals("fisher")) throw new Exception(modelTableName +  " is not Fisher Model!");
        this.modelConf = DiscriminantAnalysisModelConfig.readByGson(modelTableName);
        isOk = true;
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }else{
      isOk = true;
    }
    return isOk;
  }
  @Override 
  public String toString() {
    StringBuilder sbd = new StringBuilder();
    // Output is empty when no coefficients are in memory and the configuration cannot be read.
    if(null == this.c && false == loadModelConf()) return sbd.toString();
    sbd.append("Fisher Model\n");
    sbd.append("----------------------------------------\n");
    String tableNameInfo = "Model Table Name: " + modelTableName + "\n";
    sbd.append(tableNameInfo);
    sbd.append("Train Table Type: table\n");
    
    // Without in-memory coefficients, only the configuration's version and feature list are
    // printed.
    if(null == labelValues || null == featureColNames || null == this.c || null == this.mu){
      if(null != modelConf){

        String versionInfo = "Model Version: " + modelConf.version + "\n";
        sbd.append(versionInfo);

        String featureInfo = "Feature Number: " + modelConf.featuresSize + "\n";
        sbd.append(featureInfo);
        if(null != modelConf.featuresList){
          sbd.append("Feature Name: ");
          for(int i = 0;i<modelConf.featuresSize;i++){
            if (i != 0) sbd.append(",");
            sbd.append(modelConf.featuresList[i]);
          }
          sbd.append("\n");
        }
      }
    }else{
      // In-memory branch prints classes and features, then one tab-separated row of c and one of
      // mu per class pair.
      String classInfo = "Class Number: " + labelValues.length + "\n";
      String featureInfo = "Feature Number: " + featureColNames.length + "\n";
      sbd.append(classInfo);
      sbd.append(featureInfo);
      sbd.append("Class Name: ");
      for(int i = 0;i<labelValues.length;i++){
        if (i != 0) sbd.append(",");
        sbd.append(labelValues[i]);
      }
      sbd.append("\n");
      sbd.append("Feature Name: ");
      for(int i = 0;i<featureColNames.length;i++){
        if (i != 0) sbd.append(",");
        sbd.append(featureColNames[i]);
      }
      sbd.append("\n");
      // Number of class pairs, i.e. rows in c and mu.
      final int m = labelValues.length*(labelValues.length-1)/2;
      sbd.append("----------------------------------------\n");
      for(int i = 0;i<featureColNames.length;i++){

        if (i != 0) sbd.append("\t");
        sbd.append(concat("c_",featureColNames[i]));
      }
      sbd.append("\n");
      for(int i = 0;i< m;i++){
        for(int j=0;j<featureColNames.length;j++){
          if (j != 0) sbd.append("\t");
          sbd.append(c[i][j]);
        }
        sbd.append("\n");
      }
      sbd.append("----------------------------------------\n");
      for(int i = 0;i<featureColNames.length;i++){

        if (i != 0) sbd.append("\t");
        sbd.append(concat("mean_",featureColNames[i]));
      }
      sbd.append("\n");
      for(int i = 0;i<m;i++){
        for(int j=0;j<featureColNames.length;j++){
          if (j != 0) sbd.append("\t");
          sbd.append(mu[i][j]);
        }
        sbd.append("\n");
      }
    }
    return sbd.toString();
  }
  public String toJson(){
    // Empty string when neither coefficients nor configuration are available; otherwise Gson
    // writes this object's fields.
    if(null == this.c && false == loadModelConf()) return "";
    return XLibConstant.GSON.toJson(this);
  }

  public String __repr__() {
	return toString();
}

/**
 * Builds column headers such as "c_" or "mean_" followed by the feature name.
 */
private static String concat(String prefix, Object suffix) {
    return prefix + suffix.toString();
  }
}
