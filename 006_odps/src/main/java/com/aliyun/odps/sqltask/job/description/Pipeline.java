/*
 * Describes an edge from an operator in one task to an operator in another, built from a
 * GenerationHelper.PipeMode that supplies the mode string, an optional range parameter and a top-k
 * value. The constructor turns the range parameter into RangePartitionConfig, gives dependent
 * pipes placeholder operator names, and records both access points as task:op. CarrierMode, TopK
 * and RangePartitionConfig are serialized with the inherited fields; the transient fields stay in
 * memory only.
 */
package com.aliyun.odps.sqltask.job.description;

import com.aliyun.odps.utils.StringUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class Pipeline extends PipeDesc {
    public transient String srcTask;
    public transient String srcOp;
    public transient String dstTask;
    public transient String dstOp;
    public transient String shuffleType;
    public transient GenerationHelper.RangeParam inputRangeParam = null;
    public transient RecursiveShuffleInfo recursiveShuffleInfo = null;

    @SerializedName("CarrierMode")
    public String carrierMode;
    @SerializedName("TopK")
    public Long topn = null;
    @SerializedName("RangePartitionConfig")
    public JsonObject rangePara = null;

    public Pipeline(String srcTask, String srcOp, String dstTask, String dstOp,
             GenerationHelper.PipeMode mode, String cMode, String shuffleType, boolean isDependentPipe) {
        this.srcTask = srcTask;
        this.srcOp = srcOp;
        this.dstTask = dstTask;
        this.dstOp = dstOp;

        this.mode = mode.mode;
        this.shuffleType = shuffleType;

        // Leaves rangePara and inputRangeParam null when the mode carries no range parameter.
        parseRangeParam(mode.rangeParam);

        // Dependent pipes may lack operator names; missing ones get fixed placeholders, so an
        // access point reads T1:DependentSrcOp rather than T1:null or T1:.
        if (isDependentPipe) {
            if (StringUtils.isNullOrEmpty(this.srcOp)) {
                this.srcOp = "DependentSrcOp";
            }
            if (StringUtils.isNullOrEmpty(this.dstOp)) {
                this.dstOp = "DependentDstOp";
            }
        }

        // Reads this.srcOp and this.dstOp, not the arguments, so the placeholders above reach the
        // access points.
        source.put("AccessPoint", getAccessPoint(srcTask, this.srcOp));
        dest.put("AccessPoint", getAccessPoint(dstTask, this.dstOp));

        carrierMode = cMode;
        // TopK stays null unless the mode's topn is positive.
        if (mode.topn > 0) {
            topn = mode.topn;
        }
        this.isDependentPipe = isDependentPipe;
    }

    @Override
    public String getDstTask() {
        return dstTask;
    }

    @Override
    public String getSrcTask() {
        return srcTask;
    }

    public String getSrcOp() {
        return srcOp;
    }

    public String getDstOp() {
        return dstOp;
    }

    public String getShuffleType() {
        return shuffleType;
    }

    public void setTopn(Long topk) {
        topn = topk;
    }

    public Long getTopn() {
        return topn;
    }

    public GenerationHelper.RangeParam getRangeParam() {
        return inputRangeParam;
    }

    /**
     * Example: types [BIGINT, STRING] and compare {0=true, 2=false} give FieldTypes [bigint,
     * string], CompareFiledIdx [0, 2] and CompareOrders [1, 0]; UserParam stores that object as a
     * JSON string, not as a nested object.
     */
    private void parseRangeParam(GenerationHelper.RangeParam param) {
        if (param == null) {
            return;
        }

        inputRangeParam = param;
        // HTML escaping is off so characters such as < or = in the nested JSON are not written as
        // unicode escapes.
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();

        rangePara = new JsonObject();

        JsonObject userPara = new JsonObject();
        JsonArray tys = new JsonArray();
        for (String type : param.types) {
            tys.add(type.toLowerCase());
        }
        userPara.add("FieldTypes", tys);

        JsonArray idx = new JsonArray();
        JsonArray order = new JsonArray();
        // Index and order come from the same entry, so both arrays stay aligned in the map's
        // iteration order.
        for (Map.Entry<Integer, Boolean> item : param.compare.entrySet()) {
            idx.add(item.getKey());
            order.add((item.getValue() ? 1 : 0));
        }
        userPara.add("CompareOrders", order);
        userPara.add("CompareFiledIdx", idx);

        rangePara.addProperty("UserParam", gson.toJson(userPara));

        rangePara.addProperty("OverPartitionRatio", param.ratio);
        rangePara.addProperty("Type", "ParamCreaterForDataInSchema");
    }

    static class RecursiveShuffleInfo {
        private String treeAggrId = null;
        private boolean isAddedForDag2Constaint;

        public RecursiveShuffleInfo(String treeAggrId, boolean isAddedForDag2Constaint) {
            this.treeAggrId = treeAggrId;
            this.isAddedForDag2Constaint = isAddedForDag2Constaint;
        }

        public String getTreeAggrId() {
            return treeAggrId;
        }

        public boolean isAddedForDag2Constaint() {
            return isAddedForDag2Constaint;
        }

    }
}
