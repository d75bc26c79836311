/*
 * Holds the settings of a top-k grouped statistic and turns them into strings of fields joined by
 * a single separator character. The constructors and the two SetParameters overloads fill the same
 * fields: trimmed grouping columns, a value-column array whose slot 0 is the main index column
 * followed by any extra quantities, and a parallel array of aggregate names. toString resolves
 * column names to positions in a caller-supplied name list and serialises expressions through
 * LogicFuncUtil, while toString2 writes the raw names. __repr__ and toHTML give a readable summary
 * of the main settings.
 */
package com.aliyun.odps.xlib.statistics;

import com.aliyun.odps.xlib.common.expression.LogicFuncUtil;
import com.aliyun.odps.xlib.common.table.XTable;

import java.util.ArrayList;
import java.util.List;

public class TopStatPara {
    /**
     * Separates every field written by toString and toString2; it is the character with code 1.
     */
    private String itemSeparator = String.valueOf((char) 1);
    /**
     * Default row filter; toString writes "1" in its place whenever filter is null or the text
     * "null".
     */
    public String filter = "1";
    public String[] topGroupColNames;
    public String[] valColName;
    public String[] function;
    /**
     * Stays null only after the no-argument constructor; every other constructor and both
     * SetParameters overloads store a one-element array, and toString2 adds a ".mode" suffix to
     * function names only when it is non-null.
     */
    public String[] mode = null;
    public String[] groupColNames;// col names group by
    public String[] function2 = null;// 聚合函数，可以同时求多个聚合
    /**
     * When k is zero or negative, toString and toString2 omit the whole k field, so in toString
     * every later field moves one position earlier.
     */
    public int k = 100;
    public String theDate;
    public int Id;
    public String filter2 = "1";

    public TopStatPara() {

    }

    /**
     * Trims the passed name arrays in place, so the caller's arrays change too. valColName becomes
     * idx followed by added_quantities, each paired with "sum", and a null mode becomes "rate".
     * Example: idx " gmv" and added_quantities {"cnt "} give valColName {"gmv","cnt"} and function
     * {"sum","sum"}. Every array argument must be non-null because its length is read.
     */
    public TopStatPara(String filter, String filter2, String[] topGroupColNames, String idx,
                       String[] added_quantities, String[] groupColNames, String theDate, int Id, int k,
                       String mode) {
        super();
        this.filter = filter;
        // 放置列名
        this.topGroupColNames = topGroupColNames;
        for (int i = 0; i < this.topGroupColNames.length; i++) {
            this.topGroupColNames[i] = this.topGroupColNames[i].trim();
        }
        this.valColName = new String[added_quantities.length + 1];
        this.valColName[0] = idx.trim();
        for (int i = 0; i < added_quantities.length; i++) {
            this.valColName[i + 1] = added_quantities[i].trim();
        }
        this.function = new String[this.valColName.length];
        for (int i = 0; i < this.valColName.length; i++) {
            this.function[i] = "sum";
        }
        // 设置mode(若为null，则默认为rate)
        if (mode == null) {
            mode = "rate";
        }
        this.mode = new String[]{mode};
        this.groupColNames = groupColNames;
        for (int i = 0; i < this.groupColNames.length; i++) {
            this.groupColNames[i] = this.groupColNames[i].trim();
        }
        this.k = k;
        this.theDate = theDate;
        this.Id = Id;
        this.filter2 = filter2;// top过滤表达式
    }

