package org.openjfx.programmerfx.controller;

import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import by.dalbera.util.model.InternetServerMap;

import com.google.common.eventbus.EventBus;
import com.sun.jna.platform.unix.X11;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.openjfx.devices.TreeObject;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.util.ResourceBundleUtil;

/**
 * For view tests: starts JavaFX, runs code on its thread and loads views with a bundle that
 * answers every key with the key itself, so the tests do not depend on the texts. For the jobs tests
 * against the stand-in: the main window as MainWindow.start builds it, devices as a scan adds them,
 * waiting and answering dialogs as the user would.
 */
public final class FxmlTestSupport {

    public static final ResourceBundle KEYS = new ResourceBundle() {
        @Override
        protected Object handleGetObject(String key) {
            return key.equals("noResourceBundle") ? "%s" : key;
        }

        @Override
        public boolean containsKey(String key) {
            return true;
        }

        @Override
        public Enumeration<String> getKeys() {
            return Collections.emptyEnumeration();
        }
    };

    private FxmlTestSupport() {
    }

    public static void startToolkit() {
        startFx();
        ResourceBundleUtil.Initialize(KEYS);
    }

    private static void startFx() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException e) {
            // already started
        }
    }

    /**
     * Runs the code on the FX thread after everything queued before it.
     */
    public static <T> T onFx(Callable<T> code) throws Exception {
        return onFx(20, code);
    }

    public static <T> T onFx(int seconds, Callable<T> code) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(code.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(seconds, TimeUnit.SECONDS);
    }

    /** As onFx, waiting up to 60 s: the device jobs talk to the stand-in on the FX thread. */
    public static <T> T fx(Callable<T> code) throws Exception {
        return onFx(60, code);
    }

    public interface Job {
        void run() throws Exception;
    }

    public static void on(Job job) throws Exception {
        fx(() -> {
            job.run();
            return null;
        });
    }

    /** Calls the value every 100 ms until it is neither null nor false and returns it; fails after the seconds. */
    public static <T> T await(int seconds, Callable<T> value) throws Exception {
        for (int i = 0; i < seconds * 10; i++) {
            T v = value.call();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            Thread.sleep(100);
        }
        return fail("condition not met in " + seconds + " s");
    }

    /** The stand-in's device address; skips the test unless it is local, i.e. outside the stand-in namespace. */
    public static InetAddress standIn(String ip) throws Exception {
        InetAddress address = InetAddress.getByName(ip);
        assumeTrue(NetworkInterface.getByInetAddress(address) != null, "needs the stand-in namespace");
        return address;
    }

    /**
     * Starts JavaFX and builds the main window as MainWindow.start builds it: RootLayout.fxml with the
     * translations, the status bar below, shown. Its window is root.getFolder().getScene().getWindow().
     */
    public static RootLayoutController mainWindow(boolean expert) throws Exception {
        return mainWindow(expert, false);
    }

    /**
     * As mainWindow(expert), with or without the update check at start; without it for the device
     * jobs, as it asks at once now that the update-server stand-in offers a newer version.
     */
    public static RootLayoutController mainWindow(boolean expert, boolean updateCheck) throws Exception {
        startFx();
        Preferences.userRoot().node("LoDi_Programmer").putBoolean("automaticUpdates", updateCheck);
        return fx(() -> {
            ResourceBundle rb = ResourceBundle.getBundle("org.openjfx.translation.Translation", Locale.getDefault());
            FXMLLoader loader = new FXMLLoader(MainWindow.class.getResource("RootLayout.fxml"), rb);
            BorderPane view = loader.load();
            RootLayoutController root = loader.getController();
            MainWindow main = new MainWindow();
            Stage stage = new Stage();
            main.setStage(stage);
            root.setObject(main, new EventBus());
            // initialize tests the servers of ./ProgrammerFX.json, which only the program's working
            // directory (run/) holds; without it the ribbon finds no result. An empty one means offline.
            Field servers = RootLayoutController.class.getDeclaredField("domainAvailability");
            servers.setAccessible(true);
            if (servers.get(root) == null) servers.set(root, new InternetServerMap());
            FXMLLoader bar = new FXMLLoader(MainWindow.class.getResource("StatusBar.fxml"), rb);
            view.setBottom(bar.load());
            root.setStatusBar((StatusBarController) bar.getController());
            root.setExpertProperty(expert);
            stage.setScene(new Scene(view, 1400, 900));
            stage.show();
            return root;
        });
    }

    /** Ends a job test: closes the main window's tabs, stops the devices and hides the window. */
    public static void closeMainWindow(RootLayoutController root, TreeObject<?>... devices) throws Exception {
        on(() -> {
            root.getFolder().getTabs().clear();
            for (TreeObject<?> d : devices) d.stop();
            root.getFolder().getScene().getWindow().hide();
        });
    }

    /** Adds the device as RootLayoutController.addDevice does for a scan's answer of this type, and returns it. */
    public static <T> T addDevice(RootLayoutController root, InetAddress ip, int type, int subType, Class<T> kind) throws Exception {
        return fx(() -> {
            Method add = RootLayoutController.class.getDeclaredMethod("addDevice", InetAddress.class, InetAddress.class, byte.class, byte.class, byte[].class);
            add.setAccessible(true);
            add.invoke(root, ip, InetAddress.getByName("10.211.0.255"), (byte) type, (byte) subType, null);
            return ((TreeObject<?>) root.geTreeView().getRoot().getValue()).getItems().stream().filter(kind::isInstance).map(kind::cast).findFirst().get();
        });
    }

    /** Presses OK or Yes on the next dialog with this title that shows within the seconds, as the user would. */
    public static void answer(int seconds, String title) {
        new Thread(() -> {
            try {
                await(seconds, () -> fx(() -> {
                    for (Window w : Window.getWindows()) {
                        if (w instanceof Stage s && title.equals(s.getTitle()) && s.getScene().getRoot().lookup(".dialog-pane") instanceof DialogPane p) {
                            p.getButtonTypes().stream().filter(t -> t == ButtonType.OK || t.getButtonData() == ButtonBar.ButtonData.YES)
                                    .map(t -> (Button) p.lookupButton(t)).findFirst().get().fire();
                            return true;
                        }
                    }
                    return false;
                }));
            } catch (Exception e) {
                // the waiting test fails on its own
            }
        }).start();
    }

    public static void click(Node node, int count) {
        node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, count,
                false, false, false, false, false, false, false, false, false, true, null));
    }

    /** The table's row showing the item. */
    public static <T> TableRow<T> row(TableView<T> table, T item) {
        table.layout();
        return table.lookupAll(".table-row-cell").stream().map(r -> (TableRow<T>) r).filter(r -> r.getItem() == item).findFirst().get();
    }

    /**
     * Loads /org/openjfx/programmerfx/NAME on the FX thread.
     */
    public static FXMLLoader load(String name) throws Exception {
        return onFx(() -> {
            FXMLLoader loader = new FXMLLoader(MainWindow.class.getResource(name), KEYS);
            loader.load();
            return loader;
        });
    }

    /** A started FTP server on 127.0.0.1 at a free port, whose user lokstore (password secret) may write in home. */
    public static DefaultFtpServer ftpServer(Path home) throws Exception {
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        listenerFactory.setPort(0);
        serverFactory.addListener("default", listenerFactory.createListener());
        BaseUser user = new BaseUser();
        user.setName("lokstore");
        user.setPassword("secret");
        user.setHomeDirectory(home.toString());
        user.setAuthorities(List.<Authority>of(new WritePermission()));
        serverFactory.getUserManager().save(user);
        DefaultFtpServer server = (DefaultFtpServer) serverFactory.createServer();
        server.start();
        return server;
    }

    /** The shown window below w with this title, or null. */
    public static X11.Window find(X11.Display d, X11.Window w, String title) {
        PointerByReference name = new PointerByReference();
        X11.XWindowAttributes shown = new X11.XWindowAttributes();
        if (X11.INSTANCE.XFetchName(d, w, name) != 0 && title.equals(name.getValue().getString(0, "ISO-8859-1"))
                && X11.INSTANCE.XGetWindowAttributes(d, w, shown) != 0 && shown.map_state == X11.IsViewable) return w;
        PointerByReference children = new PointerByReference();
        IntByReference n = new IntByReference();
        X11.INSTANCE.XQueryTree(d, w, new X11.WindowByReference(), new X11.WindowByReference(), children, n);
        for (int i = 0; i < n.getValue(); i++) {
            X11.Window found = find(d, new X11.Window(children.getValue().getLong(8L * i)), title);
            if (found != null) return found;
        }
        return null;
    }
}
