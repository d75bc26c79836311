/*
 * Trains logistic regression models into tables and uses them to predict. Each public entry point
 * tidies its arguments and hands off to trainImplement or predictImplement. Those fill a
 * TrainHelper or PredictHelper in a fixed order, then start a remote job. Training runs a Summary
 * over the label column and checks features and labels. It then builds string parameters, sets up
 * a model table with conf and data partitions, tags it as a logistic model and runs an MPI job.
 * Prediction checks that tag and reads the JSON config from the conf partition. It builds a
 * settings map, runs a map job and, when reserved columns are requested, appends them to the
 * output afterwards.
 */
package com.aliyun.odps.xlib.classification;

import com.aliyun.odps.Column;
import com.aliyun.odps.Instance;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.xlib.common.OdpsInputData;
import com.aliyun.odps.xlib.common.OdpsOutputData;
import com.aliyun.odps.xlib.common.TypeConvert;
import com.aliyun.odps.xlib.common.io.OdpsTableReader;
import com.aliyun.odps.xlib.common.listener.EmptyJobEventListener;
import com.aliyun.odps.xlib.common.listener.JobEventListener;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.common.table.meta.XLibMeta;
import com.aliyun.odps.xlib.common.table.meta.XLibMetaFormatNode;
import com.aliyun.odps.xlib.common.table.meta.XLibMetaModelNode;
import com.aliyun.odps.xlib.common.table.meta.XLibMetaNode;
import com.aliyun.odps.xlib.common.taskexecutor.MPICoresCalc;
import com.aliyun.odps.xlib.common.taskexecutor.MPIExecutor;
import com.aliyun.odps.xlib.common.taskexecutor.MPIJobParametersTool;
import com.aliyun.odps.xlib.common.taskexecutor.MRJson;
import com.aliyun.odps.xlib.common.taskexecutor.MRJsonBuilder;
import com.aliyun.odps.xlib.common.taskexecutor.ResourceEstimator;
import com.aliyun.odps.xlib.common.taskexecutor.XLibExecutor;
import com.aliyun.odps.xlib.dataproc.DataTools;
import com.aliyun.odps.xlib.session.XLibSession;
import com.aliyun.odps.xlib.statistics.Summary;
import com.aliyun.odps.xlib.statistics.SummaryResultCol;
import com.aliyun.odps.xlib.statistics.SummaryResultTable;
import com.aliyun.odps.xlib.util.XLibConstant;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Static facade that is never instantiated; per-call state lives only in the nested helper
 * objects, so calls do not share fields.
 */
public class LogisticRegression {
  /**
   * Upper bound on distinct labels when no good value is given; with a good value, exactly two
   * labels are required instead.
   */
  private static final int SUPPORTED_MAX_LABEL_NUM_TRAIN = 100;
  private static final int SUPPORTED_MAX_LABEL_NUM_PREDICT = 100;
  /**
   * String labels must be shorter than this: a label of exactly 128 characters is already rejected
   * in setTarget.
   */
  private static final int SUPPORTED_MAX_LABEL_STR_LENGTH = 128;
  /**
   * maxIter above this is rejected by setCommon; values at or below zero are not checked against
   * it and are simply not sent.
   */
  private static final int SUPPORTED_MAX_ITER = 10000;


  // ------------API------------

  // logistic models constructor
  public static LogisticRegressionModel loadModel(String modelTableName) throws Exception {
    // Refuses tables whose xlib metadata does not name the logistic model, so a model object is
    // only built for tables tagged during training.
    if (!isLogisticRegressionModel(modelTableName)) {
      throw new Exception("table " + modelTableName + " not logistic regression model");
    }
    return new LogisticRegressionModel(modelTableName);
  }


  // train logistic models with params
  public static void train(
      String inputTableName, String[] selectedInputPartitions, String[] selectedFeaturesColsName,
      String labelColName, String goodValue,
      String featuresMatrixTableName,
      String modelTableName,
      Integer maxIter, Double epsilon, String regularizedType, Double regularizedLevel,
      JobEventListener jel) throws Exception {

    // Null becomes empty, so setTarget always takes the two-label branch; an empty good value then
    // means the first label the frequency map yields is used as the good value.
    if (goodValue == null || goodValue.isEmpty()) {
      goodValue = "";
    }

    // The five trailing nulls turn stepwise selection off; both feature columns and a feature
    // matrix are passed, and setFeatures uses the matrix whenever it is named.
    trainImplement(inputTableName, selectedInputPartitions, selectedFeaturesColsName,
        labelColName, goodValue,
        featuresMatrixTableName,
        modelTableName, maxIter, epsilon, regularizedType, regularizedLevel,
        null, null, null, null, null,
        jel);
  }


  // check whether modelTableName is a logistic model
  public static boolean isLogisticRegressionModel(String modelTableName) throws Exception {
    // Reads the JSON metadata stored on the table and parses it into an XLibMetaNode with the
    // shared Gson instance.
    XLibMetaNode xmeta = LRModelMetaManager.getLogisticRegressionModelMeta(modelTableName);
    return LRModelMetaManager.isLogisticRegressionModel(xmeta);
  }


  // predict for new data with logistic models
  public static void predict(
      String inputTableName, String[] selectedInputPartitions,
      String featuresMatrixTableName,
      String modelTableName,
      String outputTableName, String outputPartition, Boolean outputProbability,
      String labelValueToPredict, String[] reservedColsName,
      JobEventListener jel) throws Exception {

    // Passes every argument through unchanged; a null outputProbability ends up false in setOutput
    // unless labelValueToPredict is set.
    predictImplement(inputTableName, selectedInputPartitions,
        featuresMatrixTableName,
        modelTableName,
        outputTableName, outputPartition, outputProbability, labelValueToPredict, reservedColsName,
        jel);
  }


  // ------------Suggest API------------

  public static LogisticRegressionModel train(
      String inputTableName, String[] inputPartitions,
      String[] featureColNames,
      String labelColName, String goodValue,
      String modelTableName,
      Integer maxIter, Double epsilon, String regularizedType, Double regularizedLevel) throws Exception {

    // Same normalization as the listener variant, but this overload runs without a listener and
    // returns a handle to the table just written.
    if (goodValue == null || goodValue.isEmpty()) {
      goodValue = "";
    }

    // featuresMatrixTableName is null, so features must come from featureColNames.
    trainImplement(inputTableName, inputPartitions, featureColNames,
        labelColName, goodValue,
        null,
        modelTableName, maxIter, epsilon, regularizedType, regularizedLevel,
        null, null, null, null, null,
        null);


    // The handle is built directly, without the metadata check done in loadModel, because
    // trainImplement has just written that metadata.
    return new LogisticRegressionModel(modelTableName);
  }


