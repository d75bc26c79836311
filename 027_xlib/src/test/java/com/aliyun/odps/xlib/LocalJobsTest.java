/*
 * Exercises client-side pieces of the library, with each test building its own inputs so that no
 * state passes between tests. Expression tests go through the eval helper, which compiles an
 * expression against named variables and evaluates it once with literal values. Table tests build
 * an MTable from column names and a row-major double array, then sort, stream, filter, slice or
 * merge-join it. The same kind of table, wrapped in an XTable, feeds Summary and DataExploration,
 * and two summaries train a distance discriminant model. The last tests turn a confusion matrix
 * into a table and a category dataset into a PNG file.
 */
package com.aliyun.odps.xlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.junit.Test;

import com.aliyun.odps.xlib.classification.MDistanceDiscriminantModel;
import com.aliyun.odps.xlib.classification.evaluation.ProbConfusionMatrix;
import com.aliyun.odps.xlib.common.chart.JFChart;
import com.aliyun.odps.xlib.common.chart.XCategoryDataset;
import com.aliyun.odps.xlib.common.expression.ExprParser;
import com.aliyun.odps.xlib.common.expression.LogicFunc;
import com.aliyun.odps.xlib.common.expression.LogicFuncLiteral;
import com.aliyun.odps.xlib.common.expression.LogicFuncUtil;
import com.aliyun.odps.xlib.common.io.MTableInputStream;
import com.aliyun.odps.xlib.common.table.CompareTypes;
import com.aliyun.odps.xlib.common.table.LogicalOperators;
import com.aliyun.odps.xlib.common.table.MTable;
import com.aliyun.odps.xlib.common.table.MTableUtil;
import com.aliyun.odps.xlib.common.table.XTable;
import com.aliyun.odps.xlib.statistics.DataExploration;
import com.aliyun.odps.xlib.statistics.IntervalCalculator;
import com.aliyun.odps.xlib.statistics.Summary;
import com.aliyun.odps.xlib.statistics.SummaryResultTable;

/** Jobs that run in the client alone: expressions, in-memory tables, local summaries, charts. */
public class LocalJobsTest {

    /**
     * Values pair with names by position, so there must be at least as many values as names. A
     * String becomes a string literal; any other value is cast to Number and passed as a double,
     * so the integer 1 evaluates as 1.0, and a value of another type throws ClassCastException.
     */
    private static LogicFuncLiteral eval(String expr, String[] names, Object... values) throws Exception {
        LogicFunc f = LogicFuncUtil.create(expr, names);
        LogicFuncLiteral[] symbols = new LogicFuncLiteral[names.length];
        for (int i = 0; i < names.length; i++) {
            symbols[i] = values[i] instanceof String ? new LogicFuncLiteral((String) values[i])
                    : new LogicFuncLiteral(((Number) values[i]).doubleValue());
        }
        return LogicFuncUtil.evaluate(f, symbols);
    }

    @Test
    public void expressionsParseAndEvaluate() throws Exception {
        // "a + 2 * b" splits into at least five tokens: a, +, 2, *, b.
        assertTrue(ExprParser.parse("a + 2 * b").size() >= 5);
        String[] ab = {"a", "b"};
        // With a=1 and b=3, multiplication binds first: 1 + 2*3 = 7.
        assertEquals(7.0, eval("a + 2 * b", ab, 1, 3).doubleValue(), 0);
        // Positions are 1-based: start 2 with length 3 of "abcdef" gives "bcd".
        assertEquals("bcd", eval("substr(a, 2, 3)", new String[] {"a"}, "abcdef").stringValue());
        // A negative start counts from the end, and with no length the result runs to the end, so
        // -2 gives the last two characters.
        assertEquals("ef", eval("substr(a, -2)", new String[] {"a"}, "abcdef").stringValue());
        assertEquals(3.0, eval("instr(a, 'c')", new String[] {"a"}, "abcabc").doubleValue(), 0);
        // The fourth argument picks the occurrence: the 'c's of "abcabc" sit at positions 3 and 6,
        // so the second one gives 6.
        assertEquals(6.0, eval("instr(a, 'c', 1, 2)", new String[] {"a"}, "abcabc").doubleValue(), 0);
        // Pairs split on ';' and each key splits from its value on ':', so key k2 yields v2.
        assertEquals("v2", eval("keyvalue(a, 'k2')", new String[] {"a"}, "k1:v1;k2:v2").stringValue());
        assertEquals(3.14, eval("round(a, 2)", new String[] {"a"}, 3.14159).doubleValue(), 0);
        // trunc drops digits toward zero, so -3.19 becomes -3.1, not -3.2.
        assertEquals(-3.1, eval("trunc(a, 1)", new String[] {"a"}, -3.19).doubleValue(), 0);
        // A regex match yields 1.0 as the true value.
        assertEquals(1.0, eval("a rlike '^ab+c$'", new String[] {"a"}, "abbbc").doubleValue(), 0);
        // 255 in base 10 is ff in base 16, returned as a string.
        assertEquals("ff", eval("conv(a, 10, 16)", new String[] {"a"}, "255").stringValue());
        assertEquals("900150983cd24fb0d6963f7d28e17f72", eval("md5(a)", new String[] {"a"}, "abc").stringValue());
        // lengthb counts bytes, not characters: the one character takes 3 bytes.
        assertEquals(3.0, eval("lengthb(a)", new String[] {"a"}, "\u4e2d").doubleValue(), 0);
    }

