/*
 * Holds a job's settings as a serializable bean, with Lombok supplying the plain accessors and a
 * few hand-written methods deriving values from the fields. Setting the measure name also sets the
 * sort direction that isFilterScore uses. setThresholdScoreString turns threshold filtering on
 * only when given non-empty text. setOdpsParams copies three fields into a new map, so it must run
 * after those fields are set.
 */
package com.alibaba.proxima2.ce.common;

import com.alibaba.proxima2.ce.utils.MeasureConvert;

import java.io.Serializable;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

@Data
public class Config implements Serializable {
    private String projectName;
    private String docTable;
    private String docTablePartition;
    private String queryTable;
    private String queryTablePartition;
    private String outputTable;
    private String outputTablePartition;
    private int dataType;
    private boolean parseBinaryAsInt32;
    private int dimension;
    private boolean cleanBuildVolume;
    private String topk;
    private String jobMode;
    private String shardingMode;
    protected float thresholdScore;
    private boolean hasThresholdScore;
    private AlgoModelEnum algoModel;
    private long columnNum;
    private long rowNum;
    private int mapperSplitSize;
    private String vectorSeparator;

    private boolean report = true;
    private boolean debug;
    private boolean mock;

    private String pkType;
    String proximaVersion;
    // 作业所有人
    private String ownerId;

    // 未指定作业模式或模式中包含 seek 时需要执行 seek
    public boolean needSeek() {
        // The check matches a substring, so any mode text that contains "seek" anywhere qualifies.
        return StringUtils.isBlank(jobMode) || jobMode.contains("seek");
    }

    public int getSeekJobReduceNum() {
        // Both factors are long and the product is narrowed to int, e.g. columnNum 4 and rowNum 8
        // give 32.
        return (int) (columnNum * rowNum);
    }

    // 多类目相关配置
    private boolean multiCategory;
    private int queryCategoryNum;
    private boolean queryMultiLabel;
    private String categoryDocNumMapStr;
    private int categoryThreadsNum;
    private String categoryColumnNum;
    private String categoryRowNum;
    private long categoryThreshold;

    public void setThresholdScoreString(String thresholdScore) {
        if (StringUtils.isNotEmpty(thresholdScore)) {
            // A non-numeric string makes parseFloat throw NumberFormatException before the flag is
            // set, so filtering stays off.
            this.thresholdScore = Float.parseFloat(thresholdScore);
            hasThresholdScore = true;
        }
    }

    private boolean memoryLoad;
    // 高级参数
    private String builderParams;
    private String searcherParams;
    private String converterName;
    private String converterParams;
    private String measureName;
    private String measureParams;
    boolean descSort;

    public void setMeasureName(String measureName) {
        this.measureName = measureName;
        // descSort is only updated through this setter; assigning measureName any other way leaves
        // the old direction.
        descSort = MeasureConvert.checkOrderDescend(measureName);
    }

    public boolean isFilterScore(float score) {
        // With an ascending measure and threshold 0.5, a score of 0.7 is filtered and 0.3 kept;
        // with a descending one, 0.3 is filtered instead.
        return hasThresholdScore && ((!descSort && score > thresholdScore)
                || (descSort && score < thresholdScore));
    }

    private String dumperName = "FileDumper";
    private String dumperParams;

    // 训练聚类的参数
    private int kmeansIterNum;
    private float kmeansSampleRatio;
    private String kmeansCenterResourceTableStr;
    private int kmeansClusterNumber;
    private String kmeansInitCenterMethod;
    private int kmeansWorkerNum;

    private String[] pluginArray = new String[0];
    private float kmeansClusterSeekRatio;

    boolean searchWithBruteForce = false;

    String tunnelEndpoint;

    private int odpsTaskPriority;

    private SerializableMap odpsParams;

    private String ossAccessId;
    private String ossAccessKey;
    private String ossEndpoint;
    private String ossBucket;
    private String ossRoleArn;
    private String externalVolumeName;

    public String getSearcherName() {
        // algoModel must be set before either name getter is called, or the call throws
        // NullPointerException.
        return algoModel.getSearcherName();
    }

    public String getBuilderName() {
        return algoModel.getBuilderName();
    }

    public void setOdpsParams() {
        // Each call replaces the previous map, and the priority is stored as text, e.g. 3 becomes
        // "3".
        this.odpsParams = new SerializableMap();
        odpsParams.put("ownerId", ownerId);
        odpsParams.put("tunnelEndpoint", tunnelEndpoint);
        odpsParams.put("taskPriority", String.valueOf(odpsTaskPriority));
    }
}
