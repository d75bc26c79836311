/*
 * Reads a gradient boosting tree model's settings from the p=conf partition of its table. load
 * streams each record into Conf2Model, which uses the key in column 1 either to set a scalar field
 * or to collect prior and label records. CheckModel then validates the scalars, and
 * IdentifyPriorEnum and IdentifyLabelEnum place the collected records by the position stored in
 * column 9. The isLoad flag makes a successful load run only once.
 */
package com.aliyun.odps.xlib.regression;

import com.aliyun.odps.xlib.common.io.OdpsTableInputStream;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlib.util.XLibConstant;

import java.util.ArrayList;
import java.util.List;

/**
 * Gradient boosting tree model
 */
public class GradBoostTreeModel implements RegressionModelInterface {

  // task parameter
  String modelTableName = null;


  // format is not model, only for check
  boolean isLoad = false;

  // prior
  double[] prior = null;

  /**
   * These sentinels stay in place when a conf key is absent; CheckModel then rejects a rate of
   * 0.0, an estimator count of -1 and a lostFunc of -1.
   */
  double learingRate = 0.0;
  int isRegression = -1;
  int lostFunc = -1;
  int nEstimators = -1;
  int maxDepth = -1;
  int minSamples = -1;
  int nClass = -1;
  int nClassReal = -1;
  Class labelClass = null;
  Object[] labelEnum = null;


  public GradBoostTreeModel(String tableName) {
    modelTableName = tableName;
  }

  void IdentifyLabelEnum(ArrayList labelEnum, Class[] allType) throws Exception {
    int size = labelEnum.size();

    // The count is compared before the empty check, so zero label records pass only when
    // nClassReal is 0.
    if (size != nClassReal) {
      throw new Exception("Model is broken. N class real: " + String.valueOf(nClassReal));
    }
    if (0 == size) {
      return;
    }

    // Column 10 of a record serves twice: as an index into the stream's column types and as the
    // column that holds the label value. If it holds 13, the label class is allType[13] and each
    // value is read from column 13. The class is taken from the first record only.
    labelClass = allType[(int) ((long) ((ArrayList) labelEnum.get(0)).get(10))];


    int enumValue = -1;
    this.labelEnum = new Object[size];

    for (int i = 0; i < size; ++i) {
      enumValue = (int) ((long) ((ArrayList) labelEnum.get(i)).get(9));
      // A position outside 0..size-1 makes the whole load fail.
      if (enumValue < 0 || enumValue >= size) {
        throw new Exception("Model is broken. enum value:" + String.valueOf(enumValue));
      }

      // The entry is stored at enumValue, so the label order follows enum positions.
      this.labelEnum[enumValue] = ((ArrayList)labelEnum.get(i)).get((int)(long)((ArrayList)labelEnum.get(i)).get(10));
    }
  }

  /**
   * There must be exactly nClass prior records; each one stores its value from column 11 at the
   * position given in column 9.
   */
  void IdentifyPriorEnum(ArrayList priorEnum) throws Exception {
    int size = priorEnum.size();

    if (size != nClass) {
      throw new Exception("Model is broken. N class: " + String.valueOf(nClass));
    }
    if (0 == size) {
      return;
    }

    int enumValue = -1;
    prior = new double[size];

    for (int i = 0; i < size; ++i) {
      enumValue = (int) ((long) ((ArrayList) priorEnum.get(i)).get(9));
      if (enumValue < 0 || enumValue >= size) {
        throw new Exception("Model is broken. enum value:" + String.valueOf(enumValue));
      }

      // The cast unboxes the column value, so column 11 must hold a Double.
      prior[enumValue] = (double) ((ArrayList) priorEnum.get(i)).get(11);
    }

  }


  /**
   * lostFunc 0 (log loss) marks classification with exactly one class, 1 (least squares) marks
   * regression, as training sends them; isRegression is derived here rather than read.
   */
  void CheckModel() throws Exception {
    switch (lostFunc) {
      case 0:
        isRegression = 0;
        if (nClass != 1) {
          throw new Exception("Model is broken. Classes: " + String.valueOf(nClass));
        }
        break;
      case 1:
        isRegression = 1;
        break;
      default: {
        throw new Exception("Model is broken. lost func: " + String.valueOf(lostFunc));
      }
    }


    if (learingRate <= 0.0) {
      throw new Exception("Model is broken. Learning rate: " + String.valueOf(learingRate));
    }
    if (nEstimators <= 0) {
      throw new Exception("Model is broken. N estimator: " + String.valueOf(nEstimators));
    }

  }

