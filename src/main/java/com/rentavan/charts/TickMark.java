package com.rentavan.charts;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;

/**
 * <p>
 * Holds the characteristics for a single tick mark on an {@link Axis}.
 * </p>
 * <p>
 * The {@link TickMark#getValue() value} is read-only; whether the label and
 * line are shown and the {@link TickMark#setLabelText(String) label text}
 * can be changed using the associated setters.
 * </p>
 */
public final class TickMark {

    /**
     * The parts of a tick that persist when it is clipped.
     */
    public enum ClippingMode {
        NEITHER_PERSIST,
        TICKS_AND_LABELS_PERSIST,
        TICKS_PERSIST
    }

    /**
     * The label orientations allowed along an {@link Axis}.
     */
    public enum Orientation {

        HORIZONTAL(0),

        VERTICAL(1),

        DIAGONAL(2);

        /**
         * The XML value of this {@link Orientation}.
         *
         * @hide
         */
        private final int xmlValue;

        private Orientation(final int xmlValue) {
            this.xmlValue = xmlValue;
        }

        /**
         * Returns this {@link Orientation orientation's} integer Xml value.
         *
         * @hide
         */
        public int getXmlValue() {
            return xmlValue;
        }
    }

    private final Axis<?, ?> axis;

    boolean labelShown;
    boolean lineShown;
    String labelText;

    double value;

    boolean major = false;

    boolean highlighted = false;

    /**
     * The sentinel forces the first prepareLabel to format a label. invalidateLabelCache restores
     * it to force a reformat.
     */
    private double lastLabelValue = Double.NEGATIVE_INFINITY;

    private int lineColor;
    private final Paint linePaint = new Paint();

    private int tickColor;
    private final Paint tickPaint = new Paint();

	private int bandColor;
	private int highlightBandColor;
 	private final Paint bandPaint = new Paint();

   private float labelTextSize;

    private int labelColor;
    private int labelShadowColor;
    private Typeface labelTypeface;
    private final Point labelCenter = new Point();
    private final TextPaint labelPaint;

    final Rect labelBounds = new Rect();
	private final Rect bandBounds = new Rect();

    private final Path tickPath = new Path();

    private final ChartUtils textMeasurer = new ChartUtils();

    TickMark(final Axis<?, ?> axis) {
        this.axis = axis;
        this.labelPaint = new TextPaint();
        this.labelPaint.setTextAlign(Paint.Align.CENTER);
        this.labelPaint.setAntiAlias(true);
    }

    private final PointF tickStart = new PointF();
    private final PointF tickEnd = new PointF();

    void drawTick(final Canvas canvas, final TickBandPositioner positioner,
            final int axisThickness, final Axis.TickRenderStyle tickStyle) {
        // Adding 0.5 before the int cast rounds non-negative pixels to the nearest value: 12.6
        // becomes 13. Negative values truncate toward zero: -2.7 becomes -2.
        final int axisCoord = (int) (axis.valueToPixel(value,
                tickStyle.pixelStart, tickStyle.pixelEnd) + 0.5);

        // check bounds, and then prepare the line and label
        final boolean inBounds = value >= axis.displayRange.minimum && value <= axis.displayRange.maximum;
        prepareLine(canvas, tickStyle, axisCoord, inBounds);
        if (inBounds) {
			prepareLabel(canvas, tickStyle, axisCoord);
		}

        // on category axes, no band is drawn at either end of the data range
        // and no tick past its end.
        final boolean onOrdinalAxisEnd = axis instanceof CategoryAxis &&
                ((value <= axis.dataRange.minimum) ||
                        value > axis.dataRange.maximum);

        // Must match the condition at draw time, or a stale tick path from an earlier draw would
        // be stroked.
        if (inBounds && major
                && (!(axis instanceof CategoryAxis) || !(value > axis.dataRange.maximum))) {
        	prepareTickPath(canvas, tickStyle, axisCoord);
        }

        // prepare the band
        if (major && tickStyle.bandsShown
                && (!(axis instanceof CategoryAxis) || !onOrdinalAxisEnd)) {

            // calculate the band size using the neighbouring ticks
        	positioner.findBandEnds(axisThickness, tickStart, this, tickEnd, tickStyle);
            // if they are valid, prepare the band
            final boolean bandHorizontal = axis.isHorizontal() && tickEnd.x > tickStart.x;
            // On a vertical axis a valid band ends above where it starts, meaning its end has a
            // smaller y.
            final boolean bandVertical = !axis.isHorizontal() && tickEnd.y < tickStart.y;

            if (bandHorizontal || bandVertical) {
            	prepareBand(canvas, tickStyle);
            }
        }

        // draw them all
        axis.tickMarkDrawer.prepareTickMark(this, axis);
        // Called after every prepare step, so the drawer sees this tick's final layout and label
        // text.
        drawDecorations(canvas, inBounds, tickStyle);

    }

