/*
 * Lets a user fetch a screenshot from a device, show it, and copy it elsewhere as a PNG. After
 * FXML injection, setObject must be called once. It stores the device and shows any screenshot.png
 * already in the working directory, or a placeholder. It also wires the two buttons and a
 * network-status listener. The create button runs device.getScreenshot() on a background Service,
 * after which the success handler reads the image from the same fixed path, while the save button
 * copies that path to a file picked in a dialog. That fixed file name is the state shared by
 * fetching, display and saving.
 */
package org.openjfx.programmerfx.controller;

import com.jfoenix.controls.JFXButton;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ResourceBundle;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;

import org.openjfx.devices.director.LoDiCon;
import org.openjfx.programmerfx.util.ImageUtils;
import org.openjfx.programmerfx.util.MessageWindow;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FXML controller for creating and saving device screenshots.
 *
 */
public class ScreenshotController implements Initializable {
    private static final Logger log = LoggerFactory.getLogger(ScreenshotController.class);
    
    /**
     * Set by setObject and read by every handler that setObject registers.
     */
    LoDiCon device;
    private String imageFilename = "";
    /**
     * Set in setObject to ./screenshot.png; this is the source that the save button copies from.
     */
    private Path imagePath = null;
    /**
     * Holds just screenshot.png, which resolves against the same working directory as imagePath,
     * so both name one file.
     */
    private File imageFile = null;
    /**
     * Shown whenever no screenshot is displayed; loaded once per controller instance.
     */
    private final Image noImg = ImageUtils.getImage("icons8-keine-kamera-80px.png");

    @FXML
    private JFXButton createbutton;
    @FXML
    private JFXButton savebutton;
    @FXML
    private HBox imagepane;
    @FXML
    private TitledPane imagetitle;
    
