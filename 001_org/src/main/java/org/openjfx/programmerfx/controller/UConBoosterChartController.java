/*
 * Shows live booster readings for one sidebar entry: a titled pane holding a row of value labels
 * and a scrolling area chart of channel currents, voltage or temperature, chosen by the
 * SidebarModel.bar type passed to setObject. Once setObject has built the layout, an
 * AnimationTimer samples the device every 50th frame. Each sample appends one point to each of
 * four series and refreshes the text labels, while the chart keeps only the newest 50 points and
 * slides its x-axis to follow them. close stops the sampling, and the temperature view also adds a
 * button that sends a calibration request after confirmation.
 */
package org.openjfx.programmerfx.controller;

import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.animation.AnimationTimer;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.chart.AreaChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.openjfx.devices.UCon.LoDi10ABooster;
import org.openjfx.devices.UCon.LoDi10ABoosterPlus;
import org.openjfx.devices.UCon.LoDiBooster;
import org.openjfx.devices.UCon.LoDiCVProgrammer;
import org.openjfx.devices.UCon.UConBooster;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.models.SidebarModel;
import org.openjfx.programmerfx.util.MessageWindow;
import org.openjfx.programmerfx.util.ResourceBundleUtil;

public class UConBoosterChartController implements Initializable {
    
    /**
     * Window width in samples: both the length each series is trimmed to and the span of the
     * x-axis.
     */
    private static final int MAX_DATA_POINTS = 50;

    @FXML
    private TitledPane titledpane;

    @FXML
    private VBox vbox;
    
    /**
     * Set by setObject and read on every sample; the timer is started only after it is assigned.
     */
    private UConBooster device;
    private Label channela = new Label();
    private Label channelb = new Label();
    private Label voltage = new Label();
    private Label temperature = new Label();
    private AreaChart<Number,Number> areachart = new AreaChart(new NumberAxis(), new NumberAxis());
    private GridPane gridpane =  new GridPane();
    private HBox abox;
    private HBox bbox;
    private JFXButton tempbutton = new JFXButton();
    
    /**
     * All four series are filled on every sample, though only those added to the chart for the
     * chosen type are drawn.
     */
    private XYChart.Series<Number, Number> channelA = new XYChart.Series<>();
    private XYChart.Series<Number, Number> channelB = new XYChart.Series<>();
    private XYChart.Series<Number, Number> channelVoltage = new XYChart.Series<>();
    private XYChart.Series<Number, Number> boosterTemperature = new XYChart.Series<>();

