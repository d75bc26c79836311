/*
 * Holds a labelled table of doubles: categoryArray names the rows, itemArray names the columns,
 * and des holds optional per-cell descriptions. The constructors funnel into one init that checks
 * sizes and copies the inputs, so later changes to the caller's arrays do not reach the dataset.
 * subDatasetByCategory and transpose build new datasets from the table. The hasItem and
 * isItemString flags are set only through their setters and tell the XY dataset builder how to
 * pick X values.
 */
package com.aliyun.odps.xlib.common.chart;

import java.util.ArrayList;

/**
 * - 这是一种用于绘制JFreeChart统计图通用的数据信息集合，<br>
 * - 其中行的意义由不同的统计方式给出，<br>
 * - 列的意义则非常一致，都是每种统计值对应的每个变量的结果。<br>
 * <br>
 * 需要注意的是：<br>
 * - 数据按行和列依次存放在data中，它们的索引存放在categoryArray和itemArray中。<br>
 *
 */
public class XCategoryDataset implements Cloneable {
    /**
     * x轴坐标的值，一般的情况下是x轴上每个坐标点的值，在DefaultCategoryDataset中，它则是每个类别的名称
     */
    public String[] categoryArray;
    /**
     * y轴坐标的值，它是数据的字段名称
     */
    public String[] itemArray;
    /**
     * 数据值，每行是每个坐标点的每个变量的值，列是每个变量在不同坐标上的值，用逻辑行列式表示
     */
    public double[][] data;
    /**
     * 与data相对应的各个点的说明
     */
    public String[][] des = null;

    public Class dataType = Double.class; // Here saves categoryArray's element type, which means the x type

    /**
     * Row and column counts come from the label arrays at construction; later writes to the public
     * fields do not update them.
     */
    private int nrow;
    private int ncol;

    /**
     * No constructor sets these flags, so datasets from subDatasetByCategory and transpose start
     * again with the defaults false and true.
     */
    private boolean hasItem = false;
    private boolean isItemString = true;

    private void init(String[] categoryArray, String[] itemArray,
                      double[][] data, String[][] des) throws Exception {
        init(categoryArray, itemArray, data, des, Double.class);
    }