    private void prepareLine(final Canvas canvas, final Axis.TickRenderStyle tickStyle,
            final int axisCoord, final boolean inBounds) {
        axis.tickLayout.layoutLine(labelBounds, tickStyle, axisCoord, major);

        // The line colour is refreshed only for in-bounds ticks, which are the only ones that draw
        // a line.
        if (inBounds && lineColor != tickStyle.lineColor) {
            lineColor = tickStyle.lineColor;
            linePaint.setColor(lineColor);
        }
    }

    private void prepareLabel(final Canvas canvas, final Axis.TickRenderStyle tickStyle,
                             final int axisCoord) {
        axis.tickLayout.layoutLabel(labelCenter, tickStyle, axisCoord);

        // Paint setters run only when the style value differs from the cached one.
        if (labelColor != tickStyle.labelColor) {
            labelPaint.setColor(tickStyle.labelColor);
            labelColor = tickStyle.labelColor;
        }

        if (labelShadowColor != tickStyle.labelShadowColor) {
            labelPaint.setShadowLayer(1.0f, 1.0f, 1.0f, tickStyle.labelShadowColor);
            labelShadowColor = tickStyle.labelShadowColor;
        }

        if (labelTypeface != tickStyle.labelTypeface) {
            labelPaint.setTypeface(tickStyle.labelTypeface);
            labelTypeface = tickStyle.labelTypeface;
        }

        if (labelTextSize != tickStyle.labelTextSize) {
            labelPaint.setTextSize(tickStyle.labelTextSize);
            labelTextSize = tickStyle.labelTextSize;
        }

        // Formatting happens only when the value changes. Text set through setLabelText is kept
        // until the value changes or the cache is invalidated.
        if (value != lastLabelValue) {
            labelText = axis.formatLabel(value);
            // A blank label becomes a single space. Any other label is trimmed.
            labelText = Axis.isBlankLabel(labelText) ? " " : labelText.trim();
            lastLabelValue = value;
        }
    }

    private void prepareTickPath(final Canvas canvas, final Axis.TickRenderStyle tickStyle,
                                 final int axisCoord) {
        // Style widths are in density-independent units and are converted to pixels on every call.
        tickPaint.setStrokeWidth(
        		DensityUtils.toPixels(axis.density, tickStyle.tickWidth));
        // we will also need its path
        axis.tickLayout.layoutTickPath(tickPath, tickStyle,
                axisCoord, tickPaint);
        tickPaint.setStyle(Paint.Style.STROKE);

        if (tickColor != tickStyle.tickColor) {
            tickColor = tickStyle.tickColor;
            tickPaint.setColor(tickColor);
        }

        tickPaint.setPathEffect(tickStyle.dashEnabled ? tickStyle.dashEffect : null);
    }
    
	private void prepareBand(final Canvas canvas, final Axis.TickRenderStyle tickStyle) {
		// set the colours if they have changed
		if (bandColor != tickStyle.bandColor) {
			bandColor = tickStyle.bandColor;
		}

		if (highlightBandColor != tickStyle.highlightBandColor) {
			highlightBandColor = tickStyle.highlightBandColor;
		}

		// A highlighted tick draws its band in the highlight colour instead of the normal band
		// colour.
		if (highlighted) {
			bandPaint.setColor(highlightBandColor);
		} else {
			bandPaint.setColor(bandColor);
		}

		axis.tickLayout.layoutBand(bandBounds, tickStyle, tickStart, tickEnd);
	}

    void invalidateLabelCache() {
        lastLabelValue = Double.NEGATIVE_INFINITY;
    }