    private AnimationTimer animTimer;
    /**
     * Next x value, shared by all four points of one sample and advanced once per sample.
     */
    private int xSeriesData = 0;
    /**
     * Frames since the last sample; the timer samples when this reaches 50.
     */
    private int animationCounter = 0;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }    

    /**
     * Needs the FXML fields already injected; name becomes the pane title, type picks the series,
     * labels and y-axis range, and the sampling timer is started at the end.
     */
    public void setObject(UConBooster device, SidebarModel.bar type, String name) {

        this.device = device;

        titledpane.setText(name);

        vbox.getChildren().addAll(gridpane, areachart);

        // The x-axis is fixed at 0..50 with ticks every 5 and is moved by addCurrentData rather
        // than auto-ranged, so the view scrolls instead of rescaling.
        areachart.getXAxis().setAutoRanging(false);
        areachart.getXAxis().setTickLabelsVisible(false);
        areachart.getXAxis().setTickMarkVisible(false);
        areachart.getYAxis().setAutoRanging(false);
        areachart.setVerticalGridLinesVisible(false);
        areachart.setHorizontalGridLinesVisible(true);

        ((NumberAxis) areachart.getXAxis()).setTickLabelsVisible(true);
        ((NumberAxis) areachart.getXAxis()).setTickMarkVisible(true);
        ((NumberAxis) areachart.getXAxis()).setLowerBound(0);
        ((NumberAxis) areachart.getXAxis()).setMinorTickCount(5);
        ((NumberAxis) areachart.getXAxis()).setUpperBound(MAX_DATA_POINTS);
        ((NumberAxis) areachart.getXAxis()).setTickLabelGap(3);
        ((NumberAxis) areachart.getXAxis()).setTickLabelRotation(0);
        ((NumberAxis) areachart.getXAxis()).setTickUnit(5);
        ((NumberAxis) areachart.getXAxis()).setMinorTickVisible(true);
        ((NumberAxis) areachart.getXAxis()).setMinorTickLength(5);
        ((NumberAxis) areachart.getXAxis()).setForceZeroInRange(true);

        switch ( type ) {
            case CURRENT:
                // Current view: channel A is always plotted, and the y-axis is fixed at 0..3 A
                // with one tick per ampere, set at the end of this case.
                gridpane.getChildren().clear();
                channelA.setName(ResourceBundleUtil.getString("uConChannelALabel"));
                areachart.getData().add(channelA);
                this.abox = new HBox(new Label(ResourceBundleUtil.getString("uConChannelAText")), channela);
                this.abox.setMinHeight(20.0);
                this.abox.setPrefHeight(30.0);
                this.abox.setMaxHeight(30.0);
                this.abox.setSpacing(5.0);
                gridpane.add(this.abox, 0, gridpane.getRowCount());
                // Channel B is added only when the device's exact class is one of these three;
                // subclasses do not match because getClass is compared, not instanceof.
                if (device.getClass() == UConBooster.class || device.getClass() == LoDiBooster.class || device.getClass() == LoDiCVProgrammer.class) {
                    channelB.setName(ResourceBundleUtil.getString("uConChannelBLabel"));
                    areachart.getData().add(channelB);
                    this.bbox = new HBox(new Label(ResourceBundleUtil.getString("uConChannelBText")), channelb);
                    this.bbox.setMinHeight(20.0);
                    this.bbox.setPrefHeight(30.0);
                    this.bbox.setMaxHeight(30.0);
                    this.bbox.setSpacing(5.0);
                    // The row count is 1 after abox went into row 0, so this places bbox in row 2.
                    gridpane.add(this.bbox, 0, this.gridpane.getRowCount() + 1);
                }
                ((NumberAxis) areachart.getYAxis()).setTickLabelsVisible(true);
                ((NumberAxis) areachart.getYAxis()).setTickMarkVisible(true);
                ((NumberAxis) areachart.getYAxis()).setLowerBound(0);
                ((NumberAxis) areachart.getYAxis()).setMinorTickCount(5);
                ((NumberAxis) areachart.getYAxis()).setUpperBound(3);
                ((NumberAxis) areachart.getYAxis()).setTickLabelGap(3);
                ((NumberAxis) areachart.getYAxis()).setTickLabelRotation(0);
                ((NumberAxis) areachart.getYAxis()).setTickUnit(1);
                ((NumberAxis) areachart.getYAxis()).setMinorTickVisible(true);
                ((NumberAxis) areachart.getYAxis()).setMinorTickLength(5);
                ((NumberAxis) areachart.getYAxis()).setForceZeroInRange(true);
                break;
            case VOLTAGE:
                channelVoltage.setName(ResourceBundleUtil.getString("uConVoltageLabel"));
                // setAll replaces any series already in the chart; the voltage y-axis runs 0..20
                // with ticks every 5.
                areachart.getData().setAll(channelVoltage);
                gridpane.getChildren().clear();
                this.abox = new HBox(new Label(ResourceBundleUtil.getString("uConVoltageText")), voltage);
                this.abox.setMinHeight(20.0);
                this.abox.setPrefHeight(30.0);
                this.abox.setMaxHeight(30.0);
                this.abox.setSpacing(5.0);
                gridpane.add(abox, 0, gridpane.getRowCount());
                ((NumberAxis) areachart.getYAxis()).setTickLabelsVisible(true);
                ((NumberAxis) areachart.getYAxis()).setTickMarkVisible(true);
                ((NumberAxis) areachart.getYAxis()).setLowerBound(0);
                ((NumberAxis) areachart.getYAxis()).setMinorTickCount(5);
                ((NumberAxis) areachart.getYAxis()).setUpperBound(20);
                ((NumberAxis) areachart.getYAxis()).setTickLabelGap(3);
                ((NumberAxis) areachart.getYAxis()).setTickLabelRotation(0);
                ((NumberAxis) areachart.getYAxis()).setTickUnit(5);
                ((NumberAxis) areachart.getYAxis()).setMinorTickVisible(true);
                ((NumberAxis) areachart.getYAxis()).setMinorTickLength(8);
                ((NumberAxis) areachart.getYAxis()).setForceZeroInRange(true);
                break;
            case TEMPERATURE:
                boosterTemperature.setName(ResourceBundleUtil.getString("uConTemperatureLabel"));
                // The temperature y-axis runs 0..80 with ticks every 5 and no minor ticks.
                areachart.getData().setAll(boosterTemperature);
                gridpane.getChildren().clear();
                this.abox = new HBox(new Label(ResourceBundleUtil.getString("uConTemperatureText")), temperature);
                this.abox.setMinHeight(20.0);
                this.abox.setPrefHeight(30.0);
                this.abox.setMaxHeight(30.0);
                this.abox.setSpacing(5.0);
                gridpane.add(abox, 0, gridpane.getRowCount());
                ((NumberAxis) areachart.getYAxis()).setTickLabelsVisible(true);
                ((NumberAxis) areachart.getYAxis()).setTickMarkVisible(true);
                ((NumberAxis) areachart.getYAxis()).setLowerBound(0);
                ((NumberAxis) areachart.getYAxis()).setMinorTickCount(5);
                ((NumberAxis) areachart.getYAxis()).setUpperBound(80);
                ((NumberAxis) areachart.getYAxis()).setTickLabelGap(3);
                ((NumberAxis) areachart.getYAxis()).setTickLabelRotation(0);
                ((NumberAxis) areachart.getYAxis()).setTickUnit(5);
                ((NumberAxis) areachart.getYAxis()).setMinorTickVisible(false);
                ((NumberAxis) areachart.getYAxis()).setMinorTickLength(8);
                ((NumberAxis) areachart.getYAxis()).setForceZeroInRange(true);
                tempbutton.setText(ResourceBundleUtil.getString("UConBoosterTempCalibrationButtonText"));
                // Styled from button.css, looked up as a resource next to MainWindow.
                tempbutton.getStylesheets().add(MainWindow.class.getResource("button.css").toExternalForm());
                tempbutton.setMinHeight(30.0);
                tempbutton.setPrefHeight(35.0);
                tempbutton.setMaxHeight(35.0);
                tempbutton.setOnAction(event -> {
                    // The request is sent only when the confirmation dialog returns OK.
                    if (new MessageWindow().showConfirm(ResourceBundleUtil.getString("UConBoosterTempCalibrationDialogTitleText"),
                            ResourceBundleUtil.getString("UConBoosterTempCalibrationDialogHeaderText"),
                            ResourceBundleUtil.getString("UConBoosterTempCalibrationDialogText")).get() == ButtonType.OK) {
                        // Each instanceof test is made separately, and the request goes through
                        // whichever of these four device types matches.
                        if (device instanceof LoDiBooster) ((LoDiBooster) device).sendUConBoosterTempCalibrationRequest();
                        if (device instanceof LoDi10ABooster) ((LoDi10ABooster) device).sendUConBoosterTempCalibrationRequest();
                        if (device instanceof LoDi10ABoosterPlus) ((LoDi10ABoosterPlus) device).sendUConBoosterTempCalibrationRequest();
                        if (device instanceof LoDiCVProgrammer) ((LoDiCVProgrammer) device).sendUConBoosterTempCalibrationRequest();
                    }
                });
                // Ends up below the chart, since gridpane and the chart were added to vbox first.
                vbox.getChildren().add(tempbutton);
                break;
            default:
                break;
        }

        animTimer = new AnimationTimer() {
            @Override
            public void handle(long now) {
                try {
                    // handle runs once per frame on the FX thread; at 60 frames per second,
                    // sampling every 50th frame gives about 1.2 samples per second.
                    if ( ++animationCounter >= 50 ) {
                        animationCounter = 0;
                        addCurrentData();
                        updateCurrent();
                    }
                } catch (Throwable t) {
                    // Caught here so a failing read is only printed, and the next 50th frame tries
                    // again.
                    t.printStackTrace();
                }
            }
        };

        // Started last, after device and the series are in place.
        animTimer.start();

    }

    public void close() {
        
        // Guards against close being called before setObject created the timer.
        if (animTimer != null) {
            animTimer.stop();
        }
        
    }
    
    private void updateCurrent() {

        // All four labels are refreshed on each sample, but only those placed in the grid are
        // shown; %2.2f turns 1.234 into 1.23 A, and %3.0f turns 41.6 into 42 °C padded to three
        // characters.
        channela.setText(String.format("%2.2f A", device.getCurrentA()));
        channelb.setText(String.format("%2.2f A", device.getCurrentB()));
        voltage.setText(String.format("%2.2f V", device.getVoltage()));
        temperature.setText(String.format("%3.0f °C", device.getTemperature()));
        
    }
    
    private void addCurrentData() {

        // Every series gets the same x; the post-increment on the last add advances xSeriesData
        // only after all four points have used it.
        channelA.getData().add(new XYChart.Data(xSeriesData, device.getCurrentA()));
        channelB.getData().add(new XYChart.Data(xSeriesData, device.getCurrentB()));
        channelVoltage.getData().add(new XYChart.Data(xSeriesData, device.getVoltage()));
        boosterTemperature.getData().add(new XYChart.Data(xSeriesData++, device.getTemperature()));

        // remove points to keep us at no more than MAX_DATA_POINTS
        if ( channelA.getData().size() > MAX_DATA_POINTS ) {
            // Drops points from the head: after 51 samples, x values 0..50 exist, one is removed,
            // and 1..50 remain.
            channelA.getData().remove(0, channelA.getData().size() - MAX_DATA_POINTS);
        }
        
        if ( channelB.getData().size() > MAX_DATA_POINTS ) {
            channelB.getData().remove(0, channelB.getData().size() - MAX_DATA_POINTS);
        }
        
        if ( channelVoltage.getData().size() > MAX_DATA_POINTS ) {
            channelVoltage.getData().remove(0, channelVoltage.getData().size() - MAX_DATA_POINTS);
        }
        
        // After the temperature trim, the x-axis window moves. Below 50 samples it stays at 0..50;
        // from then on it spans xSeriesData-50 to xSeriesData-1. For example, after 60 samples the
        // kept points are 10..59 and the axis shows 10..59.
        if ( boosterTemperature.getData().size() > MAX_DATA_POINTS ) {
            boosterTemperature.getData().remove(0, boosterTemperature.getData().size() - MAX_DATA_POINTS);
        }

        // update
        ((NumberAxis) areachart.getXAxis()).setLowerBound(xSeriesData < MAX_DATA_POINTS ? 0 : xSeriesData - MAX_DATA_POINTS);
        ((NumberAxis) areachart.getXAxis()).setUpperBound(xSeriesData < MAX_DATA_POINTS ? MAX_DATA_POINTS : xSeriesData - 1);
        
    }
    
}
