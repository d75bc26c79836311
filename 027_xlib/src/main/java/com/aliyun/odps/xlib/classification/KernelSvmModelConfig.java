/*
 * Holds the kernel SVM model config, which Gson fills from JSON by field name, so field names must
 * match the stored keys. readKernelSvmModelConfig opens the model table and reads one record from
 * the first column of its conf partition. It then parses that text into a new instance. A table
 * with no columns, or a record that is missing, has other than one value, or holds null, ends in
 * an exception.
 */
package com.aliyun.odps.xlib.classification;

import com.aliyun.odps.xlib.common.io.OdpsTableReader;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.google.gson.Gson;

import java.util.List;

class KernelSvmModelConfig {
    /*
        Model config, stored as JSON in the first column of the "part=conf"
        partition of the model table.
    */
    public static class KernelSvmTargetValue {
        String targetValue;
        int    targetIndex;
    }

    String version;
    String format;
    int    featuresSize;
    String[] featuresList;

    String targetName;
    String targetType;
    int    targetValuesSize;
    KernelSvmTargetValue[] targetValueList;

    /**
     * Kernel parameters are kept as strings exactly as stored.
     */
    String kernelType;
    String gamma;
    String degree;
    String coef0;

    /**
     * One static Gson instance is reused for every parse; Gson instances are thread-safe.
     */
    private static final Gson gson = new Gson();

    public static KernelSvmModelConfig readKernelSvmModelConfig(String modelTableName)  throws Exception {
        OdpsTable modelTable = new OdpsTable(modelTableName);
        if (null == modelTable
                || null == modelTable.getColNames()
                || modelTable.getColNames().length < 1) {
            throw new Exception("modelTable.getColNames is null!");
        }
        OdpsTableReader modelReader = new OdpsTableReader(modelTable, "part=conf", 1, modelTable.getColNames()[0]);
        if (null == modelReader) {
            throw new Exception("modelReader is null!");
        }
        // Only the first record is read; any further rows in the partition are ignored.
        List<Object> recData = modelReader.next();
        // The record must hold exactly one non-null value, the config JSON.
        if (null == recData || recData.size() != 1 || null == recData.get(0)) {
            throw new Exception("read model conf "+" error!");
        }
        String modelConfJson = recData.get(0).toString();

        return gson.fromJson(modelConfJson, KernelSvmModelConfig.class);
    }

    @Override
    public String toString() {
        // Arrays are concatenated directly, so they print as type and hash rather than their
        // contents.
        return "KernelSvmModelConfig{" +
                "version=" + version +
                ", format=" + format +
                ", featuresSize=" + featuresSize +
                ", featuresList=" + featuresList +
                ", targetName=" + targetName +
                ", targetType=" + targetType +
                ", targetValuesSize=" + targetValuesSize +
                ", targetValueList=" + targetValueList +
                ", kernelType=" + kernelType +
                ", gamma =" + gamma +
                ", degree=" + degree +
                ", coef0=" + coef0 + '}';
    }
}
