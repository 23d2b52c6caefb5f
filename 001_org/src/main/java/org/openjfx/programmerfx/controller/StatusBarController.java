/*
 * Drives the main window's status bar. It shows a status line that falls back to the localized
 * ready text three seconds after each message, a progress bar shown only while progress is not
 * 100, and a pair of data-traffic icons toggled by a background watcher. It also shows a red
 * update notice and a row of mode and connectivity labels rebuilt from a RootLayoutController.
 * Timing runs in javafx.concurrent.Task objects on plain threads, and their success handlers
 * update the labels on the JavaFX application thread.
 */
package org.openjfx.programmerfx.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;

import org.openjfx.programmerfx.util.ImageUtils;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatusBarController implements Initializable {

    private final static Logger log = LoggerFactory.getLogger(StatusBarController.class);

    /**
     * Holds the pending three-second reset started by setStatus, so a newer message can cancel it.
     */
    protected Task statusTask = null;
    protected Task updateTask = null;
    protected Task settingsTask = null;
    /**
     * Watcher started by setComm; it is null whenever no watcher is running, which is how setComm
     * decides whether to start one.
     */
    protected Task commTask = null;

    @FXML
    private Label statustext;

    @FXML
    private Label updatetext;

    @FXML
    private ProgressBar progressbar;

    @FXML
    private ImageView dataindicatoract;

    @FXML
    private ImageView dataindicatorinact;

    @FXML
    private HBox hbox;

    /**
     * Set on each setComm call and cleared by the watcher every 500 ms; if it is still true after
     * a sleep, traffic arrived during that sleep.
     */
    private boolean commActive = false;

    public void initialize(URL url, ResourceBundle rb) {

        // Height of an empty Text in the default font, rounded to whole pixels, so both indicator
        // icons match one line of text.
        double rem = Math.rint(new Text("").getLayoutBounds().getHeight());

        dataindicatoract.setFitWidth(rem);
        dataindicatoract.setFitHeight(rem);
        dataindicatorinact.setFitWidth(rem);
        dataindicatorinact.setFitHeight(rem);

        // Hidden until setProgress reports a value other than 100.
        progressbar.setVisible(false);

        log.info(String.format("Height (%.2f)", rem));

    }

    /**
     * Set main window status line.
     * After 3 seconds back to ready.
     *
     * @param statusText
     */
    public void setStatus(String statusText) {

        // Cancelling interrupts the sleeping earlier task, which then ends as cancelled rather
        // than succeeded, so its reset never overwrites the newer message.
        if (statusTask != null) {
            statusTask.cancel();
        }

        // Posted through runLater so the label is changed on the FX thread whichever thread calls
        // setStatus.
        Platform.runLater(() -> {
            statustext.setText(statusText);
        });

        statusTask = new Task() {
            @Override
            protected Integer call() throws Exception {
                Thread.sleep(3000);
                return 0;
            }
        };

        // Task event handlers run on the FX thread, so the label can be set directly here.
        statusTask.setOnSucceeded((tc_event) -> {
            statustext.setText(ResourceBundleUtil.getString("ReadyStatus"));
        });
        new Thread(statusTask).start();

    }

    public void setProgress(int progress) {

        Platform.runLater(() -> {
            // Progress is a percentage: 45 becomes 0.45.
            progressbar.setProgress(progress / 100.0);
            // The bar stays visible for any value other than 100, and reaching 100 also restores
            // the ready text.
            progressbar.setVisible(progress != 100);
            if (progress == 100) {
                statustext.setText(ResourceBundleUtil.getString("ReadyStatus"));
            }
        });

    }

    public ProgressBar getProgressbar() {
        return progressbar;
    }

    public void setComm() {
        
        dataindicatoract.setVisible(true);
        dataindicatorinact.setVisible(false);
        
        commActive = true;
        
        // Only one watcher runs at a time; later calls just set commActive again for the running
        // one.
        if ( commTask == null ) {

            commTask = new Task() {
                @Override
                protected Integer call() throws Exception {
                    // Each pass clears the flag and sleeps 500 ms, and the loop continues only if
                    // setComm set it again meanwhile. With calls at 0 and 300 ms, the loop clears
                    // the flag at 0, finds it true at 500, clears it, finds it false at 1000 and
                    // ends, so the icon goes dark about 500 ms after the last call.
                    while ( commActive ) {
                        commActive = false;
                        Thread.sleep(500);
                    }
                    return 0;
                }
            };

            commTask.setOnSucceeded((tc_event) -> {

                // Cleared first so that the setComm call below starts a fresh watcher instead of
                // seeing the finished one.
                commTask = null;
                // Traffic marked after the loop ended keeps the icon on with a new watcher.
                if ( commActive ) {
                    setComm();
                    return;
                }
                dataindicatoract.setVisible(false);
                dataindicatorinact.setVisible(true);

            });
            new Thread(commTask).start();

        }
        
    }
    
    public void setUpdateStatus(String statusText) {
        // The red fill is applied on every call, whatever the text.
        updatetext.setText(statusText);
        updatetext.setStyle("-fx-text-fill: red;");
    }

    public void setSettingsStatus(RootLayoutController root) {

        // Rebuilt from scratch on each call so repeated calls never stack duplicate labels.
        hbox.getChildren().clear();
        hbox.setSpacing(10);
        
        // In expert mode the row gets, in order, an N marker when new interface mode is on, the
        // config mode name, and the expert label with its icon.
        if ( root.isExpertProperty() ) {
            if ( root.isNewInterfaceModeProperty() ) {
                Label newInterfacelabel = new Label("N");
                newInterfacelabel.setTooltip(new Tooltip(ResourceBundleUtil.getString("NewInterfaceModeTitle")));
                hbox.getChildren().add(newInterfacelabel);                
            }
            hbox.getChildren().add(new Label(root.getConfigMode().name()));
            Label expertlabel = new Label(ResourceBundleUtil.getString("ExpertModeTitle"));
            expertlabel.setGraphic(new ImageView(ImageUtils.getImage("icons8-expertmode-16px.png")));
            hbox.getChildren().add(expertlabel);
        }

        if ( root.isDebugProperty() ) {
            Label debuglabel = new Label(ResourceBundleUtil.getString("DebugStatusMenu"));
            debuglabel.setGraphic(new ImageView(ImageUtils.getImage("LogViewer-16px.png")));
            hbox.getChildren().add(debuglabel);
        }

        // The internet icon always appears: online it carries only a tooltip, offline it gets the
        // no-connection text beside it.
        if ( root.isInternetAvailable() ) {
            Label internetlabel = new Label();
            internetlabel.setLineSpacing(5);
            internetlabel.setTooltip(new Tooltip(ResourceBundleUtil.getString("InternetConnectionStatusTooltip")));
            internetlabel.setGraphic(new ImageView(ImageUtils.getImage("icons8-internet2-16px.png")));
            hbox.getChildren().add(internetlabel);
        } else {
            Label internetlabel = new Label(ResourceBundleUtil.getString("NoInternetConnectionStatusText"));
            internetlabel.setGraphic(new ImageView(ImageUtils.getImage("icons8-internet2-16px.png")));
            hbox.getChildren().add(internetlabel);
        }

        // The update indicator is icon-only and explained by its tooltip.
        if ( root.isUpdateAvailableProperty() ) {
            Label updatelabel = new Label();
            updatelabel.setLineSpacing(5);
            updatelabel.setTooltip(new Tooltip(ResourceBundleUtil.getString("update.label.available.text")));
            updatelabel.setGraphic(new ImageView(ImageUtils.getImage("icons8-verfügbare-updates-16px.png")));
            hbox.getChildren().add(updatelabel);
        }

    }

}