    /** split_part takes its separator literally, so a dot splits at the dots. */
    @Test
    public void splitPartTakesTheSeparatorLiterally() throws Exception {
        String[] a = {"a"};
        assertEquals("b", eval("split_part(a, '.', 2)", a, "a.b.c").stringValue());
        assertEquals("b.c", eval("split_part(a, '.', 2, 3)", a, "a.b.c").stringValue());
    }

    /** A position that arithmetic leaves a hair above a negative integer counts as that integer. */
    @Test
    public void substrTakesANegativePositionJustAboveAnInteger() throws Exception {
        // 0.3 - 2.3 in doubles is not exactly -2, yet the result matches substr(a, -2) above.
        assertEquals("ef", eval("substr(a, b - 2.3)", new String[] {"a", "b"}, "abcdef", 0.3).stringValue());
    }

    @Test
    public void idcardFunctionsCheckTheNumber() throws Exception {
        String[] a = {"a"};
        assertEquals("F", eval("get_idcard_sex(a)", a, "11010519491231002X").stringValue());
        assertEquals("1949-12-31 00:00:00", eval("get_idcard_birthday(a)", a, "11010519491231002X").stringValue());
        // This number differs from the valid one only in its last character; a failed check
        // returns a null literal rather than throwing.
        assertTrue(eval("get_idcard_sex(a)", a, "110105194912310021").isNull());
        // One digit changed in the part read as the birthday also gives null, here for the age.
        assertTrue(eval("get_idcard_age(a)", a, "11010519491331002X").isNull());
    }

    @Test
    public void badExpressionsAreRejected() throws Exception {
        try {
            eval("round(a, 1, 2, 3)", new String[] {"a"}, 1.0);
            // fail() throws AssertionError, an Error, so the catch of Exception below does not
            // swallow it, and an expression that is wrongly accepted still fails the test.
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Bad expression"));
        }
    }

    @Test
    public void mtableBuildSortFilter() throws Exception {
        // Rows {3,30},{1,10},{2,20},{5,50}; sorting on column 0 with flag 1 orders x ascending, as
        // the first-row 1.0 and last-row 50.0 assertions confirm.
        MTable mt = new MTable(new String[] {"x", "y"}, new double[][] {{3, 30}, {1, 10}, {2, 20}, {5, 50}});
        mt.sort(new int[] {0}, new int[] {1});
        assertEquals(1.0, mt.getValueAt(0, 0));
        assertEquals(50.0, mt.getValueAt(3, 1));
        // The filter's variable names come from the table's columns, so each row's literals must
        // be built in the same column order.
        LogicFunc filter = LogicFuncUtil.create("x > 2", mt.getColNames());
        MTableInputStream in = new MTableInputStream(mt);
        // One template list is refilled by every read, and read returns false after the last row.
        ArrayList r = in.getRecordTemplate();
        ArrayList<Object> kept = new ArrayList<Object>();
        while (in.read(r)) {
            LogicFuncLiteral[] row = {new LogicFuncLiteral((Double) r.get(0)), new LogicFuncLiteral((Double) r.get(1))};
            // After the sort only the rows with x=3 and x=5 pass x > 2, so their y values come out
            // as 30 then 50.
            if (LogicFuncUtil.evaluate(filter, row).weakBooleanValue()) {
                kept.add(r.get(1));
            }
        }
        assertEquals("[30.0, 50.0]", kept.toString());
        // Row and column indexes are 0-based into the sorted table: rows 1 and 2 are {2,20} and
        // {3,30}, and column 1 keeps only y, so the first cell is 20.
        MTable sub = mt.subTable(new int[] {1, 2}, new int[] {1});
        assertEquals(1, sub.getColumnCount());
        assertEquals(20.0, sub.getValueAt(0, 0));
    }

    /** The merge join reads past right keys below the left key instead of losing the later matches. */
    @Test
    public void mtableInnerJoinSkipsSmallerRightKeys() throws Exception {
        // Neither input is sorted on k, yet the output comes out ordered by key; right key 1 has
        // no left partner and is dropped.
        MTable left = new MTable(new String[] {"k", "a"}, new double[][] {{3, 30}, {2, 20}});
        MTable right = new MTable(new String[] {"k", "b"}, new double[][] {{2, 200}, {1, 100}, {3, 300}});
        MTable joined = MTableUtil.innerJoin(left, right, new MTableUtil.GroupComparecol[] {
                new MTableUtil.GroupComparecol(new MTableUtil.ComparecolName("k", "k", CompareTypes.equal))});
        // The result has three columns (left k and a, then right b), so the key is not repeated
        // and cell (0,2) is b.
        assertEquals(2, joined.getRowCount());
        assertEquals("[2.0, 20.0, 200.0]", java.util.Arrays.toString(new Object[] {joined.getValueAt(0, 0),
                joined.getValueAt(0, 1), joined.getValueAt(0, 2)}));
        assertEquals(300.0, joined.getValueAt(1, 2));
    }

