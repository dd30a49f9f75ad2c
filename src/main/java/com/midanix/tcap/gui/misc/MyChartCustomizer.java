/*
 * Adjusts the look of JasperReports charts before they render, but only when the report chart is a
 * 3D bar chart; every other chart type is left untouched. For a 3D bar chart it restyles the bars,
 * the plot, the value labels and the category axis.
 */
package com.midanix.tcap.gui.misc;

import java.awt.Color;
import java.awt.Font;

import net.sf.jasperreports.charts.JRAbstractChartCustomizer;
import net.sf.jasperreports.charts.JRChart;
import net.sf.jasperreports.charts.type.ChartTypeEnum;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.ui.TextAnchor;

public class MyChartCustomizer extends JRAbstractChartCustomizer {
	@Override
	public void customize(final JFreeChart chart, final JRChart jasperChart) {

		// The cast below assumes a 3D bar chart's renderer is a BarRenderer, which is why it sits
		// inside this type check.
		if (jasperChart.getChartType() == ChartTypeEnum.BAR3D) {

			BarRenderer renderer = (BarRenderer)chart.getCategoryPlot().getRenderer();
			// Remove shadow.
			renderer.setShadowVisible(false);
			// Set maximum bar width
            renderer.setMaximumBarWidth(0.2);
            
    		CategoryPlot categoryPlot = chart.getCategoryPlot();
    		
    		// No data message
    		categoryPlot.setNoDataMessage("No data available");
    		categoryPlot.setNoDataMessageFont(new Font("SansSerif", Font.BOLD, 14));
    		categoryPlot.setNoDataMessagePaint(Color.WHITE);

    		// Remove plot's background paint
    		categoryPlot.setBackgroundPaint(null);

    		// Setup chart to show value at the top of the bar 
    		renderer.setDefaultItemLabelGenerator(new StandardCategoryItemLabelGenerator());
    		renderer.setDefaultItemLabelsVisible(true);
    		ItemLabelPosition itemLabelPosition = new ItemLabelPosition(ItemLabelAnchor.OUTSIDE1, TextAnchor.BASELINE_CENTER);
    		// The OUTSIDE1 anchor with BASELINE_CENTER text puts each value label centred just
    		// above its positive bar.
    		renderer.setPositiveItemLabelPositionFallback(itemLabelPosition);

    		// Show range gridlines
    		categoryPlot.setRangeGridlinesVisible(true);
    		
    		renderer.setDrawBarOutline(false);

    		// Setup domain axis margins and category label positions
    		CategoryAxis categoryAxis = categoryPlot.getDomainAxis();
    		
    		// A margin of 0.02 leaves 2% of the axis length empty before the first category and
    		// after the last.
    		categoryAxis.setLowerMargin(0.02f);
    		categoryAxis.setUpperMargin(0.02f);
    		categoryAxis.setCategoryLabelPositions(CategoryLabelPositions.STANDARD);
		}
	}
}
