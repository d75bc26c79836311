/*
 * Normalizes distance measure names to their CamelCase form and tells which measures rank results
 * in descending order. A static table maps both snake_case and CamelCase spellings to one
 * canonical name. checkOrderDescend compares against canonical names only, so a name should pass
 * through getMeasure first.
 */
package com.alibaba.proxima2.ce.utils;

import com.alibaba.proxima2.ce.common.ProximaCEException;

import java.util.HashMap;
import java.util.Map;

public class MeasureConvert {
    private static Map<String, String> maps = new HashMap<>();

    static {
        // Each measure is listed under both spellings. Lookups are case-sensitive, so EUCLIDEAN is
        // not found.
        maps.put("euclidean", "Euclidean");
        maps.put("Euclidean", "Euclidean");
        maps.put("squared_euclidean", "SquaredEuclidean");
        maps.put("SquaredEuclidean", "SquaredEuclidean");
        maps.put("manhattan", "Manhattan");
        maps.put("Manhattan", "Manhattan");
        maps.put("chebyshev", "Chebyshev");
        maps.put("Chebyshev", "Chebyshev");
        maps.put("canberra", "Canberra");
        maps.put("Canberra", "Canberra");
        maps.put("inner_product", "InnerProduct");
        maps.put("InnerProduct", "InnerProduct");
        maps.put("MipsSquaredEuclidean", "MipsSquaredEuclidean");
        maps.put("mips_squared_euclidean", "MipsSquaredEuclidean");
        maps.put("RogersTanimoto", "RogersTanimoto");
        maps.put("rogers_tanimoto", "RogersTanimoto");
        maps.put("Hamming", "Hamming");
        maps.put("hamming", "Hamming");
        maps.put("RussellRao", "RussellRao");
        maps.put("russell_rao", "RussellRao");
        maps.put("Matching", "Matching");
        maps.put("matching", "Matching");
        maps.put("GeoDistance", "GeoDistance");
        maps.put("geo_distance", "GeoDistance");
    }

    public static String getMeasure(String distanceMethod) throws ProximaCEException {
        // Unknown names pass through unchanged, so cosine stays cosine and an unlisted measure is
        // not rejected here.
        return maps.getOrDefault(distanceMethod, distanceMethod);
    }


    /**
     * Only InnerProduct and MipsSquaredEuclidean count as descending. inner_product returns false
     * because no conversion happens here.
     */
    public static boolean checkOrderDescend(String distanceMethod){
        return stringEqualsAny(distanceMethod,
                "InnerProduct",
                "MipsSquaredEuclidean");
    }

    /**
     * A null objectString matches nothing and yields false, since each search string calls equals
     * with it as the argument.
     */
    private  static boolean stringEqualsAny(String objectString, String ... searchStrings){
        for(String str: searchStrings){
            if(str.equals(objectString)){
                return true;
            }
        }
        return false;
    }

}