  public static LogisticRegressionModel trainSparse(
      String featureMatrixName,
      String labelTableName, String[] labelPartitions, String labelColName, String goodValue,
      String modelTableName,
      Integer maxIter, Double epsilon, String regularizedType, Double regularizedLevel) throws Exception {

    if (goodValue == null || goodValue.isEmpty()) {
      goodValue = "";
    }

    // Labels come from labelTableName and features only from featureMatrixName; with a null column
    // array, setFeatures fails if the matrix name is empty.
    trainImplement(labelTableName, labelPartitions, null,
        labelColName, goodValue,
        featureMatrixName,
        modelTableName, maxIter, epsilon, regularizedType, regularizedLevel,
        null, null, null, null, null,
        null);

    return new LogisticRegressionModel(modelTableName);
  }


  public static void predict(
      String inputTableName, String[] inputPartitions,
      LogisticRegressionModel model,
      String outputTableName, String outputPartition,
      String labelValueToPredict, String[] appendColNames) throws Exception {

    // Feature column names come from the stored model config, so none are passed. A null
    // outputProbability means probabilities are written only when labelValueToPredict is set.
    predictImplement(inputTableName, inputPartitions,
        null,
        model.getModelTableName(),
        outputTableName, outputPartition, null, labelValueToPredict, appendColNames,
        null);
  }


  public static void predictSparse(
      String featureMatrixName,
      LogisticRegressionModel model,
      String outputTableName, String outputPartition,
      String labelValueToPredict) throws Exception {

    // No input table is given, so features come from the matrix and no reserved columns can be
    // appended, since those are read from the input table.
    predictImplement(null, null,
        featureMatrixName,
        model.getModelTableName(),
        outputTableName, outputPartition, null, labelValueToPredict, null,
        null);
  }


  // ------------code begin------------

  static void trainImplement(
      String inputTableName, String[] selectedInputPartitions, String[] selectedFeaturesColsName,
      String labelColName, String goodValue,
      String featuresMatrixTableName,
      String modelTableName,
      Integer maxIter, Double epsilon, String regularizedType, Double regularizedLevel,
      String selection, String selectionInfoTableName, Double slentry, Double slstay, Integer includeFeaturesNum,
      JobEventListener jel) throws Exception {

    // Call order matters: setModel reads the hasGoodValue and targetValsSize that setTarget fills,
    // and checkInput compares data objects built by setFeatures and setTarget.
    TrainHelper trainObj = new TrainHelper();
    trainObj.setFeatures(inputTableName, selectedInputPartitions, selectedFeaturesColsName, featuresMatrixTableName);
    trainObj.setTarget(inputTableName, selectedInputPartitions, labelColName, goodValue, jel);
    trainObj.setRegularization(regularizedType, regularizedLevel);
    trainObj.setStepwise(selection, selectionInfoTableName, slentry, slstay, includeFeaturesNum);
    trainObj.setCommon(maxIter, epsilon);

    // Row counts are compared before setModel, so a mismatch fails before any model metadata is
    // written.
    trainObj.checkInput();

    // Rejects an existing table, then tags the model table name with logistic metadata before the
    // job runs.
    trainObj.setModel(modelTableName);

    trainObj.run(jel);
  }


  static void predictImplement(
      String inputTableName, String[] selectedInputPartitions,
      String featuresMatrixTableName,
      String modelTableName,
      String outputTableName, String outputPartition, Boolean outputProbability,
      String labelValueToPredict,
      String[] reservedColsName,
      JobEventListener jel) throws Exception {

    // setModel must run first: setFeatures reads the stored format and feature list, and setOutput
    // reads the label type, good value and the badValue derived there.
    PredictHelper predictObj = new PredictHelper();
    predictObj.setModel(modelTableName);
    predictObj.setFeatures(inputTableName, selectedInputPartitions, featuresMatrixTableName);
    // The input table and partitions are passed again so reserved columns can later be copied from
    // them.
    predictObj.setOutput(outputTableName, outputPartition, outputProbability, labelValueToPredict,
        inputTableName, selectedInputPartitions, featuresMatrixTableName, reservedColsName);

    predictObj.run(jel);
  }


  /**
   * Reads and writes the xlib metadata that marks a table as a logistic model; loadModel and
   * PredictHelper both check this mark.
   */
  private static class LRModelMetaManager {
    public static void setLogisticRegressionModelMeta(String modelTableName) throws Exception {
      // Only the format type and model name are filled in; isLogisticRegressionModel later
      // requires both to be non-null.
      XLibMetaNode xmeta = new XLibMetaNode();
      xmeta.format.type = XLibMetaFormatNode.FormatType.table;
      xmeta.model = new XLibMetaModelNode();
      xmeta.model.name = XLibMetaModelNode.ModelName.logistic;

      XLibMeta.setXlibMeta(modelTableName, XLibConstant.GSON.toJson(xmeta));

      return;
    }


    public static XLibMetaNode getLogisticRegressionModelMeta(String modelTableName) throws Exception {
      String xmetaJson = XLibMeta.getXlibMeta(modelTableName);
      // When the stored JSON is null or empty, Gson returns null, which isLogisticRegressionModel
      // then reports as false.
      return XLibConstant.GSON.fromJson(xmetaJson, XLibMetaNode.class);
    }


    // return false if xmeta is null or xmeta is not a logistic model
    public static boolean isLogisticRegressionModel(XLibMetaNode xmeta) throws Exception {
      // A missing format or model part counts as not logistic rather than raising an error.
      if (xmeta == null ||
          xmeta.format == null || xmeta.format.type == null ||
          xmeta.model == null || xmeta.model.name == null) {
        return false;
      }
      // Only the model name decides; the format type merely has to be present.
      if (xmeta.model.name == XLibMetaModelNode.ModelName.logistic) {
        return true;
      }
      return false;
    }
  }


