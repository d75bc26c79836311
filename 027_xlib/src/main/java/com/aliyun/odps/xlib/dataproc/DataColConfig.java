/*
 * Holds the settings for generating one column of synthetic data: value type, fraction of nulls,
 * and how values are produced (a distribution with numeric parameters, a table of two-number rows,
 * or an expression). The setters keep the method and its payload in step. setDistribution and
 * setWeightSet switch the method and copy their input arrays. setFuncStr stores raw expression
 * text and clears the compiled form, so serializeFunc must run against the column names before
 * Serialize succeeds. toString and Serialize write the same delimited record, except that a
 * Function column carries the source text in toString and the compiled form in Serialize.
 */
package com.aliyun.odps.xlib.dataproc;

import com.aliyun.odps.xlib.common.expression.LogicFuncUtil;

public class DataColConfig {
    /**
     * Character 1 separates the top-level fields of a record; valSeparator (character 2) separates
     * the numbers inside the last field.
     */
    static final String itemSeparator = String.valueOf((char) 1);
    static final String valSeparator = String.valueOf((char) 2);

    public static enum CreateMethod {
        UniformDist, UniformDist_OpenInterval, GaussDist, PoissonDist, WeightSet, Function
    }

    private Class type = Double.class;
    private double nullPercent = 0;
    private CreateMethod method = CreateMethod.UniformDist;
    /**
     * Each row holds exactly two numbers, written in row order as alternating values when
     * serialized.
     */
    private double[][] weightSet = new double[0][2];
    private double[] para = new double[0];
    private String function = null;
    private String functionStr = null;

    /**
     * Defaults are a Double column with no nulls, generated by UniformDist with parameters 0 and
     * 1.
     */
    public DataColConfig() {
        type = Double.class;
        nullPercent = 0;
        method = CreateMethod.UniformDist;
        para = new double[] { 0, 1 };
    }

    /**
     * Arrays are copied element by element, so later changes to the source config do not reach
     * this one; null arrays in the source stay null here.
     */
    public void Copy(DataColConfig dcc) {
        type = dcc.type;
        nullPercent = dcc.nullPercent;
        method = dcc.method;

        if (dcc.weightSet != null) {
            weightSet = new double[dcc.weightSet.length][2];
            for (int i = 0; i < weightSet.length; i++) {
                // Copies two entries per row, so a source row shorter than two makes arraycopy
                // throw.
                System.arraycopy(dcc.weightSet[i], 0, weightSet[i], 0, weightSet[i].length);
            }
        } else {
            weightSet = null;
        }
        if (dcc.para != null) {
            para = new double[dcc.para.length];
            System.arraycopy(dcc.para, 0, para, 0, dcc.para.length);
        } else {
            para = null;
        }
        if (dcc.function != null) {
            function = new String(dcc.function);
        } else {
            function = null;
        }
        functionStr = dcc.functionStr;
    }

    public void setDataType(Class type) {
        this.type = type;
    }

    public Class getDataType() {
        return this.type;
    }

    public void setNullPercent(double percent) {
        // The range is closed, so 0 and 1 are both accepted, 0.25 is kept, and 1.5 or -0.1 throws.
        if (percent >= 0 && percent <= 1) {
            nullPercent = percent;
        } else {
            throw new RuntimeException();
        }
    }

    public void setDistribution(CreateMethod dist, double[] param) {
        // Function and WeightSet have their own setters; any old weight set or function is left in
        // place but ignored once the method changes.
        if (CreateMethod.Function == dist || CreateMethod.WeightSet == dist || null == param) {
            throw new RuntimeException();
        }
        method = dist;
        para = new double[param.length];
        System.arraycopy(param, 0, para, 0, param.length);
    }

    public void setWeightSet(double[][] weightSet) {
        // The width check looks only at the first row; the copy then reads indexes 0 and 1 of
        // every row.
        if (null == weightSet || weightSet[0].length != 2) {
            throw new RuntimeException();
        }
        method = CreateMethod.WeightSet;
        this.weightSet = new double[weightSet.length][2];
        for (int i = 0; i < weightSet.length; i++) {
            this.weightSet[i][0] = weightSet[i][0];
            this.weightSet[i][1] = weightSet[i][1];
        }
    }

    /**
     * Compiles the expression twice. First it checks it against the sub columns, then it
     * serializes it against the full column list. Both lists get "#row" and "#col" appended, e.g.
     * subColNames {a, b} becomes {a, b, #row, #col}. If the first create call throws, method and
     * function keep their previous values.
     */
    private void setFuncExpr(String funcExpr, String[] allColNames,
            String[] subColNames) throws Exception {

        int k = 0;
        if (null != subColNames) {
            k = subColNames.length;
        }
        // A null name list yields just the two extra names.
        String[] nameCols_temp = new String[k + 2];
        if (null != subColNames) {
            for (int i = 0; i < k; i++) {
                nameCols_temp[i] = subColNames[i];
            }
        }
        nameCols_temp[k] = "#row";
        nameCols_temp[k + 1] = "#col";

        // validates the expression against the sub columns
        LogicFuncUtil.create(funcExpr, nameCols_temp);

        method = CreateMethod.Function;
        k = 0;
        if (null != allColNames) {
            k = allColNames.length;
        }
        nameCols_temp = new String[k + 2];
        if (null != allColNames) {
            for (int i = 0; i < k; i++) {
                nameCols_temp[i] = allColNames[i];
            }
        }
        nameCols_temp[k] = "#row";
        nameCols_temp[k + 1] = "#col";
        // function keeps the compiled form bound to all columns; functionStr keeps the source text
        // that toString and getFunction return.
        function = LogicFuncUtil.serialize(LogicFuncUtil.create(funcExpr, nameCols_temp));
        functionStr = funcExpr;

    }

