/*
 * Holds shared helpers for the tree code: 28 column-position constants that line up with the
 * nodeTableColName and nodeTableType arrays of a node table, and valueIndex, which picks the typed
 * value column for an object. It also has arg-max and sum helpers, a sort that returns positions
 * instead of values, checks on parsed table metadata that tell model kinds apart, and rounding of
 * doubles to text. All members are static, and the only state is the constant arrays.
 */
package com.aliyun.odps.xlib.classification.randomforest;

import com.aliyun.odps.xlib.common.table.meta.XLibMeta;
import com.aliyun.odps.xlib.common.table.meta.XLibMetaModelNode;
import com.aliyun.odps.xlib.common.table.meta.XLibMetaNode;
import com.aliyun.odps.xlib.util.XLibConstant;
import com.google.gson.JsonParseException;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class Utils {

    /**
     * Each constant is a position in both nodeTableColName and nodeTableType, running from 0 to
     * 27. For example, DOUBLEINDEX is 11, which is "coldouble" of type Double.
     */
    public static final int ISNODEINDEX = 0;
    public static final int TREEIDINDEX = 1;
    public static final int NODEIDINDEX = 2;
    public static final int COLNAMEINDEX = 3;
    public static final int COLISNUMERIC = 4;
    public static final int ISLEAFINDEX = 5;
    public static final int INFOINDEX = 6;
    public static final int PARENTIDINDEX = 7;
    public static final int ISCLASSINDEX = 8;
    public static final int SYMBOLINDEX = 9;
    public static final int VALUEINDEX = 10;
    public static final int DOUBLEINDEX = 11;
    public static final int LONGINDEX = 12;
    public static final int STRINGINDEX = 13;
    public static final int BOOLINDEX = 14;
    public static final int DATETIMEINDEX = 15;
    public static final int ATTRIBUTENAMEINDEX = 16;
    public static final int CLASSGROUPNAMEINDEX = 17;
    public static final int CLASSGROUPDISTINDEX = 18;
    public static final int CLASSERRORRATEINDEX = 19;
    public static final int VALIDCLASSGROUPDIST = 20;
    public static final int VALIDCLASSGERRORRATE = 21;
    public static final int INFOGAININDEX = 22;
    public static final int INFO1= 23;
    public static final int INFO2= 24;
    public static final int INFO3= 25;
    public static final int INFO4= 26;
    public static final int INFO5= 27;
    
    /**
     * Orders Integer positions by the values found at those positions in the list, so sorting the
     * positions leaves the list itself unchanged.
     */
    private static class SortByIndexComparator implements Comparator {
        private List<? extends Comparable> value;
        private Integer[] index;
        private boolean isAsc = true;

        public SortByIndexComparator(List<? extends Comparable> value,
                Integer[] index, boolean isAsc) {
            this.value = value;
            this.index = index;
            this.isAsc = isAsc;
        }

        public SortByIndexComparator(List<? extends Comparable> value,
                Integer[] index) throws Exception {
            this(value, index, true);
        }

        @Override
        public int compare(Object o1, Object o2) {
            int res = 0;
            // Elements must be Integers that are valid positions in value. A descending order is
            // produced by swapping the operands, not by negating the result.
            int i1 = (Integer) (o1);
            int i2 = (Integer) (o2);

            if (this.isAsc) {
                res = value.get(i1).compareTo(value.get(i2));
            } else {
                res = value.get(i2).compareTo(value.get(i1));
            }

            return res;

        }

    }

    /**
     * Matches on the exact class, so Float goes to the double column and Integer to the long
     * column, while a subclass such as java.sql.Timestamp returns -1 just as null and unknown
     * types do.
     */
    public static int valueIndex(Object o) {
        if (o == null) {
            return -1;
        }

        if (Double.class == o.getClass() || Float.class == o.getClass()) {
            return DOUBLEINDEX;
        } else if (Long.class == o.getClass() || Integer.class == o.getClass()) {
            return LONGINDEX;
        } else if (String.class == o.getClass()) {
            return STRINGINDEX;
        } else if (Boolean.class == o.getClass()) {
            return BOOLINDEX;
        } else if (Date.class == o.getClass()) {
            return DATETIMEINDEX;
        } else {
            return -1;
        }
    }

    /**
     * Lines up position by position with nodeTableColName, and the typed columns 11 to 15 match
     * the types that valueIndex returns.
     */
    public static final Class[] nodeTableType = {Boolean.class, Long.class,
        Long.class, String.class, Boolean.class, Boolean.class, String.class,
        Long.class, Boolean.class, Long.class, Long.class, Double.class,
        Long.class, String.class, Boolean.class, Date.class, String.class, 
        String.class, String.class, String.class, String.class, String.class,
        String.class, String.class, String.class, String.class, String.class,
        String.class
    };
    
    public static final String[] nodeTableColName = {"isnode","treeid", "nodeid", 
        "colname", "colisnumeric", "isleaf", "info", "parentid", "isclass",
        "symbol", "valueindex", "coldouble", "collong", "colstring", 
        "colbooean", "coldatetime", "attributename","classgroupnames",
        "classgroupdist", "classerrorrate", "validclassgroupdist", 
        "validclasserrorrate", "infogain", "info1", "info2", "info3", "info4", "info5" };
    

    public static double sum(List<Double> doubles) {
        // An empty list gives 0; a null element throws when it is unboxed.
        double sum = 0;

        for (int i = 0; i < doubles.size(); i++) {
            sum += doubles.get(i);
        }

        return sum;
    }

    public static int maxIndex(double[] valueCounts) {
        double maximum = 0;
        int maxIndex = 0;
        for (int i = 0; i < valueCounts.length; i++) {
            // The first element always seeds the maximum, so arrays that are all negative still
            // work. Because the test is strict, a tie keeps the earliest position: {2, 5, 5} gives
            // 1. An empty array returns 0.
            if (i == 0 || valueCounts[i] > maximum) {
                maxIndex = i;
                maximum = valueCounts[i];
            }
        }
        return maxIndex;
    }

    public static int maxIndex(List<Double> valueCounts) {
        double maximum = 0;
        int maxIndex = 0;
        for (int i = 0; i < valueCounts.size(); i++) {
            // Uses the same rule as the array version; a null element throws when it is unboxed.
            if (i == 0 || valueCounts.get(i) > maximum) {
                maxIndex = i;
                maximum = valueCounts.get(i);
            }
        }
        return maxIndex;
    }

    public static XLibMetaNode getXlibMeta(String tableName) throws Exception {
        XLibMetaNode xmeta = null;

        try {
            String json = XLibMeta.getXlibMeta(tableName);

            // An empty metadata string and malformed JSON both give null, but other exceptions
            // from the lookup propagate.
            if (json.equals("")) {
                return null;
            }

            xmeta = XLibConstant.GSON.fromJson(json, XLibMetaNode.class);

        } catch (JsonParseException jex) {
            return null;
        }

        return xmeta;
    }

    /**
     * True only when the model name is rf and the parameter map has a non-empty "type" value.
     */
    public static boolean isRandomForestModel(XLibMetaNode xmeta) throws Exception {
        if (xmeta == null || xmeta.model == null) {
            return false;
        }

        if (xmeta.model.name == null || xmeta.model.para == null) {
            return false;
        }

        if (xmeta.model.name != XLibMetaModelNode.ModelName.rf) {
            return false;
        }

        String type = xmeta.model.para.get("type");
        if (type == null || type.isEmpty()) {
            return false;
        }

        return true;
    }
    
    /**
     * Also needs the model name rf, not a separate name, and then non-empty "treenum", "depth" and
     * "lRate" parameters.
     */
    public static boolean isGBRTModel(XLibMetaNode xmeta) throws Exception {
        if (xmeta == null || xmeta.model == null) {
            return false;
        }

        if (xmeta.model.name == null || xmeta.model.para == null) {
            return false;
        }

        if (xmeta.model.name != XLibMetaModelNode.ModelName.rf) {
            return false;
        }

        String treenum = xmeta.model.para.get("treenum");
        if (treenum == null || treenum.isEmpty()) {
            return false;
        }
        
        String depth = xmeta.model.para.get("depth");
        if (depth == null || depth.isEmpty()) {
            return false;
        }
        
        String lRate = xmeta.model.para.get("lRate");
        if (lRate == null || lRate.isEmpty()) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Checks only for the gbdt name; unlike the other checks, it does not require a parameter map.
     */
    public static boolean isGBDTModel(XLibMetaNode xmeta) throws Exception {
        if (xmeta == null || xmeta.model == null) {
            return false;
        }

        if (xmeta.model.name == null ) {
            return false;
        }

        if (xmeta.model.name != XLibMetaModelNode.ModelName.gbdt) {
            return false;
        }

        return true;
    }
    

    /**
     * True for an rf model whose parameters hold a non-empty "rawTableName".
     */
    public static boolean isRandomForestTemplate(XLibMetaNode xmeta) throws Exception {
        if (xmeta == null || xmeta.model == null) {
            return false;
        }

        if (xmeta.model.name == null || xmeta.model.para == null) {
            return false;
        }

        if (xmeta.model.name != XLibMetaModelNode.ModelName.rf) {
            return false;
        }

        if (xmeta.model.para.get("rawTableName") == null ||
                xmeta.model.para.get("rawTableName").isEmpty()) {
            return false;
        }

        return true;
    }

    /**
     * @return Integer[]: index of value input list
     * */
    public static  Integer[] sortByIndex(List<? extends Comparable> values,
            boolean isAsc) {
        // Returns the permutation of positions, not the values. For example, [3, 1, 2] sorted
        // ascending gives [1, 2, 0]. Arrays.sort on objects is stable, so equal values keep their
        // original order.
        Integer[] indexs = new Integer[values.size()];

        for (int i = 0; i < indexs.length; i++) {
            indexs[i] = i;
        }

        SortByIndexComparator sortb = new SortByIndexComparator(values, indexs,
                isAsc);
        Arrays.sort(indexs, sortb);

        return indexs;
    }

    /**
     * Rounds to afterDecimalPoint places by scaling to a long, then puts the decimal point back
     * into the digits and drops trailing zeros. For example, 0.5 with 3 places scales to 500,
     * becomes ".500" and then "0.500", and is trimmed to "0.5".
     */
    public static String doubleToString(double value, int afterDecimalPoint) {

        double temp = value * Math.pow(10, afterDecimalPoint);

        // A scaled value outside the long range falls back to Double's own text, which may use E
        // notation.
        if (Math.abs(temp) < Long.MAX_VALUE) {
            // Rounds half away from zero: 12.5 becomes 13 and -12.5 becomes -13.
            long precisionValue = temp > 0 ? (long) (temp + 0.5)
                : -(long) (Math.abs(temp) + 0.5);

            StringBuffer tempString = precisionValue == 0 ? new StringBuffer(
                    String.valueOf(0)) : new StringBuffer(
                            String.valueOf(precisionValue));

            if (afterDecimalPoint == 0) {
                return tempString.toString();
            }

            int dotPosition = tempString.length() - afterDecimalPoint;

            // Adds leading zeros, after the minus sign for a negative value, until a digit stands
            // before the point. For example, -0.05 with 2 places gives "-5", then "-05" and
            // "-.05".
            while (precisionValue < 0 && dotPosition < 1 || dotPosition < 0) {
                if (precisionValue < 0) {
                    tempString.insert(1, '0');
                } else {
                    tempString.insert(0, '0');
                }
                dotPosition++;
            }

            tempString.insert(dotPosition, '.');

            // Puts a zero in front of a bare point, so "-.05" becomes "-0.05" and ".500" becomes
            // "0.500".
            if (precisionValue < 0 && tempString.charAt(1) == '.') {
                tempString.insert(1, '0');
            } else if (tempString.charAt(0) == '.') {
                tempString.insert(0, '0');
            }

            int currentPos = tempString.length() - 1;

            // Blanks out trailing zeros, and below also a point left with no fraction; trim then
            // removes the blanks. For example, 2.0 with 2 places goes from "2.00" to "2", and 0
            // with 2 places goes from "0.00" to "0".
            while (currentPos > dotPosition
                    && tempString.charAt(currentPos) == '0') {
                tempString.setCharAt(currentPos--, ' ');
            }

            if (tempString.charAt(currentPos) == '.') {
                tempString.setCharAt(currentPos, ' ');
            }

            return tempString.toString().trim();
        }

        return new String("" + value);
    }

    /**
     * Right-aligns the rounded text in width characters so that the point always sits at width -
     * afterDecimalPoint - 1, with digits shifted by the same offset. For example, 3.14159 with
     * width 8 and 2 places gives "    3.14". A fraction shortened by zero trimming leaves blanks
     * on the right: 2.5 gives "    2.5 ".
     */
    public static String doubleToString(double value, int width,
            int afterDecimalPoint) {
        String tempString = Utils.doubleToString(value, afterDecimalPoint);
        char[] result;
        int dotPosition;
        // E-notation text, or a width no larger than the number of places, returns the unpadded
        // string.
        if (afterDecimalPoint < width && (tempString.indexOf('E') == -1)) {
            result = new char[width];
            for (int i = 0; i < result.length; i++) {
                result[i] = ' ';
            }

            if (afterDecimalPoint > 0) {
                dotPosition = tempString.indexOf('.');
                // With no point in the text, such as a value rounded to "2", no point is written
                // and only the integer digits are placed.
                if (dotPosition == -1) {
                    dotPosition = tempString.length();
                } else {
                    result[width - afterDecimalPoint - 1] = '.';
                }
            } else {
                dotPosition = tempString.length();
            }

            int offset = width - afterDecimalPoint - dotPosition;
            if (afterDecimalPoint > 0) {
                offset--;
            }

            // A negative offset means the integer part does not fit in width, so the unpadded text
            // is returned.
            if (offset < 0) {
                return tempString;
            }

            for (int i = 0; i < dotPosition; i++) {
                result[offset + i] = tempString.charAt(i);
            }
            for (int i = dotPosition + 1; i < tempString.length(); i++) {
                result[offset + i] = tempString.charAt(i);
            }

            return new String(result);
        }
        return tempString;
    }
}