  /**
   * Checks the selected feature columns against the table schema; names are matched exactly, so
   * callers lowercase them first.
   */
  private static void checkFeatures(String inputTableName, String[] selectedFeaturesColsName)
      throws Exception {

    OdpsTable featuresTable = new OdpsTable(inputTableName);
    List<Column> featuresCols = featuresTable.getColumns();

    Map<String, OdpsType> featuresColMap = new HashMap<String, OdpsType>();

    // Map from column name to type; if a name occurred twice, the later type would be kept.
    for (int i = 0; i < featuresCols.size(); ++i) {
      Column col = featuresCols.get(i);
      featuresColMap.put(col.getName(), col.getType());
    }

    // Each selected name must exist and be boolean, bigint or double; an empty array passes
    // without any check.
    for (int i = 0; i < selectedFeaturesColsName.length; ++i) {
      if (!featuresColMap.containsKey(selectedFeaturesColsName[i])) {
        throw new Exception(
            "feature " + selectedFeaturesColsName[i] + " not exist in table " + inputTableName);
      }
      OdpsType colType = featuresColMap.get(selectedFeaturesColsName[i]);
      if (colType != OdpsType.BOOLEAN &&
          colType != OdpsType.BIGINT &&
          colType != OdpsType.DOUBLE) {
        throw new Exception(
            "type of feature " + selectedFeaturesColsName[i] + " not numeric(boolean|bigint|double)");
      }
    }
    return;
  }


  /**
   * Gathers training settings into paramsBd as string key-value pairs, and keeps the feature and
   * label data handles plus the label facts that later steps read.
   */
  private static class TrainHelper {
    private MPIJobParametersTool paramsBd = null;
    private OdpsInputData featuresData = null;
    private OdpsInputData targetData = null;
    /**
     * targetValsSize and hasGoodValue are set by setTarget and read by setModel to pick the model
     * columns, so setModel must not run earlier.
     */
    private Integer targetValsSize = null;
    private Boolean hasGoodValue = null;

    private TrainHelper() {
      paramsBd = new MPIJobParametersTool();
    }


    private void setFeatures(
        String inputTableName, String[] selectedInputPartitions, String[] selectedFeaturesColsName,
        String featuresMatrixTableName) throws Exception {

      // A feature matrix takes priority over column names; its width is sent as featuresSize and
      // no column list is sent.
      if (featuresMatrixTableName != null && featuresMatrixTableName.length() > 0) {
        featuresData = new OdpsInputData(featuresMatrixTableName, true);
        paramsBd.put("featuresTableName", featuresData.toJson());
        paramsBd.put("featuresType", featuresData.getType().toLowerCase());
        paramsBd.put("featuresSize", String.valueOf(featuresData.getColSize()));
      } else if (inputTableName != null && inputTableName.length() > 0 &&
          selectedFeaturesColsName != null && selectedFeaturesColsName.length > 0) {

        // set features
        for (int i = 0; i < selectedFeaturesColsName.length; ++i) {
          // Lowercased in place, which also changes the caller's array, because checkFeatures
          // matches names exactly.
          selectedFeaturesColsName[i] = selectedFeaturesColsName[i].toLowerCase();
        }

        checkFeatures(inputTableName, selectedFeaturesColsName);
        featuresData = new OdpsInputData(
            inputTableName, selectedInputPartitions, selectedFeaturesColsName);
        paramsBd.put("featuresTableName", featuresData.toJson());
        // Joins the names with commas, e.g. {"age","income"} becomes "age,income"; the array is
        // known to be non-empty here, so index 0 exists.
        StringBuilder featuresColsNameSbd = new StringBuilder();
        featuresColsNameSbd.append(selectedFeaturesColsName[0]);
        for (int i = 1; i < selectedFeaturesColsName.length; ++i) {
          featuresColsNameSbd.append("," + selectedFeaturesColsName[i]);
        }
        paramsBd.put("featuresColsName", featuresColsNameSbd.toString());
      } else {
        throw new Exception("logistic regression train: no features");
      }

      // Checked before any job or model table exists, so an empty source fails early.
      if (featuresData.getRowSize() <= 0) {
        throw new Exception("features table is empty");
      }

      return;
    }


    private void setTarget(
        String inputTableName, String[] selectedInputPartitions,
        String labelColName, String goodValue,
        JobEventListener jel) throws Exception {

      // The label always comes from inputTableName, even in sparse training where the features
      // come from a matrix.
      if (inputTableName == null || inputTableName.length() == 0 || labelColName == null || labelColName.length() == 0) {
        throw new Exception("logistic regression train: no label");
      }

      labelColName = labelColName.toLowerCase();

      // Summary.calc writes its result to this temporary table, which is dropped once the
      // frequency map has been read.
      String tmpSrtTableName = XLibSession.getTempTableName();
      EmptyJobEventListener tmpJel = null;
      // A substitute listener is made only when the caller gave one, so the summary job's events
      // are not reported as the training job's.
      if (jel != null) {
        // only deal with tmp table, child instance log don't care.
        tmpJel = new EmptyJobEventListener();
      }

      SummaryResultTable srt =
          Summary.calc(inputTableName, selectedInputPartitions, new String[]{labelColName}, tmpSrtTableName, tmpJel);

      SummaryResultCol src = srt.col(labelColName);
      // Any null, NaN or infinite label rejects the whole input; e.g. one missing value among a
      // million rows is enough.
      long invalidValsNum = src.countMissValue + src.countNanValue + src.countNegativInfinity + src.countPositiveInfinity;
      if (invalidValsNum > 0) {
        throw new Exception("logistic regression train: label column with value of null,nan,inf,-inf not supported");
      }

      String targetColType = TypeConvert.classToString(src.dataType);
      if (targetColType.equals("datetime")) {
        throw new Exception("logistic regression train: datetime for targetColType not supported, only boolean,bigint,double,string be supported");
      }

      // Maps each distinct label to its row count; a null map means the summary produced no
      // frequencies.
      Map targetValsMap = src.getFrequencyMap();
      OdpsTable.dropTempTable(tmpSrtTableName);

      if (targetValsMap == null) {
        throw new Exception("invalid label column for logistic regression, may be too much distinct labels or no labels");
      }
      // Stored for setModel, which creates one coefficient column per label in the multi-label
      // case.
      targetValsSize = targetValsMap.size();

      if (targetValsMap.size() < 2) {
        throw new Exception("logistic regression train: distinct values in label column should great or equal than 2");
      }

      // A non-null goodValue forces a binary model with exactly two labels; null allows two up to
      // SUPPORTED_MAX_LABEL_NUM_TRAIN labels, with one column per label.
      boolean setGoodValue = true;
      if (goodValue == null) {
        if (targetValsMap.size() > SUPPORTED_MAX_LABEL_NUM_TRAIN) {
          throw new Exception("logistic regression train: number of distinct values in label column should less or equal than " +
              SUPPORTED_MAX_LABEL_NUM_TRAIN);
        }
        setGoodValue = false;
      } else {
        if (targetValsMap.size() != 2) {
          throw new Exception("logistic regression train: number of distinct value in label column not equal with 2");
        }
        setGoodValue = true;
      }
      hasGoodValue = setGoodValue;

      // Total row count over all labels, used as the denominator of each label's rate.
      double sum = 0.0;

      Iterator it = targetValsMap.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry entry = (Map.Entry) it.next();
        long value = (Long) entry.getValue();
        sum += (double) value;
      }

