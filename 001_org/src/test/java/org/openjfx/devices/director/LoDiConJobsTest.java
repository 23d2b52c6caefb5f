package org.openjfx.devices.director;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.closeMainWindow;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.fx;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.mainWindow;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.on;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.row;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.standIn;


import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.pixelduke.control.Ribbon;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.apache.commons.net.ftp.FTPFile;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openjfx.devices.TreeObject.ChildrenLoadedStatus;
import org.openjfx.devices.TreeObject;
import org.openjfx.devices.database.CentralsListObject;
import org.openjfx.devices.database.LoksListObject;
import org.openjfx.devices.explorer.ExplorerViewObject;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.controller.FxmlTestSupport;
import org.openjfx.programmerfx.controller.RestoreLoksListController;
import org.openjfx.programmerfx.controller.RootLayoutController;
import org.openjfx.programmerfx.models.CentralsModel;
import org.openjfx.programmerfx.models.LoksModel;
import org.openjfx.programmerfx.models.SwitchesModel;
import org.openjfx.programmerfx.util.DatabaseLogFileUtil;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.slf4j.LoggerFactory;

/**
 * The LoDi-Con jobs against the stand-in's LoDi-Con at 10.211.0.19 and its FTP server,
 * with the main window built as MainWindow.start builds it in expert mode and the LoDi-Con made as
 * RootLayoutController.addDevice makes it. Each test reads the database from the device first and
 * leaves the device's copy as it found it. Skipped outside the stand-in namespace.
 */
class LoDiConJobsTest {

    /**
     * Collects every event of LoDiCon's logger once startProgram attaches it;
     * logbookEntriesAreReceived searches its list.
     */
    private static final ListAppender<ILoggingEvent> LOG = new ListAppender<>();
    private static RootLayoutController root;
    /**
     * Stays null if setup fails before the LoDi-Con is built, which is what stopProgram checks.
     */
    private static LoDiCon con;
    /** Whether each change of the LoDi-Con's tree style came on the FX thread (a tree cell is bound to it). */
    private static final Set<Boolean> STYLED_ON_FX = ConcurrentHashMap.newKeySet();

