package com.aliyun.odps.xlib.classification;

import com.aliyun.odps.xlib.common.listener.JobEventListener;

/**
 * MultiLogisticRegression：逻辑斯谛回归多分类类。实现多分类问题。
 * <p>
 */
public class MultiLogisticRegression {
  /**
   * 读取逻辑斯谛回归多分类模型文本，根据模型文本构建MultiLogisticRegressionModel模型对象。
   *
   * @param modelTableName 逻辑斯谛回归多分类模型文本所在ODPS表的表明。
   * @return MultiLogisticRegressionModel 逻辑斯谛回归多分类模型对象。
   * @throws Exception
   */
  public static MultiLogisticRegressionModel loadModel(String modelTableName) throws Exception {
    // Loading fails fast when the table is not a logistic regression model, so a wrong table name
    // is reported here instead of on first use of the model.
    if(!LogisticRegression.isLogisticRegressionModel(modelTableName))
      throw new Exception("table "+modelTableName+" not logistic regression model");
    // The model object only records the table name; its configuration is read lazily the first
    // time it is printed or serialized.
    return new MultiLogisticRegressionModel(modelTableName);
  }

  /**
   * 读取数据表的训练数据，训练逻辑斯谛回归多分类模型，将生成的逻辑斯谛回归多分类模型文本保存在指定的ODPS表中，并根据模型文本构建MultiLogisticRegressionModel模型对象。
   *
   * @param inputTableName     输入数据表的表名。
   * @param inputPartitions    输入数据表的分区名数组。
   * @param featureColNames    输入数据表中特征所在列的列名数组。
   * @param labelColName       训练数据表中分类标签所在列。
   * @param modelTableName     保存模型的表名。
   * @param maxIter            可选。最大迭代次数。
   * @param epsilon            可选。两轮迭代误差的误差值。当两轮迭代误差小于epsilon时，训练收敛，模型训练结束。
   * @param jel                用于查看训练日志。
   * @return MultiLogisticRegressionModel 逻辑斯谛回归多分类模型对象。
   * @throws Exception
   */
  public static MultiLogisticRegressionModel train(
      String inputTableName, String[] inputPartitions, String[] featureColNames,
      String labelColName, String modelTableName,
      Integer maxIter, Double epsilon, JobEventListener jel
  ) throws Exception {
    // The two nulls after labelColName leave the label list and feature matrix unset, so training
    // reads dense features from the input table columns; all tuning options beyond maxIter and
    // epsilon are passed as null.
    LogisticRegression.trainImplement(
        inputTableName, inputPartitions, featureColNames,
        labelColName, null, null, modelTableName,
        maxIter, epsilon, null, null,
        null, null, null, null,
        null, jel
    );

    return new MultiLogisticRegressionModel(modelTableName);
  }

  /**
   * 读取数据表的训练数据，训练逻辑斯谛回归多分类模型，将生成的逻辑斯谛回归多分类模型文本保存在指定的ODPS表中，并根据模型文本构建MultiLogisticRegressionModel模型对象。
   *
   * @param inputTableName     输入数据表的表名。
   * @param inputPartitions    输入数据表的分区名数组。
   * @param featureColNames    输入数据表中特征所在列的列名数组。
   * @param labelColName       训练数据表中分类标签所在列。
   * @param modelTableName     保存模型的表名。
   * @param maxIter            可选。最大迭代次数。
   * @param epsilon            可选。两轮迭代误差的误差值。当两轮迭代误差小于epsilon时，训练收敛，模型训练结束。
   * @return MultiLogisticRegressionModel 逻辑斯谛回归多分类模型对象。
   * @throws Exception
   */
  public static MultiLogisticRegressionModel train(
      String inputTableName, String[] inputPartitions, String[] featureColNames,
      String labelColName, String modelTableName,
      Integer maxIter, Double epsilon
  ) throws Exception {
    // Same call as the listener overload, but the final argument is null, so no job event listener
    // receives the training log.
    LogisticRegression.trainImplement(
        inputTableName, inputPartitions, featureColNames,
        labelColName, null, null, modelTableName,
        maxIter, epsilon, null, null,
        null, null, null, null,
        null, null
    );

    return new MultiLogisticRegressionModel(modelTableName);
  }

