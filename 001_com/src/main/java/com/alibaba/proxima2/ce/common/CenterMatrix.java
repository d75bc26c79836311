/*
 * Holds a fixed number of cluster centers, each a vector string with an integer id at the same
 * index, and round-trips through fastjson JSON. Lombok's @Data supplies the getters and setters
 * that fastjson uses to read and write the fields.
 */
package com.alibaba.proxima2.ce.common;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import lombok.Data;

/**
 * <pre>
 * Proxima Center Matrix
 *
 * </pre>
 */
@Data
public class CenterMatrix implements Serializable {

    private int centerNum = 0;
    private int centerSize;
    private int dimension;
    private int dataType;
    private List<String> centers;
    private List<Integer> ids;

    public CenterMatrix() {
    }

    public CenterMatrix(int centerSize, int dimension, int dataType) {
        this.centerSize = centerSize;
        this.dimension = dimension;
        this.dataType = dataType;
        // Arrays.asList gives fixed-size lists prefilled with nulls. set works on them, but add
        // throws UnsupportedOperationException.
        this.centers = Arrays.asList(new String[centerSize]);
        this.ids = Arrays.asList(new Integer[centerSize]);
    }

    /**
     * The index must be in the range 0 to centerSize-1. centerNum counts calls, so writing the
     * same index twice counts it twice.
     */
    public void setCenter(int index, int id, String vector) {
        ids.set(index, id);
        centers.set(index, vector);
        centerNum++;
    }

    public static CenterMatrix fromJson(String json) {
        return JSON.parseObject(json, CenterMatrix.class);
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
