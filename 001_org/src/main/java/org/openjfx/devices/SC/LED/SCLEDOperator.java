/*
 * Operator for one LED output block of a shift-command device. It keeps three editable light
 * curves, a set of effect parameters and a start value, and moves them between the program and the
 * device as packets built around a CommandNode. Curves can also be loaded from and saved to
 * pretty-printed JSON files through Gson. Each write reads the value back and repeats until the
 * reply matches. Each colour channel is 10 bits wide: one byte carries the top two bits of all
 * four channels and four more bytes carry the low bytes. The transfer methods dereference node, so
 * getNode must run first; populateView calls it.
 */
package org.openjfx.devices.SC.LED;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Tab;
import javafx.scene.layout.AnchorPane;

import org.openjfx.devices.SC.CommandNode;
import org.openjfx.devices.SC.SCOperator;
import org.openjfx.devices.SC.ShiftCommander;
import org.openjfx.devices.TreeObject;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.controller.LEDOperatorController;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Channel values run from 0 to 1023. On the wire a curve is addressed by its list index plus one,
 * so the numbers 1 to 3 map to the entries of curves.
 */
public class SCLEDOperator extends SCOperator {
    
    private static final Logger log = LoggerFactory.getLogger(SCLEDOperator.class);
    private final static Gson gson = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Effect parameters, filled by recvEffects and written by sendEffects. Durations travel as 16
     * bits and intensities and probability as 8 bits, so sendEffects drops any higher bits.
     */
    public IntegerProperty lightningDuration = new SimpleIntegerProperty();
    public IntegerProperty lightningIntensity = new SimpleIntegerProperty();
    public IntegerProperty lightningProbability = new SimpleIntegerProperty();
    public IntegerProperty cloudDuration = new SimpleIntegerProperty();
    public IntegerProperty cloudIntensity = new SimpleIntegerProperty();
    public IntegerProperty fireDuration = new SimpleIntegerProperty();
    public IntegerProperty fireIntensity = new SimpleIntegerProperty();

    /**
     * Set by populateView and stays null until a view has been loaded.
     */
    private AnchorPane operatorView;
    private LEDOperatorController operator;
    
    /**
     * Always holds three curves in a fixed order; a curve's position decides its device curve
     * number.
     */
    private final ObservableList<LEDCurve> curves = FXCollections.observableArrayList();    
    /**
     * Built lazily by getNode and shared by every packet method, which places its node index in
     * the first payload byte.
     */
    private CommandNode node = null;
    /**
     * The LED fields below are read and written only while holding ledLock, both by setLEDChannels
     * and by the worker task. repeatSendLED means that newer values are waiting to be sent.
     */
    private Task<Integer> ledTask = null;
    private int red;
    private int green;
    private int blue;
    private int white;
    private boolean repeatSendLED = false;
    private final Object ledLock = new Object();
    /**
     * Stays empty until recvFwVersion gets a reply.
     */
    private String fwVersion = "";
    /**
     * Edited in place; recvStartValue overwrites its fields and does not replace the object.
     */
    private LEDPoint startValue = null;
    private boolean contentLoaded = false;
    /**
     * Held so that stopProcessUpdate can cancel the timer started by startProcessUpdate.
     */
    private Timer updateTimer = null;