    /** A join on a condition marked OR pairs rows by key, not each right row with the first left group. */
    @Test
    public void mtableInnerJoinOnAnOrConditionMatchesByKey() throws Exception {
        MTable left = new MTable(new String[] {"k", "a"}, new double[][] {{1, 10}, {2, 20}});
        MTable right = new MTable(new String[] {"k", "b"}, new double[][] {{1, 100}, {2, 200}});
        MTable joined = MTableUtil.innerJoin(left, right, new MTableUtil.GroupComparecol[] {
                new MTableUtil.GroupComparecol(new MTableUtil.ComparecolName("k", "k", CompareTypes.equal),
                        LogicalOperators.OR)});
        // Keys 1 and 2 each match once, so row 1 pairs left key 2's a=20 with its own right row.
        assertEquals(20.0, joined.getValueAt(1, 1));
    }

    @Test
    public void summaryOfAnInMemoryTableIsComputedLocally() throws Exception {
        MTable mt = new MTable(new String[] {"a", "b"}, new double[][] {{1, 2}, {3, 4}, {5, 9}});
        SummaryResultTable srt = Summary.calc(new XTable(mt));
        // For column a (1, 3, 5) the mean is 3, and squared deviations 4+0+4 divided by n-1=2 give
        // variance 4, so the standard deviation is 2.
        assertEquals(3.0, srt.col("a").mean, 1e-12);
        assertEquals(2.0, srt.col("a").standardDeviation, 1e-12);
        assertEquals(9.0, srt.col("b").maxDouble, 0);
        assertEquals(3L, srt.col("b").count);
        // The covariance of a and b (mean 5) also divides by n-1: ((-2)(-3) + 0(-1) + 2(4))/2 = 7.
        assertEquals(7.0, srt.getCov()[0][1], 1e-12);
    }

    /** A histogram of one column of an in-memory table counts its values into equal-width buckets. */
    @Test
    public void histogramOfOneColumnCountsItsValues() throws Exception {
        MTable mt = new MTable(new String[] {"a", "b"}, new double[][] {{1, 2}, {3, 4}, {5, 9}});
        IntervalCalculator ic = DataExploration.create(new XTable(mt), "a");
        long total = 0;
        // Each of the three values lands in exactly one bucket, so the counts sum to the row count
        // whatever the number of buckets.
        for (long c : ic.getCount()) {
            total += c;
        }
        assertEquals(3L, total);
    }

    @Test
    public void distanceModelTrainedFromLocalSummariesPrintsItsGroups() throws Exception {
        SummaryResultTable a = Summary.calc(new XTable(new MTable(new String[] {"x", "y"},
                new double[][] {{1, 2}, {2, 1}, {3, 5}})));
        SummaryResultTable b = Summary.calc(new XTable(new MTable(new String[] {"x", "y"},
                new double[][] {{7, 9}, {9, 8}, {8, 6}})));
        // One summary per class; labels pair with summaries by position, so a is "low" and b is
        // "high".
        MDistanceDiscriminantModel model = MDistanceDiscriminantModel.train(new SummaryResultTable[] {a, b},
                new Object[] {"low", "high"});
        // The point (8,8) lies next to the second group's means (8, 7.67) and far from the first
        // group's (2, 2.67).
        assertEquals("high", model.predict(new double[] {8, 8}));
        assertTrue(model.toString(), model.toString().contains("Label Name: low,high"));
    }

    @Test
    public void probConfusionMatrixTablePrints() throws Exception {
        ProbConfusionMatrix cm = new ProbConfusionMatrix();
        // Each array holds one entry per threshold; a single threshold of 0.5 with counts 3, 1, 4
        // and 2 gives a one-row table.
        cm.p = new double[] {0.5};
        cm.tp = new double[] {3};
        cm.fp = new double[] {1};
        cm.tn = new double[] {4};
        cm.fn = new double[] {2};
        MTable mt = cm.toMTable();
        // The printed output is not checked; the call only has to complete.
        mt.Print();
        // Column 3 holds 0.75, which for these counts equals tp/(tp+fp) = 3/4.
        assertEquals(0.75, mt.getValueAt(0, 3));
    }

    @Test
    public void chartRendersToPng() throws Exception {
        // One series "s" over categories a, b and c, with one row of values per series; the last
        // argument is left null.
        XCategoryDataset data = new XCategoryDataset(new String[] {"s"}, new String[] {"a", "b", "c"},
                new double[][] {{1, 4, 2}}, null);
        JFreeChart chart = JFChart.CreateBarChartNew(data);
        File png = File.createTempFile("chart", ".png");
        // The PNG is written at 320 by 240 pixels, and reading it back with ImageIO checks that
        // the file decodes at that width.
        ChartUtilities.saveChartAsPNG(png, chart, 320, 240);
        assertEquals(320, ImageIO.read(png).getWidth());
    }
}