    /**
     * Takes the aggregate names: func pairs with idx and funcs[i] with added_quantities[i], so
     * funcs needs at least as many entries as added_quantities. mode is fixed to "rate", theDate
     * stays null and Id stays 0.
     */
    public TopStatPara(String filter, String filter2, String[] topGroupColNames, String idx,
                       String func, String[] added_quantities, String[] funcs, String[] groupColNames, int k) {
        super();
        this.filter = filter;
        // 放置列名
        this.topGroupColNames = topGroupColNames;
        for (int i = 0; i < this.topGroupColNames.length; i++) {
            this.topGroupColNames[i] = this.topGroupColNames[i].trim();
        }
        this.valColName = new String[added_quantities.length + 1];
        this.valColName[0] = idx.trim();
        for (int i = 0; i < added_quantities.length; i++) {
            this.valColName[i + 1] = added_quantities[i].trim();
        }
        this.function = new String[this.valColName.length];
        this.function[0] = func;
        for (int i = 0; i < added_quantities.length; i++) {
            this.function[i + 1] = funcs[i];
        }
        this.mode = new String[]{"rate"};
        this.groupColNames = groupColNames;
        for (int i = 0; i < this.groupColNames.length; i++) {
            this.groupColNames[i] = this.groupColNames[i].trim();
        }
        this.k = k;
        this.filter2 = filter2;// top过滤表达式
    }

    /**
     * Same as the previous constructor, except that filter2 is fixed to "1".
     */
    public TopStatPara(String filter, String[] topGroupColNames, String idx, String func,
                       String[] added_quantities, String[] funcs, String[] groupColNames, int k) {
        super();
        this.filter = filter;
        // 放置列名
        this.topGroupColNames = topGroupColNames;
        for (int i = 0; i < this.topGroupColNames.length; i++) {
            this.topGroupColNames[i] = this.topGroupColNames[i].trim();
        }
        this.valColName = new String[added_quantities.length + 1];
        this.valColName[0] = idx.trim();
        for (int i = 0; i < added_quantities.length; i++) {
            this.valColName[i + 1] = added_quantities[i].trim();
        }
        this.function = new String[this.valColName.length];
        this.function[0] = func;
        for (int i = 0; i < added_quantities.length; i++) {
            this.function[i + 1] = funcs[i];
        }
        this.mode = new String[]{"rate"};
        this.groupColNames = groupColNames;
        for (int i = 0; i < this.groupColNames.length; i++) {
            this.groupColNames[i] = this.groupColNames[i].trim();
        }
        this.k = k;
        this.filter2 = "1";
    }

    /**
     * Reconfigures an existing instance for a single value column: the empty added_quantities and
     * funcs arrays make the copy loops do nothing, so valColName and function end up one element
     * long. k must be from 1 to 1000; otherwise an Exception is thrown after the other fields have
     * already been replaced.
     */
    public void SetParameters(String filter, String[] topGroupColNames, String[] groupColNames,
                              String idxColName, String func, int k, int Id) throws Exception {
        this.filter = filter;
        // 放置列名
        this.topGroupColNames = topGroupColNames;
        for (int i = 0; i < this.topGroupColNames.length; i++) {
            this.topGroupColNames[i] = this.topGroupColNames[i].trim();
        }
        String[] added_quantities = new String[]{};
        String[] funcs = new String[]{};
        this.valColName = new String[added_quantities.length + 1];
        this.valColName[0] = idxColName.trim();
        for (int i = 0; i < added_quantities.length; i++) {
            this.valColName[i + 1] = added_quantities[i].trim();
        }
        this.function = new String[this.valColName.length];
        this.function[0] = func;
        for (int i = 0; i < added_quantities.length; i++) {
            this.function[i + 1] = funcs[i];
        }
        this.mode = new String[]{"rate"};
        this.groupColNames = groupColNames;
        for (int i = 0; i < this.groupColNames.length; i++) {
            this.groupColNames[i] = this.groupColNames[i].trim();
        }
        if (k > 0 & k <= 1000) {
            this.k = k;
        } else {
            throw new Exception("k must be between 0 and 1000!");
        }
        this.filter2 = "1";// top过滤表达式
        this.Id = Id;
    }

