package com.aliyun.odps.studio.job.logview;

import com.aliyun.odps.studio.job.logview.enums.ResultFormat;

import java.util.List;
import java.util.Map;

/**
 * Result part of an offline logview file: its format, the text result, or the rows of a data set.
 */
public class OdpsInstanceResultModel {
    /**
     * format tells which of resultStr and dataset holds the result. Nothing here keeps the two in
     * step or clears the unused one.
     */
    private ResultFormat format;
    private String resultStr;
    /**
     * Each map is one row, with every value held as text.
     */
    private List<Map<String,String>> dataset;

    public ResultFormat getFormat() {
        return format;
    }

    public void setFormat(ResultFormat format) {
        this.format = format;
    }

    public String getResultStr() {
        return resultStr;
    }

    public void setResultStr(String resultStr) {
        this.resultStr = resultStr;
    }

    public List<Map<String,String>> getDataset() {
        return dataset;
    }

    public void setDataset(List<Map<String,String>> dataset) {
        this.dataset = dataset;
    }
}
