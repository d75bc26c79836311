/*
 * Builds JFreeChart charts (histogram, scatter, bar, pie, ring, line, multi-axis, regression,
 * evaluation and empirical curves) from XCategoryDataset input or ready-made JFreeChart datasets.
 * Each chart type has a builder that returns a JFreeChart; most also have a wrapper that puts that
 * chart in a ChartPanel with mouse-wheel zoom turned on. Input data is turned into JFreeChart
 * datasets by JFChartDataFactory. Each builder then adjusts the plot's style: grey gridlines, a
 * transparent background, no outline, foreground alpha 0.85 and standard tick units. The only
 * shared state is the static font and the static epsilon, which the regression chart uses to widen
 * a zero-width range.
 */
package com.aliyun.odps.xlib.common.chart;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.text.DecimalFormat;
import java.util.Date;

import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartTheme;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnitSource;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.block.BlockContainer;
import org.jfree.chart.block.BorderArrangement;
import org.jfree.chart.block.CenterArrangement;
import org.jfree.chart.block.EmptyBlock;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.PieSectionEntity;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.RingPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.AbstractCategoryItemRenderer;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.renderer.xy.XYShapeRenderer;
import org.jfree.chart.renderer.xy.XYSplineRenderer;
import org.jfree.chart.title.CompositeTitle;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.function.LineFunction2D;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.general.PieDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;

/**
 * 图表的一些批量快速生成函数
 */
public class JFChart {

	// 设置字体
	static final Font font = new Font("宋体", Font.PLAIN, 12);
	// 区间半径
	private static double epsilon = 5;

	/**
	 * 创建直方图
	 */
	public static JPanel CreateHist(XCategoryDataset data, String xLabel,
			String yLabel) throws Exception {
		// The chart is built by CreateHistChart; this wrapper only adds the Swing panel and
		// mouse-wheel zoom.
		JFreeChart chart = CreateHistChart(data, xLabel, yLabel);
		ChartPanel chartpanel = new ChartPanel(chart);
		chartpanel.setMouseWheelEnabled(true);
		return chartpanel;
	}
	
	/**
	 * Builds the histogram as an XYPlot over an ExHistData view of the data, so bars use x
	 * intervals rather than categories, and tooltips come from data.des.
	 */
	public static JFreeChart CreateHistChart(XCategoryDataset data, String xLabel, String yLabel)
			throws Exception {
		// The plot reads from this ExHistData wrapper, not from the raw dataset.
		ExHistData exhd = new ExHistData(data);
		ValueAxis xAxis = null;
		// The x axis type follows the data: Date values need a DateAxis, and everything else gets
		// a NumberAxis.
		if (data.dataType == Date.class) {
			xAxis = new DateAxis(xLabel);
		} else {
			xAxis = new NumberAxis(xLabel);
			
			((NumberAxis)xAxis).setAutoRangeIncludesZero(false); 
			// Zero is left out of the auto range so bars far from zero fill the width. A minimum
			// range of 1e-17 keeps the axis from forcing a wider span when every value is nearly
			// equal.
			xAxis.setAutoRangeMinimumSize(Math.pow(10, -17)); 
		}
		
		ValueAxis yAxis = new NumberAxis(yLabel);
		// This HistogramXYBarRender instance is the one cast back from plot.getRenderer() further
		// down, so the cast depends on the renderer passed into the XYPlot here.
		XYItemRenderer renderer = new HistogramXYBarRender();
		HistChartToolTip jfTip = new HistChartToolTip(data.des);
		renderer.setBaseToolTipGenerator(jfTip);
		XYPlot plot = new XYPlot(exhd, xAxis, yAxis, renderer);
		plot.setOrientation(PlotOrientation.VERTICAL);
		plot.setDomainZeroBaselineVisible(false);
		plot.setRangeZeroBaselineVisible(false);

		// The last argument false builds the chart without a legend.
		JFreeChart chart = new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT,
				plot, false);
		// The theme is applied before the plot tweaks below, so those tweaks override what the
		// theme sets.
		ChartTheme currentTheme = new StandardChartThemeEx("JFree");
		currentTheme.apply(chart);
		
		plot.setDomainPannable(false);
		plot.setRangePannable(false);
		plot.setForegroundAlpha(0.85f);
		plot.setBackgroundAlpha(0.0f);
		plot.setOutlineStroke(new BasicStroke(0.0f));

		// 设置Y轴属性
		yAxis.setStandardTickUnits(createOStandardTickUnitsForBigData());

