/*
 * Holds the linear SVR model settings that Gson parses from a JSON string. The string is stored in
 * the first column of the model table's part=conf partition.
 */
package com.aliyun.odps.xlib.regression;

import com.aliyun.odps.xlib.common.io.OdpsTableReader;
import com.aliyun.odps.xlib.common.table.OdpsTable;
import com.google.gson.Gson;

import java.util.List;

/**
 * Linear SVR 模型配置类
 */
class LinearSvrModelConfig {

    String version;
    String format;
    int featuresSize;
    String[] featuresList;
    String targetName;
    String targetType;
    int targetValuesSize;
    private final static Gson gson = new Gson();

    public static LinearSvrModelConfig readLinearSvrModelConfig(String modelTableName) throws Exception {
        OdpsTable modelTable = new OdpsTable(modelTableName);
        if (null != modelTable && null != modelTable.getColNames() && modelTable.getColNames().length >= 1) {
            // Only the table's first column is requested, and it holds the configuration JSON.
            OdpsTableReader modelReader = new OdpsTableReader(modelTable, "part=conf", 1, modelTable.getColNames()[0]);
            if (null == modelReader) {
                throw new Exception("modelReader is null!");
            }
            List<Object> recData = modelReader.next();
            // Only the first record is read; it must hold exactly one non-null value.
            if (null == recData || recData.size() != 1 || null == recData.get(0)) {
                throw new Exception("read model conf  error!");
            }
            String modelConfJson = recData.get(0).toString();
            // JSON keys map onto the field names, so keys missing from the JSON leave the Java
            // defaults, such as 0 for featuresSize.
            return gson.fromJson(modelConfJson, LinearSvrModelConfig.class);
        } else {
            throw new Exception("modelTable.getColNames is null!");
        }
    }

    @Override
    public String toString() {
        return "LinearSvrModelConfig{" +
                "version=" + version +
                ", format=" + format +
                ", featuresSize=" + featuresSize +
                ", featuresList=" + featuresList +
                ", targetName=" + targetName +
                ", targetType=" + targetType +
                ", targetValuesSize=" + targetValuesSize +
                '}';
    }
}