    public SCLEDOperator(int idx, OpType opType, int firstOut, ShiftCommander data) {
        super(idx, opType, firstOut, data);
        
        // Names are built from the "CurveText" pattern with 1-based numbers, so the curves read as
        // curve 1, 2 and 3 rather than 0 to 2.
        for(int i = 0; i < 3; i++) {
            curves.add(new LEDCurve(String.format(ResourceBundleUtil.getString("CurveText"), i + 1)));
        }
        
        // Point arguments are time, red, green, blue, white. For example, the first point sets
        // blue to 1023, the full 10-bit value, at time 0, and the last point returns to the same
        // colour at 36000.
        curves.get(0).addPoint(new LEDPoint(0, 0, 0, 1023, 0));
        curves.get(0).addPoint(new LEDPoint(7200, 800, 0, 0, 0));
        curves.get(0).addPoint(new LEDPoint(10800, 1023, 500, 0, 0));
        curves.get(0).addPoint(new LEDPoint(21600, 400, 0, 500, 1023));
        curves.get(0).addPoint(new LEDPoint(27000, 800, 0, 250, 1023));
        curves.get(0).addPoint(new LEDPoint(32400, 800, 0, 700, 500));
        curves.get(0).addPoint(new LEDPoint(36000, 800, 0, 1023, 0));

        // Curves 2 and 3 start with a single point each, so no curve is empty before it is first
        // read.
        curves.get(1).addPoint(new LEDPoint(0, 0, 0, 1023, 0));
        
        curves.get(2).addPoint(new LEDPoint(0, 0, 0, 0, 1023));

        startValue = new LEDPoint(0, 0, 0, 0, 0);
        
        // The operator is shown red, disabled and with a warning tooltip when its first output is
        // below 100 or when bus 2 configuration is 1.
        if(firstOut < 100 || (data.getBus2Config() == 1)) {
            setStyle("-fx-background-color: red;");
            setDisabled(true);
            setTooltip(ResourceBundleUtil.getString("LEDOpWrongPosText"));
        }
    }
    