      // Parallel arrays in map iteration order, holding label text and share of rows; e.g. counts
      // 30 and 70 give rates 0.3 and 0.7.
      String[] targetValsStr = new String[targetValsMap.size()];
      double[] targetValsRate = new double[targetValsMap.size()];

      int i = 0;
      Iterator it1 = targetValsMap.entrySet().iterator();
      Boolean isGoodValueFind = false;
      // Each branch casts keys to the Java type the summary reported, writes them as strings and
      // normalizes targetColType to the name sent to the job.
      if (targetColType.equalsIgnoreCase("boolean")) {
        Boolean tmpGoodValue = null;
        // An empty goodValue leaves tmpGoodValue null; this is harmless because the isEmpty test
        // below short-circuits before equals is called.
        if (setGoodValue && goodValue.length() > 0) {
          tmpGoodValue = Boolean.valueOf(goodValue);
        }

        while (it1.hasNext()) {
          Map.Entry entry = (Map.Entry) it1.next();
          Boolean targetVal = (Boolean) entry.getKey();
          long targetCnt = (Long) entry.getValue();

          // Boolean labels are sent as "1" and "0", and a matching good value is rewritten the
          // same way, e.g. goodValue "true" becomes "1".
          if (targetVal) {
            targetValsStr[i] = "1";
          } else {
            targetValsStr[i] = "0";
          }

          // targetCnt is a long and sum a double, so this is floating-point division.
          targetValsRate[i] = targetCnt / sum;
          ++i;

          if (setGoodValue && !isGoodValueFind) {
            // With an empty goodValue, the first label met in iteration order becomes the good
            // value; once one is found, later labels are ignored.
            if (goodValue.isEmpty() || tmpGoodValue.equals(targetVal)) {
              isGoodValueFind = true;
              if (targetVal) {
                goodValue = "1";
              } else {
                goodValue = "0";
              }
            }
          }
        }

        targetColType = "boolean";
      } else if (targetColType.equalsIgnoreCase("int")) {
        Integer tmpGoodValue = null;
        if (setGoodValue && goodValue.length() > 0) {
          // Integer.valueOf throws NumberFormatException if goodValue is not an integer, e.g.
          // "yes".
          tmpGoodValue = Integer.valueOf(goodValue);
        }

        while (it1.hasNext()) {
          Map.Entry entry = (Map.Entry) it1.next();
          Integer targetVal = (Integer) entry.getKey();
          long targetCnt = (Long) entry.getValue();

          targetValsStr[i] = String.valueOf(targetVal);
          targetValsRate[i] = targetCnt / sum;
          ++i;

          if (setGoodValue && !isGoodValueFind) {
            if (goodValue.isEmpty() || tmpGoodValue.equals(targetVal)) {
              isGoodValueFind = true;

              goodValue = String.valueOf(targetVal);
            }
          }
        }

        targetColType = "bigint";
      } else if (targetColType.equalsIgnoreCase("bigint")) {
        Long tmpGoodValue = null;
        if (setGoodValue && goodValue.length() > 0) {
          tmpGoodValue = Long.valueOf(goodValue);
        }

        while (it1.hasNext()) {
          Map.Entry entry = (Map.Entry) it1.next();
          Long targetVal = (Long) entry.getKey();
          long targetCnt = (Long) entry.getValue();

          targetValsStr[i] = String.valueOf(targetVal);
          targetValsRate[i] = targetCnt / sum;
          ++i;

          if (setGoodValue && !isGoodValueFind) {
            if (goodValue.isEmpty() || tmpGoodValue.equals(targetVal)) {
              isGoodValueFind = true;

              goodValue = String.valueOf(targetVal);
            }
          }
        }

        targetColType = "bigint";
      } else if (targetColType.equalsIgnoreCase("double")) {
        Double tmpGoodValue = null;
        if (setGoodValue && goodValue.length() > 0) {
          // Labels are compared with Double.equals after parsing, so goodValue "1" and "1.0" both
          // match a label of 1.0.
          tmpGoodValue = Double.valueOf(goodValue);
        }

        while (it1.hasNext()) {
          Map.Entry entry = (Map.Entry) it1.next();
          Double targetVal = (Double) entry.getKey();
          long targetCnt = (Long) entry.getValue();

          targetValsStr[i] = String.valueOf(targetVal);
          targetValsRate[i] = targetCnt / sum;
          ++i;

          if (setGoodValue && !isGoodValueFind) {
            if (goodValue.isEmpty() || tmpGoodValue.equals(targetVal)) {
              isGoodValueFind = true;

              goodValue = String.valueOf(targetVal);
            }
          }
        }

        targetColType = "double";
      } else if (targetColType.equalsIgnoreCase("datetime")) {
        while (it1.hasNext()) {
          Map.Entry entry = (Map.Entry) it1.next();
          Date targetVal = (Date) entry.getKey();
          long targetCnt = (Long) entry.getValue();

          targetValsStr[i] = String.valueOf(targetVal);
          targetValsRate[i] = targetCnt / sum;
          ++i;
        }
      } else if (targetColType.equalsIgnoreCase("string")) {
        while (it1.hasNext()) {
          Map.Entry entry = (Map.Entry) it1.next();
          String targetVal = (String) entry.getKey();
          long targetCnt = (Long) entry.getValue();

          targetValsStr[i] = String.valueOf(targetVal);
          targetValsRate[i] = targetCnt / sum;
          ++i;

          // Labels of 128 or more characters abort training, checked for each value as it is
          // iterated.
          if (targetVal.length() >= SUPPORTED_MAX_LABEL_STR_LENGTH) {
            throw new Exception("string in label column too long, only less than " + String.valueOf(SUPPORTED_MAX_LABEL_STR_LENGTH) + " be supported");
          }

          if (setGoodValue && !isGoodValueFind) {
            // String labels are compared exactly as given, so case matters.
            if (goodValue.isEmpty() || goodValue.equals(targetVal)) {
              isGoodValueFind = true;
              goodValue = targetVal;
            }
          }
        }
        targetColType = "string";
      }

