/*
 * A table in which each cell holds a list of doubles, with the same size checks as
 * XCategoryDataset. The label arrays are copied, but the data array is kept by reference, so the
 * caller and this object share its lists.
 */
package com.aliyun.odps.xlib.common.chart;

import java.util.List;

public class XCategoryListDataset {

    private String[] categoryArray = null;
    private String[] itemArray = null;
    private List<Double>[][] data = null; // categorys * items
    private int nrow;
    private int ncol;


    public XCategoryListDataset(String[] categoryArray, String[] itemArray, List<Double>[][] data)
            throws Exception {
        nrow = categoryArray.length;
        ncol = itemArray.length;

        // Only data's length and first row are checked against the label counts; larger arrays are
        // accepted and kept whole.
        if (nrow < 1 || ncol < 1 || data.length < nrow || data[0].length < ncol) {
            throw new Exception("Wrong input infoviz data.");
        }

        this.categoryArray = new String[nrow];
        System.arraycopy(categoryArray, 0, this.categoryArray, 0, nrow);

        this.itemArray = new String[ncol];
        System.arraycopy(itemArray, 0, this.itemArray, 0, ncol);

        this.data = data;

    }

    public String[] getCategoryArray() {
        return categoryArray;
    }

    public String[] getItemArray() {
        return itemArray;
    }

    public List<Double>[][] getData() {
        return data;
    }

    public int getNrow() {
        return nrow;
    }

    public int getNcol() {
        return ncol;
    }

}
