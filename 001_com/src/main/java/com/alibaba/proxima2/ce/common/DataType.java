/*
 * Converts a vector data type name (int8, float or binary) into the integer code stored in a
 * static lookup map filled once at class load. Any other name, including a null or an upper-case
 * variant, throws PARAMETER_FORMAT_ERROR listing the supported names.
 */
package com.alibaba.proxima2.ce.common;

import java.util.HashMap;
import java.util.Map;

public class DataType {
    // proxima source data type
    public static final String DT_INT8 = "int8";
    public static final String DT_FLOAT = "float";
    public static final String DT_BINARY = "binary";

    private static final Map<String, Integer> typeMap = new HashMap<>();

    static {
        typeMap.put(DT_INT8, 6);
        typeMap.put(DT_FLOAT, 4);
        typeMap.put(DT_BINARY, 1);
    }

    public static int dataTypeConvert(String dataType) throws ProximaCEException {
        Integer type = typeMap.get(dataType);
        if (type == null) {
            throw new ProximaCEException(ErrorCode.PARAMETER_FORMAT_ERROR,
                    String.format("%s 数据类型不支持,目前支持 [binary,float,int8].", dataType));
        }
        return type;
    }

    /**
     * Returns the map field itself, with no copy made.
     */
    public static Map<String, Integer> getTypeMap() {
        return typeMap;
    }
}
