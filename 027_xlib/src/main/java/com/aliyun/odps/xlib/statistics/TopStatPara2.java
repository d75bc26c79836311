/*
 * Holds a smaller top-statistic setting: a filter, top-group columns, value columns, aggregate
 * names and an order string, written with the same code-1 separator as TopStatPara. toString
 * resolves names to positions in the given column list and serialises the filter through
 * LogicFuncUtil; toString2 writes the names as stored. Unlike TopStatPara, the arrays are kept as
 * passed without trimming, and neither string carries k, mode, a date or an Id.
 */
package com.aliyun.odps.xlib.statistics;

import com.aliyun.odps.xlib.common.expression.LogicFuncUtil;
import com.aliyun.odps.xlib.common.table.XTable;

import java.util.ArrayList;

public class TopStatPara2 {
    private String itemSeparator = String.valueOf((char) 1);
    public String filter;
    public String[] topGroupColNames;
    public String[] valColName;
    /**
     * Each entry pairs by position with valColName; only the two serialisers read it.
     */
    private String[] function;
    /**
     * Last field of both serialised strings; it is empty unless the constructor that takes a
     * String order is used.
     */
    public String order;

    /**
     * Wraps the single value column and aggregate name in one-element arrays.
     */
    public TopStatPara2(String filter, String[] topGroupColNames, String valColName,
                        String function) {
        super();
        this.filter = filter;
        this.topGroupColNames = topGroupColNames;
        this.valColName = new String[]{valColName};
        this.function = new String[]{function};
        this.order = "";
    }

    /**
     * Keeps references to the passed arrays, so later changes made by the caller show up in the
     * serialised strings.
     */
    public TopStatPara2(String filter, String[] topGroupColNames, String[] valColName,
                        String[] function, String order) {
        super();
        this.filter = filter;
        this.topGroupColNames = topGroupColNames;
        this.valColName = valColName;
        this.function = function;
        this.order = order;
    }

    /**
     * k is not stored here; order is empty, as in the single-column form.
     */
    public TopStatPara2(String filter, String[] topGroupColNames, String[] valColName,
                        String[] function, int k) {
        this.filter = filter;
        this.topGroupColNames = topGroupColNames;
        this.valColName = valColName;
        this.function = function;
        this.order = "";
    }

    /**
     * groupColNames, k, theDate and Id are accepted but not stored, and order is empty.
     */
    public TopStatPara2(String filter, String[] topGroupColNames, String[] valColName,
                        String[] function, String[] groupColNames, int k, String theDate, int Id) {
        super();
        this.filter = filter;
        this.topGroupColNames = topGroupColNames;
        this.valColName = valColName;
        this.function = function;
        this.order = "";
    }

    public int findIndexFromName(String name, String[] colNames) {
        // 从列名中寻找名字对应的序号。(若无则返回-100)
        int idx = -100;
        for (int i = 0; i < colNames.length; i++) {
            if (name.equals(colNames[i])) {
                idx = i;
                break;
            }
        }
        return idx;
    }

    /**
     * Returns the first column whose name is a substring of name, in array order; for "cnt_uv"
     * against {"uv","cnt_uv"} it returns 0.
     */
    public int findIndexFromName2(String name, String[] colNames) {
        // 寻找第一个被name包含的列名的序号。(若无则返回-100)
        int idx = -100;
        for (int i = 0; i < colNames.length; i++) {
            if (name.contains(colNames[i])) {
                idx = i;
                break;
            }
        }
        return idx;
    }

    /**
     * Keeps the first occurrence of each name in its original order, so {"a","b","a"} becomes
     * {"a","b"}; indexOf makes the work quadratic in the array length.
     */
    private String[] duplicateRemoval(String[] colNames) {
        // 根据colNames(去重)
        ArrayList<String> selectedColNames = new ArrayList<String>();
        for (int i = 0; i < colNames.length; i++) {
            if (selectedColNames.indexOf(colNames[i]) == -1) {
                selectedColNames.add(colNames[i]);
            }
        }
        String[] tmp = new String[selectedColNames.size()];
        for (int i = 0; i < selectedColNames.size(); i++) {
            tmp[i] = selectedColNames.get(i);
        }
        return tmp;
    }

    /**
     * Writes five fields: serialised filter, top-group positions, value positions, aggregate names
     * and order. Example: newColNames {"shop","gmv"}, topGroupColNames {"shop"}, valColName
     * {"gmv"}, function {"sum"} and order "" give the filter, then 0, 1, sum and an empty last
     * field. Unlike TopStatPara, the filter is serialised with no null check.
     */
    public String toString(XTable xt, String[] newColNames) throws Exception {
        // 由于有新的列名生成，因此为下标索引需要根据新的列名进行修改
        StringBuilder sbd = new StringBuilder();

        // 逻辑表达式过滤后面mapper
        sbd.append(LogicFuncUtil.serializedCreate(filter, newColNames));
        sbd.append(itemSeparator);

        // 分组列
        sbd.append(findIndexFromName(topGroupColNames[0], newColNames));
        for (int i = 1; i < topGroupColNames.length; i++) {
            sbd.append(",");
            sbd.append(findIndexFromName(topGroupColNames[i], newColNames));
        }
        sbd.append(itemSeparator);

        // 聚合度量
        if (findIndexFromName(valColName[0], newColNames) < 0) {
            sbd.append(findIndexFromName2(valColName[0], newColNames));
        } else {
            sbd.append(findIndexFromName(valColName[0], newColNames));
        }
        for (int i = 1; i < valColName.length; i++) {
            sbd.append(",");
            // An unmatched column falls back to the first column name that its own name
            // contains.
            if (findIndexFromName(valColName[i], newColNames) < 0) {
                sbd.append(findIndexFromName2(valColName[i], newColNames));
            } else {
                sbd.append(findIndexFromName(valColName[i], newColNames));
            }
        }

        // 聚合函数
        sbd.append(itemSeparator);
        sbd.append(function[0]);
        for (int i = 1; i < function.length; i++) {
            sbd.append(",");
            sbd.append(function[i]);
        }

        // 排序
        sbd.append(itemSeparator);
        sbd.append(order);

        return sbd.toString();
    }

    /**
     * Same five fields as toString, but with names in place of positions and the filter text as
     * stored.
     */
    public String toString2(XTable xt) throws Exception {
        // 此处直接存储列名，不转换为下标
        StringBuilder sbd = new StringBuilder();

        // where 表达式
        sbd.append(filter);
        sbd.append(itemSeparator);

        // 分组列
        sbd.append(topGroupColNames[0]);
        for (int i = 1; i < topGroupColNames.length; i++) {
            sbd.append(",");
            sbd.append(topGroupColNames[i]);
        }

        // 聚合度量
        sbd.append(itemSeparator);
        sbd.append(valColName[0]);
        for (int i = 1; i < valColName.length; i++) {
            sbd.append(",");
            sbd.append(valColName[i]);
        }

        // 聚合函数
        sbd.append(itemSeparator);
        sbd.append(function[0]);
        for (int i = 1; i < function.length; i++) {
            sbd.append(",");
            sbd.append(function[i]);
        }

        // 排序
        sbd.append(itemSeparator);
        sbd.append(order);

        return sbd.toString();
    }
}
