/*
 * Shows the request and response data flow of the selected model nodes as a JFreeChart bar chart
 * of throughput over time, inside a chart panel that picks tooltips by proximity. view() gathers
 * the nodes' transactions, merges and sorts their request and response flow samples, and passes
 * them to createChart, which turns each sample into a time-period bar placed relative to the
 * earliest transaction start. The axes of the last chart are kept in fields. A repeated view()
 * with the same nodes, while the user has zoomed or panned off auto range, leaves the chart
 * untouched.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.lib.SessionFlags;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.TimestampedValue;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollection;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.block.LineBorder;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.time.SimpleTimePeriod;
import org.jfree.data.time.TimePeriodValue;
import org.jfree.data.time.TimePeriodValues;
import org.jfree.data.time.TimePeriodValuesCollection;
import org.jfree.ui.RectangleInsets;

public class FlowChartPanel extends JPanel {

  /**
   * One chart component is reused for every selection; view() only swaps the chart it shows.
   */
  private final ChartPanel thePanel;
  /**
   * Axes of the chart currently shown, null until the first rebuild; isSameSelection reads their
   * auto-range state.
   */
  private ValueAxis domain, range;

  /**
   * Node array from the last rebuild, compared by element identity rather than equals.
   */
  private ModelNode[] currentNodes = null;

  public FlowChartPanel() {
    setLayout(new BorderLayout());
    // Arguments give a preferred size of 160x90, a minimum draw size of 160x90 and a maximum of
    // 1920x1080, buffering on, properties off, save on, print off, zoom on and tooltips on, so
    // getToolTipText below is consulted.
    thePanel = new ChartPanel(null, 160, 90, 160, 90, 1920, 1080, true, false, true, false, true, true) {

      // Pixel distance within which a nearby entity's tooltip is shown when the cursor is over
      // none.
      private static final double HIT_RADIUS = 10;

      public String getToolTipText(MouseEvent event) {
        // Find the closest tooltip entity to the mouse cursor.
        ChartRenderingInfo info = getChartRenderingInfo();
        if (info != null) {
          EntityCollection entities = info.getEntityCollection();
          if (entities != null) {
            String tt = null;
            double minDistance = Double.MAX_VALUE;
            Insets insets = this.getInsets();
            // Converts the mouse position into chart coordinates by removing the panel insets and
            // undoing the panel's scale factors, because entity areas are recorded in unscaled
            // chart space.
            int ex = (int)((event.getX() - insets.left) / this.getScaleX());
            int ey = (int)((event.getY() - insets.top) / this.getScaleY());
            // an entity containing the point wins; otherwise take the nearest one within HIT_RADIUS
            Iterator iterator = entities.iterator();
            while (iterator.hasNext()) {
              ChartEntity defaultMarker = (ChartEntity)iterator.next();
              String thisTT;
              // Entities without tooltip text are skipped.
              if ((thisTT = defaultMarker.getToolTipText()) != null) {
                if (defaultMarker.getArea().contains(ex, ey))
                  return thisTT;
                else {
                  // Only entities closer than HIT_RADIUS compete, and the nearest of them wins.
                  double d = distanceToEntity(ex, ey, defaultMarker);
                  if (d < HIT_RADIUS) {
                    if (d < minDistance) {
                      minDistance = d;
                      tt = thisTT;
                    }
                  }
                }
              }
            }
            // Null when no entity lies within HIT_RADIUS, which shows no tooltip.
            return tt;
          }
        }
        return null;
      }

      // Returns the Euclidean distance from the point to the entity's bounding rectangle, zero
      // inside it; e.g. a point at (5, 30) and bounds spanning x 10..20, y 0..20 gives ax 5, ay 10
      // and a distance of about 11.2, outside HIT_RADIUS.
      private static double distanceToEntity(int ex, int ey, ChartEntity ietm) {
        Rectangle bounds = ietm.getArea().getBounds();
        int ax, ay;
        if (ex < bounds.x)
          ax = bounds.x - ex;
        else if (ex > (bounds.x + bounds.width))
          ax = ex - (bounds.x + bounds.width);
        else
          ax = 0;
        if (ey < bounds.y)
          ay = bounds.y - ey;
        else if (ey > (bounds.y + bounds.height))
          ay = ey - (bounds.y + bounds.height);
        else
          ay = 0;
        return Math.sqrt(ax * ax + ay * ay);
      }

    };
    add(thePanel, BorderLayout.CENTER);
  }

  /**
   * True only when both axes exist, at least one of them is off auto range, and the new array
   * holds the same node instances in the same order; any other case forces a rebuild.
   */
  private boolean isSameSelection(ModelNode[] thisTime) {
    if (domain == null || range == null || (domain.isAutoRange() && range.isAutoRange()))
      return false;
    if (currentNodes == null || thisTime == null)
      return false;
    if (currentNodes.length != thisTime.length)
      return false;
    for (int i = 0, l = thisTime.length; i < l; i++) {
      if (currentNodes[i] != thisTime[i])
        return false;
    }
    return true;
  }

  public void view(ModelNode[] nodes) {
    if (isSameSelection(nodes))
      return; // keep the user's zoom while the selection is unchanged
    currentNodes = nodes;

    List<Transaction> transactions = new ArrayList<>();
    // The loop below reads transactions as filled through this collection by addNodes.
    TransactionCollection collection = new TransactionCollection(transactions);
    collection.addNodes(nodes);

    ArrayList<TimestampedValue> request = new ArrayList<>();
    ArrayList<TimestampedValue> response = new ArrayList<>();

    // Earliest transaction start, which becomes zero on the time axis; with no transactions it
    // stays Long.MAX_VALUE, but then both sample lists are empty and no bar uses it.
    long minStartTime = Long.MAX_VALUE;
    long maxEndTime = 0;
    boolean hasOngoing = false;
    for (Transaction transaction : transactions) {
      // A transaction without an end time is still in progress and sets hasOngoing instead of
      // updating maxEndTime.
      if (transaction.getEndTime() == null)
        hasOngoing = true;
      else if (transaction.getEndTime().getTime() > maxEndTime)
        maxEndTime = transaction.getEndTime().getTime();
      if (transaction.getStartTime().getTime() < minStartTime)
        minStartTime = transaction.getStartTime().getTime();

      // Samples of every transaction are merged into one list per direction.
      request.addAll(transaction.getRequestFlow().getData());
      response.addAll(transaction.getResponseFlow().getData());
    }

    if (hasOngoing)
      maxEndTime = System.currentTimeMillis();

    request.trimToSize();
    // Sorting uses TimestampedValue's natural ordering, so bars from interleaved transactions are
    // added to each series in that order.
    Collections.sort(request);

    response.trimToSize();
    Collections.sort(response);

    JFreeChart theChart = createChart(minStartTime, request, response);
    // Keep the new chart's axes so the next view() can tell whether the user has left auto range.
    range = ((XYPlot)theChart.getPlot()).getRangeAxis();
    domain = ((XYPlot)theChart.getPlot()).getDomainAxis();
    thePanel.setChart(theChart);
  }

  /**
   * Builds a two-series bar chart with milliseconds since minStartTime on the x axis and bytes per
   * second on the y axis.
   */
  private static JFreeChart createChart(long minStartTime, List<TimestampedValue> request, List<TimestampedValue> response) {
    TimePeriodValues reqts = new TimePeriodValues("Request");
    TimePeriodValues respts = new TimePeriodValues("Response");
    for (TimestampedValue v : request) {
      // Bytes per second over the span from timestamp to startOffset; the 1 added to the span
      // avoids division by zero. E.g. 5000 bytes with timestamp 100 and startOffset 599 gives 5000
      // * 1000 / 500 = 10000.
      double y = (double)(v.length * 1000L) / (double)(1 + v.startOffset - v.timestamp);
      // Both ends are shifted by minStartTime, so 0 on the axis is the earliest transaction start.
      SimpleTimePeriod time = new SimpleTimePeriod(v.timestamp - minStartTime, v.startOffset - minStartTime);
      TimePeriodValue yt = new TimePeriodValue(time, y);
      reqts.add(yt);
    }
    for (TimestampedValue v : response) {
      // Same conversion as for request samples.
      double y = (double)(v.length * 1000L) / (double)(1 + v.startOffset - v.timestamp);
      SimpleTimePeriod time = new SimpleTimePeriod(v.timestamp - minStartTime, v.startOffset - minStartTime);
      TimePeriodValue yt = new TimePeriodValue(time, y);
      respts.add(yt);
    }
    TimePeriodValuesCollection dataset = new TimePeriodValuesCollection();
    dataset.addSeries(reqts);
    dataset.addSeries(respts);

    Font smallFont = UIUtils.getFontFor("Table");
    // Tick and legend text use the table font scaled to 85%.
    smallFont = smallFont.deriveFont(smallFont.getSize2D() * 0.85f);

    // One flags object is shared by both axis formats and the tooltip generator, so durations and
    // amounts are formatted alike in all three.
    final SessionFlags flags = new SessionFlags();
    flags.markStarted(true);
    flags.clearStopped(false);

    final NumberAxis domainAxis = new NumberAxis();
    domainAxis.setTickLabelFont(smallFont);
    domainAxis.setAutoRangeIncludesZero(true);
    domainAxis.setNumberFormatOverride(new NumberFormat() {
    public final StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) { return toAppendTo.append(flags.formatDuration((long)number)); }
    public final StringBuffer format(long   number, StringBuffer toAppendTo, FieldPosition pos) { return toAppendTo.append(flags.formatDuration(number)); }
    // The formats only render labels; parsing throws.
    public final Number parse(String source, ParsePosition parsePosition) { throw new UnsupportedOperationException(); }
    });

    final NumberAxis rangeAxis = new NumberAxis();
    rangeAxis.setTickLabelFont(smallFont);
    rangeAxis.setAutoRangeIncludesZero(true);
    NumberFormat nf = new NumberFormat() {
    public final StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
      // The magnitude is formatted and the sign added back afterwards.
      String s = flags.formatAmount(Math.abs((float)number));
      // Drops ".00" after a three-digit value or after 32, 64 or 96 when a space follows, so
      // "128.00 " becomes "128 ".
      s = s.replaceFirst("(([0-9][0-9][0-9])|(32)|(64)|(96))\\.00[ ]", "$1 ");
      if (number < 0)
        s = "-" + s;
      return toAppendTo.append(s);
    }
    public final StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
      return format((double)number, toAppendTo, pos);
    }
    public final Number parse(String source, ParsePosition parsePosition) { throw new UnsupportedOperationException(); }
    };
    rangeAxis.setNumberFormatOverride(nf);
    // Tick units come from DoublingTickUnitSource with the same format, so tick choice and labels
    // agree.
    rangeAxis.setStandardTickUnits(new DoublingTickUnitSource(nf));

    XYBarRenderer renderer = new XYBarRenderer();
    renderer.setBarPainter(new StandardXYBarPainter());
    // Series 0 is Request and series 1 is Response, in the order they were added to the dataset;
    // alpha 175 keeps overlapping bars visible.
    renderer.setSeriesPaint(0, new Color(61, 50, 216, 175));
    renderer.setSeriesPaint(1, new Color(215, 58, 50, 175));
    renderer.setShadowVisible(false);
    renderer.setBaseToolTipGenerator(new TimelineTooltipGenerator(flags, nf));
    final XYPlot plot = new XYPlot(dataset, domainAxis, rangeAxis, renderer);
    plot.setDomainPannable(true);
    plot.setRangePannable(true);
    plot.setDomainZeroBaselineVisible(false);
    plot.setRangeZeroBaselineVisible(true);

    LegendTitle legend = new LegendTitle(plot);
    legend.setMargin(new RectangleInsets(1.0, 1.0, 1.0, 1.0));
    legend.setFrame(new LineBorder());
    legend.setBackgroundPaint(Color.white);
    legend.setItemFont(smallFont);
    // The chart is built without its own legend (last argument false), and the customised legend
    // is added in an instance initialiser.
    return new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, plot, false) {
      {
        addLegend(legend);
      }
    };
  }

}