    /**
     * Array form of the previous overload: idxColName and func are read position by position.
     * idxColName must hold at least one name, and func must be at least as long as idxColName.
     * theDate keeps its current value.
     */
    public void SetParameters(String filter, String[] topGroupColNames, String[] groupColNames,
                              String[] idxColName, String[] func, int k, int Id) throws Exception {
        this.filter = filter;
        // 放置列名
        this.topGroupColNames = topGroupColNames;
        for (int i = 0; i < this.topGroupColNames.length; i++) {
            this.topGroupColNames[i] = this.topGroupColNames[i].trim();
        }
        this.valColName = new String[idxColName.length];
        this.valColName[0] = idxColName[0].trim();
        for (int i = 1; i < idxColName.length; i++) {
            this.valColName[i] = idxColName[i].trim();
        }
        this.function = new String[this.valColName.length];
        this.function[0] = func[0];
        for (int i = 1; i < idxColName.length; i++) {
            this.function[i] = func[i];
        }
        this.mode = new String[]{"rate"};
        this.groupColNames = groupColNames;
        for (int i = 0; i < this.groupColNames.length; i++) {
            this.groupColNames[i] = this.groupColNames[i].trim();
        }
        // k is stored before the range check, so an out-of-range value stays in the field even
        // though the call throws.
        this.k = k;
        if (k > 0 & k <= 1000) {
            this.k = k;
        } else {
            throw new Exception("k must be between 0 and 1000!");
        }
        this.filter2 = "1";// top过滤表达式
        this.Id = Id;
    }

