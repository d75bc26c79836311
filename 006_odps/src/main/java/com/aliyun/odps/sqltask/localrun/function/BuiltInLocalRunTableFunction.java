/*
 * Holds the table functions for local runs. Each method maps one call's arguments to zero or more
 * output rows, each a list of column values, mostly by unnesting a collection or a split string. A
 * null collection or count gives null rather than an empty list.
 */
package com.aliyun.odps.sqltask.localrun.function;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BuiltInLocalRunTableFunction {
    /**
     * The first numKeys values are copied into every row. Each remaining value is split by the
     * separator regex, and row i takes the i-th piece of each, padding shorter lists with null.
     * For numKeys 1, separator "," and keys ("k", "a,b", "c"), the rows are [k, a, c] and [k, b,
     * null].
     */
    public static List<List<Object>> TRANS_ARRAY(long numKeys, String separator, String... keys) {
        String[][] sepKeys = new String[(int)(keys.length-numKeys)][];
        int maxLength = 0;
        for(int i=(int)numKeys;i<keys.length;i++){
            sepKeys[(int)(i-numKeys)] = keys[i].split(separator);
            if(sepKeys[(int)(i-numKeys)].length>maxLength){
                maxLength = sepKeys[(int)(i-numKeys)].length;
            }
        }
        List<List<Object>> ret = new ArrayList<>();

        for(int i=0;i<maxLength;i++) {
            List<Object> rowData = new ArrayList<>();
            for(int j=0;j<numKeys;j++){
                rowData.add(keys[j]);
            }
            for(int j=0;j<sepKeys.length;j++){
                rowData.add(i<sepKeys[j].length?sepKeys[j][i]:null);
            }
            ret.add(rowData);
        }
        return ret;
    }

    public static List<List<Object>> EXPLODE(List<Object> input) {
        if (input == null) {
            return null;
        }
        List<List<Object>> ret = new ArrayList<>();
        input.forEach(obj -> {
            List<Object> row = new ArrayList<>();
            row.add(obj);
            ret.add(row);
        });
        return ret;
    }

    /**
     * Gives one two-column row of key and value per entry, in the map's iteration order.
     */
    public static List<List<Object>> EXPLODE(Map<Object, Object> map) {
        if (map == null) {
            return null;
        }
        List<List<Object>> ret = new ArrayList<>();
        map.forEach((k, v) -> {
            List<Object> row = new ArrayList<>();
            row.add(k);
            row.add(v);
            ret.add(row);
        });
        return ret;
    }

    /**
     * Each row holds the element's 0-based position as a long, then the element, so [x, y] gives
     * [0, x] and [1, y].
     */
    public static List<List<Object>> POSEXPLODE(List<Object> input) {
        if (input == null) {
            return null;
        }
        List<List<Object>> ret = new ArrayList<>();
        long index = 0;
        for (Object obj: input){
            List<Object> row = new ArrayList<>();
            row.add(index++);
            row.add(obj);
            ret.add(row);
        }
        return ret;
    }

    /**
     * count rows, each holding count: the compiler gives each row of an INTERSECT ALL or EXCEPT
     * ALL as many times as its count through it.
     */
    public static List<List<Object>> DUPLICATE(Long count) {
        if (count == null) {
            return null;
        }
        List<List<Object>> ret = new ArrayList<>();
        // A count of 0 or less gives an empty list.
        for (long i = 0; i < count; i++) {
            List<Object> row = new ArrayList<>();
            row.add(count);
            ret.add(row);
        }
        return ret;
    }
}