  void Conf2Model(ArrayList record, ArrayList priorEnum, ArrayList labelEnum) throws Exception {

    // Keys 0 and 8 are collected whole for later placement, key 1 reads a double from column 11,
    // and keys 2 to 7 read longs from column 12. Any other key aborts the load.
    int confKey = (int) ((long) record.get(1));
    switch (confKey) {
      case 0:
        priorEnum.add(record);
        break;
      case 1:
        learingRate = (double) record.get(11);
        break;
      case 2:
        lostFunc = (int) (long) record.get(12);
        break;
      case 3:
        nEstimators = (int) (long) record.get(12);
        break;
      case 4:
        maxDepth = (int) (long) record.get(12);
        break;
      case 5:
        minSamples = (int) (long) record.get(12);
        break;
      case 6:
        nClass = (int) (long) record.get(12);
        break;
      case 7:
        nClassReal = (int) (long) record.get(12);
        break;
      case 8:
        labelEnum.add(record);
        break;
      default: {
        throw new Exception("Model is broken. Conf key: " + String.valueOf(confKey));
      }
    }
  }


  public void load() throws Exception {
    // A load that throws leaves isLoad false, so a later call reads the table again; fields set
    // before the failure keep their values until they are overwritten.
    if (isLoad) {
      return;
    }

    if (modelTableName == null || modelTableName.isEmpty()) {
      throw new Exception("Model table name should not be null.");
    }

    OdpsTable tableMeta = new OdpsTable(modelTableName);
    List<String> partitions = tableMeta.listPartitions();

    // check partition type
    boolean hint = false;
    final String confPartitionStr = "p=conf";
    // The partition must match the exact string p=conf.
    for (int i = 0; i < partitions.size(); ++i) {
      if (partitions.get(i).equals(confPartitionStr)) {
        hint = true;
      }
    }
    if (!hint) {
      throw new Exception("Model is not gbdt. it should have conf partiton.");
    }

    // open
    OdpsTableInputStream inputStream = new OdpsTableInputStream(tableMeta, confPartitionStr);
    ArrayList record = inputStream.getRecordTemplate();

    // parse data
    ArrayList priorEnum = new ArrayList();
    ArrayList labelEnum = new ArrayList();

    while (inputStream.read(record)) {

      // The same template list is passed to every read. Storing it directly would leave every
      // collected prior and label record sharing one list.
      ArrayList recordTmp = new ArrayList();
      recordTmp.addAll(record);

      Conf2Model(recordTmp, priorEnum, labelEnum);
    }

    // Validation runs only after all records are read, so the order of conf keys in the table does
    // not matter.
    CheckModel();

    IdentifyPriorEnum(priorEnum);
    // getTypes supplies the column types that the label's column index selects from.
    IdentifyLabelEnum(labelEnum, inputStream.getTypes());

    isLoad = true;
  }


  // getters
  public boolean isIsLoad() {
    return isLoad;
  }

  public int getnEstimators() {
    return nEstimators;
  }

  public Class getLabelClass() {
    return labelClass;
  }

  public String getModelTableName() {
    return modelTableName;
  }

  public double[] getPrior() {
    return prior;
  }

  public double getLearingRate() {
    return learingRate;
  }

  public int getIsRegression() {
    return isRegression;
  }

  public int getLostFunc() {
    return lostFunc;
  }

  /**
   * Returns the same value as getnEstimators.
   */
  public int getTreeNum() {
    return nEstimators;
  }

  public int getMaxDepth() {
    return maxDepth;
  }

  public int getMinSamples() {
    return minSamples;
  }

  public int getnClass() {
    return nClass;
  }

  public int getnClassReal() {
    return nClassReal;
  }

  public Object[] getLabelEnum() {
    return labelEnum;
  }

  @Override
  public String toString() {
    return "GradBoostTreeModel{" +
            "modelTableName=" + modelTableName + '}';
  }


  public String toJson() {
    return XLibConstant.GSON.toJson(this);
  }

  public String __repr__() {
    return this.toString();
  }
}
