/*
 * Converts XCategoryDataset tables into the JFreeChart dataset types used for drawing. Category
 * and pie datasets map rows and columns directly. The XY builders either read X from item labels,
 * column indexes or the first row, or take each row's first two values as one point. getMaxMin
 * scans the first column to find its range. Every method is static and builds fresh datasets, only
 * reading its input.
 */
package com.aliyun.odps.xlib.common.chart;

import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 *
 * 统一封装了JFreeChart绘图时需要的数据类型定义
 *
 */
public class JFChartDataFactory {
    public static CategoryDataset createCategoryDataset(XCategoryDataset data) throws Exception {
        if (data == null) {
            throw new Exception("[JFChartDataFactory.createCategoryDataset]data is null!");
        }
        int categoryCount = data.categoryArray.length;
        int itemCount = data.itemArray.length;
        DefaultCategoryDataset defaultcategorydataset = new DefaultCategoryDataset();
        for (int i = 0; i < categoryCount; i++) {
            for (int j = 0; j < itemCount; j++) {
                // Rows become JFreeChart row keys and items become column keys: categories {"a"},
                // items {"x","y"} and data {{1,2}} give a→x=1 and a→y=2.
                defaultcategorydataset.addValue(data.data[i][j], data.categoryArray[i], data.itemArray[j]);
            }

        }
        return defaultcategorydataset;
    }

    public static CategoryDataset[] createCategoryDatasets(XCategoryDataset[] data) throws Exception {
        // A null array yields null, but a null element makes createCategoryDataset throw.
        if (data == null) {
            return null;
        }

        CategoryDataset[] categoryDatasets = new CategoryDataset[data.length];
        for (int i = 0; i < data.length; i++) {
            categoryDatasets[i] = createCategoryDataset(data[i]);
        }

        return categoryDatasets;
    }

    public static PieDataset createPieDataset(XCategoryDataset data) throws Exception {
        if (data == null) {
            throw new Exception("[JFChartDataFactory.createPieDataset]data is null!");
        }
        int categoryCount = data.categoryArray.length;
        int itemCount = data.itemArray.length;
        DefaultPieDataset defaultpiedataset = new DefaultPieDataset();
        // Only the first data row is used, with one slice per item; a repeated item name replaces
        // the earlier slice value.
        for (int i = 0; i < itemCount; i++) {
            defaultpiedataset.setValue(data.itemArray[i], data.data[0][i]);
        }
        return defaultpiedataset;
    }

    /**
     * 根据hasItem和isItemString判断数据是按行还是列的模式给出的，
     * 并据此从XCategoryDataset中区分出X和Y，生成XYDataset。
     */
    public static XYDataset createXYDataset(XCategoryDataset data) throws Exception {
        if (data == null) {
            throw new Exception("[JFChartDataFactory.createXYDataset]data is null!");
        }

        int categoryCount = data.categoryArray.length;
        int itemCount = data.itemArray.length;
        boolean hasItem = data.isHasItem();
        boolean isItemString = data.isIsItemString();
        // With hasItem false, which is the default, one category selects index mode and more than
        // one selects first-row-as-X mode; zero categories can build neither.
        if (hasItem == false && categoryCount < 1) {
            throw new Exception("DataCol is less than one.");
        }

        XYSeriesCollection xyseriescollection = new XYSeriesCollection();
        if (hasItem == true && isItemString == false) { // 行方式，序列的名称是category，X的值是item
            for (int i = 0; i < categoryCount; i++) {
                // These series use the default constructor, so they sort points by X, unlike the
                // unsorted series built by the overloads below.
                XYSeries xyseries = new XYSeries(data.categoryArray[i]);
                for (int j = 0; j < itemCount; j++) {
                    // Item labels must parse as doubles, or NumberFormatException ends the call:
                    // items {"1","2"} and row a {3,4} give points (1,3) and (2,4).
                    xyseries.add(Double.parseDouble(data.itemArray[j]), data.data[i][j]);
                }
                xyseriescollection.addSeries(xyseries);
            }
        } else if ((hasItem == true && isItemString == true)
                || (hasItem == false && categoryCount == 1)) { // X是数据的索引，序列的名称是category
            for (int i = 0; i < categoryCount; i++) {
                XYSeries xyseries = new XYSeries(data.categoryArray[i]);
                for (int j = 0; j < itemCount; j++) {
                    // X is the column index 0, 1, 2 and so on, so the item labels themselves are
                    // ignored.
                    xyseries.add((double) j, data.data[i][j]);
                }
                xyseriescollection.addSeries(xyseries);
            }
        } else { // 第一行是X，其他行都是Y
            // Starts at row 1 because row 0 supplies X for every series: categories {"x","y"} with
            // data {{1,2},{5,6}} give one series y with points (1,5) and (2,6).
            for (int i = 1; i < categoryCount; i++) {
                XYSeries xyseries = new XYSeries(data.categoryArray[i]);
                for (int j = 0; j < itemCount; j++) {
                    xyseries.add(data.data[0][j], data.data[i][j]);
                }
                xyseriescollection.addSeries(xyseries);
            }
        }

        return xyseriescollection;
    }

