/*
 * Loads a clustering result spread over three tables and serves it back. load() takes the column
 * names and types of the sample index table minus its last column. It then reads the cluster
 * center table and the single-column cluster count table row by row in lockstep, so position i in
 * clusterCenter and clusterCount describes the same cluster. The getters return null until loaded
 * is set. getSampleByClusterIndex reopens the sample index table and returns the rows whose last
 * column equals the requested cluster index, with that column removed.
 */
package com.aliyun.odps.xlibclient.model;

import com.aliyun.odps.Odps;
import com.aliyun.odps.xlib.common.io.OdpsTableInputStream;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.aliyun.odps.xlibclient.exception.ModelBadDataSchemaException;
import com.aliyun.odps.xlibclient.exception.ModelInternalErrorException;
import com.aliyun.odps.xlibclient.exception.ModelParamErrorException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class KMeansModel extends Model {
  /*输入数据表*/
  private String sampleIndexTableName;
  /*聚类中心表*/
  private String clusterCenterTableName;
  /*聚类样本数表*/
  private String clusterCountTableName;
  /*输入数据表（训练样本表）中各列的类型*/
  private List<Class> inputTableColTypes = new ArrayList<Class>();
  /**
   * Column names of the sample index table without its last column, which holds each row's cluster
   * index.
   */
  private List<String> inputDataColNames = new ArrayList<String>();
  /*聚类中心，维度和聚类个数相同*/
  private List<ArrayList> clusterCenter = new ArrayList<ArrayList>();
  /*聚类中有KMeans算法生成的统计量，表示每个类有多少训练样本点,维度和聚类个数相同*/
  private List<Long> clusterCount = new ArrayList<Long>();
  /*表示聚类中心的各列的类型*/
  private List<Class> clusterCenterColTypes = new ArrayList<Class>();
  /*表示聚类中心的各列的名字*/
  private List<String> clusterCenterColNames = new ArrayList<String>();

  /**
   * Only stores table names; no table is read until load().
   */
  public KMeansModel(
      String inputTable,
      String idxTableName,
      String centerTableName,
      String clusterCountTableName,
      Odps odps) {
    super(odps);
    sampleIndexTableName = idxTableName;
    this.clusterCenterTableName = centerTableName;
    this.clusterCountTableName = clusterCountTableName;
  }

  public KMeansModel(String idxTableName, String centerTableName, String clusterCountTableName,
                     String endpoint, String accessId, String accessKey, String project) {
    super(endpoint, accessId, accessKey, project);
    sampleIndexTableName = idxTableName;
    clusterCenterTableName = centerTableName;
    this.clusterCountTableName = clusterCountTableName;
  }

  /*Load function will load model from odps tables*/
  public void load() throws ModelInternalErrorException, ModelBadDataSchemaException {
    init();
    OdpsTable sampleIndexTable = null;
    try {
      // The sample index table is opened here only for its schema; its rows are read later by
      // getSampleByClusterIndex.
      sampleIndexTable = new OdpsTable(sampleIndexTableName);
    } catch (Exception e){
      e.printStackTrace();
      throw new ModelInternalErrorException(e.getMessage());
    }

    CollectionUtils.addAll(inputDataColNames, sampleIndexTable.colNames);
    // Drops the trailing cluster index column: a schema (x, y, cluster) leaves the names [x, y]
    // and the matching two types.
    inputDataColNames.remove(inputDataColNames.size()-1);
    CollectionUtils.addAll(inputTableColTypes, sampleIndexTable.types);
    inputTableColTypes.remove(inputTableColTypes.size()-1);

    OdpsTable clusterCenterTable = null;
    OdpsTable clusterCountTable = null;
    try {
      clusterCenterTable = new OdpsTable(clusterCenterTableName);
      clusterCountTable = new OdpsTable(clusterCountTableName);
    } catch (Exception e){
      e.printStackTrace();
      throw new ModelInternalErrorException(e.getMessage());
    }
    // The count table must have exactly one column, which is read below as cluster_count.
    if (clusterCountTable.getColNames().length != 1) {
      throw new ModelBadDataSchemaException("clusterCountTable contains more than 1 colunm");
    }
    // Equal record counts let the loop below pair each center row with the count row at the same
    // position.
    if (clusterCenterTable.getRecordCount() != clusterCountTable.getRecordCount()) {
      throw new ModelBadDataSchemaException(
          "clusterCenterTable and clusterCountTable contains different count of record");
    }

    clusterCenterColTypes = Arrays.asList(clusterCenterTable.getTypes());
    clusterCenterColNames = Arrays.asList(clusterCenterTable.colNames);

    OdpsTableInputStream clusterCenterIdx = new OdpsTableInputStream(clusterCenterTable, "", 10000);
    OdpsTableInputStream clusterCountIdx = null;
    try {
      clusterCountIdx = new OdpsTableInputStream(clusterCountTable, "", 10000, "cluster_count");
    } catch (Exception e){
      e.printStackTrace();
      throw new ModelInternalErrorException(e.getMessage());
    }
    ArrayList rCenter = clusterCenterIdx.getRecordTemplate();
    ArrayList rCount = clusterCenterIdx.getRecordTemplate();
    try {
      // A fresh template is taken after each row because the filled list itself is stored in
      // clusterCenter; reusing it would make every entry share the last row's values.
      while (clusterCenterIdx.read(rCenter)) {
        clusterCountIdx.read(rCount);
        // The single count cell is cast to Long, so the column must come back as a Long.
        long count = (Long) rCount.get(0);
        clusterCenter.add(rCenter);
        clusterCount.add(count);
        rCenter = clusterCenterIdx.getRecordTemplate();
        rCount = clusterCenterIdx.getRecordTemplate();
      }
    } catch (Exception e){
      e.printStackTrace();
      throw new ModelInternalErrorException(e.getMessage());
    }
    try {
      clusterCenterIdx.close();
      clusterCountIdx.close();
    } catch (IOException e) {
      e.printStackTrace();
      throw new ModelInternalErrorException(e.getMessage());
    }
    // Set only after every read and close has succeeded.
    loaded = true;
  }

  /*以下为各个成员的get函数，调用前必须调用load函数*/
  public List<Long> getClusterSampleCount()
  {
    // Each getter returns the internal list, or null while loaded is false.
    if (!loaded) {
      return null;
    }
    return clusterCount;
  }
  public List<String> getClusterCenterColNames()
  {
    if (!loaded) {
      return null;
    }
    return clusterCenterColNames;
  }
  public List<Class> getClusterCenterColTypes()
  {
    if (!loaded) {
      return null;
    }
    return clusterCenterColTypes;
  }
  public List<ArrayList> getClusterCenter()
  {
    if (!loaded) {
      return null;
    }
    return clusterCenter;
  }
  public List<String> getInputDataColNames()
  {
    if (!loaded) {
      return null;
    }
    return inputDataColNames;
  }
  public List<Class> getInputDataColTypes()
  {
    if (!loaded) {
      return null;
    }
    return inputTableColTypes;
  }

  /**
   * getSampleByClusterIndex get count sample from cluster[cluIndex]
   * @return record list
   * */
  public List<ArrayList> getSampleByClusterIndex(int cluIndex, int sampleCount ) 
          throws ModelParamErrorException, ModelInternalErrorException
  {
    if (!loaded) {
      return null;
    }
    // cluIndex must lie in 0..k-1, and sampleCount may not exceed that cluster's stored count:
    // with counts [5, 3], index 1 accepts up to 3 samples.
    if (cluIndex < 0 || cluIndex > clusterCount.size()-1) {
      throw new ModelParamErrorException("param cluIndex invalid");
    }
    if (sampleCount > clusterCount.get(cluIndex)) {
      throw new ModelParamErrorException("param sampleCount invalid");
    }
    OdpsTable sampleIndexTable = null;
    try {
      sampleIndexTable = new OdpsTable(sampleIndexTableName);
    } catch (Exception e){
      e.printStackTrace();
      throw new ModelInternalErrorException(e.getMessage());
    }
    OdpsTableInputStream sampleIndexStream = new OdpsTableInputStream(sampleIndexTable, "", 10000);
    ArrayList rSampleIndex = sampleIndexStream.getRecordTemplate();
    List<ArrayList> ret = new ArrayList<ArrayList>();
    try {
      // Scans the table in order and keeps only rows whose last cell equals cluIndex, so matches
      // come back in table order.
      while (sampleIndexStream.read(rSampleIndex)) {
        Long index = (Long) rSampleIndex.get(rSampleIndex.size()-1);
        if (index != cluIndex) {
          continue;
        }
        // The index cell is removed so each returned row lines up with getInputDataColNames.
        rSampleIndex.remove(rSampleIndex.size()-1);
        ret.add(rSampleIndex);
        sampleCount--;
        // Returns as soon as sampleCount matches are found; a sampleCount of 0 or less never
        // reaches zero here, so it ends in the not-enough-sample error.
        if (sampleCount == 0) {
          return ret;
        }
        rSampleIndex = sampleIndexStream.getRecordTemplate();
      }
    } catch (Exception e){
      e.printStackTrace();
      throw new ModelInternalErrorException(e.getMessage());
    } finally {
      // The stream is closed on the early return and on failure alike; a close error is only
      // printed.
      try {
        sampleIndexStream.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // Reached when the table runs out before enough matching rows have been seen.
    throw new ModelParamErrorException("not enough sample found");
  }
}