      // Reached when a non-empty goodValue matches neither label, e.g. "yes" for labels "Y" and
      // "N".
      if (setGoodValue && !isGoodValueFind) {
        throw new Exception("logistic regression train: goodValue " + goodValue + " is not find in label column");
      }

      // Only the label column is read for the job; checkInput compares its row count with the
      // features.
      targetData = new OdpsInputData(inputTableName, selectedInputPartitions, new String[]{labelColName});

      if (setGoodValue) {
        // The good value and the label list are Base64 encoded by myBase64Encoding before being
        // added; the rates go in as a plain JSON array.
        paramsBd.put("goodValue", MPIJobParametersTool.myBase64Encoding(goodValue));
      }

      paramsBd.put("targetTableName", targetData.toJson());
      paramsBd.put("targetColName", labelColName);
      paramsBd.put("targetColType", targetColType);
      paramsBd.put(
          "targetVals", MPIJobParametersTool.myBase64Encoding(XLibConstant.GSON.toJson(targetValsStr)));
      paramsBd.put("targetRate", XLibConstant.GSON.toJson(targetValsRate));

      if (targetData.getRowSize() <= 0) {
        throw new Exception("label table is empty");
      }

      return;
    }

    /**
     * Reached with real values only through trainImplement; the public train methods pass nulls,
     * which return at once.
     */
    private void setStepwise(
        String selection, String selectionInfoTableName,
        Double slentry, Double slstay, Integer includeFeaturesNum) throws Exception {

      // Both a selection method and an info table are required; if either is missing, selection
      // stays off.
      if (selection == null || selection.length() <= 0 ||
          selectionInfoTableName == null || selectionInfoTableName.length() <= 0) {
        // no stepwise or forward
        return;
      }

      if (!selection.equals("stepwise")
          && !selection.equals("forward")) {
        throw new Exception("only stepwise, forward be supported");
      }

      paramsBd.put("selection", selection);

      // The info table gets one string column, stepwise_info.
      OdpsOutputData selectionInfoData = new OdpsOutputData(
          selectionInfoTableName, new String[]{"stepwise_info"}, new Class[]{String.class});
      paramsBd.put("selectionInfoTableName", selectionInfoData.toJson());

      // The thresholds and the include count are sent only when positive; otherwise their keys are
      // left out.
      if (slentry != null && slentry > 0) {
        paramsBd.put("slentry", String.valueOf(slentry));
      }

      if (slstay != null && slstay > 0) {
        paramsBd.put("slstay", String.valueOf(slstay));
      }

      if (includeFeaturesNum != null && includeFeaturesNum > 0) {
        paramsBd.put("include", String.valueOf(includeFeaturesNum));
      }

      return;
    }

    private void setRegularization(String regularizedType, Double regularizedLevel) throws Exception {
      // A null or empty type, or a null level, turns regularization off. An unknown type is an
      // error, but a level of zero or below quietly sends nothing.
      if (regularizedType == null || regularizedType.length() <= 0 || regularizedLevel == null) {
        return;
      }

      if (!regularizedType.equals("l1") && !regularizedType.equals("l2")) {
        throw new Exception("only l1 and l2 regularized logistic be supported");
      }

      if (regularizedLevel > 0) {
        paramsBd.put("regularizedType", regularizedType);
        paramsBd.put("regularizedLevel", String.valueOf(regularizedLevel));
      }
    }


    private void setCommon(Integer maxIter, Double epsilon) throws Exception {
      // maxIter is sent only in the range 1 to SUPPORTED_MAX_ITER; e.g. 10001 throws, while 0 or
      // null leave the key out.
      if (maxIter != null && maxIter > 0) {
        if (maxIter > SUPPORTED_MAX_ITER) {
          throw new Exception("maxIter should less than " + SUPPORTED_MAX_ITER);
        }
        paramsBd.put("maxIter", String.valueOf(maxIter));
      }

      if (epsilon != null && epsilon > 0) {
        paramsBd.put("epsilon", String.valueOf(epsilon));
      }

      return;
    }


    private void checkInput() throws Exception {
      // Features and labels are read as separate data sets and paired by row position, so their
      // counts must agree.
      if (featuresData.getRowSize() != targetData.getRowSize()) {
        throw new Exception("row number of features and label not equal");
      }
    }


    private void setModel(String modelTableName) throws Exception {
      if (modelTableName == null || modelTableName.length() == 0) {
        throw new Exception("no modelTableName for logistic regression train");
      }

      // model table meta
      if (OdpsTable.exists(modelTableName)) {
        // An existing model table is refused instead of overwritten.
        throw new Exception("model table " + modelTableName + " already exists");
      }

      // The conf partition holds the config JSON read back by readLogisticModelConfig; the data
      // partition holds the coefficients read by prediction.
      String[] modelPartitions = {"part=conf", "part=data"};

      String[] modelColsName = null;
      Class[] modelColsClass = null;
      // Binary models have a single coefficient column, label_1; otherwise there are label_0 to
      // label_{n-1}, e.g. three labels give model_info, label_0, label_1 and label_2.
      if (hasGoodValue) {
        modelColsName = new String[]{"model_info", "label_1"};
        modelColsClass = new Class[]{String.class, Double.class};
      } else {
        modelColsName = new String[targetValsSize + 1];
        modelColsClass = new Class[targetValsSize + 1];

        modelColsName[0] = "model_info";
        modelColsClass[0] = String.class;

        for (int i = 1; i <= targetValsSize; ++i) {
          modelColsName[i] = "label_" + String.valueOf(i - 1);
          modelColsClass[i] = Double.class;
        }
      }

      OdpsOutputData modelData = new OdpsOutputData(
          modelTableName, modelPartitions, modelColsName, modelColsClass);
      paramsBd.put("modelTableName", modelData.toJson());
      // The logistic tag that loadModel and prediction check is written here, before run starts
      // the job.
      LRModelMetaManager.setLogisticRegressionModelMeta(modelTableName);
    }


