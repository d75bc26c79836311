/*
 * Swing viewer that shows one chart in a resizable window. Each constructor first lays out the
 * frame through initComponents, which must run before anything is added to jPanel1. It then asks
 * JFChart or a ChartDrawable for a chart and adds the chart to the panel. A failure while building
 * the chart leaves the window empty. plot and main create and show a frame.
 */
package com.aliyun.odps.xlib.common.chart;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;

/**
 * 把任何ChartDrawable的绘图结果统一到这里来简单展示
 *
 */
public class JFChartTest extends JFrame {

    public JFChartTest(XCategoryDataset data) {
        initComponents();
        try {
            jPanel1.add(JFChart.CreateScatterChart(data));
        } catch (Exception ex) {
            // Errors are dropped silently here and in the next constructor, while the others print
            // the stack trace.
            ;
        }
    }

    public JFChartTest(XCategoryDataset[] data, String[] categorys) {
        initComponents();
        try {
            // Wrapped in a ChartPanel with mouse-wheel zoom enabled, as several constructors do;
            // the others add JFChart's result to the panel as it is.
            ChartPanel chartpanel = new ChartPanel(JFChart.CreateMultiScatterChart(data, categorys));
            chartpanel.setMouseWheelEnabled(true);
            jPanel1.add(chartpanel);
        } catch (Exception ex) {
            ;
        }
    }

    public JFChartTest(XCategoryDataset[] dataSets, JFChart.ChartType[] types) {
        initComponents();
        try {
            jPanel1.add(JFChart.createMutiAxesChart(dataSets, types, false));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public JFChartTest(XCategoryDataset[] dataSets, String[] categorys, JFChart.ChartTypeS[] types) {
        initComponents();
        try {
            jPanel1.add(JFChart.createMutiAxesChartS(dataSets, categorys, types));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public JFChartTest(XCategoryDataset allData, String category, double a, double b) {
        initComponents();
        try {
            ChartPanel chartpanel = new ChartPanel(JFChart.createRegressionChart("", allData,
                    "", category, a, b));
            chartpanel.setMouseWheelEnabled(true);
            jPanel1.add(chartpanel);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public JFChartTest(ChartDrawable chart) {
        initComponents();
        init(chart);
    }

    private void init(ChartDrawable chart) {
        try {
            JFreeChart jf = chart.toChart();
            // The title is copied to the frame only when the chart, its title object and its text
            // are all non-null.
            if (jf != null && jf.getTitle() != null && jf.getTitle().getText() != null) {
                setTitle(jf.getTitle().getText());
            }

            // toChart() is called a second time for the panel, so a ChartDrawable must be able to
            // build its chart repeatedly.
            ChartPanel chartpanel = new ChartPanel(chart.toChart());
            chartpanel.setMouseWheelEnabled(true);
            // jPanel1 uses BorderLayout, so adding without a constraint puts the chart in the
            // centre, where it fills the panel.
            jPanel1.add(chartpanel);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void plot(ChartDrawable chart){
        JFChartTest cf = new JFChartTest(chart);
        cf.setVisible(true);
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        jPanel1 = new JPanel();

        // Closing any of these windows exits the whole JVM.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        jPanel1.setLayout(new BorderLayout());

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The panel prefers 631 by 300 pixels and may grow without limit; pack() then sizes the
        // frame to that preferred size.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, 631, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
        );

        pack();
    }

    public static void main(String[] args) {

        try {
            // Nimbus is used only if it is installed; otherwise the default look and feel stays,
            // and each failure to set it is only logged.
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(JFChartTest.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(JFChartTest.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(JFChartTest.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedLookAndFeelException ex) {
            Logger.getLogger(JFChartTest.class.getName()).log(Level.SEVERE, null, ex);
        }

        // The frame is built on the event dispatch thread, as Swing requires, using a five-row,
        // two-column sample table and the regression constructor with 1 and 2 as its last two
        // arguments.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {

                try {
                    XCategoryDataset data = new XCategoryDataset(
                            new String[]{"age", "sex", "people", "money", "time"},
                            new String[]{"a", "b"},
                            new double[][]{{1, 1}, {2, 2.5}, {3, 3}, {4, 4}, {5, 5}});
                    String categorys = "BeiJing";
                    new JFChartTest(data, categorys, 1, 2).setVisible(true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });
    }

    private JPanel jPanel1;
}
