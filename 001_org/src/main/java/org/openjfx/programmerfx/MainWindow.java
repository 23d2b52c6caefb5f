/*
 * Starts the JavaFX desktop application for the device programmer and restores the user's last
 * session. start sets the locale from user preferences, runs the environment validators, loads the
 * root layout FXML with its stylesheets, and reapplies the saved window bounds and split divider.
 * It saves those values back when the window closes, then attaches the status bar, scans the
 * network and can show the readme. The root controller in main and the eventBus are shared by
 * these steps; the status bar and the later calls depend on the first block having loaded mainView
 * and main.
 */
package org.openjfx.programmerfx;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.openjfx.programmerfx.controller.RootLayoutController;
import org.openjfx.programmerfx.controller.StatusBarController;
import org.openjfx.programmerfx.enums.EventType;
import org.openjfx.programmerfx.handler.ValidateDir;
import org.openjfx.programmerfx.handler.ValidateEnvironment;
import org.openjfx.programmerfx.handler.ValidateTempDir;
import org.openjfx.programmerfx.handler.ValidateTempNull;
import org.openjfx.programmerfx.handler.ValidateUpdate;
import org.openjfx.programmerfx.models.EventModel;
import org.openjfx.programmerfx.util.FileUtil;
import org.openjfx.programmerfx.util.ImageUtils;
import org.openjfx.programmerfx.util.Reference;
import org.openjfx.programmerfx.util.Utils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainWindow extends Application {

    private static final Logger log = LoggerFactory.getLogger(MainWindow.class);
    BorderPane mainView;
    AnchorPane statusBarView;
    RootLayoutController main;
    StatusBarController statusBar;
    Stage stage;

    /**
     * Becomes true only after primaryStage.show(), and the split pane listener reads it to decide
     * when to detach itself.
     */
    private boolean m_stageShowing = false;
    /**
     * Created in start, registered with this window so eventReceived gets posted EventModel
     * objects, and handed to the root controller.
     */
    private EventBus eventBus;   //!< to send events and update the gui

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {        
        // Creates the Application instance and calls start on the JavaFX application thread.
        launch(args);
    }

    /**
     * @brief New fire Event is available
     * @param e Event-Cmd send from device with values
     */
    @Subscribe
    public void eventReceived(EventModel e)
    {
        // Builds a hex dump of the event; for example, command 0x1A with data {0x01, 0xFF} yields
        // "<name>: Cmd: (1A), Data: 01 FF".
        String message = String.format("%s: Cmd: (%02X), Data:", EventType.getName(e.getCmd()), e.getCmd());
        for (int i = 0; i < e.getEventData().length; i++) {
            message += String.format(" %02X", e.getEventData()[i]);
        }
    }

    /**
     * @brief Starts the application
     * @param primaryStage 
     */
    @Override
    public void start(Stage primaryStage) throws InterruptedException {
        // Same preferences node that the close handler writes to, so values saved on close are
        // read here on the next start.
        final Preferences pref = Preferences.userRoot().node("LoDi_Programmer");
        setStage(primaryStage);

        // Divisor for byte counts; integer division truncates, so 1572864 bytes is logged as 1 MB.
        final int mb = 1024 * 1024;
        final Runtime runtime = Runtime.getRuntime();
        
        // The bus must exist before register, and before main.setObject receives it.
        this.eventBus = new EventBus();

        // Subscribe to own events
        this.eventBus.register(this);
        
        // Info Message when starting the application
        log.info(String.format("Created at: %s", Utils.getTime(MainWindow.class)));
        log.info(String.format("Used Memory: %d [MB]. Free Memory: %d [MB]. Available Memory: %d [MB]. Max Memory: %d [MB].",
                               (runtime.totalMemory() - runtime.freeMemory()) / mb, runtime.freeMemory() / mb, runtime.totalMemory() / mb, runtime.maxMemory() / mb));

        // Applies only to the thread running start, which is the JavaFX application thread; it
        // logs the message and prints the stack trace.
        Thread.currentThread().setUncaughtExceptionHandler((Thread t, Throwable e) -> {
            log.error(String.format("Handler caught exception (%s)", e.getMessage()));
            e.printStackTrace();
        });       

        try {
            // The fallback is the first two characters of the current default, so "de_DE" becomes
            // "de"; it must run before the bundle lookup below so the UI loads in that language.
            Locale.setDefault(new Locale(pref.get("defaultLanguage", Locale.getDefault().toString().substring(0, 2))));
            // Any exception thrown here skips the root layout setup and lands in the catch at the
            // end of this block.
            validateEnvironmentAndAppRequirements(); //Check if all files and directories are there + check application for updates
            
            // Create the root layout.
            final FXMLLoader loader = new FXMLLoader();
            final Locale locale = Locale.getDefault();
            loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
            loader.setLocation(MainWindow.class.getResource("RootLayout.fxml"));
            
            // getController only returns the controller after load has run.
            mainView = (BorderPane) loader.load();
            main = loader.getController();
            main.setObject(this, eventBus);

            final Scene scene = new Scene(mainView);
            // Order matters: for rules of equal specificity, later sheets override earlier ones.
            scene.getStylesheets().addAll(MainWindow.class.getResource("root.css").toExternalForm(),
                                    MainWindow.class.getResource("style.css").toExternalForm(),
                                    MainWindow.class.getResource("dcc.css").toExternalForm());
            primaryStage.setScene(scene);
           
            // Get the user preferences of the window's dimensions and position            
            final double
                    x = pref.getDouble("Window_Position_X", 10),
                    y = pref.getDouble("Window_Position_Y", 10),
                    width = pref.getDouble("Window_Width", 800),
                    height = pref.getDouble("Window_Height", 600),
                    dx = pref.getDouble("Divider_Position_X", 0.4);

            // Boxed copies of the saved values, captured by the anonymous listener below.
            final Double  x_set = x;
            final Double  y_set = y;
            final Double  width_set = width;
            final Double  height_set = height;
            final Double  dx_set = dx;

            log.info(String.format("Slider (%.2f)",dx));
            // Reapplies the saved bounds on each split pane resize until the stage is showing. It
            // then removes itself from both properties, so a later resize is not undone.
            ChangeListener<Number> changeListener = new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                    // Layout resizes the split pane, which can reset the stage and divider, so the
                    // saved values are reapplied on every size change.
                    primaryStage.setX(x_set);
                    primaryStage.setY(y_set);
                    primaryStage.setWidth(width_set);
                    primaryStage.setHeight(height_set);

                    // The layout pass comes first so the divider position is applied against the
                    // pane's current size.
                    main.getSplitPane().layout();
                    main.getSplitPane().setDividerPosition(0, dx_set);

                    // Before the stage shows, the listener stays attached so that each initial
                    // layout pass reapplies the bounds.
                    if (m_stageShowing) {
                        main.getSplitPane().widthProperty().removeListener(this);
                        main.getSplitPane().heightProperty().removeListener(this);
                    }
                }
            };

            main.getSplitPane().widthProperty().addListener(changeListener);
            main.getSplitPane().heightProperty().addListener(changeListener);

            // The controller's close action runs before the stage geometry is saved; the divider
            // reading uses index 0, the split pane's first divider.
            primaryStage.setOnCloseRequest(e -> {
                main.actionCloseMainWindow();

                // Get the user preferences node
                final Preferences preferences = Preferences.userRoot().node("LoDi_Programmer");
                preferences.putDouble("Window_Position_X", primaryStage.getX());
                preferences.putDouble("Window_Position_Y", primaryStage.getY());
                preferences.putDouble("Window_Width", primaryStage.getWidth());
                preferences.putDouble("Window_Height", primaryStage.getHeight());
                preferences.putDouble("Divider_Position_X", main.getSplitPane().getDividerPositions()[0]);
            });  

            
            primaryStage.show();
            // Set after show, so resize events fired during show still reapply the bounds without
            // detaching the listener.
            m_stageShowing = true;
            // Height of an empty Text node, rounded to the nearest whole number; it is only
            // logged.
            final double rem = Math.rint(new Text("").getLayoutBounds().getHeight());

            log.info(String.format("%.2f", rem));

        } catch (Exception e) {
            // Failures are only printed, and start goes on to the status bar step.
            e.printStackTrace();
        }

        // The status bar is loaded in its own block, which catches only IOException.
        try {
            FXMLLoader loader = new FXMLLoader();
            final Locale locale = Locale.getDefault();
            loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
            loader.setLocation(MainWindow.class.getResource("StatusBar.fxml"));

            statusBarView = (AnchorPane) loader.load();
            statusBarView.getStylesheets().addAll(MainWindow.class.getResource("root.css").toExternalForm(),
                                                  MainWindow.class.getResource("style.css").toExternalForm());

            statusBar = (StatusBarController) loader.getController();
            
            // Places the status bar in the bottom region of the root BorderPane.
            mainView.setBottom(statusBarView);
            
        } catch (IOException e) {
            e.printStackTrace();
        }
        // statusBar stays null if its FXML failed to load.
        main.setStatusBar(statusBar);
        primaryStage.getIcons().add(ImageUtils.getImage("LoDi-ProgrammerFX.png"));
        
        // Starts a network scan at launch, with null and 0 as its arguments.
        main.actionScanNetwork(null, 0);
        
        // The readme alert shows only if the preference is set; it defaults to false.
        if (pref.getBoolean("showReadmeOnStart", false))
            main.actionShowReadmeAlert();
    }
    
    /**
     * @return to the stage for the Main application window
     */
    public Stage getStage(){
        return stage;
    }
    
    /**
     * @brief Initialize and set the stage for the main FX window
     * @param stage
     */
    public void setStage(Stage stage) {
        this.stage = stage;
    }
    
    /**
     * @brief Stops the application
     */
    @Override
    public void stop() {
        // Shutdown work is handed to the root controller.
        main.stopProgramm();
    }
    
    /**
     * @brief Run validators, checking the environment and application stability
     */
    public void validateEnvironmentAndAppRequirements() throws Exception
    {
        // Validators run in the order they are added: one per validation directory, then the temp
        // null check, temp dir and update checks; a failed check is only logged and does not stop
        // the rest, and the cleanup of CLEANUP_DIRS runs afterwards either way.
        List<ValidateEnvironment> validateEnvironment = new ArrayList<>();

        // Directory validation
        Reference.VALIDATE_DIRS.forEach(dir -> validateEnvironment.add(new ValidateDir(dir)));
        validateEnvironment.add(new ValidateTempNull());     // <- null value for temp dir
        validateEnvironment.add(new ValidateTempDir());
        validateEnvironment.add(new ValidateUpdate());
        for (ValidateEnvironment val : validateEnvironment) {
            if (!val.validate())
                log.error(String.format("%s: Validate with error ...",val.getClass().getName()));
            else
                log.debug(String.format("%s: Validate successfully completed ... ",val.getClass().getName()));
        }

        // Clean up old files in the cleanup dirs
        Reference.CLEANUP_DIRS.forEach(dir -> FileUtil.cleanUpOldFiles(dir, 10));
    }


}
