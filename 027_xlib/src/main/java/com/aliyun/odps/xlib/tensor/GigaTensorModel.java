/*
 * Read-only view of a stored GigaTensor model, filled in by package code through its
 * package-private fields and empty constructor. Mode extraction and the rank, column and text
 * accessors behave as in the other tensor models: they read from `commonPara` or hand off to
 * `TensorUtil`. `getLambda` also reads the lambda weights from the model table's "p=lamda"
 * partition. It then writes them out as an r×r diagonal table, where r is the core rank.
 */
package com.aliyun.odps.xlib.tensor;

import com.aliyun.odps.xlib.common.TypeConvert;
import com.aliyun.odps.xlib.common.io.OdpsTableInputStream;
import com.aliyun.odps.xlib.common.io.OdpsTableWriter;
import com.aliyun.odps.xlib.common.table.MTable;
import com.aliyun.odps.xlib.common.table.OdpsTable;

import java.util.ArrayList;

/**
 * 输出模型定义
 *
 */
public class GigaTensorModel implements TensorModelInterface {
    String modelTableName = null;
    CommonPara commonPara = null;

    GigaTensorModel() {
    }

    /*
    * 获取模型表
    * */
    public void getMode(int modeId, String modeTableName) throws Exception {
        /**
         * 获取模型表, 不包含lambda表
         * */
        TensorUtil.getMode(modelTableName, modeId, commonPara, modeTableName);
    }

    public void getMode(String modeName, String modeTableName) throws Exception {
        TensorUtil.getMode(modelTableName, modeName, commonPara, modeTableName);
    }

    public void getLambda(String lambdaTableName) throws Exception{
        // The partition is read under the literal name "p=lamda", exactly as written here.
        String partition = "p=lamda";
        int r = commonPara.coreRank;
        String[] colNames = new String[r];
        Class[] colTypes = new Class[r];
        // Column names follow the core rank, so r = 3 gives columns u0, u1 and u2, all typed
        // Double.
        for (int i = 0; i < r; i++) {
            colNames[i] = String.format("u%d", i);
            colTypes[i] = Double.class;
        }
        OdpsTableInputStream xis = new OdpsTableInputStream(new OdpsTable(modelTableName), partition, 1, colNames);
        ArrayList rec = xis.getRecordTemplate();
        // Only one record is read, so only the first lambda row of the partition is used.
        xis.read(rec);
        xis.close();

        /**
         * lambda表转换成对角矩阵
         * */
        Object[][] data = new Object[r][r];
        // Every cell starts at 0.0 and then the diagonal is filled. With r = 2 and lambda values
        // 1.5 and 0.7, the rows become [1.5, 0.0] and [0.0, 0.7].
        for (int i = 0; i < r; i++) {
            for (int j = 0; j < r; j++) {
                data[i][j] = 0.0;
            }
        }
        for (int j = 0; j < r; j++) {
            data[j][j] = rec.get(j);
        }
        // The output reuses the u0..u{r-1} names and Double types, giving r rows and r columns.
        MTable mt = new MTable(colNames, colTypes, data);
        OdpsTableWriter.write(lambdaTableName, mt);
    }

    public long[] getModeRanks() {
        return commonPara.modRanks;
    }


    public long getCoreRank() {
        return commonPara.coreRank;
    }


    public String[] getModeColNames(){
        return commonPara.modColnames;
    }


    public Class[] getModeColTypes() throws  Exception{
        Class[] colTypes = new Class[commonPara.modColTypes.length];

        for (int i = 0; i < colTypes.length; i++) {
            colTypes[i] = TypeConvert.stringToClass(commonPara.modColTypes[i]);
        }
        return colTypes;
    }

    public String __repr__() {
        return commonPara.toJson();
    }

    public String toString(){
        return this.__repr__();
    }
}