    /**
     * Clearing function makes Serialize throw until serializeFunc compiles the new text.
     */
    public void setFuncStr(String funcExpr) {
        method = CreateMethod.Function;
        functionStr = funcExpr;
        function = null;
    }

    /**
     * Compiles whatever text setFuncStr stored, so setFuncStr must be called first.
     */
    void serializeFunc(String[] allColNames, String[] subColNames) throws Exception {
        setFuncExpr(functionStr, allColNames, subColNames);
    }

    public double getNullPercent() {
        return nullPercent;
    }

    public CreateMethod getMethod() {
        return method;
    }

    public double[][] getWeightSet() {
        return weightSet;
    }

    public double[] getPara() {
        return para;
    }

    /**
     * Returns the source expression, not the compiled form that Serialize writes.
     */
    public String getFunction() {
        return functionStr;
    }

    /*
     * Items separated by itemSeparator: data type, null percent, method, then the function,
     * the weight set pairs or the parameters (values separated by valSeparator).
     */
    @Override
    public String toString() {
        // Example: a Double column with null percent 0.1 and UniformDist {0, 1} gives DOUBLE, 0.1,
        // UniformDist, then 0.0 and 1.0 joined by valSeparator.
        StringBuilder sbd = new StringBuilder();
        sbd.append(type.getSimpleName().toUpperCase());
        sbd.append(itemSeparator);
        sbd.append(Double.toString(nullPercent));
        sbd.append(itemSeparator);
        sbd.append(method.toString());
        sbd.append(itemSeparator);

        if (CreateMethod.Function == method) {
            if (null != functionStr) {
                sbd.append(functionStr.trim());
            }
        } else if (CreateMethod.WeightSet == method) {
            // An empty weight set throws instead of writing an empty last field.
            if (weightSet.length < 1) {
                throw new RuntimeException();
            }
            sbd.append(Double.toString(weightSet[0][0]));
            sbd.append(valSeparator);
            sbd.append(Double.toString(weightSet[0][1]));
            for (int i = 1; i < weightSet.length; i++) {
                sbd.append(valSeparator);
                sbd.append(Double.toString(weightSet[i][0]));
                sbd.append(valSeparator);
                sbd.append(Double.toString(weightSet[i][1]));
            }
        } else {
            // Empty parameters throw, the same as an empty weight set.
            if (para.length < 1) {
                throw new RuntimeException();
            }
            sbd.append(Double.toString(para[0]));
            for (int i = 1; i < para.length; i++) {
                sbd.append(valSeparator);
                sbd.append(Double.toString(para[i]));
            }
        }
        return sbd.toString();
    }

    /**
     * Writes the same layout as toString, but a Function column writes the compiled expression and
     * throws a checked Exception if it was never compiled. Weight rows are flattened, e.g. {{1,
     * 0.3}, {2, 0.7}} becomes 1.0, 0.3, 2.0, 0.7 joined by valSeparator.
     */
    String Serialize() throws Exception {
        StringBuilder sbd = new StringBuilder();
        sbd.append(type.getSimpleName().toUpperCase());
        sbd.append(itemSeparator);
        sbd.append(Double.toString(nullPercent));
        sbd.append(itemSeparator);
        sbd.append(method.toString());
        sbd.append(itemSeparator);

        if (CreateMethod.Function == method) {
            if (null == function) {
                throw new Exception("function not serialize!");
            }
            sbd.append(function.trim());
        } else if (CreateMethod.WeightSet == method) {
            if (weightSet.length < 1) {
                throw new RuntimeException();
            }
            sbd.append(Double.toString(weightSet[0][0]));
            sbd.append(valSeparator);
            sbd.append(Double.toString(weightSet[0][1]));
            for (int i = 1; i < weightSet.length; i++) {
                sbd.append(valSeparator);
                sbd.append(Double.toString(weightSet[i][0]));
                sbd.append(valSeparator);
                sbd.append(Double.toString(weightSet[i][1]));
            }
        } else {
            if (para.length < 1) {
                throw new RuntimeException();
            }
            sbd.append(Double.toString(para[0]));
            for (int i = 1; i < para.length; i++) {
                sbd.append(valSeparator);
                sbd.append(Double.toString(para[i]));
            }
        }
        return sbd.toString();
    }
}