    /**
	* <p>
	* Draws this {@link TickMark}'s various decorations onto the given
	* {@link Canvas canvas}: its line, label, tick path and band.
	* </p>
    * @param canvas the {@link Canvas} onto which tick mark decorations are drawn.
    * @param inBounds true if tick is in bounds, false otherwise.
    * @param tickStyle {@link Axis.TickRenderStyle} defining appearance of tick marks.
	*/
    private void drawDecorations(final Canvas canvas, final boolean inBounds,
            final Axis.TickRenderStyle tickStyle) {
        // Measured from the axis sample label, using the override if one is set, rather than this
        // tick's own text. Every tick therefore gets the same measured rectangle.
        final Rect labelRect =
                textMeasurer.measureTextBounds(labelCenter.x, labelCenter.y,
                          axis.sampleLabelOverride != null ? axis.sampleLabelOverride : axis.sampleLabel,
                          axis.getStyle().getTickStyle().getLabelTextSize(),
                          axis.getStyle().getTickStyle().getLabelTypeface(), axis.tickMarkDrawer);

        // If the tick mark drawer returns true, it has drawn the line and label itself and the
        // defaults are skipped.
        if (inBounds
                && !axis.tickMarkDrawer.drawTickMark(canvas, this, labelRect, labelBounds, axis)) {

            // draw the line and label
            if (lineShown) {
                canvas.drawRect(labelBounds, linePaint);
            }

            if (labelShown) {
                // Labels rotate about their centre: -45 degrees when diagonal, -90 when vertical.
                // Each save is paired with the restore below.
                if (tickStyle.labelOrientation != Orientation.HORIZONTAL) {
                    canvas.save();
                    canvas.rotate(tickStyle.labelOrientation == Orientation.DIAGONAL ? -45
                            : -90,
                            labelCenter.x, labelCenter.y);
                }

                ChartUtils.drawText(canvas, labelText, labelCenter.x,
                        labelCenter.y, labelPaint);

                if (tickStyle.labelOrientation != Orientation.HORIZONTAL) {
                    canvas.restore();
                }
            }
        }

        // the tick path and band are drawn whether or not the tick mark drawer
        // handled the line and label; the band does not depend on the bounds.
        final boolean onOrdinalAxisEnd = axis instanceof CategoryAxis &&
                ((value <= axis.dataRange.minimum)
                || value > axis.dataRange.maximum);

        // tickMarksShown is checked only here, so a tick path may be prepared but not drawn.
        if (inBounds && major && tickStyle.tickMarksShown
                && (!(axis instanceof CategoryAxis) || !(value > axis.dataRange.maximum))) {
            canvas.drawPath(tickPath, tickPaint);
        }

        // Bands do not depend on inBounds, so a band can be drawn for a tick beyond the display
        // maximum.
        if (major
                && tickStyle.bandsShown
                && (!(axis instanceof CategoryAxis) || !onOrdinalAxisEnd)) {
            // if the neighbouring ticks gave a valid band, draw it
            final boolean bandHorizontal = axis.isHorizontal()
                    && tickEnd.x > tickStart.x;
            final boolean bandVertical = !axis.isHorizontal()
                    && tickEnd.y < tickStart.y;

            if (bandHorizontal || bandVertical) {
				canvas.drawRect(bandBounds, bandPaint);
            }
        }
    }
    /**
     * Returns a boolean indicating whether or not this {@link TickMark} is a major tick mark.
     * @return A boolean indicating whether or not this {@link TickMark} is a major tick mark.
     */
    public boolean isMajor() {
        return major;
    }

    /**
     * Returns the value this tick has been assigned to on its {@link Axis}, in the
     * user data coordinates of the {@link Axis}.
     *
     * @return The value this tick has been assigned to.
     */
    public Object getValue() {
        // The value is stored in internal axis units and converted on every call.
        return axis.transformInternalValueToUser(value);
    }

    /**
     * Returns whether or not this tick's label will be shown.
     * @return True if this {@link TickMark}'s label will be shown, false otherwise.
     */
    public boolean isLabelShown() {
        return labelShown;
    }

    /**
     * Sets whether or not this tick's label will be shown.
     *
     * @param labelShown A boolean to control whether a tick's label is shown.
     */
    public void setLabelShown(final boolean labelShown) {
        this.labelShown = labelShown;
    }

    /**
     * Returns whether or not this tick's line will be shown.
     * @return A boolean indicating whether or not this tick's line will be shown.
     */
    public boolean isLineShown() {
        return lineShown;
    }

    /**
     * Sets whether or not this tick's line will be shown.
     *
     * @param lineShown A boolean to control whether a tick's line is shown.
     */
    public void setLineShown(final boolean lineShown) {
        this.lineShown = lineShown;
    }

    /**
     * Returns the label text that will be shown for this tick.
     *
     * @return A String containing this {@link TickMark}'s label text.
     */
    public String getLabelText() {
        return labelText;
    }

    /**
     * Sets the label text that will be shown for this {@link TickMark}.
     *
     * @param labelText A String defining this {@link TickMark}'s label text.
     */
    public void setLabelText(final String labelText) {
        // The text is overwritten on the next draw once the tick's value changes.
        this.labelText = labelText;
    }

    /**
     * Returns the coordinates of the centre of the label associated with this
     * {@link TickMark}.
     * @return A Point representing the coordinates of the centre of the tick mark's
     * label.
     */
    public Point getLabelCenter() {
        // Returns the live point that layout updates on every draw, not a copy.
        return labelCenter;
    }

    /**
     * Returns the {@link TextPaint} used to draw this tick's label.
     *
     * @return The {@link TextPaint} used to draw tick text.
     */
    public TextPaint getLabelPaint() {
        return this.labelPaint;
    }

    /**
     * Returns the {@link Paint} used to draw this tick's line.
     *
     * @return the {@link Paint} used to render this tick's line.
     */
    public Paint getLinePaint() {
        return linePaint;
    }
}