		// The cast works because the plot still holds the renderer created above.
		HistogramXYBarRender xybarrenderer = (HistogramXYBarRender) plot
				.getRenderer();
		xybarrenderer.setDrawBarOutline(false);
		// StandardXYBarPainter draws flat bars in place of the default gradient painter, and the
		// shadow is also turned off.
		xybarrenderer.setBarPainter(new StandardXYBarPainter());
		xybarrenderer.setShadowVisible(false);
		return chart;
	}
	
	/**
	 * Starts from JFreeChart's standard tick units and adds larger units so axes with very large
	 * counts still get readable ticks. It adds sizes of 1, 2.5 and 5 times each power of ten from
	 * 1e12 to 1e17, eighteen units in all.
	 */
	public static TickUnitSource createOStandardTickUnitsForBigData() {
	  	// The cast relies on createStandardTickUnits returning a TickUnits, which holds for the
	  	// JFreeChart line used here.
	  	TickUnits units = (TickUnits)NumberAxis.createStandardTickUnits();
	  	// df11 is used for units below 1e15. df12 has one more digit group and is used for units
	  	// from 1e15 up.
	  	DecimalFormat df11 = new DecimalFormat("#,###,###,###,##0");
	  	DecimalFormat df12 = new DecimalFormat("#,###,###,###,###,##0");
    	// Each step is written as a double product so the value is computed in floating point;
    	// 1000*1000*1000*1000 done in int arithmetic would overflow. Minor tick count is 2 for the
    	// powers of ten and 5 for the 2.5x and 5x steps.
    	units.add(new NumberTickUnit(1000*1000*1000*1000.0, df11, 2));
    	units.add(new NumberTickUnit(10.0*1000*1000*1000*1000, df11, 2));
    	units.add(new NumberTickUnit(100.0*1000*1000*1000*1000, df11, 2));
    	units.add(new NumberTickUnit(1000.0*1000*1000*1000*1000, df12, 2));
    	units.add(new NumberTickUnit(10.0*1000*1000*1000*1000*1000, df12, 2));
    	units.add(new NumberTickUnit(100.0*1000*1000*1000*1000*1000, df12, 2));
    	
    	// The 2.5x series runs from 2.5e12 to 2.5e17.
    	units.add(new NumberTickUnit(2.5*1000*1000*1000*1000, df11, 5));
    	units.add(new NumberTickUnit(2.5*10*1000*1000*1000*1000, df11, 5));
    	units.add(new NumberTickUnit(2.5*100*1000*1000*1000*1000, df11, 5));
    	units.add(new NumberTickUnit(2.5*1000*1000*1000*1000*1000, df12, 5));
    	units.add(new NumberTickUnit(2.5*10*1000*1000*1000*1000*1000, df12, 5));
    	units.add(new NumberTickUnit(2.5*100*1000*1000*1000*1000*1000, df12, 5));
    	
    	// The 5x series runs from 5e12 to 5e17; for example 5.0*1000*1000*1000*1000 is
    	// 5,000,000,000,000 and prints through df11 with comma grouping.
    	units.add(new NumberTickUnit(5.0*1000*1000*1000*1000, df11, 5));
    	units.add(new NumberTickUnit(5.0*10*1000*1000*1000*1000, df11, 5));
    	units.add(new NumberTickUnit(5.0*100*1000*1000*1000*1000, df11, 5));
    	units.add(new NumberTickUnit(5.0*1000*1000*1000*1000*1000, df12, 5));
    	units.add(new NumberTickUnit(5.0*10*1000*1000*1000*1000*1000, df12, 5));
    	units.add(new NumberTickUnit(5.0*100*1000*1000*1000*1000*1000, df12, 5));
    	return units;

	}



	/**
	 * 散点图生成函数
	 */
	public static JPanel CreateScatterChart(XCategoryDataset data)
			throws Exception {

		// The panel wraps the chart from CreateScatterChartNew and allows mouse-wheel zoom.
		ChartPanel chartpanel = new ChartPanel(CreateScatterChartNew(data));
		chartpanel.setMouseWheelEnabled(true);
		return chartpanel;
	}

	/**
	 * Converts the input to an XYDataset through JFChartDataFactory and draws it as a scatter
	 * plot, with a legend and tooltips but no URLs, and with both axes pannable.
	 */
	public static JFreeChart CreateScatterChartNew(XCategoryDataset data)
			throws Exception {

		XYDataset cdata = JFChartDataFactory.createXYDataset(data);
		JFreeChart chart = ChartFactory.createScatterPlot(null, null, null,
				cdata, PlotOrientation.VERTICAL, true, true, false);
		// getLegend() is not null here because createScatterPlot was asked for a legend.
		chart.getLegend().setItemFont(font);
		XYPlot xyplot = (XYPlot) chart.getPlot();
		xyplot.setNoDataMessage("NO DATA");
		xyplot.setDomainPannable(true);
		xyplot.setRangePannable(true);
		xyplot.setDomainGridlinesVisible(true);
		xyplot.setRangeGridlinesVisible(true);
		xyplot.setRangeCrosshairVisible(true);
		xyplot.setDomainGridlinePaint(Color.gray);
		xyplot.setRangeGridlinePaint(Color.gray);
		xyplot.setBackgroundPaint(java.awt.Color.white);
		xyplot.setRangeZeroBaselineVisible(false);
		xyplot.setForegroundAlpha(0.85f);
		xyplot.setBackgroundAlpha(0.0f);
		xyplot.setOutlineStroke(new BasicStroke(0.0f));
		NumberAxis numberaxis = (NumberAxis) xyplot.getDomainAxis();
		// Zero is left out of the domain auto range so points clustered far from zero are not
		// squeezed against one edge.
		numberaxis.setAutoRangeIncludesZero(false);
		numberaxis.setStandardTickUnits(NumberAxis.createStandardTickUnits());
		numberaxis.setLabelFont(font);
		NumberAxis numberaxis1 = (NumberAxis) xyplot.getRangeAxis();
		numberaxis1.setStandardTickUnits(NumberAxis.createStandardTickUnits());
		numberaxis1.setLabelFont(font);
		
		return chart;
	}

	/**
	 * Same as the single-dataset scatter chart, but data and categorys are merged into one
	 * XYDataset. Every series shows item labels made by MultiScatterLabelGenerator from the
	 * original data array.
	 */
	public static JFreeChart CreateMultiScatterChart(XCategoryDataset[] data, String[] categorys)
			throws Exception {

		XYDataset cdata = JFChartDataFactory.createXYDataset(data, categorys);
		JFreeChart chart = ChartFactory.createScatterPlot(null, null, null,
				cdata, PlotOrientation.VERTICAL, true, true, false);
		chart.getLegend().setItemFont(font);
		XYPlot xyplot = (XYPlot) chart.getPlot();
		xyplot.setNoDataMessage("NO DATA");
		xyplot.setDomainPannable(true);
		xyplot.setRangePannable(true);
		xyplot.setDomainGridlinesVisible(true);
		xyplot.setRangeGridlinesVisible(true);
		xyplot.setRangeCrosshairVisible(true);
		xyplot.setDomainGridlinePaint(Color.gray);
		xyplot.setRangeGridlinePaint(Color.gray);
		xyplot.setBackgroundPaint(java.awt.Color.white);
		xyplot.setRangeZeroBaselineVisible(false);
		xyplot.setForegroundAlpha(0.85f);
		xyplot.setBackgroundAlpha(0.0f);
		xyplot.setOutlineStroke(new BasicStroke(0.0f));
		// createScatterPlot installs an XYLineAndShapeRenderer, which is why this cast holds.
		XYLineAndShapeRenderer xylineandshaperenderer = (XYLineAndShapeRenderer)xyplot.getRenderer();
		xylineandshaperenderer.setBaseItemLabelGenerator(new MultiScatterLabelGenerator(data));
		xylineandshaperenderer.setBaseItemLabelFont(new Font("宋体", 0, 12));
		// Stroke, outline stroke and visible item labels are set series by series, once for each
		// series in the merged dataset.
		for(int i = 0; i < cdata.getSeriesCount(); i++){
	           xylineandshaperenderer.setSeriesStroke(i, new BasicStroke(2.0F));
	           xylineandshaperenderer.setSeriesOutlineStroke(i, new BasicStroke(4F));
	           xylineandshaperenderer.setSeriesItemLabelsVisible(i, Boolean.TRUE);
		}  
		NumberAxis numberaxis = (NumberAxis) xyplot.getDomainAxis();
		numberaxis.setAutoRangeIncludesZero(false);
		numberaxis.setStandardTickUnits(NumberAxis.createStandardTickUnits());
		numberaxis.setLabelFont(font);
		NumberAxis numberaxis1 = (NumberAxis) xyplot.getRangeAxis();
		numberaxis1.setStandardTickUnits(NumberAxis.createStandardTickUnits());
		numberaxis.setLabelFont(font);
		return chart;
	}
	/**
	 * Defaults to vertical bars.
	 */
	public static JPanel CreateBarChart(XCategoryDataset data) throws Exception {
		return CreateBarChart(data, true);
	}

	/**
	 * The panel wraps CreateBarChartNew's chart; isVertical picks vertical or horizontal bars.
	 */
	public static JPanel CreateBarChart(XCategoryDataset data, boolean isVertical)
			throws Exception {
		ChartPanel chartpanel = new ChartPanel(CreateBarChartNew(data, isVertical));
		chartpanel.setMouseWheelEnabled(true);
		return chartpanel;
	}
	
	/**
	 * Vertical-bar form of CreateBarChartNew.
	 */
	public static JFreeChart CreateBarChartNew(XCategoryDataset data)
			throws Exception {
		return CreateBarChartNew(data, true);
	}

	/**
	 * Builds a category bar chart with flat bars, no shadow and no outline, and category labels
	 * rotated upward.
	 */
	public static JFreeChart CreateBarChartNew(XCategoryDataset data, boolean isVertical)
			throws Exception {

		CategoryDataset cdata = JFChartDataFactory.createCategoryDataset(data);
		// false selects PlotOrientation.HORIZONTAL, so categories run down the side and values run
		// across.
		PlotOrientation p = isVertical ? PlotOrientation.VERTICAL : PlotOrientation.HORIZONTAL;
		JFreeChart chart = ChartFactory.createBarChart(null, null, null, cdata,
				p, true, true, false);
		chart.getLegend().setItemFont(font);
		CategoryPlot categoryplot = (CategoryPlot) chart.getPlot();
		categoryplot.setDomainGridlinesVisible(true);
		categoryplot.setRangeGridlinesVisible(true);
		categoryplot.setRangeCrosshairVisible(true);
		categoryplot.setDomainGridlinePaint(Color.gray);
		categoryplot.setRangeGridlinePaint(Color.gray);
		categoryplot.setBackgroundPaint(java.awt.Color.white);
		categoryplot.setRangeZeroBaselineVisible(false);
		categoryplot.setRangePannable(false);
		categoryplot.setForegroundAlpha(0.85f);
		categoryplot.setBackgroundAlpha(0.0f);
		categoryplot.setOutlineStroke(new BasicStroke(0.0f));

		// 设置Y坐标轴
		NumberAxis numberaxis = (NumberAxis) categoryplot.getRangeAxis();
		numberaxis.setStandardTickUnits(NumberAxis.createStandardTickUnits());

		// createBarChart installs a BarRenderer, so this cast holds.
		BarRenderer barrenderer = (BarRenderer) categoryplot.getRenderer();
		barrenderer.setDrawBarOutline(false);
	    barrenderer.setItemMargin(0.1);
	    // A minimum bar length of 5 keeps very small values from being drawn as invisible
	    // zero-length bars.
	    barrenderer.setMinimumBarLength(5D);
		barrenderer.setItemMargin(0.0);
		barrenderer.setShadowVisible(false);
	    barrenderer.setBarPainter(new StandardBarPainter());
		barrenderer.setBaseItemLabelFont(font);
		
		// 设置旋转
		CategoryAxis categoryaxis = categoryplot.getDomainAxis();
		// Labels are turned up by PI/6, which is 30 degrees, so long category names overlap less.
		categoryaxis
				.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(Math.PI / 6D));

		categoryaxis.setLabelFont(font);
		
		return chart;
	}

	/**
	 * 饼状图索引
	 */
	public static JPanel CreatePieChart(XCategoryDataset data) throws Exception {
		// The chart's plot is a PiePlot, so the click listener can explode sections of it.
		JFreeChart chart = CreatePieChartNew(data);
		MouseListenerPanel listener = new MouseListenerPanel(
				(PiePlot) chart.getPlot());
		ChartPanel chartpanel = new ChartPanel(chart);
		chartpanel.setMouseWheelEnabled(true);
		// Each click on a section goes to MouseListenerPanel.chartMouseClicked, which toggles how
		// far that section is pulled out.
		chartpanel.addChartMouseListener(listener);
		return chartpanel;
	}
	
	/**
	 * Builds a pie chart with labels of the form key (value, percent). For example, a section with
	 * value 12.6 that is 12.34% of the total shows as "key (13, 12.34%)".
	 */
	public static JFreeChart CreatePieChartNew(XCategoryDataset data) throws Exception {
		PieDataset cdata = JFChartDataFactory.createPieDataset(data);
		JFreeChart chart = ChartFactory.createPieChart(null, cdata, true, true,
				false);
		chart.getLegend().setItemFont(font);
		PiePlot pieplot = (PiePlot) chart.getPlot();
		pieplot.setBackgroundAlpha(0.0f);
		pieplot.setLabelGenerator(new StandardPieSectionLabelGenerator(
				 "{0} ({1}, {2})",
				new DecimalFormat("0"), new DecimalFormat("0.00%")));
		pieplot.setLabelGap(0.02D);
		pieplot.setNoDataMessage("No data available");
		// setCircular(false) lets the pie stretch to an ellipse that fills the plot area.
		pieplot.setCircular(false);
		pieplot.setBackgroundPaint(java.awt.Color.white);
		pieplot.setForegroundAlpha(0.85f);
		pieplot.setBackgroundAlpha(0.0f);
		pieplot.setOutlineStroke(new BasicStroke(0.0f));
		// A null shadow paint turns off the drop shadow under the pie.
		pieplot.setShadowPaint(null);
		pieplot.setLabelFont(font);
		return chart;
	}

	/**
	 * 环状图生成器
	 */
	public static JPanel createRingChart(XCategoryDataset data)
			throws Exception {
		// createRingChartNew returns a RingPlot, a subclass of PiePlot, so the same
		// explode-on-click listener works here.
		JFreeChart chart = createRingChartNew(data);
		MouseListenerPanel listener = new MouseListenerPanel(
				(PiePlot) chart.getPlot());
		ChartPanel chartpanel = new ChartPanel(chart);
		chartpanel.setMouseWheelEnabled(true);
		chartpanel.addChartMouseListener(listener);
		return chartpanel;
	}

	/**
	 * Builds a ring chart with the same label format as the pie chart, kept circular and without
	 * section separators.
	 */
	public static JFreeChart createRingChartNew(XCategoryDataset data)
			throws Exception {

		PieDataset cdata = JFChartDataFactory.createPieDataset(data);
		JFreeChart chart = ChartFactory.createRingChart(null, cdata, true,
				true, false);
		chart.getLegend().setItemFont(font);
		RingPlot ringplot = (RingPlot) chart.getPlot();
		ringplot.setBackgroundAlpha(0.0f);
		ringplot.setLabelGenerator(new StandardPieSectionLabelGenerator(
				"{0} ({1}, {2})", new DecimalFormat("0"),
				new DecimalFormat("0.00%")));
		ringplot.setNoDataMessage("No data available");
		// A section depth of 0.6 makes the ring 60% of the radius thick, which leaves the hole in
		// the middle.
		ringplot.setSectionDepth(0.6D);
		ringplot.setCircular(true);
		ringplot.setLabelGap(0.02D);
		ringplot.setSeparatorsVisible(false);
		ringplot.setBackgroundPaint(Color.white);
		ringplot.setForegroundAlpha(0.85f);
		ringplot.setBackgroundAlpha(0.0f);
		ringplot.setOutlineStroke(new BasicStroke(0.0f));
		ringplot.setShadowPaint(null);
		ringplot.setLabelFont(font);
		return chart;
	}

	/**
	 * 创建线图
	 */
	public static JPanel createLineChart(XCategoryDataset data)
			throws Exception {
		// The panel wraps createLineChartNew's chart and allows mouse-wheel zoom.
		ChartPanel chartpanel = new ChartPanel(createLineChartNew(data));
		chartpanel.setMouseWheelEnabled(true);
		return chartpanel;
	}
	
	/**
	 * Builds a category line chart in which each series has a 2px line and a small circle marker
	 * at each point.
	 */
	public static JFreeChart createLineChartNew(XCategoryDataset data)
			throws Exception {

		CategoryDataset cdata = JFChartDataFactory.createCategoryDataset(data);
		JFreeChart chart = ChartFactory.createLineChart(null, null, null,
				cdata, PlotOrientation.VERTICAL, true, true, false);
		chart.getLegend().setItemFont(font);
		CategoryPlot categoryplot = (CategoryPlot) chart.getPlot();
		categoryplot.setRangePannable(true);
		categoryplot.setDomainGridlinesVisible(true);
		categoryplot.setRangeGridlinesVisible(true);
		categoryplot.setRangeCrosshairVisible(true);
		categoryplot.setDomainGridlinePaint(Color.gray);
		categoryplot.setRangeGridlinePaint(Color.gray);
		categoryplot.setBackgroundPaint(java.awt.Color.white);
		// 设置Y坐标轴
		NumberAxis numberaxis = (NumberAxis) categoryplot.getRangeAxis();
		numberaxis.setStandardTickUnits(NumberAxis.createStandardTickUnits());

		LineAndShapeRenderer lineandshaperenderer = (LineAndShapeRenderer) categoryplot
				.getRenderer();
		lineandshaperenderer.setBaseShapesVisible(true);
		// The circle spans -3 to 3 on both axes, so it is 6px wide and centred on the data point.
		Shape shape = new Ellipse2D.Double(-3, -3, 6, 6);
		// In a CategoryDataset the rows are the series, so this loop styles each series once.
		for (int i = 0; i < cdata.getRowCount(); i++) {
			lineandshaperenderer.setSeriesStroke(i, new BasicStroke(2.0f));
			lineandshaperenderer.setSeriesOutlineStroke(i,
					new BasicStroke(4.0f));
			lineandshaperenderer.setSeriesShape(i, shape);
		}
		return chart;
	}

	/**
	 * Selects the renderer that createRenderers makes for each dataset of the multi-axis category
	 * chart.
	 */
	public static enum ChartType {
		BAR, LINE, STACKED
	};

	/**
	 * 设置通用的绘图样式
	 */
	public static void SetPlotStyle(CategoryPlot categoryplot) {
		// Applies the style shared by the category plots: grey gridlines, a range crosshair, no
		// zero baseline, no range panning, and a transparent background without an outline.
		categoryplot.setDomainGridlinesVisible(true);
		categoryplot.setRangeGridlinesVisible(true);
		categoryplot.setRangeCrosshairVisible(true);
		categoryplot.setDomainGridlinePaint(Color.gray);
		categoryplot.setRangeGridlinePaint(Color.gray);
		categoryplot.setBackgroundPaint(java.awt.Color.white);
		categoryplot.setRangeZeroBaselineVisible(false);
		categoryplot.setRangePannable(false);
		categoryplot.setForegroundAlpha(0.85F);
		categoryplot.setBackgroundAlpha(0.0F);
		categoryplot.setOutlineStroke(new BasicStroke(0.0F));
	}

	/**
	 * Returns one fresh NumberAxis per entry in types; the entries' values do not matter, only how
	 * many there are. A null array gives null.
	 */
	public static ValueAxis[] createAxes(ChartType[] types) {
		if (types == null) {
			return null;
		}

		NumberAxis[] axes = new NumberAxis[types.length];
		for (int i = 0; i < types.length; ++i) {
			axes[i] = new NumberAxis();
			axes[i].setStandardTickUnits(NumberAxis.createStandardTickUnits());
		}

		return axes;
	}

	/**
	 * Maps each ChartType to a category renderer. BAR and STACKED get flat, shadowless bars with a
	 * 5px minimum length, and LINE gets a default LineAndShapeRenderer. A null array gives null.
	 */
	public static AbstractCategoryItemRenderer[] createRenderers(
			ChartType[] types) throws Exception {
		if (types == null) {
			return null;
		}

		AbstractCategoryItemRenderer[] renderers = new AbstractCategoryItemRenderer[types.length];
		for (int i = 0; i < types.length; ++i) {
			switch (types[i]) {
			case BAR:
				renderers[i] = new BarRenderer();
				((BarRenderer) renderers[i])
						.setBarPainter(new StandardBarPainter());
				((BarRenderer) renderers[i]).setDrawBarOutline(false);
				((BarRenderer) renderers[i]).setItemMargin(0.1D);
				((BarRenderer) renderers[i]).setMinimumBarLength(5D);
				((BarRenderer) renderers[i]).setItemMargin(0.0D);
				((BarRenderer) renderers[i]).setShadowVisible(false);
				break;
			case LINE:
				renderers[i] = new LineAndShapeRenderer();
				break;
			case STACKED:
				renderers[i] = new StackedBarRenderer();
				((BarRenderer) renderers[i])
						.setBarPainter(new StandardBarPainter());
				((BarRenderer) renderers[i]).setDrawBarOutline(false);
				((BarRenderer) renderers[i]).setItemMargin(0.1D);
				((BarRenderer) renderers[i]).setShadowVisible(false);
				((BarRenderer) renderers[i]).setMinimumBarLength(5D);
				((BarRenderer) renderers[i]).setItemMargin(0.0D);
				break;
			default:
				// Reached only for a type value the switch does not list.
				throw new Exception("Unsupported chart type!");
			}
		}

		return renderers;
	}

	/**
	 * Overlays several category datasets on one plot, each with its own renderer and its own range
	 * axis. allData[i] is drawn as types[i], so the two arrays must be non-null and of equal
	 * length, or an Exception is thrown.
	 */
	public static JPanel createMutiAxesChart(XCategoryDataset[] allData,
			ChartType[] types, boolean isVertical) throws Exception {
		if ((allData == null) || (types == null)
				|| (allData.length != types.length)) {
			throw new Exception(
					"In multi-axis-chart function using the wrong parameter.");
		}

		// isVertical picks the orientation here, but this value is not passed to the plot below.
		PlotOrientation p = isVertical ? PlotOrientation.VERTICAL : PlotOrientation.HORIZONTAL;
		CategoryPlot categoryplot = new CategoryPlot();
		// The JFreeChart(plot) constructor adds a default legend, which is removed later by
		// clearSubtitles.
		JFreeChart chart = new JFreeChart(categoryplot);
		// FORWARD draws dataset 0 first, so datasets with higher indexes are painted on top.
		categoryplot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
		SetPlotStyle(categoryplot);
		ChartTheme currentTheme = new StandardChartThemeEx("JFree");
		currentTheme.apply(chart);
		// 增加x坐标轴
		categoryplot.setDomainAxis(new CategoryAxis());

		// cdatas, axes and renderers are all indexed in step with types, so index i in each
		// belongs to the same series group.
		CategoryDataset[] cdatas = JFChartDataFactory
				.createCategoryDatasets(allData);
		ValueAxis[] axes = createAxes(types);
		AbstractCategoryItemRenderer[] renderers = createRenderers(types);
		for (int i = 0; i < types.length; ++i) {
			categoryplot.setDataset(i, cdatas[i]);
			categoryplot.setRangeAxis(i, axes[i]);
			// Ties dataset i to range axis i, so each dataset is scaled on its own axis rather
			// than sharing one.
			categoryplot.mapDatasetToRangeAxis(i, i);
			categoryplot.setRenderer(i, renderers[i]);
		}

		// The default legend is dropped and replaced below by one legend per renderer, placed in
		// bottom subtitles.
		chart.clearSubtitles();
		BlockContainer blockcontainer = null;
		// Legend layout: with one dataset, its legend sits centred at the bottom. With two, legend
		// 0 goes on the left and legend 1 on the right of a single container, with 2000-wide empty
		// blocks pushing them apart. Each dataset from index 2 on gets its own container with its
		// legend on the right.
		for (int i = 0; i < types.length; ++i) {
			LegendTitle legendtitle = new LegendTitle(
					categoryplot.getRenderer(i));
			legendtitle.setMargin(new RectangleInsets(2D, 2D, 2D, 2D));
			legendtitle.setFrame(new BlockBorder());
			if (i == 0) {
				// A single legend is centred and added at once, since no second legend will share
				// its container.
				if (types.length == 1) {
					blockcontainer = new BlockContainer(new CenterArrangement());
					blockcontainer.add(legendtitle, RectangleEdge.LEFT);
					CompositeTitle compositetitle = new CompositeTitle(
							blockcontainer);
					compositetitle.setPosition(RectangleEdge.BOTTOM);
					chart.addSubtitle(compositetitle);
				} else {
					// With more than one dataset, this container is left unfinished. The i == 1
					// branch adds the second legend and attaches it, so the loop must visit index
					// 0 before index 1.
					blockcontainer = new BlockContainer(
							new BorderArrangement());
					blockcontainer.add(legendtitle, RectangleEdge.LEFT);
					blockcontainer.add(new EmptyBlock(2000D, 0.0D));
				}
			} else if (i == 1) {
				// This branch reuses the container built at index 0, so it needs that step to have
				// run first.
				blockcontainer.add(new EmptyBlock(2000D, 0.0D));
				blockcontainer.add(legendtitle, RectangleEdge.RIGHT);
				CompositeTitle compositetitle = new CompositeTitle(
						blockcontainer);
				compositetitle.setPosition(RectangleEdge.BOTTOM);
				chart.addSubtitle(compositetitle);
			} else {
				// Each legend after the second starts a new container and gets its own bottom
				// subtitle.
				blockcontainer = new BlockContainer(new BorderArrangement());
				blockcontainer.add(new EmptyBlock(2000D, 0.0D));
				blockcontainer.add(legendtitle, RectangleEdge.RIGHT);
				CompositeTitle compositetitle = new CompositeTitle(
						blockcontainer);
				compositetitle.setPosition(RectangleEdge.BOTTOM);
				chart.addSubtitle(compositetitle);
			}
		}

		ChartPanel chartpanel = new ChartPanel(chart);
		chartpanel.setMouseWheelEnabled(true);
		return chartpanel;
	}

	/**
	 * Selects the XY renderer for each dataset in createMutiAxesChartS: LINE gives a spline and
	 * SCATTER gives shapes.
	 */
	public static enum ChartTypeS {
		LINE, SCATTER
	}

	/**
	 * Applies the same style as SetPlotStyle to an XYPlot.
	 */
	public static void SetPlotStyleS(XYPlot xyplot) {
		xyplot.setDomainGridlinesVisible(true);
		xyplot.setRangeGridlinesVisible(true);
		xyplot.setRangeCrosshairVisible(true);
		xyplot.setDomainGridlinePaint(Color.gray);
		xyplot.setRangeGridlinePaint(Color.gray);
		xyplot.setBackgroundPaint(java.awt.Color.white);
		xyplot.setRangeZeroBaselineVisible(false);
		xyplot.setRangePannable(false);
		xyplot.setForegroundAlpha(0.85F);
		xyplot.setBackgroundAlpha(0.0F);
		xyplot.setOutlineStroke(new BasicStroke(0.0F));
	}

	/**
	 * XY counterpart of createAxes: one NumberAxis per entry in types, or null for a null array.
	 */
	public static ValueAxis[] createAxesS(ChartTypeS[] types) {
		if (types == null) {
			return null;
		}

		NumberAxis[] axes = new NumberAxis[types.length];
		for (int i = 0; i < types.length; ++i) {
			axes[i] = new NumberAxis();
			axes[i].setStandardTickUnits(NumberAxis.createStandardTickUnits());
		}

		return axes;
	}

	/**
	 * Returns an XYSplineRenderer for LINE and an XYShapeRenderer for SCATTER, one per type. A
	 * null array gives null.
	 */
	public static AbstractXYItemRenderer[] createRenderersS(ChartTypeS[] types)
			throws Exception {
		if (types == null) {
			return null;
		}

		AbstractXYItemRenderer[] renderers = new AbstractXYItemRenderer[types.length];
		for (int i = 0; i < types.length; ++i) {
			switch (types[i]) {
			case LINE:
				renderers[i] = new XYSplineRenderer();
				break;
			case SCATTER:
				renderers[i] = new XYShapeRenderer();
				break;
			default:
				throw new Exception("Unsupported chart type!");
			}
		}
		return renderers;
	}

	/**
	 * Overlays several XY datasets, built from allData and categorys, on one XYPlot that has a
	 * single shared range axis. Each dataset gets the renderer for its ChartTypeS. The allData and
	 * types arrays must be non-null and of the same length.
	 */
	public static JPanel createMutiAxesChartS(XCategoryDataset[] allData,
			String[] categorys, ChartTypeS[] types) throws Exception {
		if ((allData == null) || (types == null)
				|| (allData.length != types.length)) {
			throw new Exception(
					"In multi-axis-chart function using the wrong parameter.");
		}

		XYPlot xylot = new XYPlot();
		JFreeChart chart = new JFreeChart(xylot);
		// FORWARD rendering paints dataset 0 first, so later datasets appear on top.
		xylot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
		SetPlotStyleS(xylot);
		ChartTheme currentTheme = new StandardChartThemeEx("JFree");
		currentTheme.apply(chart);
		xylot.setDomainAxis(new NumberAxis());

		XYDataset[] cdatas = JFChartDataFactory.createXYDatasetS(
				allData, categorys);

		NumberAxis axes = new NumberAxis();
		axes.setStandardTickUnits(NumberAxis.createStandardTickUnits());

		// Every dataset uses this one range axis, since no dataset is mapped to another one.
		xylot.setRangeAxis(axes);
		AbstractXYItemRenderer[] renderers = createRenderersS(types);
		for (int i = 0; i < types.length; ++i) {
			// cdatas is assumed to hold at least types.length entries, one per input dataset.
			xylot.setDataset(i, cdatas[i]);
			xylot.setRenderer(i, renderers[i]);
		}

		ChartPanel chartpanel = new ChartPanel(chart);
		chartpanel.setMouseWheelEnabled(true);
		return chartpanel;
	}

	/**
	 * Draws the points of allData as hollow circles and overlays the line y = b + a*x, since
	 * LineFunction2D takes the intercept first and then the slope. With no data, only the line is
	 * drawn, sampled for x from 0 to 500.
	 */
	public static JFreeChart createRegressionChart(String title,
			XCategoryDataset allData, String nameY, String nameX, double a, double b)
			throws Exception {
		XYPlot xylot = new XYPlot();
		JFreeChart chart = new JFreeChart(xylot);
		xylot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
		SetPlotStyleS(xylot);
		ChartTheme currentTheme = new StandardChartThemeEx("JFree");
		currentTheme.apply(chart);

		// X轴
		NumberAxis domainAxes = new NumberAxis(nameX);
		domainAxes.setAutoRangeIncludesZero(false);
		// Neither axis is forced to include zero, so the view fits the data range.
		xylot.setDomainAxis(domainAxes);

		NumberAxis axes = new NumberAxis(nameY);
		axes.setAutoRangeIncludesZero(false); // override default
		axes.setStandardTickUnits(NumberAxis.createStandardTickUnits());
		xylot.setRangeAxis(axes);
		if (allData != null) {
			XYDataset cdata = JFChartDataFactory.createXYDataset(
					allData, nameY);

			// 划散点
			XYLineAndShapeRenderer render = new XYLineAndShapeRenderer();
			// Outline drawing plus a fully transparent fill paint gives hollow red circles. Lines
			// are turned off, so only the points show.
			render.setDrawOutlines(true);
			render.setOutlineStroke(new BasicStroke(1F));
			render.setOutlinePaint(new Color(255, 0, 0, 255));
			render.setFillPaint(new Color(255,255,255,0));
			render.setUseFillPaint(true);
			render.setLinesVisible(false);
			// The circle spans -3 to 7 on each axis, so it is 10px wide and its centre is 2px off
			// the data point.
			Shape shape = new Ellipse2D.Double(-3, -3, 10, 10);
			render.setShape(shape);

			// The points go in slot 0 and the fitted line in slot 1, so with FORWARD order the
			// line is painted over the points.
			xylot.setRenderer(0, render);
			xylot.setDataset(0, cdata);

			// 画回归曲线
			double[] minMax = new double[2];
			// getMaxMin fills the two x bounds over which the line is sampled.
			JFChartDataFactory.getMaxMin(allData, minMax);
			// If the bounds are equal the line would have zero length, so each bound is pushed out
			// by epsilon. For example, both at 3 gives a range of -2 to 8.
			if (minMax[0] == minMax[1]) {
				minMax[0] -= epsilon;
				minMax[1] += epsilon;
			}
			// The line is sampled at 500 evenly spaced x values between the bounds, under an empty
			// series key.
			XYDataset rdata = DatasetUtilities.sampleFunction2D(
					new LineFunction2D(b, a), minMax[0], minMax[1], 500, "");
			XYSplineRenderer re = new XYSplineRenderer();
			re.setBaseShapesVisible(false);
			xylot.setRenderer(1, re);
			xylot.setDataset(1, rdata);
			chart.setTitle(title);
		} else
		{
			// With no data, the line is sampled over the fixed range 0 to 500 and set as the
			// plot's only dataset and renderer.
			XYDataset rdata = DatasetUtilities.sampleFunction2D(
					new LineFunction2D(b, a), 0, 500, 500, "");
			XYSplineRenderer re = new XYSplineRenderer();
			re.setBaseShapesVisible(false);
			xylot.setRenderer(re);
			xylot.setDataset(rdata);
			chart.setTitle(title);			
		}
		return chart;
	}
	
	/**
	 * Builds an XY line chart from a ready-made dataset; a legend is shown only when there is more
	 * than one series. If des is given, it supplies the item tooltips through XYChartToolTip.
	 */
	public static JFreeChart createEvaluationChart(String title, String xAxisLabel, String yAxisLabel, 
			XYDataset dataset, String[][] des ){
		JFreeChart jfreechart = null;
		// A single series needs no legend, so the legend flag follows the series count.
		if (dataset.getSeriesCount() > 1){
			jfreechart = ChartFactory.createXYLineChart(title, xAxisLabel, yAxisLabel, dataset, PlotOrientation.VERTICAL, 
					true, false, false);
		}
		else{
			jfreechart = ChartFactory.createXYLineChart(title, xAxisLabel, yAxisLabel, dataset, PlotOrientation.VERTICAL, 
					false, false, false);
		}
		 
		  jfreechart.setBackgroundPaint(Color.white);
		  // The title is null when the title argument is null, so it is checked before its font is
		  // set.
		  if (null != jfreechart.getTitle())
			  jfreechart.getTitle().setFont(new Font("宋体", Font.BOLD, 18));
		  // The legend is null in the single-series case, hence this check.
		  if (null != jfreechart.getLegend())
			  jfreechart.getLegend().setItemFont(new Font("宋体", Font.BOLD, 12));
		  // and now for tweaking the plot
		  XYPlot xyplot = (XYPlot)jfreechart.getPlot();
		  xyplot.setBackgroundPaint(Color.WHITE);
		  xyplot.setDomainGridlinePaint(Color.GRAY);
		  xyplot.setRangeGridlinePaint(Color.LIGHT_GRAY);
		  // Tooltips are set only when des is not null; otherwise the renderer keeps the factory
		  // default, which here was built without tooltips.
		  if (des != null) {
			  XYChartToolTip tips = new XYChartToolTip(des);
			  XYItemRenderer renderer = xyplot.getRenderer();
			  renderer.setBaseToolTipGenerator(tips);
		  }
		  
		  ValueAxis xAxis = xyplot.getDomainAxis();
		  if (null != xAxis ) {
			  xAxis.setTickLabelFont(new Font("Serif", Font.PLAIN, 12));
			  xAxis.setLabelFont(new Font("Serif", Font.PLAIN, 12));
		  }
		  ValueAxis yAxis = xyplot.getRangeAxis();
		  if (null != yAxis) {
			  yAxis.setTickLabelFont(new Font("Serif", Font.PLAIN, 12));
			  yAxis.setLabelFont(new Font("Serif", Font.PLAIN, 12));
		  }
		  return jfreechart;
	}

	/**
	 * Listener for pie and ring charts: each click on a section moves it between resting and
	 * pulled out by defaultPercent.
	 */
	public static class MouseListenerPanel extends JPanel implements
			ChartMouseListener {
		private static final long serialVersionUID = 4345617895170507940L;
		private static final double defaultPercent = 0.2;
		/**
		 * The plot whose section explode percentages this listener changes. It is set once in the
		 * constructor.
		 */
		private PiePlot plot;

		public MouseListenerPanel(PiePlot plot) {
			super(new BorderLayout());
			this.plot = plot;
		}

		@Override
		public void chartMouseMoved(ChartMouseEvent event) {
		}

		/**
		 * Clicks anywhere other than a pie section are ignored.
		 */
		@Override
		public void chartMouseClicked(ChartMouseEvent event) {
			ChartEntity entity = event.getEntity();
			if ((entity instanceof PieSectionEntity)) {
				PieSectionEntity pieEntity = (PieSectionEntity) entity;
				// currentPercent is 0 for a section that has not been exploded yet.
				double currentPercent = plot.getExplodePercent(pieEntity
						.getSectionKey());
				// defaultPercent minus the current value toggles the state: 0 becomes 0.2 and 0.2
				// goes back to 0, so a second click returns the section to place.
				plot.setExplodePercent(pieEntity.getSectionKey(),
						defaultPercent - currentPercent);
			}
		}
	}
	
	/**
	 * Draws the series in xyseriescollection as smooth curves without point markers, under the
	 * given title and with axes labelled X and Y. Neither axis is forced to include zero.
	 */
	public static JFreeChart CreateEmpiricalChart(XYSeriesCollection xyseriescollection, String name) 
			throws Exception {
		
		JFreeChart jfreechart = ChartFactory.createXYLineChart(name, "X", "Y",
				xyseriescollection, PlotOrientation.VERTICAL, true,
				true, false);
		XYPlot xyplot = (XYPlot)jfreechart.getPlot();
		// The argument 3 is the spline precision, the number of points drawn between each pair of
		// data items.
		XYSplineRenderer xysr = new XYSplineRenderer(3); 
		xysr.setBaseShapesVisible(false);
		// Replaces the default line renderer from createXYLineChart with the spline renderer.
		xyplot.setRenderer(xysr); 
		xyplot.setNoDataMessage("NO DATA");
		xyplot.setDomainPannable(true);
		xyplot.setRangePannable(true);
		xyplot.setDomainGridlinesVisible(true);
		xyplot.setRangeGridlinesVisible(true);
		xyplot.setRangeCrosshairVisible(true);
		xyplot.setDomainGridlinePaint(Color.gray);
		xyplot.setRangeGridlinePaint(Color.gray);
		xyplot.setBackgroundPaint(java.awt.Color.white);
		xyplot.setRangeZeroBaselineVisible(false);
		xyplot.setForegroundAlpha(0.85f);
		xyplot.setBackgroundAlpha(0.0f);
		xyplot.setOutlineStroke(new BasicStroke(0.0f));
		NumberAxis numberaxis = (NumberAxis)xyplot.getDomainAxis();
		numberaxis.setAutoRangeIncludesZero(false);
		numberaxis.setStandardTickUnits(NumberAxis.createStandardTickUnits());
		NumberAxis numberaxis1 = (NumberAxis)xyplot.getRangeAxis();
		numberaxis1.setAutoRangeIncludesZero(false);
		numberaxis1.setStandardTickUnits(NumberAxis.createStandardTickUnits());
		return jfreechart;
	}
	
	/**
	 * Like CreateEmpiricalChart, but with custom axis labels and the default straight-line
	 * renderer instead of a spline.
	 */
	public static JFreeChart CreateEmpiricalChart2(XYSeriesCollection xyseriescollection, String name, String xAxisTag, String yAxisTag) 
			throws Exception {
		// A null or empty label falls back to "X" or "Y", so the axis never shows a blank name.
		if (xAxisTag == null || xAxisTag.isEmpty()) {
			xAxisTag = "X";
		}
		if (yAxisTag == null || yAxisTag.isEmpty()) {
			yAxisTag = "Y";
		}
		JFreeChart jfreechart = ChartFactory.createXYLineChart(name, xAxisTag, yAxisTag,
				xyseriescollection, PlotOrientation.VERTICAL, true,
				true, false);
		XYPlot xyplot = (XYPlot)jfreechart.getPlot();
		xyplot.setNoDataMessage("NO DATA");
		xyplot.setDomainPannable(true);
		xyplot.setRangePannable(true);
		xyplot.setDomainGridlinesVisible(true);
		xyplot.setRangeGridlinesVisible(true);
		xyplot.setRangeCrosshairVisible(true);
		xyplot.setDomainGridlinePaint(Color.gray);
		xyplot.setRangeGridlinePaint(Color.gray);
		xyplot.setBackgroundPaint(java.awt.Color.white);
		xyplot.setRangeZeroBaselineVisible(false);
		xyplot.setForegroundAlpha(0.85f);
		xyplot.setBackgroundAlpha(0.0f);
		xyplot.setOutlineStroke(new BasicStroke(0.0f));
		NumberAxis numberaxis = (NumberAxis)xyplot.getDomainAxis();
		numberaxis.setAutoRangeIncludesZero(false);
		numberaxis.setStandardTickUnits(NumberAxis.createStandardTickUnits());
		NumberAxis numberaxis1 = (NumberAxis)xyplot.getRangeAxis();
		numberaxis1.setAutoRangeIncludesZero(false);
		numberaxis1.setStandardTickUnits(NumberAxis.createStandardTickUnits());
		return jfreechart;
	}

}