    /**
     * Intentionally empty: all setup depends on the device, so it happens in setObject.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }     
    
    /**
     * Must run after FXML injection, because it touches the injected controls. The handlers and
     * listener it registers all close over this device and the fixed file name.
     */
    public void setObject(LoDiCon device) {
        this.device = device;
        
        imagetitle.setText(ResourceBundleUtil.getString("label.unknown.text"));
        imageFilename = "screenshot.png";
        imagePath = Paths.get("./" + imageFilename);
        imageFile = new File(imagePath.getFileName().toString());

        createbutton.setTooltip(new Tooltip(ResourceBundleUtil.getString("ScreenshotCreateText"))); 
        savebutton.setTooltip(new Tooltip(ResourceBundleUtil.getString("ScreenshotSaveText"))); 

        // A non-operational device starts with both buttons disabled; later network-status changes
        // can switch them back on.
        if (!device.isOperational()) {
            createbutton.setDisable(true);          
            savebutton.setDisable(true);
        }

        // If image exists, load it.
        try {
            // Cleared first so the pane holds at most one view after this block; an exception
            // after the clear leaves it empty.
            imagepane.getChildren().clear();
            if (imageFile.exists()) {
                // Used only to read the modification time; the stream below reopens the file by
                // name.
                File file = new File(imageFilename);
                try (FileInputStream inputstream = new FileInputStream(imageFilename)) {
                    var screenshotImageView = new ImageView(new Image(inputstream));                
                    screenshotImageView.setEffect(new DropShadow(20.0, Color.BLACK));
                    imagepane.getChildren().add(screenshotImageView);
                }
                // Title example: "screenshot.png - " followed by the modification time in
                // printFileTime's pattern.
                imagetitle.setText(String.format("%s - %s", imageFilename, printFileTime(Files.getLastModifiedTime(file.getAbsoluteFile().toPath()))));
                // Save is enabled only when an existing screenshot was loaded; the else branch
                // below keeps it disabled.
                savebutton.setDisable(false);                
            } else {
                var noImageView = new ImageView(this.noImg);
                imagepane.getChildren().add(noImageView);
                savebutton.setDisable(true);                
            }
        } catch (Exception e) {
            // Any I/O, image or timestamp error from the loading block is reported here, and the
            // title keeps the unknown label.
            new MessageWindow().showException(
                        ResourceBundleUtil.getString("ErrorText"), 
                        ResourceBundleUtil.getString("ExceptionText"), 
                        ResourceBundleUtil.getString("ExceptionInfoText"), e);            
        }

        createbutton.setOnAction(e -> {
            // A new Service is built on each click. Its task runs on a background thread, while
            // the succeeded and failed handlers run on the JavaFX application thread, so the
            // handlers may touch controls directly.
            try {
                // Screenshot is fetched in background
                Service<Void> service = new Service<Void>() {
                    @Override
                    protected Task<Void> createTask() {
                        return new Task<Void>() {
                            @Override
                            protected Void call() throws Exception {
                                // The call's result is not used; the success handler instead reads
                                // the image from imageFilename once the task ends.
                                device.getScreenshot();                                
                                return null;
                            }
                        };
                    }
                };
                // The UI is reset before the fetch starts, so the pane is empty and both buttons
                // stay off until one of the handlers runs.
                imagepane.getChildren().clear();
                imagetitle.setText(ResourceBundleUtil.getString("label.unknown.text"));
                createbutton.setText(ResourceBundleUtil.getString("LoadingText"));
                createbutton.setDisable(true);           
                savebutton.setDisable(true);
                
                service.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
                    @Override
                    public void handle(WorkerStateEvent event) {
                        File file = new File(imageFilename);
                        // The file is reopened by name after the task. Any read or timestamp
                        // failure falls to the catch below, which shows the placeholder and leaves
                        // save disabled.
                        try (FileInputStream inputstream = new FileInputStream(imageFilename)) {
                            var screenshotImageView = new ImageView(new Image(inputstream));
                            imagepane.getChildren().add(screenshotImageView); 
                            imagetitle.setText(String.format("%s - %s", imageFilename, printFileTime(Files.getLastModifiedTime(file.getAbsoluteFile().toPath()))));  
                            screenshotImageView.setEffect(new DropShadow(20.0, Color.BLACK));
                            savebutton.setDisable(false);
                        } catch (Exception e) {
                            var noImageView = new ImageView(noImg);
                            imagepane.getChildren().add(noImageView);  
                            imagetitle.setText(ResourceBundleUtil.getString("label.unknown.text"));                                                         
                            log.warn(String.format("Unable to load image (%s)", imageFilename));
                            new MessageWindow().showException(
                                        ResourceBundleUtil.getString("ErrorText"), 
                                        ResourceBundleUtil.getString("ExceptionText"), 
                                        ResourceBundleUtil.getString("ExceptionInfoText"), e);
                        }
                        
                        // Runs after either read outcome, so create is re-enabled whenever the
                        // task itself succeeded.
                        createbutton.setText(ResourceBundleUtil.getString("CreateKey"));
                        createbutton.setDisable(false);  
                        
                        // Progress is set to 100 on success, just as the failed handler does.
                        device.getStatusBar().setProgress(100);
                    }
                });
                
                service.setOnFailed(new EventHandler<WorkerStateEvent>() {
                    @Override
                    public void handle(WorkerStateEvent event) {   
                        // The failure path leaves the pane empty and the title unknown. It restores
                        // the create button and progress, then reports the error.
                        device.getStatusBar().setProgress(100);                     
                        createbutton.setText(ResourceBundleUtil.getString("CreateKey"));                        
                        createbutton.setDisable(false);  
                        savebutton.setDisable(true);
                        // getException returns the Throwable the task threw. An Error or other
                        // non-Exception is wrapped, because showException takes an Exception.
                        Throwable t = service.getException();
                        log.warn(String.format("Unable to create screenshot (%s)", imageFilename), t);
                        new MessageWindow().showException(
                                    ResourceBundleUtil.getString("ErrorText"), 
                                    ResourceBundleUtil.getString("ExceptionText"), 
                                    ResourceBundleUtil.getString("ExceptionInfoText"), t instanceof Exception ? (Exception) t : new Exception(t));
                    }
                });  

                // Both handlers are attached before start. start returns at once, and the outcome
                // arrives later through those handlers.
                service.start();
            } catch (Exception ex) {
                // Catches only errors raised while building or starting the Service. Failures
                // inside the task go to the failed handler instead.
                imagepane.getChildren().clear();
                imagetitle.setText(ResourceBundleUtil.getString("label.unknown.text"));                                           
                log.warn(String.format("Unable to load image (%s)", imageFilename));
                new MessageWindow().showException(
                            ResourceBundleUtil.getString("ErrorText"), 
                            ResourceBundleUtil.getString("ExceptionText"), 
                            ResourceBundleUtil.getString("ExceptionInfoText"), ex);                
            }
        });
        
        savebutton.setOnAction(e -> {
            // A new chooser on every press, offering only the PNG filter.
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle(ResourceBundleUtil.getString("ScreenshotSaveText"));

            // Set extension filter for png files
            FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter(ResourceBundleUtil.getString("FileFilterPng"), "*.png");
            fileChooser.getExtensionFilters().add(extFilter);

            // Show save file dialog
            File outFile = fileChooser.showSaveDialog(null);

            try {
                // showSaveDialog returns null when the user cancels, and then nothing happens.
                if (outFile != null) {
                    // Copy the screenshot to the chosen file and report the result
                    Files.copy(imagePath, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

                    // The confirmation format string receives the absolute target path as its
                    // argument.
                    if (outFile.exists()) {
                        new MessageWindow().showInformation(
                                    ResourceBundleUtil.getString("SaveKey"), 
                                    ResourceBundleUtil.getString("ScreenshotSaveText"), 
                                    String.format(ResourceBundleUtil.getString("SaveConfirmationText"), outFile.getAbsolutePath()), 
                                    Alert.AlertType.INFORMATION);
                        log.info(String.format("New file (%s) has been successfuly created.", outFile.getAbsolutePath()));
                    } else {
                        // Reached only if the copy returned without throwing and the target still
                        // does not exist.
                        log.warn(String.format("Unable to copy file (%s) to (%s).", imageFilename, outFile.getAbsolutePath()));
                        new MessageWindow().showInformation(
                                    ResourceBundleUtil.getString("ErrorText"), 
                                    ResourceBundleUtil.getString("InvalidNameText"), 
                                    ResourceBundleUtil.getString("SaveNameText"), 
                                    Alert.AlertType.ERROR);                        
                    }
                }
            } catch (Exception ex) {
                // Reports copy errors, for example when imagePath no longer exists.
                new MessageWindow().showException(
                            ResourceBundleUtil.getString("ErrorText"), 
                            ResourceBundleUtil.getString("ExceptionText"), 
                            ResourceBundleUtil.getString("ExceptionInfoText"), ex);                 
            }
        });        
        
        // Enable or disable functions according to the device connection
        device.getNetworkStatus().addListener((obs, wasSelected, isNowSelected) -> {
            // Each network-status change sets both buttons from the new value alone, replacing any
            // earlier enable or disable state.
            createbutton.setDisable(!isNowSelected);
            savebutton.setDisable(!isNowSelected);
        });        
    }
    
    /**
     * Example pattern output: day/month/year, then a 24-hour time, in the default time zone.
     * SimpleDateFormat.format accepts the long millis, boxed as a Number.
     */
    private String printFileTime(FileTime fileTime) {
        // A fresh formatter is made per call, so no SimpleDateFormat instance is shared; the class
        // is not thread-safe.
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy - HH:mm:ss");
        return dateFormat.format(fileTime.toMillis());
    }             
}
