/*
 * Read-only view of a stored DinTucker tensor model. The constructor is package-private and empty,
 * and the fields are package-private, so code in this package must set `modelTableName` and
 * `commonPara` before the methods are used. Rank, column and text accessors read straight from
 * `commonPara`. `getMode` hands the model table, the mode selector and `commonPara` to
 * `TensorUtil`.
 */
package com.aliyun.odps.xlib.tensor;

import com.aliyun.odps.xlib.common.TypeConvert;

public class DinTuckerModel implements TensorModelInterface {
    String modelTableName = null;
    DinTucker.DinTuckerParam dintuckerPara = null;
    CommonPara commonPara = null;

    DinTuckerModel() {
    }

    public void getMode(int modeId, String modeTableName) throws Exception {
        TensorUtil.getMode(modelTableName, modeId, commonPara, modeTableName);
    }

    public void getMode(String modeName, String modeTableName) throws Exception {
        TensorUtil.getMode(modelTableName, modeName, commonPara, modeTableName);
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


    /**
     * Converts each stored type name to a Class in order, so the result has the same length as
     * `modColTypes`. A name that `TypeConvert` cannot convert fails the whole call.
     */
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