    /**
     * 从输入的XCategoryDataset提取XYDataset，每行的第0和第1个数添加到XYSeries中。
     */
    public static XYDataset createXYDataset(XCategoryDataset data, String category) throws Exception {
        if (data == null) {
            throw new Exception("[JFChartDataFactory.createXYDataset]data is null!");
        }
        int dataCount = data.data.length;

        XYSeriesCollection xyseriescollection = new XYSeriesCollection();
        // Passing false turns off sorting, so points keep row order; each row needs at least two
        // columns, read as (x, y).
        XYSeries xyseries = new XYSeries(category, false);
        for (int i = 0; i < dataCount; i++) {
            xyseries.add(data.data[i][0], data.data[i][1]);
        }
        xyseriescollection.addSeries(xyseries);

        return xyseriescollection;
    }

    public static XYDataset createXYDataset(XCategoryDataset[] data, String[] categorys) throws Exception {
        if (data == null || categorys == null || data.length != categorys.length) {
            throw new Exception("Parameters are inconsistent.");
        }
        int categoryCount = data.length;

        XYSeriesCollection xyseriescollection = new XYSeriesCollection();
        for (int i = 0; i < categoryCount; i++) {
            // The row count comes from categoryArray, and each row contributes one point from its
            // first two columns, all into one series named categorys[i].
            int seriesCount = data[i].categoryArray.length;
            XYSeries xyseries = new XYSeries(categorys[i], false);
            for (int j = 0; j < seriesCount; j++) {
                xyseries.add(data[i].data[j][0], data[i].data[j][1]);
            }
            xyseriescollection.addSeries(xyseries);
        }

        return xyseriescollection;
    }

    public static XYDataset[] createXYDatasetS(XCategoryDataset[] data, String[] categorys) throws Exception {
        if (data == null || categorys == null || data.length != categorys.length) {
            throw new Exception("Parameters are inconsistent.");
        }
        int categoryCount = data.length;

        XYSeriesCollection[] xyseriescollections = new XYSeriesCollection[categorys.length];

        for (int i = 0; i < categoryCount; i++) {
            // Same as the method above, but each series gets its own collection, so the result
            // runs parallel to categorys.
            xyseriescollections[i] = new XYSeriesCollection();
            int seriesCount = data[i].categoryArray.length;
            XYSeries xyseries = new XYSeries(categorys[i], false);
            for (int j = 0; j < seriesCount; j++) {
                xyseries.add(data[i].data[j][0], data[i].data[j][1]);
            }

            xyseriescollections[i].addSeries(xyseries);
        }

        return xyseriescollections;
    }

    public static void getMaxMin(XCategoryDataset data, double[] minMax) throws Exception {
        if (minMax == null || minMax.length != 2) {
            throw new Exception("Get min and max error.");
        }

        if (data == null) {
            throw new Exception("Parameters are inconsistent.");
        }

        // Starts from the widest possible range, using -MAX_VALUE because MIN_VALUE is the
        // smallest positive double; only column 0 is scanned, so values {3,1,2} give minMax {1,3}.
        minMax[0] = Double.MAX_VALUE;
        minMax[1] = -Double.MAX_VALUE;
        int categoryCount = data.data.length;
        for (int i = 0; i < categoryCount; i++) {
            if (data.data[i][0] > minMax[1]) {
                minMax[1] = data.data[i][0];
            }
            if (data.data[i][0] < minMax[0]) {
                minMax[0] = data.data[i][0];
            }
        }
    }
}