    /**
     * Matching uses equals, so it is case-sensitive and needs trimmed names; when names repeat,
     * the lowest position is returned.
     */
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
     * Checks whether name contains each column name in array order, so an earlier, shorter name
     * can beat a longer exact one: for name "sum_price" and colNames {"price","sum_price"} the
     * result is 0. An empty column name is contained in every string and matches at once.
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
     * Fields are written in this order: filter expression, top-group positions, an empty field,
     * value-column positions, aggregate names, group positions (empty when there are none), k
     * (only when positive), mode, theDate, Id, the filter2 part and, when some value column has no
     * exact match, the extra expressions. Example: newColNames {"shop","cate","gmv"},
     * topGroupColNames {"shop"}, valColName {"gmv"}, function {"SUM"}, groupColNames {"cate"} and
     * k 100 give, after the filter, the fields 0, empty, 2, sum, 1, 100 and rate.
     */
    public String toString(XTable xt, String[] newColNames) throws Exception {
        // 由于有新的列名生成，因此为下标索引需要根据新的列名进行修改
        StringBuilder sbd = new StringBuilder();

        // 逻辑表达式过滤后面mapper
        if (filter == null || filter.trim().equals("null")) {// 若filter为空，则默认为1
            sbd.append("1");
        } else {
            sbd.append(LogicFuncUtil.serializedCreate(filter, newColNames));
        }
        sbd.append(itemSeparator);

        // 分组列
        sbd.append(findIndexFromName(topGroupColNames[0], newColNames));
        for (int i = 1; i < topGroupColNames.length; i++) {
            sbd.append(",");
            sbd.append(findIndexFromName(topGroupColNames[i], newColNames));
        }
        sbd.append(itemSeparator);

        // topk过滤表达式，目前为空

        // 聚合度量
        sbd.append(itemSeparator);
        // A value column without an exact match uses the first column whose name it contains; for
        // example, "gmv_rate" against {"shop","gmv"} gives 1. The extra expression for such a
        // column is appended at the end.
        if (findIndexFromName(valColName[0], newColNames) < 0) {
            sbd.append(findIndexFromName2(valColName[0], newColNames));
        } else {
            sbd.append(findIndexFromName(valColName[0], newColNames));
        }
        for (int i = 1; i < valColName.length; i++) {
            sbd.append(",");
            if (findIndexFromName(valColName[i], newColNames) < 0) {
                sbd.append(findIndexFromName2(valColName[i], newColNames));
            } else {
                sbd.append(findIndexFromName(valColName[i], newColNames));
            }
        }
        sbd.append(itemSeparator);

        // 聚合函数
        sbd.append(function[0].toLowerCase());
        for (int i = 1; i < function.length; i++) {
            sbd.append(",");
            sbd.append(function[i]);
        }

        // group列
        if (groupColNames == null || groupColNames.length == 0) {
            sbd.append(itemSeparator);
        }
        if (!(groupColNames == null || groupColNames.length == 0)) {
            sbd.append(itemSeparator);
            sbd.append(findIndexFromName(groupColNames[0], newColNames));
            for (int i = 1; i < groupColNames.length; i++) {
                sbd.append(",");
                sbd.append(findIndexFromName(groupColNames[i], newColNames));
            }
        }

        // k
        if (k > 0) {
            sbd.append(itemSeparator);
            sbd.append(k);
        }

        // mode
        sbd.append(itemSeparator);
        sbd.append(mode[0]);

        // the date
        sbd.append(itemSeparator);
        // StringBuilder writes a null theDate as the text "null".
        sbd.append(theDate);

        // Id
        sbd.append(itemSeparator);
        sbd.append(Id);

        // filter2
        sbd.append(itemSeparator);
        // An empty filter2 is replaced by the serialised constant "1" over the single column name
        // num_alipay. filter2 must not be null, because trim is called on it.
        if (filter2.trim().isEmpty()) {
            sbd.append(LogicFuncUtil.serializedCreate("1", new String[]{"num_alipay"}));
        } else {
            String tmp = "";
            // The filter is serialised against a one-name column list, picked by the first of
            // num_alipay, num_search or unum_uid that it mentions. A filter that names none of
            // them is replaced by "1".
            if (filter2.contains("num_alipay")) {// 此时需要判断是否包含下述字段
                tmp = LogicFuncUtil.serializedCreate(filter2, new String[]{"num_alipay"});
            } else if (filter2.contains("num_search")) {
                tmp = LogicFuncUtil.serializedCreate(filter2, new String[]{"num_search"});
            } else if (filter2.contains("unum_uid")) {
                tmp = LogicFuncUtil.serializedCreate(filter2, new String[]{"unum_uid"});
            } else {
                tmp = LogicFuncUtil.serializedCreate("1", new String[]{"num_alipay"});
            }
            tmp = tmp + ";";
            // After ";" comes the position in valColName of the first value column that filter2
            // contains, or 0 if there is none. Example: filter2 "num_search>10" and valColName
            // {"idx","num_search"} give ";1".
            int idxtmp = findIndexFromName2(filter2, valColName);// 用于寻找valColName中是否含有该字段
            if (idxtmp < 0) {
                idxtmp = 0;
            }
            sbd.append(tmp);
            sbd.append(idxtmp);// valColName中存储的位置
        }

        // 若聚合列不在已有列名中，则将其作为新增列进行抽取
        List<String> tmp = new ArrayList<String>();
        // Each value column without an exact name match becomes an extra expression built over the
        // first column contained in its own name. If that lookup returns -100, the array
        // access throws.
        for (int i = 0; i < valColName.length; i++) {
            if (findIndexFromName(valColName[i], newColNames) < 0) {
                tmp.add(LogicFuncUtil.serializedCreate(valColName[i], new String[]{
                        newColNames[findIndexFromName2(valColName[i], newColNames)]}));
            }
        }
        // The extra-expression field is written only when at least one expression exists, so
        // otherwise the string ends after the filter2 part.
        if (!tmp.isEmpty()) {
            sbd.append(itemSeparator);
            sbd.append(tmp.get(0));
            for (int i = 1; i < tmp.size(); i++) {
                sbd.append(",");
                sbd.append(tmp.get(i));
            }
        }

        return sbd.toString();
    }