  /**
   * 训练逻辑斯谛回归多分类模型，将生成的逻辑斯谛回归多分类模型文本保存在指定的ODPS表中，并根据模型文本构建MultiLogisticRegressionModel模型对象。
   *
   * @param featureMatrixName  特征矩阵稀疏存储表名。
   * @param labelTableName     分类标签列表所在ODPS表名。
   * @param labelPartitions    分类标签列表所在ODPS表的分区名数组。
   * @param labelColName       分类标签列表所在ODPS表的特征列列名。
   * @param modelTableName     保存模型的表名。
   * @param maxIter            可选。最大迭代次数。
   * @param epsilon            可选。两轮迭代误差的误差值。当两轮迭代误差小于epsilon时，训练收敛，模型训练结束。
   * @return MultiLogisticRegressionModel 逻辑斯谛回归多分类模型对象。
   * @throws Exception
   */
  public static MultiLogisticRegressionModel trainSparse(
      String featureMatrixName, String labelTableName, String[] labelPartitions, String labelColName,
      String modelTableName,
      Integer maxIter, Double epsilon
  ) throws Exception {
    // Sparse training swaps the roles of the arguments: the label table takes the input-table
    // slot, feature columns are null, and the feature matrix name goes in the sixth slot instead
    // of the dense input.
    LogisticRegression.trainImplement(
        labelTableName, labelPartitions, null, labelColName,
        null, featureMatrixName, modelTableName,
        maxIter, epsilon, null, null,
        null, null, null, null,
        null, null
    );

    // The model is built from the table that training just wrote, so it must be constructed only
    // after trainImplement returns.
    return new MultiLogisticRegressionModel(modelTableName);
  }

  /**
   * 使用逻辑斯谛回归多分类模型，对输入数据表中的样本，进行分类预测。并将预测结果保存在输出数据表中。
   *
   * @param inputTableName     输入数据表的表名。
   * @param inputPartitions    输入数据表的分区名数组。
   * @param model              逻辑斯谛回归多分类模型对象。
   * @param outputTableName    输出数据表表名称。预测结果中，添加预测结果列。每条数据分配一个预测结果。
   * @param outputPartition    输出数据表的分区名称。
   * @param outputProbability  可选。是否输出各类别的概率。
   * @param reservedColsName   可选。输出数据表中保留的输入数据表的列名。
   * @throws Exception
   */
  public static void predict(
      String inputTableName, String[] inputPartitions, MultiLogisticRegressionModel model,
      String outputTableName, String outputPartition, Boolean outputProbability, String[] reservedColsName
  ) throws Exception {
    // Dense prediction passes the input table and a null feature matrix; reservedColsName is
    // forwarded so chosen input columns are copied to the output.
    LogisticRegression.predictImplement(
        inputTableName, inputPartitions, null,
        model.getModelTableName(),
        outputTableName, outputPartition, outputProbability,
        null, reservedColsName, null
    );
  }

  /**
   * 使用逻辑斯谛回归多分类模型，对特征矩阵表中的样本，进行分类预测。并将预测结果保存在输出数据表中。
   *
   * @param featureMatrixName  特征矩阵稀疏存储表名。
   * @param model              逻辑斯谛回归多分类模型对象。
   * @param outputTableName    输出数据表表名称。预测结果中，添加预测结果列。每条数据分配一个预测结果。
   * @param outputPartition    输出数据表的分区名称。
   * @param outputProbability  可选。是否输出各类别的概率。
   * @throws Exception
   */
  public static void predictSparse(
      String featureMatrixName, MultiLogisticRegressionModel model,
      String outputTableName, String outputPartition, Boolean outputProbability
  ) throws Exception {
    // Sparse prediction is the mirror case: no input table or partitions, only the feature matrix,
    // and no reserved columns since no input table is read.
    LogisticRegression.predictImplement(
        null, null, featureMatrixName, model.getModelTableName(),
        outputTableName, outputPartition, outputProbability,
        null, null, null
    );
  }
}
