/*
 * Tests the main window end to end against one running program that all tests share, started once
 * before them and stopped after them. JUnit's order annotation runs the scan test first and the
 * unannotated tests next at its default middle order. The Set IP test runs second to last, and the
 * quit test runs last because it stops the program and starts it again. Tests that switch a toggle
 * (expert mode, the dialog answer, the gateway, the interface mode) switch it back so that the
 * next test sees the same state.
 */
package org.openjfx.programmerfx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.openjfx.programmerfx.ProgramDriver.*;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.onFx;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.standIn;
import static org.openjfx.programmerfx.util.ResourceBundleUtil.getString;

import java.awt.Desktop;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.Parent;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.openjfx.devices.DMX.LoDiDMXInterface;
import org.openjfx.devices.DeviceObject;
import org.openjfx.devices.S88.S88Commander;
import org.openjfx.devices.SC.ShiftCommander;
import org.openjfx.devices.TreeObject.ChildrenLoadedStatus;
import org.openjfx.devices.UCon.LoDiBooster;
import org.openjfx.devices.UCon.LoDiRektor;
import org.openjfx.programmerfx.logReader.preferences.PreferencesController;

/**
 * The main-window jobs from the program's start: MainWindow.start with the device
 * stand-in, then each job through the ribbon, the tree, the tab menu and the views they open, as
 * ProgramDriver does them. The preferences start empty, in the build folder. What a test changes
 * on the stand-in it puts back, except that the device Set IP gave an address stays discoverable.
 * Skipped outside the stand-in namespace.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RootLayoutJobsTest {

    static {
        // the program's preferences of this test, in the build folder (the working directory is run/)
        System.setProperty("java.util.prefs.userRoot", "../target/rootlayoutjobs-prefs");
    }

    /**
     * Both removal and start come after standIn, so a skipped class never touches the preferences
     * or starts anything.
     */
    @BeforeAll
    static void startProgram() throws Exception {
        // standIn ends the class as skipped by an assumption when this address is not on a local
        // interface.
        standIn("10.211.0.3");
        // Dropping the node first means the start finds no stored geometry, language or mode.
        prefs().removeNode();
        startAll();
    }

    @AfterAll
    static void stopProgram() throws Exception {
        // When startup never produced a program, there is nothing to stop or close.
        if (program == null) return;
        on(() -> {
            program.stop();
            program.getStage().close();
        });
        // after the tabs have closed, which reads the preferences
        on(() -> prefs().removeNode());
    }

    @Test
    @Order(1)
    void scanClearsTreeTabsAndChildWindowsAndFindsEveryDeviceAgain() throws Exception {
        // The rektor from before the scan, compared at the end with the one the scan creates.
        LoDiRektor rektor = device(LoDiRektor.class);
        on(() -> {
            rektor.showTab(root.getFolder());
            // The first item of the keyboard submenu is a check item, so it is selected before it
            // fires, as a user click would.
            CheckMenuItem keyboard = (CheckMenuItem) menu(showMenu().getItems(), "KeyboardMenu").getItems().get(0);
            keyboard.setSelected(true);
            keyboard.fire();
        });
        // Waits for the keyboard window, whose title is formatted with the rektor's display name.
        Stage keyboard = stage(String.format(getString("KeyboardDialogTitle"), rektor.getDisplayName()));
        on(() -> ribbonButton("ScanNetworkRibbonGroup").fire());
        // Checked right after the scan fires and before awaitScan, so the tabs must already be
        // gone when the scan begins.
        assertTrue(onFx(() -> root.getFolder().getTabs().isEmpty()));
        awaitScan();
        assertFalse(onFx(keyboard::isShowing));
        // A scan rebuilds the tree with new device objects, so the same type yields a different
        // instance.
        assertNotSame(rektor, device(LoDiRektor.class));
    }

    @Test
    @Order(Integer.MAX_VALUE - 1)
    void setIpGivesTheUnconfiguredDeviceANameAndAnAddress() throws Exception {
        // Set IP opens the tab of the device that still has the unconfigured address 10.211.0.88.
        on(() -> ribbonButton("SetIPRibbonGroup").fire());
        assertEquals("10.211.0.88", onFx(() -> ((DeviceObject) selectedTab().getUserData()).getIpAddress()));
        TextField ip = inTab("#ipaddress");
        assertEquals("10.211.0.88", onFx(ip::getText));
        // A null third argument types the name only; the address entry below fires apply for both
        // fields.
        enter("#devicename", "Siding", null);
        enter("#ipaddress", "10.211.0.77", "#applybutton");
        assertTrue(lastSeen().contains(getString("dialog.network.confirm.text")));
        on(() -> ribbonButton("ScanNetworkRibbonGroup").fire());
        awaitScan();
        // get() throws when no device answers at .77, which fails the test.
        DeviceObject moved = onFx(() -> (DeviceObject) devices().stream().filter(d -> "10.211.0.77".equals(((DeviceObject) d).getIpAddress())).findFirst().get());
        assertEquals("Siding", moved.getName());
        // its own network settings give it its address and name back
        click(moved);
        route("NETWORK");
        enter("#devicename", "NewDevice", null);
        enter("#ipaddress", "10.211.0.88", "#applybutton");
        assertEquals("10.211.0.88", moved.getIpAddress());
        // Reads the name back from the device itself, not from the tree object.
        assertEquals("NewDevice", name(moved, 0xF9, null, 21));
    }

    @Test
    void selectingADeviceOpensItsDashboardShowsItsRibbonGroupAndSwitchesItsUpdates() throws Exception {
        ShiftCommander sc = device(ShiftCommander.class);
        LoDiRektor rektor = device(LoDiRektor.class);
        click(sc);
        assertSame(sc, onFx(() -> selectedTab().getUserData()));
        assertFalse(onFx(() -> selectedTab().getContent().lookupAll(".btnNav").isEmpty()));
        assertNotNull(sc.getRibbonGroup());
        // The selected device's ribbon group is the first group of the ribbon's first tab.
        assertSame(sc.getRibbonGroup(), onFx(() -> root.getRibbon().getTabs().get(0).getRibbonGroups().get(0)));
        // The private update timer exists only while the device's dashboard is the selected tab.
        assertNotNull(field(sc, "updateTimer"));
        click(rektor);
        assertSame(rektor, onFx(() -> selectedTab().getUserData()));
        assertSame(rektor.getRibbonGroup(), onFx(() -> root.getRibbon().getTabs().get(0).getRibbonGroups().get(0)));
        // Selecting another device's tab stops the Shift-Commander's updates.
        assertNull(field(sc, "updateTimer"));
        // Selecting its view again starts the updates anew, with no new click in the tree.
        on(() -> root.getFolder().getSelectionModel().select(sc.getView()));
        assertNotNull(field(sc, "updateTimer"));
    }

    @Test
    void expertModeByCtrlEAndBetaModeByCtrlB() throws Exception {
        // Ctrl+E toggles expert mode, so each press here is paired with a second one later.
        ctrl(KeyCode.E);
        assertTrue(root.isExpertProperty());
        assertTrue(lastSeen().contains(getString("ExpertModeEnabled")));
        assertNotNull(onFx(() -> ribbonButton("DebugStatusMenu")));
        ctrl(KeyCode.B);
        // The beta title is formatted with the version 1.0.0.
        assertEquals(String.format(getString("MainBetaTitle"), "1.0.0"), onFx(() -> program.getStage().getTitle()));
        assertTrue(prefs().getBoolean("betaVersion", false));
        ctrl(KeyCode.B);
        assertEquals(getString("MainTitle"), onFx(() -> program.getStage().getTitle()));
        // The default is the opposite of the expected value, so a key that was never written fails
        // the check.
        assertFalse(prefs().getBoolean("betaVersion", true));
        ctrl(KeyCode.E);
        assertFalse(root.isExpertProperty());
        assertNull(onFx(() -> ribbonButton("DebugStatusMenu")));
    }

    @Test
    void newInterfaceModeOffOpensTheClassicSettingsView() throws Exception {
        ctrl(KeyCode.E);
        // The finally block turns the new interface back on and leaves expert mode, whatever
        // fails.
        try {
            on(() -> item(menu(preferencesMenu().getItems(), "ExpertModeTitle").getItems(), "NewInterfaceDisableButtonText").fire());
            assertFalse(prefs().getBoolean("newInterfaceMode", true));
            // Open tabs keep their old view, so they are closed before the click builds one in the
            // classic mode.
            closeTabs();
            click(device(S88Commander.class));
            assertNotNull(onFx(() -> selectedTab().getContent().lookup("#networksettingsparent").lookup("#ipaddress")));
            assertTrue(onFx(() -> selectedTab().getContent().lookupAll(".btnNav").isEmpty()));
        } finally {
            // The tabs are closed again here so that later tests get dashboards in the new
            // interface.
            on(() -> item(menu(preferencesMenu().getItems(), "ExpertModeTitle").getItems(), "NewInterfaceEnableButtonText").fire());
            closeTabs();
            ctrl(KeyCode.E);
        }
        assertTrue(prefs().getBoolean("newInterfaceMode", false));
    }

    @Test
    void automaticUpdatesAreSwitchedOffAndOn() throws Exception {
        // False first and true last, which leaves automatic updates on for later tests.
        for (boolean on : new boolean[] {false, true}) {
            on(() -> {
                CheckMenuItem updates = (CheckMenuItem) item(preferencesMenu().getItems(), "UpdatesCheckButtonText");
                updates.setSelected(on);
                updates.fire();
            });
            // For on=false the default is true, so only a stored false passes, and the same holds
            // the other way round.
            assertEquals(on, prefs().getBoolean("automaticUpdates", !on));
            assertTrue(lastSeen().contains(getString(on ? "AutomaticUpdatesEnabledText" : "AutomaticUpdatesDisabledText")));
        }
    }

    @Test
    void renamingInTheTreeReachesTheDeviceTheDmxInterfaceAndTheModule() throws Exception {
        LoDiRektor rektor = device(LoDiRektor.class);
        LoDiDMXInterface dmx = device(LoDiDMXInterface.class);
        // Renaming the booster needs the rektor's tree loaded down to the booster's level.
        await(() -> onFx(() -> booster(rektor) != null && booster(rektor).getChildrenLoadedStatus() == ChildrenLoadedStatus.LOADED));
        // A short pause after the booster reports its children loaded.
        Thread.sleep(300);
        LoDiBooster booster = onFx(() -> booster(rektor));
        // an opened DMX interface sends its long name on its own
        click(dmx);
        // The booster's address is unboxed and narrowed to one byte, which keeps its low 8 bits,
        // for the request to the rektor.
        renameAndBack(booster, "Booster east", () -> name(rektor, 0xA3, new byte[] {(byte) (int) booster.getAddr()}, 0));
        renameAndBack(dmx, "Lights of the yard and the sheds", () -> name(dmx, 0xF9, null, 21));
        // last: the rektor reads its modules anew after a new network config
        renameAndBack(rektor, "Yard", () -> name(rektor, 0xF9, null, 21));
    }

    @Test
    void networkSettingsRefuseAnInvalidEntryAndSendAValidOne() throws Exception {
        LoDiRektor rektor = device(LoDiRektor.class);
        click(rektor);
        route("NETWORK");
        // Only dialogs shown after this point count.
        seen.clear();
        // The octet 300 is above 255, so apply must show no dialog and send nothing.
        enter("#gateway", "10.211.0.300", "#applybutton");
        assertTrue(seen.isEmpty());
        // Byte 11 of the answer still holds the last gateway octet 1, as the refused entry did not
        // change it.
        assertEquals(1, rektor.sendPacket((byte) 0xF9, null, 11090)[11]);
        try {
            enter("#gateway", "10.211.0.254", "#applybutton");
            assertTrue(lastSeen().contains(getString("dialog.network.confirm.text")));
            // The octet 254 fits in a signed byte only as (byte) 254, which is -2.
            assertEquals((byte) 254, rektor.sendPacket((byte) 0xF9, null, 11090)[11]);
        } finally {
            enter("#gateway", "10.211.0.1", "#applybutton");
        }
    }

    @Test
    void showMenuHasOneThrottleMenuForTheRektorsAndOpensAThrottle() throws Exception {
        // Matching by prefix also finds the menu once its text carries a count such as " (1)".
        List<MenuItem> throttles = onFx(() -> showMenu().getItems().stream().filter(i -> i.getText().startsWith(getString("ThrottleMenu"))).toList());
        assertEquals(1, throttles.size());
        Menu menu = (Menu) throttles.get(0);
        // The menu has one item for each rektor in the device list.
        assertEquals(onFx(() -> devices().stream().filter(LoDiRektor.class::isInstance).count()), (long) menu.getItems().size());
        on(() -> menu.getItems().get(0).fire());
        Stage throttle = stage(String.format(getString("ThrottleDialogTitle"), device(LoDiRektor.class).getDisplayName()));
        // With one throttle open, the menu text gains the count " (1)".
        assertEquals(getString("ThrottleMenu") + " (1)", menu.getText());
        // A close request, as the window's close button sends, drops the count from the menu text
        // again.
        on(() -> throttle.fireEvent(new WindowEvent(throttle, WindowEvent.WINDOW_CLOSE_REQUEST)));
        assertEquals(getString("ThrottleMenu"), menu.getText());
    }

    @Test
    void newsShowsTheReadmeInATab() throws Exception {
        on(() -> ribbonButton("NewsMenu").fire());
        assertEquals(getString("NewsMenu"), onFx(() -> selectedTab().getText()));
        assertFalse(onFx(() -> ((TextArea) selectedTab().getContent().lookup(".text-area")).getText().isBlank()));
    }

    @Test
    void aboutShowsTheVersionOfTheVersionFile() throws Exception {
        seen.clear();
        on(() -> item(preferencesMenu().getItems(), "AboutMenu").fire());
        // The about dialog is the first text seen after the clear, and it starts with its title.
        assertTrue(seen.get(0).startsWith(getString("AboutTitle")));
        // The version text is formatted with the version and build time of the version file.
        assertTrue(seen.get(0).contains(String.format(getString("VersionText"), "1.0.0 (Build: 2024-01-01 00:00)")));
    }

    @Test
    void manualOpensTheBrowserOrSaysItCannot() throws Exception {
        seen.clear();
        on(() -> ribbonButton("ManualMenu").fire());
        // The expected result depends on whether this platform's Desktop can browse.
        if (Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            assertTrue(seen.isEmpty());
        } else {
            assertTrue(seen.get(0).contains(getString("UnsupportedText")));
        }
    }

    @Test
    void tabMenuPrintsCleansAndOpensTheTestTab() throws Exception {
        ShiftCommander sc = device(ShiftCommander.class);
        click(sc);
        int nodes = onFx(() -> sc.getNodes().size());
        seen.clear();
        // The Clean dialog is answered with Cancel, so nothing is cleaned.
        answer = ButtonData.CANCEL_CLOSE;
        try {
            on(() -> folderItem("CleanKey").fire());
        } finally {
            // Later dialogs are answered with OK again, even when the fire above throws.
            answer = ButtonData.OK_DONE;
        }
        assertTrue(seen.get(0).startsWith(getString("CleanDialog")));
        // Cancelling leaves the Shift-Commander with as many nodes as before.
        assertEquals(nodes, onFx(() -> sc.getNodes().size()));
        // without a printer there is no print job, so nothing is printed and the tab stays as it is
        on(() -> folderItem("PrintMenu").fire());
        assertTrue(onFx(() -> selectedTab().getContent().getTransforms().isEmpty()));
        on(() -> folderItem("TestMenu").fire());
        assertEquals("Test", onFx(() -> selectedTab().getText()));
        // the aspects of handler 18
        assertEquals(3, onFx(() -> ((Parent) selectedTab().getContent()).getChildrenUnmodifiable().size()));
    }

    @Test
    void logReaderShowsTodaysLogItsSettingsClearsAndClosingSetsInfo() throws Exception {
        // Today's log file, named with the ISO date such as logFile.yyyy-MM-dd.log under logs/.
        Path file = Path.of("logs", "logFile." + LocalDate.now() + ".log");
        // A file created here is deleted at the end; a file that already existed is kept.
        boolean made = !Files.exists(file);
        if (made) {
            Files.createDirectories(file.getParent());
            Files.write(file, List.of("2024-01-01 10:00:00.000 [main] INFO  o.o.p.MainWindow - Started", "2024-01-01 10:00:01.000 [main] WARN  o.o.p.MainWindow - Slow"));
        }
        ctrl(KeyCode.E);
        try {
            on(() -> ribbonButton("DebugStatusMenu").fire());
            Stage reader = stage(getString("LogReaderDialogTitle"));
            // Waits until the reader's table exists and holds at least one log line.
            await(() -> onFx(() -> reader.getScene().lookup(".table-view") instanceof TableView<?> t && !t.getItems().isEmpty()));
            TableView<?> table = onFx(() -> (TableView<?>) reader.getScene().lookup(".table-view"));
            seen.clear();
            on(() -> button(reader, "PreferencesMenu").fire());
            assertTrue(seen.get(0).startsWith(getString("PreferencesMenu")));
            // Opening the reader's preferences stores the reader's current pattern in the
            // program's preferences.
            assertEquals(PreferencesController.getInstance().getCurrentLogPattern(), prefs().get("logReaderPattern", null));
            on(() -> button(reader, "DeleteText").fire());
            assertTrue(onFx(() -> table.getItems().isEmpty()));
            // Sets the root logger to FINE, so the next check shows that closing the reader resets
            // it.
            Logger.getLogger("").setLevel(Level.FINE);
            // The same button closes the reader when it is open.
            on(() -> ribbonButton("DebugStatusMenu").fire());
            assertFalse(onFx(reader::isShowing));
            assertEquals(Level.INFO, Logger.getLogger("").getLevel());
        } finally {
            ctrl(KeyCode.E);
            if (made) Files.delete(file);
        }
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void quitStopsDevicesSavesTheGeometryAndTheNextStartRestoresItInTheChosenLanguage() throws Exception {
        ShiftCommander sc = device(ShiftCommander.class);
        // three throttles open, and the Shift-Commander's dashboard polling its simulation time
        Menu throttleMenu = onFx(() -> menu(showMenu().getItems(), "ThrottleMenu"));
        // Each fire of the first throttle item opens one more throttle window.
        for (int i = 0; i < 3; i++) on(() -> throttleMenu.getItems().get(0).fire());
        String throttle = String.format(getString("ThrottleDialogTitle"), device(LoDiRektor.class).getDisplayName());
        assertEquals(3, windows(throttle));
        click(sc);
        // Choosing Dutch stores "nl" as the default language for the next start.
        on(() -> item(menu(preferencesMenu().getItems(), "LangMenu").getItems(), "nlLangMenu").fire());
        assertEquals("nl", prefs().get("defaultLanguage", null));
        assertTrue(lastSeen().contains(String.format(getString("LanguageText"), getString("nlLangMenu"))));
        Stage stage = program.getStage();
        LoDiRektor rektor = device(LoDiRektor.class);
        on(() -> {
            stage.setX(40);
            stage.setY(30);
            stage.setWidth(1100);
            stage.setHeight(700);
            // Window geometry and divider are set so the quit can be shown to save them and the
            // restart to restore them.
            root.getSplitPane().setDividerPosition(0, 0.25);
        });
        // the window system confirms the new geometry a little later
        await(() -> onFx(() -> List.of(stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight()).equals(List.of(40.0, 30.0, 1100.0, 700.0))));
        // Quitting hides the main stage and closes all three throttles.
        on(() -> ribbonButton("QuitMenuRibbonGroup").fire());
        assertFalse(onFx(stage::isShowing));
        assertEquals(0, windows(throttle));
        // the launcher stops the program once its last window has closed
        on(program::stop);
        // Stopping the program closes the rektor's connection and the Shift-Commander's update
        // timer.
        assertNull(rektor.getClientSocket());
        assertNull(field(sc, "updateTimer"));
        assertEquals(1100, prefs().getDouble("Window_Width", 0));
        // The divider is compared within 0.01.
        assertEquals(0.25, prefs().getDouble("Divider_Position_X", 0), 0.01);

        // A new start reads the preferences that the quit saved.
        start();
        Stage next = program.getStage();
        assertEquals(List.of(40.0, 30.0, 1100.0, 700.0), onFx(() -> List.of(next.getX(), next.getY(), next.getWidth(), next.getHeight())));
        assertEquals(0.25, onFx(() -> root.getSplitPane().getDividerPositions()[0]), 0.01);
        // The scan button's expected text comes from the Dutch translation bundle itself.
        String scan = ResourceBundle.getBundle("org.openjfx.translation.Translation", new Locale("nl")).getString("ScanNetworkRibbonGroup");
        assertEquals(scan, onFx(() -> ribbonButton("ScanNetworkRibbonGroup").getText()));
    }

    /**
     * Counts the shown stages whose title is exactly this title.
     */
    private static long windows(String title) throws Exception {
        return onFx(() -> Window.getWindows().stream().filter(w -> w instanceof Stage s && title.equals(s.getTitle())).count());
    }

    /**
     * Searches two levels down, the rektor's children and their children, and returns the first
     * booster found or null.
     */
    private static LoDiBooster booster(LoDiRektor rektor) {
        return rektor.getItems().stream().flatMap(b -> b.getItems().stream()).filter(LoDiBooster.class::isInstance)
                .map(LoDiBooster.class::cast).findFirst().orElse(null);
    }
}