    /**
     * Name-based form. Fields: the filter, top-group names, value names, aggregate names each
     * followed by "." and mode[0] (for example "sum.rate"), group names when present, and k when
     * positive. Unlike toString, the filter is written as stored, so a null filter becomes "null",
     * and an empty group list adds no separator.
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
        if (mode != null) {
            sbd.append(".");
            sbd.append(mode[0]);
        }
        for (int i = 1; i < function.length; i++) {
            sbd.append(",");
            sbd.append(function[i]);
            if (mode != null) {
                sbd.append(".");
                sbd.append(mode[0]);
            }
        }

        // 分组列
        if (!(groupColNames == null || groupColNames.length == 0)) {
            sbd.append(itemSeparator);
            sbd.append(groupColNames[0]);
            for (int i = 1; i < groupColNames.length; i++) {
                sbd.append(",");
                sbd.append(groupColNames[i]);
            }
        }

        // k
        if (k > 0) {
            sbd.append(itemSeparator);
            sbd.append(k);
        }
        return sbd.toString();
    }

    /**
     * Multi-line summary that shows only the first aggregate name and the first value column. Any
     * exception, such as one caused by the null arrays left by the no-argument constructor or by
     * an empty groupColNames, makes it return an empty string.
     */
    public String __repr__() {
        try {
            StringBuilder sbd = new StringBuilder();
            sbd.append("Id: ");
            sbd.append(Id);
            sbd.append("\n");
            sbd.append("过滤条件: ");
            if (filter == null || filter.trim().equals("null")) {
                sbd.append("1");
            } else {
                sbd.append(filter);
            }
            sbd.append("\n");
            sbd.append("分组列: ");
            sbd.append(topGroupColNames[0]);
            for (int i = 1; i < topGroupColNames.length; i++) {
                sbd.append(",");
                sbd.append(topGroupColNames[i]);
            }
            sbd.append("\n");
            sbd.append("聚合分组列: ");
            sbd.append(groupColNames[0]);
            for (int i = 1; i < groupColNames.length; i++) {
                sbd.append(",");
                sbd.append(groupColNames[i]);
            }
            sbd.append("\n");
            sbd.append("聚合函数: ");
            sbd.append(function[0]);
            sbd.append("\n");
            sbd.append("聚合列: ");
            sbd.append(valColName[0]);
            sbd.append("\n");
            sbd.append("topk: ");
            sbd.append(k);
            sbd.append("\n");
            return sbd.toString();
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Delegates to __repr__, so printing an instance gives the readable summary, not the
     * positional form from toString(XTable, String[]).
     */
    @Override
    public String toString() {
        return __repr__();
    }

    /**
     * Same content as __repr__, with <p> in place of line breaks and an html wrapper around it;
     * any exception likewise yields an empty string.
     */
    public String toHTML() {
        try {
            StringBuilder sbd = new StringBuilder();
            sbd.append("<html>");
            sbd.append("Id: ");
            sbd.append(Id);
            sbd.append("<p>");
            sbd.append("过滤条件: ");
            if (filter == null || filter.trim().equals("null")) {
                sbd.append("1");
            } else {
                sbd.append(filter);
            }
            sbd.append("<p>");
            sbd.append("分组列: ");
            sbd.append(topGroupColNames[0]);
            for (int i = 1; i < topGroupColNames.length; i++) {
                sbd.append(",");
                sbd.append(topGroupColNames[i]);
            }
            sbd.append("<p>");
            sbd.append("聚合分组列: ");
            sbd.append(groupColNames[0]);
            for (int i = 1; i < groupColNames.length; i++) {
                sbd.append(",");
                sbd.append(groupColNames[i]);
            }
            sbd.append("<p>");
            sbd.append("聚合函数: ");
            sbd.append(function[0]);
            sbd.append("<p>");
            sbd.append("聚合列: ");
            sbd.append(valColName[0]);
            sbd.append("<p>");
            sbd.append("topk: ");
            sbd.append(k);
            sbd.append("<p>");
            sbd.append("</html>");
            return sbd.toString();
        } catch (Exception ex) {
            return "";
        }
    }
}