    /**
     * Ensures the node exists, then loads the FXML view with the default locale's translations and
     * the stylesheet. The loaded view becomes the tab's content. If loading fails, the method
     * returns early: the children-loaded status is never set to LOADING and the controller never
     * receives this object.
     */
    @Override
    public void populateView(Tab view) {
        getNode();        
        try {
            Locale locale = Locale.getDefault();
            FXMLLoader loader = new FXMLLoader();
            loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
            loader.setLocation(MainWindow.class.getResource("LEDOperator.fxml"));
            operatorView = (AnchorPane) loader.load();
            operatorView.getStylesheets().add(MainWindow.class.getResource("scbus.css").toExternalForm());
            operator = (LEDOperatorController) loader.getController();
            view.setContent(operatorView);
            view.setClosable(true);
        } catch(IOException e) {
            e.printStackTrace();
            return;
        }
        
        // This runs only after a successful load, because operator is null until the controller
        // has been read.
        setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADING);
        operator.setObject(this);
    }
    
    public ObservableList<LEDCurve> getCurves() {
        return curves;
    }
    
    /**
     * Looks at the nodes that cover the eight outputs starting at the first output. The existing
     * node is reused only when exactly one is found and its handler is 254. In every other case,
     * including none or two nodes, all of them are removed and a new handler-254 node is created
     * at the first output. Later calls return the cached node.
     */
    public CommandNode getNode() {
        if(node == null) {
            FilteredList<CommandNode> nodes = device.getNodes(getFirstOut(), 8);
            if((nodes.size() == 1) && (nodes.get(0).getCmd().getHandlerNr() == 254)) {
                node = nodes.get(0);
            } else {
                device.removeNodes(nodes);
                node = new CommandNode(device.getCommand(254), -1, getFirstOut(), 0);
                node.updateNode(getFirstOut());
            }
        }
        
        return node;
    }  
    
    public String getFWVersion() {
        return fwVersion;
    }
    
    public LEDPoint getStartValue() {
        return startValue;
    }

    public boolean getContentLoaded() {
        return contentLoaded;
    }
    
    public void setContentLoaded(boolean loaded) {
        contentLoaded = loaded;
    }
    
    /**
     * Reads the whole file as UTF-8 and parses it into a CurveFile. It then replaces the curve's
     * name and points. Any exception, such as a missing file, bad JSON or a missing point list, is
     * logged and gives false. When the failure happens after the name or the clear, those changes
     * have already been made to the curve.
     */
    public boolean loadCurve(LEDCurve curve, File file) {
        try {
            log.info(String.format("Reading curve file (%s) ...", file.getAbsolutePath()));
            CurveFile curveFile = gson.fromJson(new String(Files.readAllBytes(Paths.get(file.getAbsolutePath())), StandardCharsets.UTF_8), CurveFile.class);
            curve.setCurveName(curveFile.getCurveName());

            curve.removeAllPoints();
            for(CurveLEDPoint point : curveFile.getListOfPoints()) {
                curve.addPoint(new LEDPoint(point.getTime(), point.getRed(), point.getGreen(), point.getBlue(), point.getWhite()));
            }
        } catch(Exception e) {
            log.warn("Unable to read file ({}). Exception is ({}).", file.getName(), e.getMessage());
            return false;
        }
        
        return true;
    }
    
    /**
     * Copies each point into a serializable list and stores it with the device version and the
     * curve name. The JSON is written as UTF-8 and an existing file is overwritten. The
     * try-with-resources block closes the writer on both success and failure, and any exception
     * gives false.
     */
    public boolean saveCurve(LEDCurve curve, File file) {
        CurveFile curveFile = new CurveFile();
        
        curveFile.setCommanderVersion(device.getVersion());
        curveFile.setCurveName(curve.getCurveName());
        
        ArrayList<CurveLEDPoint> pointList = new ArrayList<>();
        for(int i = 0; i < curve.getPointCnt(); i++) {
            LEDPoint point = curve.getPoint(i);
            pointList.add(new CurveLEDPoint(point.getTime(), point.getRed(), point.getGreen(), point.getBlue(), point.getWhite()));
        }
        curveFile.setListOfPoints(pointList);
        
        log.info("Write file ({}) ...", file.getAbsolutePath());
        try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            out.write(gson.toJson(curveFile));
        } catch(Exception e) {
            log.info("Unable to write file ({}}). Exception is ({}),", file.getName(), e.getMessage());
            return false;
        }
        
        return true;
    }
    
    /**
     * Reads curve info and then each point, moving the progress bar from min to max. Changes to
     * the curve are posted with Platform.runLater, so they run in order on the FX thread: the
     * clear runs before the additions. Returns false if any reply is missing or does not match.
     */
    public boolean recvCurve(LEDCurve curve, int min, int max) {
        byte[] buffer;
        // A curve that is not in the list gives indexOf -1, so curveNr becomes 0.
        int curveNr = curves.indexOf(curve) + 1;

        device.getStatusBar().setStatus(String.format(ResourceBundleUtil.getString("ReadCurveInfoStatus"), curveNr));
        device.getStatusBar().setProgress(min);

        buffer = recvScLedCurve(curveNr);
        // A valid reply echoes 0xf1 in byte 0 and carries the curve number in the low nibble of
        // byte 1. The high nibble holds the point count, so at most 15 points can be reported.
        if((buffer == null) || (buffer[0] != (byte) 0xf1) || ((buffer[1] & 0x0f) != curveNr)) {
            return false;
        }
        
        final int pointCnt = (buffer[1] & 0xff) >> 4;
        Platform.runLater(() -> curve.removeAllPoints());
        // Byte 3 is the name length and the name's characters start at byte 4. Because bytes are
        // signed, a length of 0x80 or more reads as negative: the loop adds nothing and the name
        // is empty. Lengths from 17 to 127 fall back to the default numbered name.
        if(buffer[3] <= 16) {
            String name = "";
            for(int i = 0; i < buffer[3]; i++) {
                name += (char) (buffer[4 + i] & 0xff);
            }
            final String curveName = name;
            Platform.runLater(() -> curve.setCurveName(curveName));
        } else {
            Platform.runLater(() -> curve.setCurveName(String.format(ResourceBundleUtil.getString("CurveText"), curveNr)));
        }
        
        // A curve with no points on the device is shown as one all-zero point, so the curve is
        // never left empty.
        if(pointCnt == 0) {
            Platform.runLater(() -> curve.addPoint(new LEDPoint(0, 0, 0, 0, 0)));
        }
        
        for(int i = 0; i < pointCnt; i++) {
            device.getStatusBar().setStatus(String.format(ResourceBundleUtil.getString("ReadPointStatus"), i, curveNr));
            // For example, with min 0, max 100 and 4 points, progress moves through 0, 25, 50 and
            // 75 before ending at max.
            device.getStatusBar().setProgress(min + (max - min) * i / pointCnt);
            
            buffer = recvScLedPoint(curveNr, i);
            // A point reply must echo 0xf0 and carry this curve number in the low nibble and this
            // point index in the high nibble. On any mismatch the partly read curve is reset to a
            // single zero point.
            if((buffer == null) || (buffer[0] != (byte) 0xf0) || ((buffer[1] & 0x0f) != curveNr) || (((buffer[1] & 0xff) >> 4) != i)) {
                Platform.runLater(() -> {
                    curve.removeAllPoints();
                    curve.addPoint(new LEDPoint(0, 0, 0, 0, 0));
                });
                device.getStatusBar().setProgress(max);
                return false;
            }
            
            // Time is big-endian in bytes 2 and 3. Byte 4 holds the top two bits of red in bits
            // 7-6, green in bits 5-4, blue in bits 3-2 and white in bits 1-0. For example, byte 4
            // = 0xC0 and byte 5 = 0xFF give red (0x300 | 0xFF) = 1023, and green gets 0 from the
            // same byte.
            final int time = ((buffer[2] & 0xff) << 8) | (buffer[3] & 0xff);
            final int red = (((buffer[4] & 0xff) << 2) & 0x300) | (buffer[5] & 0xff);
            final int green = (((buffer[4] & 0xff) << 4) & 0x300) | (buffer[6] & 0xff);
            final int blue = (((buffer[4] & 0xff) << 6) & 0x300) | (buffer[7] & 0xff);
            final int white = (((buffer[4] & 0xff) << 8) & 0x300) | (buffer[8] & 0xff);

            Platform.runLater(() -> curve.addPoint(new LEDPoint(time, red, green, blue, white)));
        }

        device.getStatusBar().setProgress(max);
        // This flag is set directly rather than through runLater, and only after every point has
        // been read.
        curve.setReadFromDevice(true);
        return true;
    }

    /**
     * Writes every point and then the curve info. Each write is followed by a read-back. A missing
     * or mismatched echo ends with false; differing values cause the same write to be sent again.
     */
    public boolean sendCurve(LEDCurve curve, int min, int max) {
        byte[] buffer;
        int curveNr = curves.indexOf(curve) + 1;
        int pointCnt = curve.getPointCnt();
        
        for(int i = 0; i < curve.getPointCnt(); i++) {
            LEDPoint point = curve.getPoint(i);
            // repeat until the device reports the point exactly as sent
            while(true) {
                device.getStatusBar().setStatus(String.format(ResourceBundleUtil.getString("WritePointStatus"), i, curveNr));
                // For example, with min 0, max 100 and 3 points, the first point's write step
                // shows 100 * 1 / 4 = 25.
                device.getStatusBar().setProgress(min + (max - min) * (i + 1) / (pointCnt + 1));
                sendScLedPoint(curveNr, i);

                device.getStatusBar().setStatus(String.format(ResourceBundleUtil.getString("CheckPointStatus"), i, curveNr));
                device.getStatusBar().setProgress(min + (max - min) * ((2 * i) + 2) / (pointCnt + 1) / 2);
                buffer = recvScLedPoint(curveNr, i);
                             
                if((buffer == null) || (buffer[0] != (byte) 0xf0) || ((buffer[1] & 0x0f) != curveNr) || (((buffer[1] & 0xff) >> 4) != i)) {
                    device.getStatusBar().setProgress(max);
                    return false;
                }
                
                final int time = ((buffer[2] & 0xff) << 8) | (buffer[3] & 0xff);
                final int red = (((buffer[4] & 0xff) << 2) & 0x300) | (buffer[5] & 0xff);
                final int green = (((buffer[4] & 0xff) << 4) & 0x300) | (buffer[6] & 0xff);
                final int blue = (((buffer[4] & 0xff) << 6) & 0x300) | (buffer[7] & 0xff);
                final int white = (((buffer[4] & 0xff) << 8) & 0x300) | (buffer[8] & 0xff);

                // Each field that differs from the device's copy is logged with the local value
                // first, and then the write is repeated.
                if(point.getTime() != time) {
                    log.info(String.format("Time: %d %d", point.getTime(), time));
                }
                if(point.getRed() != red) {
                    log.info(String.format("Red: %d %d", point.getRed(), red));
                }
                if(point.getGreen() != green) {
                    log.info(String.format("Green: %d %d", point.getGreen(), green));
                }
                if(point.getBlue() != blue) {
                    log.info(String.format("Blue: %d %d", point.getBlue(), blue));
                }
                if(point.getWhite() != white) {
                    log.info(String.format("White: %d %d", point.getWhite(), white));
                }
 
                if((point.getTime() == time) && (point.getRed() == red) && (point.getGreen() == green) && (point.getBlue() == blue) && (point.getWhite() == white)) {
                    break;
                }
            }
        }

        // The count goes out in the high nibble of one byte. The loop resends the info until the
        // device reports the same number of points as the curve holds.
        do {
            device.getStatusBar().setStatus(String.format(ResourceBundleUtil.getString("WriteCurveInfoStatus"), curveNr));
            device.getStatusBar().setProgress(min + (max - min));
            sendScLedCurve(curveNr, curve.getPointCnt(), curve.getCurveName());

            device.getStatusBar().setStatus(String.format(ResourceBundleUtil.getString("CheckCurveInfoStatus"), curveNr));
            device.getStatusBar().setProgress(min + (max - min));
            buffer = recvScLedCurve(curveNr);
        
            if((buffer == null) || (buffer[0] != (byte) 0xf1) || ((buffer[1] & 0x0f) != curveNr)) {
                device.getStatusBar().setProgress(max);
                return false;
            }

            pointCnt = (buffer[1] & 0xff) >> 4;
        } while(curve.getPointCnt() != pointCnt);

        device.getStatusBar().setProgress(max);
        return true;
    }
    
    /**
     * Sends the single byte 0xff and formats reply bytes 1 to 3. For example, bytes 1, 5 and 7
     * give "01V05.07". With no reply, the previous version string is kept and false is returned.
     */
    public boolean recvFwVersion(int min, int max) {
        byte [] sendData, recvData;
        
        device.getStatusBar().setStatus(ResourceBundleUtil.getString("ReadFwVersionStatus"));
        device.getStatusBar().setProgress(min);
        sendData = new byte[1];
        sendData[0] = (byte) 0xff;
        recvData = node.recvScSpecial(sendData);
        if(recvData != null) {
            fwVersion = String.format("%02dV%02d.%02d", recvData[1] & 0xff, recvData[2] & 0xff, recvData[3] & 0xff);
            device.getStatusBar().setProgress(max);
            return true;
        }
        device.getStatusBar().setProgress(max);

        return false;
    }
    
    /**
     * Sends 0xf2 and unpacks the reply. Durations are little-endian: bytes 1-2 for lightning, 5-6
     * for cloud and 9-10 for fire. For example, byte 1 = 0x2C and byte 2 = 0x01 give 300. Byte 8
     * is not read. The properties are set on the calling thread.
     */
    public boolean recvEffects(int min, int max) {
        byte [] sendData, recvData;
        
        device.getStatusBar().setStatus(ResourceBundleUtil.getString("ReadEffectsStatus"));
        device.getStatusBar().setProgress(min);
        sendData = new byte[1];
        sendData[0] = (byte) 0xf2;
        recvData = node.recvScSpecial(sendData);
        if(recvData != null) {
            lightningDuration.set(((recvData[2] & 0xff) << 8) | (recvData[1] & 0xff));
            lightningIntensity.set(recvData[3] & 0xff);
            lightningProbability.set(recvData[4] & 0xff);
            cloudDuration.set(((recvData[6] & 0xff) << 8) | (recvData[5] & 0xff));
            cloudIntensity.set(recvData[7] & 0xff);
            fireDuration.set(((recvData[10] & 0xff) << 8) | (recvData[9] & 0xff));
            fireIntensity.set(recvData[11] & 0xff);

            device.getStatusBar().setProgress(max);
            return true;
        }

        device.getStatusBar().setProgress(max);
        return false;
    }
   
    /**
     * Builds an 18-byte frame, led by 0x87, whose offsets match the read reply; durations put the
     * low byte at the even index. Unused bytes are zero.
     */
    public boolean sendEffects(int min, int max) {
        byte [] sendData, sendData2, recvData;
              
        device.getStatusBar().setStatus(ResourceBundleUtil.getString("WriteEffectsStatus"));
        device.getStatusBar().setProgress(min);
        sendData = new byte[18];
        sendData[0] = (byte) 0x87;
        sendData[1] = 0x00;
        sendData[3] = (byte) (lightningDuration.get() >> 8);
        sendData[2] = (byte) (lightningDuration.get() &  0xff);
        sendData[4] = (byte) (lightningIntensity.get() &  0xff);
        sendData[5] = (byte) (lightningProbability.get() &  0xff);
        sendData[7] = (byte) (cloudDuration.get() >> 8);
        sendData[6] = (byte) (cloudDuration.get() &  0xff);
        sendData[8] = (byte) (cloudIntensity.get() &  0xff);
        sendData[9] = 0x00;
        sendData[11] = (byte) (fireDuration.get() >> 8);
        sendData[10] = (byte) (fireDuration.get() &  0xff);
        sendData[12] = (byte) (fireIntensity.get() &  0xff);
        sendData[13] = 0x00;
        sendData[14] = 0x00;
        sendData[15] = 0x00;
        sendData[16] = 0x00;
        sendData[17] = 0x00;
        // A null reply to the write gives false. The loop repeats while the read-back differs from
        // the properties. If the read-back itself is null, the loop ends and true is returned.
        do {
            recvData = node.recvScSpecial(sendData);
            if(recvData == null) {
                device.getStatusBar().setProgress(max);
                return false;
            }

            device.getStatusBar().setStatus(ResourceBundleUtil.getString("CheckEffectsStatus"));
            device.getStatusBar().setProgress(min + ((max - min) / 2));
            sendData2 = new byte[2];
            sendData2[0] = (byte) 0xf2;
            sendData2[1] = 0x00;
            recvData = node.recvScSpecial(sendData2);
        } while((recvData != null) &&
                ((lightningDuration.get() != (((recvData[2] & 0xff) << 8) | (recvData[1] & 0xff))) ||
                (lightningIntensity.get() != (recvData[3] & 0xff)) ||
                (lightningProbability.get() != (recvData[4] & 0xff)) ||
                (cloudDuration.get() != (((recvData[6] & 0xff) << 8) | (recvData[5] & 0xff))) ||
                (cloudIntensity.get() != (recvData[7] & 0xff)) ||
                (fireDuration.get() != (((recvData[10] & 0xff) << 8) | (recvData[9] & 0xff))) ||
                (fireIntensity.get() != (recvData[11] & 0xff))));

        device.getStatusBar().setProgress(max);
        return true;
    }
    
    /**
     * Sends 0xf3. Time is little-endian in bytes 1-2, byte 3 holds the packed top bits and bytes
     * 4-7 hold the low bytes of red, green, blue and white. The fields are set later on the FX
     * thread, so true is returned before startValue has changed.
     */
    public boolean recvStartValue(int min, int max) {
        byte[] sendData, recvData;
              
        device.getStatusBar().setStatus(ResourceBundleUtil.getString("ReadStartValueStatus"));
        device.getStatusBar().setProgress(min);
        sendData = new byte[1];
        sendData[0] = (byte) 0xf3;
        recvData = node.recvScSpecial(sendData);
        if(recvData != null) {
            Platform.runLater(() -> {
                startValue.setTime(((recvData[2] & 0xff) << 8) | (recvData[1] & 0xff));
                startValue.setRed((((recvData[3] & 0xff) << 2) & 0x300) | (recvData[4] & 0xff));
                startValue.setGreen((((recvData[3] & 0xff) << 4) & 0x300) | (recvData[5] & 0xff));
                startValue.setBlue((((recvData[3] & 0xff) << 6) & 0x300) | (recvData[6] & 0xff));
                startValue.setWhite((((recvData[3] & 0xff) << 8) & 0x300) | (recvData[7] & 0xff));    
            });
            device.getStatusBar().setProgress(max);
            return true;
        }
        
        device.getStatusBar().setProgress(max);
        return false;
    }
    
    /**
     * Writes the start value with 0x88 and then reads it back with 0xf3, repeating until all five
     * fields match. A null reply to the write gives false; a null read-back ends the loop with
     * true.
     */
    public boolean sendStartValue(int min, int max) {
        byte[] sendData, sendData2, recvData;
              
        device.getStatusBar().setStatus(ResourceBundleUtil.getString("WriteStartValueStatus"));
        device.getStatusBar().setProgress(min);
        sendData = new byte[8];
        sendData[0] = (byte) 0x88;
        // The write layout is the read reply's: time low byte first.
        sendData[2] = (byte) (startValue.getTime() >> 8);
        sendData[1] = (byte) (startValue.getTime() &  0xff);  
        // Top two bits of each 10-bit channel, packed the same way as for curve points.
        sendData[3] = (byte) ((((startValue.getRed() & 0x300) >> 2) | ((startValue.getGreen() & 0x300) >> 4) | ((startValue.getBlue() & 0x300) >> 6) | ((startValue.getWhite() & 0x300) >> 8)) & 0xff);
        sendData[4] = (byte) (startValue.getRed() &  0xff);
        sendData[5] = (byte) (startValue.getGreen() &  0xff);
        sendData[6] = (byte) (startValue.getBlue() &  0xff);
        sendData[7] = (byte) (startValue.getWhite() &  0xff);
        do {
            recvData = node.recvScSpecial(sendData);
            if(recvData == null) {
                device.getStatusBar().setProgress(max);
                return false;
            }

            device.getStatusBar().setStatus(ResourceBundleUtil.getString("CheckStartValueStatus"));
            device.getStatusBar().setProgress(min + ((max - min) / 2));
            sendData2 = new byte[2];
            sendData2[0] = (byte) 0xf3;
            sendData2[1] = (byte) 0x00;
            recvData = node.recvScSpecial(sendData2);
        } while((recvData != null) &&
                ((startValue.getTime() != (((recvData[2] & 0xff) << 8) | (recvData[1] & 0xff))) ||
                (startValue.getRed() != ((((recvData[3] & 0xff) << 2) & 0x300) | (recvData[4] & 0xff))) ||
                (startValue.getGreen() != ((((recvData[3] & 0xff) << 4) & 0x300) | (recvData[5] & 0xff))) ||
                (startValue.getBlue() != ((((recvData[3] & 0xff) << 6) & 0x300) | (recvData[6] & 0xff))) ||
                (startValue.getWhite() != ((((recvData[3] & 0xff) << 8) & 0x300) | (recvData[7] & 0xff)))));
        
        device.getStatusBar().setProgress(max);
        return true;
    }
    
    /**
     * Requests one stored point. Byte 2 packs the point index in the high nibble and the curve
     * number in the low nibble; for example, curve 2, point 3 gives 0x32. Returns the raw reply
     * from packet 0x74, or null.
     */
    public byte[] recvScLedPoint(int curveNr, int pointNr) {
        byte [] sendData;
        sendData = new byte[3];
        sendData[0] = (byte) node.getNodeIdx();
        sendData[1] = (byte) 0xf0;
        sendData[2] = (byte) ((pointNr << 4) | curveNr);
        return device.sendPacket((byte) 0x74, sendData, 0);
    }
    
    /**
     * curveNr is 1-based here, so the point is taken from entry curveNr - 1. Unlike the start
     * value, time goes big-endian in bytes 8-9. Returns whether any reply arrived and does not
     * check its content.
     */
    public boolean sendScLedPoint(int curveNr, int pointNr) {
        byte [] sendData;               
        sendData = new byte[10];
        LEDPoint point = curves.get(curveNr - 1).getPoint(pointNr);
        sendData[0] = (byte) node.getNodeIdx();
        sendData[1] = (byte) 0x83;
        sendData[2] = (byte) ((pointNr << 4) | curveNr);
        // upper two bits of each 10-bit channel, packed into one byte
        sendData[3] = (byte) ((((point.getRed() & 0x300) >> 2) | ((point.getGreen() & 0x300) >> 4) | ((point.getBlue() & 0x300) >> 6) | ((point.getWhite() & 0x300) >> 8)) & 0xff);
        sendData[4] = (byte) (point.getRed() &  0xff);
        sendData[5] = (byte) (point.getGreen() &  0xff);
        sendData[6] = (byte) (point.getBlue() &  0xff);
        sendData[7] = (byte) (point.getWhite() &  0xff);
        // A time above 65535 loses its higher bits in these two bytes.
        sendData[8] = (byte) (point.getTime() >> 8);
        sendData[9] = (byte) (point.getTime() &  0xff);
        
        return (device.sendPacket((byte) 0x74, sendData, 0) != null);
    }
    
    /**
     * Requests curve info for the given 1-based curve number. The reply layout is checked by
     * recvCurve and sendCurve.
     */
    public byte[] recvScLedCurve(int curveNr) {
        byte [] sendData;
        sendData = new byte[3];
        sendData[0] = (byte) node.getNodeIdx();
        sendData[1] = (byte) 0xf1;
        sendData[2] = (byte) curveNr;
        return device.sendPacket((byte) 0x74, sendData, 0);
    }
    
    /**
     * Byte 2 packs the point count above the curve number. Each name character is cut to its low 8
     * bits, and the name's length goes in byte 4 ahead of those bytes. Returns whether any reply
     * arrived.
     */
    public boolean sendScLedCurve(int curveNr, int pointCnt, String name) {
        byte [] sendData;
        char [] uname = name.toCharArray();
        sendData = new byte[5 + uname.length];
        sendData[0] = (byte) node.getNodeIdx();
        sendData[1] = (byte) 0x84;
        sendData[2] = (byte) ((pointCnt << 4) | curveNr);
        sendData[3] = (byte) 0x00;
        sendData[4] = (byte) uname.length;
        for(int i = 0; i < uname.length; i++) {
            sendData[5 + i] = (byte) uname[i];
        }
        
        return (device.sendPacket((byte) 0x74, sendData, 0) != null);
    }
    
    /**
     * Stores the newest values and marks them pending under the lock. A worker is started only if
     * none is running. Calls made while a send is in progress merge: the worker then sends only
     * the latest values.
     */
    public void setLEDChannels(int red, int green, int blue, int white) {
        synchronized(ledLock) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.white = white;
        this.repeatSendLED = true;
        
        // The check here and the worker's reset of ledTask both happen under ledLock. So a call
        // either leaves its values for the running worker or starts a new one, and pending values
        // are not lost between the two.
        if(ledTask == null || ledTask.isDone()) {
            ledTask = new Task<Integer>() {                
                @Override
                protected Integer call() throws Exception {
                    while(true) {
                        int r, g, b, w;
                        synchronized(ledLock) {
                            // The worker ends only when nothing new is pending, and it clears
                            // ledTask in the same locked step.
                            if(!repeatSendLED) {
                                ledTask = null;
                                return 0;
                            }
                            repeatSendLED = false;
                            r = SCLEDOperator.this.red;
                            g = SCLEDOperator.this.green;
                            b = SCLEDOperator.this.blue;
                            w = SCLEDOperator.this.white;
                        }
                        // The packet is sent outside the lock so that callers are not blocked. A
                        // failed send marks the values pending again, and the loop retries until a
                        // send succeeds.
                        if(!sendLEDChannels(r, g, b, w)) {
                            synchronized(ledLock) {
                                repeatSendLED = true;
                            }
                        }
                    }
                }
            };
            new Thread(ledTask).start();
        }
        }
    }
    
    /**
     * Builds a 7-byte frame led by 0x81. For example, red 1023, green 512, blue 0 and white 256
     * give byte 2 = 0xC0 | 0x20 | 0x00 | 0x01 = 0xE1, followed by the low bytes 0xFF, 0x00, 0x00,
     * 0x00.
     */
    private boolean sendLEDChannels(int red, int green, int blue, int white) {
        byte [] sendData;
        sendData = new byte[7];
        sendData[0] = (byte) node.getNodeIdx();
        sendData[1] = (byte) 0x81;
        sendData[2] = (byte) ((((red & 0x300) >> 2) | ((green & 0x300) >> 4) | ((blue & 0x300) >> 6) | ((white & 0x300) >> 8)) & 0xff);
        sendData[3] = (byte) (red &  0xff);
        sendData[4] = (byte) (green &  0xff);
        sendData[5] = (byte) (blue &  0xff);
        sendData[6] = (byte) (white &  0xff);
                
        return (device.sendPacket((byte) 0x74, sendData, 0) != null);
    }
    
    @Override
    public void startProcessUpdate() {
        updateTimer = new Timer();
        updateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                device.recvSimuTime();
            }
        }, 1000, 1000);
    }
    
    @Override
    public void stopProcessUpdate() {
        if(updateTimer != null) {
            updateTimer.cancel();
        }
        updateTimer = null;
    }
}
