/*
 * Draws a Medusa Gauge as a round dial with a 270° track, a bar and needle for the current value,
 * and centred value, title and unit texts. resize() takes the smaller inner side of the gauge as
 * size and lays out all geometry from it. redraw() reads the value, colours and texts from the
 * gauge and positions the bar end, needle tip and labels. redraw() does nothing until resize() has
 * stored a positive size. Changes to the current value or title trigger redraw(), and pressing the
 * centre knob fires the gauge's button events when the gauge is interactive.
 */
package org.openjfx.programmerfx.util;

import eu.hansolo.medusa.Gauge;
import eu.hansolo.medusa.skins.GaugeSkinBase;

import javafx.scene.layout.Pane;
import javafx.scene.shape.Arc;
import javafx.scene.shape.ArcType;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

/**
 * A plain speedometer for a Medusa Gauge: a 270° track with the value as bar and needle, the
 * value, title and unit as text, and a knob in the centre that fires the gauge's button event
 * when the gauge is interactive.
 */
public class SpeedometerSkin extends GaugeSkinBase {

    /**
     * JavaFX arc angles count counterclockwise from 3 o'clock, so 225 is the lower left. A sweep
     * of -270 runs clockwise from there to -45, the lower right.
     */
    private static final double START_ANGLE = 225;
    private static final double ANGLE_RANGE = 270;

    private final Pane pane = new Pane();
    private final Circle background = new Circle();
    private final Arc track = new Arc();
    private final Arc bar = new Arc();
    private final Line needle = new Line();
    private final Circle knob = new Circle();
    private final Text valueText = new Text();
    private final Text titleText = new Text();
    private final Text unitText = new Text();
    private double size;

    public SpeedometerSkin(Gauge gauge) {
        super(gauge);
        for (Arc arc : new Arc[] {track, bar}) {
            arc.setType(ArcType.OPEN);
            arc.setFill(null);
            arc.setStrokeLineCap(StrokeLineCap.BUTT);
            arc.setStartAngle(START_ANGLE);
        }
        // The track always spans the full range. The bar gets a partial negative length in
        // redraw().
        track.setLength(-ANGLE_RANGE);
        needle.setStrokeLineCap(StrokeLineCap.ROUND);
        // Press and release are only forwarded while the gauge is interactive; otherwise clicks on
        // the knob do nothing.
        knob.setOnMousePressed(e -> {
            if (gauge.isInteractive()) {
                gauge.fireEvent(gauge.BTN_PRESSED_EVENT);
            }
        });
        knob.setOnMouseReleased(e -> {
            if (gauge.isInteractive()) {
                gauge.fireEvent(gauge.BTN_RELEASED_EVENT);
            }
        });
        pane.getChildren().addAll(background, track, bar, needle, knob, valueText, titleText, unitText);
        getChildren().add(pane);
        registerListeners();
    }

    @Override
    protected void registerListeners() {
        super.registerListeners();
        // Only the current value and the title are watched here. Both feed redraw(), which reads
        // every colour and text fresh each time.
        gauge.currentValueProperty().addListener(o -> redraw());
        gauge.titleProperty().addListener(o -> redraw());
    }

    @Override
    protected void resize() {
        double w = gauge.getWidth() - gauge.getInsets().getLeft() - gauge.getInsets().getRight();
        double h = gauge.getHeight() - gauge.getInsets().getTop() - gauge.getInsets().getBottom();
        // The dial stays square inside the gauge. For example, a 300×200 gauge with no insets
        // gives size 200 and centre 100.
        size = Math.min(w, h);
        // With no room the shapes keep their last geometry. size stays at zero or below, so
        // redraw() also returns early.
        if (size <= 0) {
            return;
        }
        // the skin base centres the pane in the gauge
        pane.setMaxSize(size, size);
        pane.setPrefSize(size, size);

        double c = size / 2;
        background.setCenterX(c);
        background.setCenterY(c);
        background.setRadius(c * 0.98);
        background.setStrokeWidth(size * 0.02);
        for (Arc arc : new Arc[] {track, bar}) {
            arc.setCenterX(c);
            arc.setCenterY(c);
            arc.setRadiusX(c * 0.8);
            arc.setRadiusY(c * 0.8);
            arc.setStrokeWidth(size * 0.06);
        }
        needle.setStartX(c);
        needle.setStartY(c);
        needle.setStrokeWidth(size * 0.025);
        knob.setCenterX(c);
        knob.setCenterY(c);
        knob.setRadius(size * 0.07);
        valueText.setFont(Font.font(size * 0.16));
        titleText.setFont(Font.font(size * 0.08));
        unitText.setFont(Font.font(size * 0.07));
    }

    @Override
    protected void redraw() {
        if (size <= 0) {
            return;
        }
        double c = size / 2;
        // Example: min 0, range 200, value 50 gives a fraction of 0.25. Values outside the range
        // are clamped to 0 or 1, pinning the needle at an end, and a zero range yields 0 instead
        // of dividing by zero.
        double fraction = gauge.getRange() == 0 ? 0 : Math.max(0, Math.min(1, (gauge.getCurrentValue() - gauge.getMinValue()) / gauge.getRange()));
        // Continuing the example, 225 − 270 × 0.25 = 157.5°. That angle is measured the same way
        // as the arc's start, so the needle tip meets the bar's end.
        double angle = Math.toRadians(START_ANGLE - ANGLE_RANGE * fraction);

        background.setFill(gauge.getBackgroundPaint());
        background.setStroke(gauge.getBorderPaint());
        track.setStroke(gauge.getBarBackgroundColor());
        bar.setStroke(gauge.getBarColor());
        bar.setLength(-ANGLE_RANGE * fraction);
        // The y term is subtracted because screen y grows downward while the angle counts
        // counterclockwise. The needle length of 0.75·c stays inside the track radius of 0.8·c.
        needle.setEndX(c + Math.cos(angle) * c * 0.75);
        needle.setEndY(c - Math.sin(angle) * c * 0.75);
        needle.setStroke(gauge.getNeedleColor());
        knob.setFill(gauge.getKnobColor());

        // The pattern is built from the gauge's decimals, so 1 gives "%.1f" and shows 42.0.
        valueText.setText(String.format("%." + gauge.getDecimals() + "f", gauge.getCurrentValue()));
        valueText.setFill(gauge.getValueColor());
        // The text is positioned after it is set, so its layout bounds already match the new
        // string when centring horizontally. Vertical positions are fixed fractions of size.
        valueText.relocate(c - valueText.getLayoutBounds().getWidth() / 2, size * 0.62);
        titleText.setText(gauge.getTitle());
        titleText.setFill(gauge.getTitleColor());
        titleText.relocate(c - titleText.getLayoutBounds().getWidth() / 2, size * 0.25);
        unitText.setText(gauge.getUnit());
        unitText.setFill(gauge.getUnitColor());
        unitText.relocate(c - unitText.getLayoutBounds().getWidth() / 2, size * 0.82);
    }
}