    @BeforeAll
    static void startProgram() throws Exception {
        InetAddress ip = standIn("10.211.0.19");
        // A logback appender that is not started drops the events it gets, so it is started before
        // it is attached.
        LOG.start();
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(LoDiCon.class)).addAppender(LOG);
        root = mainWindow(true);
        // The style listener is added in the same job that builds the LoDi-Con, so no style change
        // made after construction is missed.
        on(() -> {
            con = new LoDiCon("LoDi-Con", ip, InetAddress.getByName("10.211.0.255"), root.getStatusBar(), root);
            con.styleProperty().addListener((o, was, now) -> STYLED_ON_FX.add(Platform.isFxApplicationThread()));
        });
        // Blocks the class until the device's child objects are loaded, with the limit of 15 that
        // the await helper passes on.
        await(() -> fx(() -> con.getChildrenLoadedStatus() == ChildrenLoadedStatus.LOADED));
        // Runs after loading, so files left by an earlier run cannot count in backups() or in the
        // pending-edit log.
        clean();
    }

    @AfterAll
    static void stopProgram() throws Exception {
        // Without a LoDi-Con there is no window of its own to close, and clean() is skipped too.
        if (con == null) return;
        closeMainWindow(root, con);
        clean();
    }

    @Test
    void databaseIsReadAndSentBackWithAConfirmWhileEditsArePending() throws Exception {
        read();
        read();
        // Two reads in a row must leave at least one .db file in backup/LoDi-Con.
        assertTrue(backups().length > 0);
        assertEquals("Yard", CentralsModel.searchCentral("2").getName());
        try {
            // This logs a pending edit, so the read button now asks before it reads.
            rename("Yard 2");
            // Cancelling that question gives up the read, so the local rename survives, as the
            // next assertion checks.
            answer(1, ButtonType.CANCEL);
            on(() -> LoDiConJobsTest.<Button>inTab("#readbutton").fire());
            assertEquals("Yard 2", CentralsModel.searchCentral("2").getName());
            // Sending and then reading back shows that the rename reached the device's copy.
            send();
            read();
            assertEquals("Yard 2", CentralsModel.searchCentral("2").getName());
        } finally {
            rename("Yard");
            send();
        }
    }

    @Test
    void backupIsRestored() throws Exception {
        read();
        FileUtils.deleteQuietly(new File("backup/LoDi-Con"));
        read();
        LoksModel.deleteLokById("2");
        Button restore = find("#restorebutton");
        assertTrue(fx(restore::isVisible));
        // Fired through Platform.runLater without waiting, so the test thread stays free to find
        // the restore window while it is open.
        Platform.runLater(restore::fire);
        Scene window = await(() -> fx(() -> window(text("dialog.restore.db.title"))));
        ListView<String> list = fx(() -> (ListView<String>) window.lookup(".list-view"));
        await(() -> fx(() -> !list.getItems().isEmpty()));
        // Armed before the restore so both dialogs it raises are confirmed.
        answer(2, ButtonType.OK);
        on(() -> {
            list.getSelectionModel().select(0);
            ((Button) ((Ribbon) window.lookup("#ribbon")).getTabs().get(0).getRibbonGroups().get(0).getNodes().get(0)).fire();
        });
        // The window closing marks the end of the restore, after which the deleted loco 2 must be
        // back.
        await(() -> fx(() -> window(text("dialog.restore.db.title")) == null));
        assertNotNull(LoksModel.searchLok("2"));
    }

    @Test
    void screenshotIsShownAndSavedAsPng() throws Exception {
        on(() -> con.showTab(root.getFolder()));
        route("SCREENSHOT", "#createbutton");
        on(() -> LoDiConJobsTest.<Button>inTab("#createbutton").fire());
        HBox pane = find("#imagepane");
        // Waits until any image in the pane is 320 pixels wide, which shows that the screenshot
        // has arrived.
        await(() -> fx(() -> pane.getChildren().stream().map(n -> ((ImageView) n).getImage()).anyMatch(i -> i != null && i.getWidth() == 320)));
        BufferedImage png = ImageIO.read(new File("screenshot.png"));
        // x = 11 is the first column with red 1 (10 * 31 / 320 = 0, 11 * 31 / 320 = 1). At (319,
        // 239) red is 30, green 62 and blue 1.
        for (int[] p : new int[][] {{11, 0}, {100, 50}, {319, 239}}) {
            // the stand-in's picture, RGB565 widened to 8 bits per colour; at x = 11 a one-pixel shift shows
            int rgb = (p[0] * 31 / 320) << 11 | (p[1] * 63 / 240) << 5 | (31 - p[0] * 31 / 320);
            // For (100, 50): red 100 * 31 / 320 = 9, green 50 * 63 / 240 = 13, blue 31 - 9 = 22.
            // Shifted left by 3, 2 and 3 bits these give 72, 52 and 176, and the pixel's alpha
            // byte is masked off.
            assertEquals((rgb >> 11) << 19 | (rgb >> 5 & 0x3F) << 10 | (rgb & 0x1F) << 3, png.getRGB(p[0], p[1]) & 0xFFFFFF);
        }
    }

    @Test
    void networkSettingsAreEditableInExpertMode() throws Exception {
        on(() -> con.showTab(root.getFolder()));
        route("NETWORK", "#gateway");
        TextField gateway = find("#gateway");
        // The field is enabled only because the window was built in expert mode.
        assertFalse(fx(gateway::isDisabled));
        try {
            applyGateway("10.211.0.254");
            // Reads the device's own reply after the apply: byte 11 must carry 254, as in the
            // gateway typed, and byte 20 must be zero.
            assertEquals((byte) 254, con.sendPacket((byte) 0xF9, null, 11090)[11]);
            assertEquals(0, con.sendPacket((byte) 0xF9, null, 11090)[20]);
        } finally {
            // Puts the earlier gateway back even when an assertion failed.
            applyGateway("10.211.0.1");
        }
    }

    @Test
    void reachabilityIsShown() throws Exception {
        await(() -> con.getNetworkStatus().get());
        await(() -> !STYLED_ON_FX.isEmpty());
        // Equality with {true} means no style change was recorded off the FX thread.
        assertEquals(Set.of(true), STYLED_ON_FX);
        on(() -> con.showTab(root.getFolder()));
        route("SETTINGS", "#readbutton");
        // The read button is enabled once the device is reachable.
        assertFalse(fx(() -> LoDiConJobsTest.<Button>inTab("#readbutton").isDisabled()));
    }

    @Test
    void centralIsEditedAndDeletedWithItsLocosAndSwitches() throws Exception {
        read();
        TableView<CentralsModel> table = openCentrals();
        CentralsModel rektor = fx(() -> table.getItems().stream().filter(c -> c.getId() == 1).findFirst().get());
        on(() -> {
            // A single click opens central 1 for editing; unchecking active and applying stores 0
            // locally.
            click(table, rektor, 1);
            LoDiConJobsTest.<CheckBox>inTab("#active").setSelected(false);
            LoDiConJobsTest.<Button>inTab("#applybutton").fire();
        });
        assertEquals(0, CentralsModel.searchCentral("1").getActive());
        // Exactly one logged update is expected after the single apply, which holds only if the
        // read before it left none pending.
        assertEquals(1, new DatabaseLogFileUtil(json()).getNoOfDatabaseUpdates());
        answer(1, ButtonType.OK);
        // The first context entry deletes the selected central once its confirmation is answered.
        // Its locos and switches go with it, as the counts of zero show.
        on(() -> table.getContextMenu().getItems().get(0).fire());
        assertNull(CentralsModel.searchCentral("1"));
        assertEquals(0, LoksModel.countLoksByCentral("1"));
        assertEquals(0, SwitchesModel.countSwitchesByCentral("1"));
        assertFalse(fx(() -> table.getItems().contains(rektor)));
    }

    @Test
    void locosAreEditedCopiedAndDeletedAndTheEditsLogged() throws Exception {
        read();
        FileUtils.deleteQuietly(new File("loks"));
        TableView<LoksModel> loks = openLoks();
        // openLoks waits for the pictures to arrive by FTP, so the picture of the first loco is on
        // disk by then.
        assertTrue(new File("loks/Upload/br01.png").exists());
        LoksModel br01 = fx(() -> loks.getItems().get(0));
        on(() -> {
            click(loks, loks.getItems().get(1), 1);
            LoDiConJobsTest.<TextField>inTab("#name").setText("V 200 Dgz");
            LoDiConJobsTest.<Button>inTab("#applybutton").fire();
        });
        assertEquals("V 200 Dgz", LoksModel.searchLok("2").getName());

        on(() -> loks.getSelectionModel().select(br01));
        answer(1, ButtonType.OK);
        // The same entry at index 1 is fired twice: after the first the loco has no picture, after
        // the second it is gone.
        on(() -> loks.getContextMenu().getItems().get(1).fire());
        assertNull(LoksModel.searchLok("1").getPicture());
        answer(1, ButtonType.OK);
        // The first item of the submenu copies the selected loco, so a loco with address 1 appears
        // on central 2.
        on(() -> ((Menu) loks.getContextMenu().getItems().get(2)).getItems().get(0).fire());
        assertNotNull(LoksModel.searchLokbyCentral("1", "2"));
        answer(1, ButtonType.OK);
        on(() -> loks.getContextMenu().getItems().get(1).fire());
        assertNull(LoksModel.searchLok("1"));
        assertFalse(fx(() -> loks.getItems().contains(br01)));
        // Four edits are logged once each: the rename, the picture removal, the copy and the
        // deletion.
        assertEquals(4, new DatabaseLogFileUtil(json()).getNoOfDatabaseUpdates());
    }

    @Test
    void locosAreRestoredFromABackupDatabase() throws Exception {
        read();
        FileUtils.deleteQuietly(new File("backup/LoDi-Con"));
        read();
        TableView<LoksModel> loks = openLoks();
        answer(1, ButtonType.OK);
        on(() -> {
            loks.getSelectionModel().select(1);
            loks.getContextMenu().getItems().get(2).fire();
        });
        // Address 3 on central 1 must be gone before the restore can show that it brings it back.
        assertNull(LoksModel.searchLokbyCentral("3", "1"));
        // as LoksListController.onRestoreRecords opens it after its file chooser
        LoksListObject list = (LoksListObject) fx(() -> root.getFolder().getSelectionModel().getSelectedItem().getUserData());
        CentralsListObject centrals = fx(() -> child(CentralsListObject.class));
        CentralsModel central = fx(() -> centrals.getCentralItems().stream().filter(c -> c.getId() == 1).findFirst().get());
        Stage restore = fx(() -> {
            FXMLLoader loader = new FXMLLoader(MainWindow.class.getResource("RestoreLoksList.fxml"), ResourceBundle.getBundle("org.openjfx.translation.Translation"));
            BorderPane view = loader.load();
            ((RestoreLoksListController) loader.getController()).setObject(list, con, central, centrals, loks, backups()[0], view);
            Stage s = new Stage();
            s.setScene(new Scene(view));
            s.show();
            return s;
        });
        TableView<LoksModel> backup = fx(() -> (TableView<LoksModel>) restore.getScene().lookup("#lokstable"));
        answer(1, ButtonType.OK);
        on(() -> {
            backup.getSelectionModel().select(backup.getItems().stream().filter(l -> l.getAddress() == 3).findFirst().get());
            // The click handler is called directly with null, so it runs without a real mouse
            // event.
            backup.getOnMouseClicked().handle(null);
            ((Button) ((Ribbon) restore.getScene().lookup("#ribbon")).getTabs().get(0).getRibbonGroups().get(0).getNodes().get(0)).fire();
        });
        assertNotNull(LoksModel.searchLokbyCentral("3", "1"));
        assertTrue(fx(() -> loks.getItems().stream().anyMatch(l -> l.getAddress() == 3)));
        // The window was shown by the test itself and is closed here.
        on(restore::close);
    }

    @Test
    void explorerLogsInBrowsesAndShowsTheConnection() throws Exception {
        on(() -> child(ExplorerViewObject.class).showTab(root.getFolder()));
        on(() -> button(root.getFolder().getSelectionModel().getSelectedItem().getContent(), "ConnectionText").fire());
        Scene login = await(() -> fx(() -> window(text("ConnectionText"))));
        // ConnectKey gets a synthetic primary single click, with still-since-press true, instead
        // of fire().
        on(() -> button(login.getRoot(), "ConnectKey").fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, false, false, false, false, false, true, null)));
        TableView<FTPFile> files = find("#filetable");
        // lok.db in the listing shows that the login worked and the directory was read.
        await(() -> fx(() -> files.getItems().stream().anyMatch(f -> f.getName().equals("lok.db"))));
        on(() -> button(root.getFolder().getSelectionModel().getSelectedItem().getContent(), "InfoKey").fire());
        Scene info = await(() -> fx(() -> window(text("InfoKey"))));
        // The info window's host field must show the address the explorer connected to.
        await(() -> fx(() -> "10.211.0.19".equals(((TextField) info.lookup("#hostText")).getText())));
        on(() -> info.getWindow().hide());
    }

    @Test
    void logbookEntriesAreReceived() throws Exception {
        // Passes once any message of LoDiCon's logger contains this text.
        await(() -> LOG.list.stream().anyMatch(e -> e.getFormattedMessage().contains("Logbook (D3)")));
    }

    /** Read on the LoDi-Con view, as the user does; pending edits are given up. */
    private static void read() throws Exception {
        // The read button needs the device to be reachable.
        await(() -> con.getNetworkStatus().get());
        on(() -> con.showTab(root.getFolder()));
        route("SETTINGS", "#readbutton");
        Button read = find("#readbutton");
        // With pending edits the read first asks to give them up, so exactly one OK is armed.
        // Without them no dialog comes and none is armed.
        if (new DatabaseLogFileUtil(json()).getNoOfDatabaseUpdates() > 0) answer(1, ButtonType.OK);
        on(read::fire);
        // The button's text turns to ReloadText when the read has finished.
        await(() -> fx(() -> read.getText().equals(text("ReloadText"))));
    }

    private static void send() throws Exception {
        Button send = find("#sendbutton");
        on(send::fire);
        // The button's text returns to SendKey when the send has finished.
        await(() -> fx(() -> send.getText().equals(text("SendKey"))));
    }

    /** A local edit of central 2, logged as the controllers log it. */
    private static void rename(String name) {
        CentralsModel.updateCentral("2", "LoDi-Net", name, "10.211.0.3", 11090, 1, 1, false);
        // Writing the status marks an edit as pending in the log named after the device's MAC
        // address.
        new DatabaseLogFileUtil(json()).writeDatabaseUpdateStatus("1");
    }

    private static void applyGateway(String ip) throws Exception {
        // Armed first because the apply asks for a confirmation.
        answer(1, ButtonType.OK);
        on(() -> {
            LoDiConJobsTest.<TextField>inTab("#gateway").setText(ip);
            LoDiConJobsTest.<Button>inTab("#applybutton").fire();
        });
    }

    private static TableView<CentralsModel> openCentrals() throws Exception {
        on(() -> child(CentralsListObject.class).showTab(root.getFolder()));
        return find("#centralstable");
    }

    /** Double click on the LoDi-Rektor central; the list shows once the pictures came by FTP. */
    private static TableView<LoksModel> openLoks() throws Exception {
        TableView<CentralsModel> centrals = openCentrals();
        await(() -> fx(() -> centrals.getItems().stream().anyMatch(c -> c.getId() == 1)));
        // A double click (count 2) on central 1 opens its locos in the selected tab.
        on(() -> click(centrals, centrals.getItems().stream().filter(c -> c.getId() == 1).findFirst().get(), 2));
        TableView<LoksModel> loks = find("#lokstable");
        // Exactly two locos must show, which the following tests index into.
        await(() -> fx(() -> loks.getItems().size() == 2));
        return loks;
    }

    private static <T extends TreeObject<?>> T child(Class<T> type) {
        // Throws NoSuchElementException if the LoDi-Con has no child of that type.
        return con.getItems().stream().filter(type::isInstance).map(type::cast).findFirst().get();
    }

    private static <T> void click(TableView<T> table, T item, int count) {
        // Selects by index first, so the click acts on a selected row.
        table.getSelectionModel().clearAndSelect(table.getItems().indexOf(item));
        FxmlTestSupport.click(row(table, item), count);
    }

    private static Button button(Node parent, String key) {
        // Matches buttons by their translated text; throws if none matches.
        return parent.lookupAll(".button").stream().map(Button.class::cast).filter(b -> text(key).equals(b.getText())).findFirst().get();
    }

    /** The scene of the showing window with this title, or null. */
    private static Scene window(String title) {
        return Window.getWindows().stream().filter(w -> w instanceof Stage s && title.equals(s.getTitle())).map(Window::getScene).findFirst().orElse(null);
    }

    /** Presses the button on each of the next n dialogs, as the user would. */
    private static void answer(int n, ButtonType type) {
        new Thread(() -> {
            // A dialog whose button was fired may still be showing on the next poll; the done set
            // keeps it from being counted twice.
            Set<Node> done = new HashSet<>();
            try {
                for (int i = 0; i < n; i++) {
                    // Each of the n dialogs gets its own wait, with the limit of 15.
                    await(() -> fx(() -> {
                        for (Window w : Window.getWindows()) {
                            // Only the first dialog pane of each window is looked at.
                            if (w.getScene().getRoot().lookup(".dialog-pane") instanceof DialogPane p && done.add(p)) {
                                ((Button) p.lookupButton(type)).fire();
                                return true;
                            }
                        }
                        return false;
                    }));
                }
            } catch (Exception e) {
                // the waiting test fails on its own
            }
        }).start();
    }

    /** The node with this id in the selected tab. */
    private static <T> T find(String id) throws Exception {
        return fx(() -> inTab(id));
    }

    private static <T> T inTab(String id) {
        Node content = root.getFolder().getSelectionModel().getSelectedItem().getContent();
        // CSS is applied first so that controls not yet shown get their skins and the nodes inside
        // them can be looked up.
        content.applyCss();
        return (T) content.lookup(id);
    }

    /** Shows a route of the dashboard unless the selected tab already holds the node with this id. */
    private static void route(String id, String probe) throws Exception {
        on(() -> {
            // Navigating again is skipped when the probe is already in the tab; otherwise get()
            // throws if no sidebar button has that id.
            if (inTab(probe) == null) {
                root.getFolder().getSelectionModel().getSelectedItem().getContent().lookupAll(".btnNav").stream()
                        .filter(b -> id.equals(b.getId())).map(Button.class::cast).findFirst().get().fire();
            }
        });
    }

    private static File[] backups() {
        File[] f = new File("backup/LoDi-Con").listFiles((d, n) -> n.endsWith(".db"));
        // listFiles returns null when the folder does not exist, so the result is an empty array.
        return f == null ? new File[0] : f;
    }

    private static String json() {
        // For example "./lok_<MAC>.json"; clean() also removes the same name ending in .db.
        return String.format("./lok_%s.json", con.getMacAddress());
    }

    private static String text(String key) {
        return ResourceBundleUtil.getString(key);
    }

    /** Removes what the LoDi-Con jobs write into the working directory. */
    private static void clean() {
        for (String f : new String[] {"lok.db", "screenshot.png", "loks", "backup/LoDi-Con", json(), json().replace(".json", ".db")}) {
            FileUtils.deleteQuietly(new File(f));
        }
        // File.delete removes a folder only when it is empty, so other contents of backup stay.
        new File("backup").delete();
    }

    private static <T> T await(Callable<T> value) throws Exception {
        return FxmlTestSupport.await(15, value);
    }
}