    private void run(JobEventListener jel) throws Exception {
      String method = "logistic";
      // cpu is fixed; memory and instance count come from the estimate below.
      int cpu = 100;
      String uri = "package://odps_xlib_mpid_b/mpi_matrix_calc";

      Map mapEnv = new HashMap();

      double needMem;
      // Rough bytes needed. Sparse: two 8-byte values per nonzero, plus 100 doubles per column and
      // one per row. Dense: every cell plus 100 doubles per column, e.g. 1000 rows by 50 columns
      // give 1000*50*8 + 50*800 = 440000 bytes.
      if (featuresData.getType().equals("sparse")) {
        needMem = featuresData.getNonZero() * 2 * 8L
            + featuresData.getColSize() * 8L * 100
            + featuresData.getRowSize() * 8L;
      } else {
        // row_n * col_n
        needMem = featuresData.getRowSize() * featuresData.getColSize() * 8L
            + featuresData.getColSize() * 8L * 100;
      }

      MPICoresCalc.Resource resource = MPICoresCalc.adaptCalc(needMem);
      // No more instances than rows, e.g. 5 rows allow at most 5 instances.
      resource.instance = (int) Math.min(resource.instance, featuresData.getRowSize());
      MPICoresCalc.checkResourceValidity(resource.instance, needMem);

      String[] calcResult = new String[1];

      // The job's message is written to calcResult[0], which is added to the failure text.
      Instance.TaskStatus status =
          MPIExecutor.syncExec(method, paramsBd.toKVPairString(), cpu, resource.memory, resource.instance, uri, calcResult, mapEnv, jel, null);
      if (status.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
        throw new Exception("running logistic regression train failed, " + calcResult[0]);
      }
    }
  }


  /**
   * Builds the settings map for the prediction map job; when reserved columns are requested, it
   * also records how to append them afterwards.
   */
  private static class PredictHelper {
    // classes
    private static class ReserveMessage {
      private String originalOutputTableName = null;
      private String tmpOutputTableName = null;
      private String[] tmpOutputColsName = null;
      private String[] tmpOutputPartitions = null;

      private String originalOutputPartition = null;

      private String originalInputTableName = null;
      private String[] originalInputPartitions = null;
      private String[] toReservedColsName = null;
    }

    ;

    /**
     * Settings handed to MRJsonBuilder for the job; setModel, setFeatures, setOutput and run each
     * add keys.
     */
    private Map map = null;
    private LogisticModelConfig modelConf = null;
    private OdpsInputData featuresData = null;
    private Boolean toReserve = null;
    /**
     * Set only for binary models; setOutput reads it when matching labelValueToPredict.
     */
    private String badValue = null;

    ReserveMessage reserveMessage = null;


    private PredictHelper() {
      map = new HashMap();
    }


    private void setModel(String modelTableName) throws Exception {
      if (modelTableName == null || modelTableName.isEmpty()) {
        throw new Exception("no modelTableName for logistic regression predict");
      }

      if (!LogisticRegression.isLogisticRegressionModel(modelTableName)) {
        throw new Exception("meta of " + modelTableName + " not logistic model");
      }

      // Reads the JSON config from the conf partition; every step below depends on it.
      modelConf = LogisticModelConfig.readLogisticModelConfig(modelTableName);
      map.put("targetType", modelConf.targetType);

      String[] modelPartitions = {"part=data"};
      int[] modelSelectedColsIndex = null;
      // A non-empty good value marks a binary model, so only column index 1, label_1, is read from
      // the data partition.
      if (modelConf.targetGoodValue != null && modelConf.targetGoodValue.length() > 0) {
        modelSelectedColsIndex = new int[1];
        modelSelectedColsIndex[0] = 1;
        map.put("goodValue", modelConf.targetGoodValue);

        String goodValue = modelConf.targetGoodValue;
        // badValue starts empty and may be replaced inside the loop by a label that differs from
        // the good value.
        badValue = "";

        double maxRate = 0.0;
        // find out badValue
        for (int i = 0; i < modelConf.targetValuesSize; ++i) {
          String curTargetValue = modelConf.targetValueList[i].targetValue;

          if (curTargetValue.equals(goodValue)) {
            // goodValue
            continue;
          }

          if (modelConf.targetValueList[i].targetRate > maxRate) {
            badValue = curTargetValue;
          }
        }

        map.put("badValue", badValue);
      } else {
        // Multi-label models read column indexes 1 to n, which hold label_0 to label_{n-1}.
        modelSelectedColsIndex = new int[modelConf.targetValuesSize];
        for (int i = 0; i < modelSelectedColsIndex.length; ++i) {
          modelSelectedColsIndex[i] = i + 1;
        }

        String[] targetValuesList = new String[modelConf.targetValuesSize];
        for (int i = 0; i < modelConf.targetValuesSize; ++i) {
          // Each label is placed at its stored targetIndex, so the list sent to the job follows
          // index order, not config order.
          int index = modelConf.targetValueList[i].targetIndex;
          String value = modelConf.targetValueList[i].targetValue;

          targetValuesList[index] = value;
        }

        map.put("targetValueList", XLibConstant.GSON.toJson(targetValuesList));
      }

      OdpsInputData modelData = new OdpsInputData(modelTableName, modelPartitions, modelSelectedColsIndex);
      if (modelData.getRowSize() <= 0) {
        throw new Exception("model data is empty");
      }

      map.put("modelTableName", modelData.toJson());

      return;
    }


    private void setFeatures(
        String inputTableName, String[] selectedInputPartitions,
        String featuresMatrixTableName) throws Exception {

      if (featuresMatrixTableName != null && featuresMatrixTableName.length() > 0) {
        // Features must have the same layout as in training: a model trained on columns refuses a
        // matrix, and the other way round.
        if (modelConf.format.equals("table")) {
          throw new Exception("train feature is table, but predict feature is matrix");
        }
        featuresData = new OdpsInputData(featuresMatrixTableName, true);
      } else if (inputTableName != null && inputTableName.length() > 0) {
        if (modelConf.format.equals("matrix")) {
          throw new Exception("train feature is matrix, but predict feature is table");
        }
        // Column names come from the model config, so the input table must contain the training
        // columns with numeric types.
        checkFeatures(inputTableName, modelConf.featuresList);
        featuresData = new OdpsInputData(inputTableName, selectedInputPartitions, modelConf.featuresList);
      } else {
        throw new Exception("no features data for logistic regression predict");
      }

      if (featuresData.getRowSize() <= 0) {
        throw new Exception("features data is empty");
      }

      // Fewer feature columns than the model was trained with is an error; extra columns are
      // allowed.
      if (featuresData.getColSize() < modelConf.featuresSize) {
        throw new Exception("dimension of features and model not match");
      }

      map.put("featuresType", featuresData.getType().toLowerCase());
      map.put("featuresTableName", featuresData.toJson());

      return;
    }


    private void setOutput(
        String outputTableName, String outputPartition,
        Boolean outputProbability,
        String labelValueToPredict,
        String inputTableName, String[] selectedInputPartitions,
        String featuresMatrixTableName,
        String[] reservedColsName) throws Exception {

      int outputColsCount = 0;

      if (outputTableName == null || outputTableName.isEmpty()) {
        throw new Exception("no output for logistic regression predict");
      }

      // Reserved columns switch output to a temporary table: the job writes there, and runReserve
      // then appends the reserved input columns into the real output table.
      if (reservedColsName == null || reservedColsName.length == 0) {
        toReserve = false;
      } else {
        for (int i = 0; i < reservedColsName.length; ++i) {
          reservedColsName[i] = reservedColsName[i].toLowerCase();
        }

        toReserve = true;

        reserveMessage = new ReserveMessage();
        reserveMessage.originalOutputTableName = outputTableName;
        // From here on outputTableName is the temporary table, so the job settings below point at
        // it.
        outputTableName = XLibSession.getTempTableName();
        reserveMessage.tmpOutputTableName = outputTableName;

        reserveMessage.originalOutputPartition = outputPartition;

        reserveMessage.originalInputTableName = inputTableName;
        reserveMessage.originalInputPartitions = selectedInputPartitions;
        reserveMessage.toReservedColsName = reservedColsName;

        // Reserved columns count toward the 1024-column limit checked below.
        outputColsCount += reservedColsName.length;
      }

      // Asking for a label value implies probability output, e.g. outputProbability false with
      // labelValueToPredict "1" still writes probabilities.
      if ((outputProbability != null && outputProbability) ||
          (labelValueToPredict != null && labelValueToPredict.length() > 0)) {
        outputProbability = true;
      } else {
        outputProbability = false;
      }

      String[] outputTableColsName = null;
      Class[] outputTableColsClass = null;
      if (outputProbability) {
        map.put("outputProbability", "true");
        // A binary model gets two columns: conclusion and probability.
        if (modelConf.targetGoodValue != null && modelConf.targetGoodValue.length() > 0) {
          outputTableColsName = new String[(1 + 1)];
          outputTableColsClass = new Class[(1 + 1)];

          outputTableColsName[1] = "probability";
          outputTableColsClass[1] = Double.class;

          if (labelValueToPredict != null && labelValueToPredict.length() > 0) {
            boolean isEqual = true;
            boolean isPass = true;

            // Boolean labels are stored as type "short" with values "1" and "0"; "true" and
            // "false" are mapped to 1 and 0, so either form can be given.
            if (modelConf.targetType.equalsIgnoreCase("boolean") ||
                modelConf.targetType.equalsIgnoreCase("short")) {
              Integer tmpInt0 = Integer.valueOf(badValue);
              Integer tmpInt1 = Integer.valueOf(modelConf.targetGoodValue);
              Integer tmpInt2 = null;
              if (labelValueToPredict.equalsIgnoreCase("true")) {
                tmpInt2 = 1;
              } else if (labelValueToPredict.equalsIgnoreCase("false")) {
                tmpInt2 = 0;
              } else {
                tmpInt2 = Integer.valueOf(labelValueToPredict);
              }

              // Checked against badValue first, then the good value; a value matching neither is
              // rejected below.
              if (tmpInt0.equals(tmpInt2)) {
                isEqual = false;
              } else if (tmpInt1.equals(tmpInt2)) {
                isEqual = true;
              } else {
                isPass = false;
              }
            } else if (modelConf.targetType.equalsIgnoreCase("long") ||
                modelConf.targetType.equalsIgnoreCase("bigint")) {
              Long tmpLong0 = Long.valueOf(badValue);
              Long tmpLong1 = Long.valueOf(modelConf.targetGoodValue);
              Long tmpLong2 = Long.valueOf(labelValueToPredict);

              if (tmpLong0.equals(tmpLong2)) {
                isEqual = false;
              } else if (tmpLong1.equals(tmpLong2)) {
                isEqual = true;
              } else {
                isPass = false;
              }
            } else if (modelConf.targetType.equalsIgnoreCase("string")) {
              if (badValue.equals(labelValueToPredict)) {
                isEqual = false;
              } else if (modelConf.targetGoodValue.equals(labelValueToPredict)) {
                isEqual = true;
              } else {
                isPass = false;
              }
            } else if (modelConf.targetType.equalsIgnoreCase("double")) {
              Double tmpDouble0 = Double.valueOf(badValue);
              Double tmpDouble1 = Double.valueOf(modelConf.targetGoodValue);
              Double tmpDouble2 = Double.valueOf(labelValueToPredict);

              if (tmpDouble0.equals(tmpDouble2)) {
                isEqual = false;
              } else if (tmpDouble1.equals(tmpDouble2)) {
                isEqual = true;
              } else {
                isPass = false;
              }
            } else {
              throw new Exception("label type " + modelConf.targetType + " not supported");
            }

            if (!isPass) {
              throw new Exception("labelValueToPredict not exists in model" +
                  ", labelValueToPredict: " + labelValueToPredict +
                  ", model-label-value: " + modelConf.targetGoodValue +
                  ", model-label-value: " + badValue);
            }

            // outLabel tells the job which of the two labels the probability column refers to.
            if (isEqual) {
              map.put("outLabel", "goodValue");
            } else {
              map.put("outLabel", "badValue");
            }
          }
        } else {
          // A multi-label model gets one probability column per label, e.g. three labels give
          // conclusion, probability_0, probability_1 and probability_2.
          outputTableColsName = new String[(modelConf.targetValuesSize + 1)];
          outputTableColsClass = new Class[(modelConf.targetValuesSize + 1)];

          for (int i = 0; i < modelConf.targetValuesSize; ++i) {
            outputTableColsName[i + 1] = "probability_" + String.valueOf(i);
            outputTableColsClass[i + 1] = Double.class;
          }
        }
      } else {
        // Without probabilities, only the conclusion column is written.
        outputTableColsName = new String[(1)];
        outputTableColsClass = new Class[(1)];
      }

      outputTableColsName[0] = "conclusion";
      // Type names from the config are mapped to table types: short becomes boolean and long
      // becomes bigint.
      String typeStr = modelConf.targetType;
      if (typeStr.equalsIgnoreCase("short")) {
        typeStr = "boolean";
      } else if (typeStr.equalsIgnoreCase("long")) {
        typeStr = "bigint";
      }
      outputTableColsClass[0] = TypeConvert.stringToClass(typeStr);

      String[] outputPartitions = null;
      // Without a partition, outputPartitions stays null and no partition is passed to the output
      // table.
      if (outputPartition != null && !outputPartition.isEmpty()) {
        map.put("outputPartition", outputPartition);

        outputPartitions = new String[1];
        outputPartitions[0] = outputPartition;
      }

      // The temporary output's columns and partition are kept so runReserve can read them back.
      if (toReserve) {
        reserveMessage.tmpOutputColsName = outputTableColsName;
        reserveMessage.tmpOutputPartitions = outputPartitions;
      }

      outputColsCount += outputTableColsName.length;
      // E.g. 1000 reserved columns plus conclusion and 100 probability columns make 1101, which is
      // refused.
      if (outputColsCount > 1024) {
        throw new Exception("append too much columns for logistic-predict");
      }

      OdpsOutputData outputData = new OdpsOutputData(
          outputTableName, outputPartitions, outputTableColsName, outputTableColsClass);
      map.put("outputTableName", outputData.toJson());

      return;
    }


    /**
     * Appends the reserved input columns to the job output through DataTools.appendColumns, writes
     * the result to the real output table, then drops the temporary table.
     */
    private void runReserve() throws Exception {
      if (!toReserve) {
        return;
      }

      // Order matters: prediction columns come first, then the reserved columns, and each list is
      // aligned by index with its table and partitions.
      String[] inputTableNames = new String[2];
      inputTableNames[0] = reserveMessage.tmpOutputTableName;
      inputTableNames[1] = reserveMessage.originalInputTableName;

      List<String[]> inputSelectedColNamesList = new ArrayList<String[]>();
      inputSelectedColNamesList.add(reserveMessage.tmpOutputColsName);
      inputSelectedColNamesList.add(reserveMessage.toReservedColsName);

      List<String[]> inputPartitionsList = new ArrayList<String[]>();
      inputPartitionsList.add(reserveMessage.tmpOutputPartitions);
      inputPartitionsList.add(reserveMessage.originalInputPartitions);

      String outputTableName = reserveMessage.originalOutputTableName;
      String outputPartitionName = reserveMessage.originalOutputPartition;

      DataTools.appendColumns(
          inputTableNames, inputSelectedColNamesList, inputPartitionsList, false,
          outputTableName, outputPartitionName);

      OdpsTable.dropTempTable(reserveMessage.tmpOutputTableName);
    }


    private void run(JobEventListener jel) throws Exception {
      String jobName = "lr_predict";
      // Default memory per instance, in the same MiB unit that the cap below computes.
      int mem = 2 * 1000;
      String uri = "package://odps_xlib_mrd_b/lr_predict_exe";

      double needMem;
      // Bytes for the input cells or nonzeros, for the (featuresSize + 1) by label-count model
      // doubles, and for one double per row.
      if (featuresData.getType().equals("sparse")) {
        needMem = featuresData.getNonZero() * 2 * 8L
            + (modelConf.featuresSize + 1) * modelConf.targetValuesSize * 8
            + featuresData.getRowSize() * 8L;
      } else {
        needMem = featuresData.getRowSize() * featuresData.getColSize() * 8L
            + (modelConf.featuresSize + 1) * modelConf.targetValuesSize * 8
            + featuresData.getRowSize() * 8L;
      }
      int instanceCount = ResourceEstimator.CalcMpiInstancesNum(needMem, true);

      // cap the instance count and spread the memory over the capped instances
      if (instanceCount > 20000) {
        instanceCount = 20000;
        // E.g. a needMem of 2^40 bytes is 1048576 MiB, which over 20000 instances gives 52 MiB
        // each after truncation.
        mem = (int) ((needMem / 1024. / 1024.) / instanceCount);
      }

      // No more instances than rows.
      if (featuresData.getRowSize() < instanceCount) {
        instanceCount = (int) featuresData.getRowSize();
      }

      MPICoresCalc.checkResourceValidity(instanceCount, needMem);

      // The job also receives the final instance count in its settings.
      map.put("instanceCount", instanceCount);

      MRJson jsonMR = MRJsonBuilder.getMapJobJson(jobName, instanceCount, mem, uri, map);

      String[] calcResult = new String[1];
      Instance.TaskStatus status = XLibExecutor.syncExec(jsonMR, calcResult, jel);
      if (status.getStatus() != Instance.TaskStatus.Status.SUCCESS) {
        throw new RuntimeException("running logistic regression predict failed, " + calcResult[0]);
      }

      // Reserved columns are appended only after the job succeeded; a failure throws first, before
      // runReserve is reached.
      runReserve();
    }
  }


  /**
   * Gson target for the JSON in the model's conf partition; field names must match its keys.
   */
  static class LogisticModelConfig {
    String version;
    String format;

    int featuresSize;
    String[] featuresList;

    String targetName;
    String targetType;
    String targetGoodValue;
    int targetValuesSize;
    LogisticTargetValue[] targetValueList;

    private static final long SUPPORTED_MAX_COLUMN_NUM_TRAIN = 10000000;
    private static final long SUPPORTED_MAX_NONZERO_NUM_TRAIN = 100000000000L;
    private static final long SUPPORTED_MAX_ROW_NUM_TRAIN = 100000000000L;
    private static final long SUPPORTED_MAX_ROW_NUM_PREDICT = 10000000000L;

    /**
     * One label entry: its text, its column position and its share of training rows.
     */
    public static class LogisticTargetValue {
      String targetValue;
      int targetIndex;
      double targetRate;
    }

    public static LogisticModelConfig readLogisticModelConfig(String modelTableName) throws Exception {
      OdpsTable modelTable = new OdpsTable(modelTableName);

      // Reads one record of the first column from the conf partition and parses its text as the
      // config JSON.
      OdpsTableReader modelReader = new OdpsTableReader(
          modelTable, "part=conf", 1, modelTable.getColNames()[0]);
      List<Object> recData = modelReader.next();
      String modelConfJson = recData.get(0).toString();

      return XLibConstant.GSON.fromJson(modelConfJson, LogisticModelConfig.class);
    }
  }
}