    private void init(String[] categoryArray, String[] itemArray,
                      double[][] data, String[][] des, Class dataType) throws Exception {
        this.dataType = dataType;

        nrow = categoryArray.length;
        ncol = itemArray.length;

        // The label lengths fix the shape. data needs at least that many rows and its first row at
        // least that many columns, and every other copied row must be that long as well. Extra
        // rows or columns are dropped: labels of length 2 and 2 with 3x3 data keep the top-left
        // 2x2.
        if (nrow < 1 || ncol < 1 || data.length < nrow || data[0].length < ncol) {
            throw new Exception("Wrong input infoviz data.");
        }

        this.categoryArray = new String[nrow];
        System.arraycopy(categoryArray, 0, this.categoryArray, 0, nrow);

        this.itemArray = new String[ncol];
        System.arraycopy(itemArray, 0, this.itemArray, 0, ncol);

        this.data = new double[nrow][ncol];
        for (int i = 0; i < nrow; i++) {
            for (int j = 0; j < ncol; j++) {
                this.data[i][j] = data[i][j];
            }
        }

        // des is optional; when given, it must cover the same nrow by ncol block, checked the same
        // way.
        if (null != des) {
            if (des.length < nrow || des[0].length < ncol) {
                throw new Exception("Wrong input infoviz data.");
            } else {
                this.des = new String[nrow][ncol];
                for (int j = 0; j < ncol; j++) {
                    for (int i = 0; i < nrow; i++) {
                        this.des[i][j] = des[i][j];
                    }
                }
            }
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {

        // super.clone copies the counts, flags and dataType. The outer arrays are copied next, but
        // clone() on a 2-D array copies only row references, so the data and des rows stay shared
        // with the original.
        XCategoryDataset xcd = (XCategoryDataset) super.clone();
        xcd.categoryArray = categoryArray.clone();
        xcd.des = des == null ? null : des.clone();
        xcd.data = data.clone();
        xcd.itemArray = itemArray.clone();
        return xcd;
    }

    public XCategoryDataset(String[] categoryArray, String[] itemArray, double[][] data)
            throws Exception {
        init(categoryArray, itemArray, data, null);
    }

    public XCategoryDataset(String[] categoryArray, String[] itemArray,
                            double[][] data, String[][] des) throws Exception {
        init(categoryArray, itemArray, data, des);
    }

    public XCategoryDataset(String[] categoryArray, String[] itemArray,
                            double[][] data, String[][] des, Class dataType)
            throws Exception {
        init(categoryArray, itemArray, data, des, dataType);
    }

    /**
     * Returns every index in strAll where each selected name appears, in selection order; missing
     * names add nothing. Selected {"b","a"} against {"a","b","a"} gives {1,0,2}.
     */
    private int[] getIndexSelected(String[] strSelected, String[] strAll) {
        ArrayList<Integer> indexList = new ArrayList<Integer>();
        for (int i = 0; i < strSelected.length; i++) {
            for (int j = 0; j < strAll.length; j++) {
                if (strSelected[i].equals(strAll[j])) {
                    indexList.add(new Integer(j));// 要注意相同名称的存在
                }
            }
        }
        int[] result = new int[indexList.size()];
        for (int i = 0; i < indexList.size(); i++) {
            result[i] = indexList.get(i);
        }
        return result;
    }

    /**
     * 根据选择的目录生成子数据。主要是通过选择的目录字符串获取子数据。
     */
    public XCategoryDataset subDatasetByCategory(String[] categorySelected) throws Exception {
        return subDatasetByCategory(getIndexSelected(categorySelected, categoryArray));
    }

    /**
     * 根据选择的目录索引生成子数据
     */
    public XCategoryDataset subDatasetByCategory(int[] categoryIndexSelected) throws Exception {
        // Rows are copied in the order given and may repeat; an empty selection makes the
        // constructor throw because nrow would be 0.
        int k = categoryIndexSelected.length;
        int n = data[0].length;
        double[][] data_new = new double[k][n];
        String[] categoryArray_new = new String[k];
        for (int i = 0; i < k; i++) {
            categoryArray_new[i] = categoryArray[categoryIndexSelected[i]];
        }
        for (int i = 0; i < k; i++) {
            for (int j = 0; j < n; j++) {
                data_new[i][j] = data[categoryIndexSelected[i]][j];
            }
        }

        String[][] des_new = null;
        if (null != des) {
            des_new = new String[k][des[0].length];
            for (int i = 0; i < k; i++) {
                for (int j = 0; j < n; j++) {
                    des_new[i][j] = des[categoryIndexSelected[i]][j];
                }
            }
        }
        // itemArray is passed through and copied by the constructor; dataType is not carried over,
        // so the subset is always Double-typed.
        return new XCategoryDataset(categoryArray_new, itemArray, data_new, des_new);
    }

    public XCategoryDataset transpose() throws Exception {
        int k = data.length;
        int n = data[0].length;

        // Rows become columns: a 2 x 3 table yields 3 x 2, and the label arrays swap roles in the
        // constructor call below.
        double[][] data_new = new double[n][k];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < k; j++) {
                data_new[i][j] = data[j][i];
            }
        }

        String[][] des_new = null;
        if (null != des) {
            des_new = new String[n][k];
            for (int i = 0; i < n; i++) {
                for (int j = 0; j < k; j++) {
                    des_new[i][j] = des[j][i];
                }
            }
        }

        return new XCategoryDataset(itemArray, categoryArray, data_new, des_new);
    }


    /**
     * These getters return the internal arrays, so writing through them changes this dataset.
     */
    public String[] getCategoryArray() {
        return categoryArray;
    }

    public String[] getItemArray() {
        return itemArray;
    }

    public double[][] getData() {
        return data;
    }

    public int getNrow() {
        return nrow;
    }

    public int getNcol() {
        return ncol;
    }

    public boolean isHasItem() {
        return hasItem;
    }

    public void setHasItem(boolean hasItem) {
        this.hasItem = hasItem;
    }

    public boolean isIsItemString() {
        return isItemString;
    }

    public void setIsItemString(boolean isItemString) {
        this.isItemString = isItemString;
    }

}
