/*
 * Starts the real MainWindow once for the class on the FX thread, then checks the window it builds
 * and how the ribbon changes when a device in the tree is selected. Both tests read the devices
 * that the start-up scan adds under the tree's root. They poll through await, which reruns a
 * condition on the FX thread within the limit of 15. Ribbon contents are checked as lists of group
 * titles, with null titles turned into empty strings.
 */
package org.openjfx.programmerfx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.click;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.onFx;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.standIn;

import com.pixelduke.control.Ribbon;
import com.pixelduke.control.ribbon.RibbonGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import javafx.scene.control.Button;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openjfx.devices.TreeObject;
import org.openjfx.devices.UCon.LoDiRektor;
import org.openjfx.programmerfx.controller.FxmlTestSupport;
import org.openjfx.programmerfx.util.ResourceBundleUtil;

/**
 * The program's start as MainWindow.start does it: main window from RootLayout.fxml and
 * StatusBar.fxml, the scan, and the ribbon rebuilt for a selected device tab. The start scans the
 * network, so the test runs only inside the stand-in's namespace.
 */
class MainWindowTest {

    /**
     * Set before the FX job runs, so stop can close it if start throws partway.
     */
    private static MainWindow program;

    @BeforeAll
    static void start() throws Exception {
        standIn("10.211.0.3");
        FxmlTestSupport.startToolkit();
        program = new MainWindow();
        // start runs on the FX thread; null is returned only because onFx takes a Callable.
        onFx(() -> {
            program.start(new Stage());
            return null;
        });
    }

    @AfterAll
    static void stop() throws Exception {
        // stop is skipped when setup failed before the MainWindow existed.
        if (program != null) onFx(() -> {
            program.stop();
            program.getStage().close();
            return null;
        });
    }

    @Test
    void startShowsRibbonTreeTabsAndStatusBarAndScans() throws Exception {
        BorderPane view = onFx(() -> (BorderPane) program.getStage().getScene().getRoot());
        assertTrue(onFx(() -> program.getStage().isShowing()));
        assertTrue(view.getBottom() instanceof AnchorPane);
        assertSame(program.main.getFolder(), onFx(() -> view.lookup("#folder")));
        Ribbon ribbon = (Ribbon) view.getTop();
        // The quick access bar holds exactly two buttons.
        assertEquals(2, ribbon.getQuickAccessBar().getButtons().size());
        assertEquals(text("FileMenuRibbonTab"), ribbon.getTabs().get(0).getText());

        // the scan at start finds each device of the stand-in once (and the unconfigured one, as a DMX
        // interface, once an earlier test has given it an address with Set IP)
        await(() -> devices().size() >= 7);
        List<String> kinds = new ArrayList<>(onFx(() -> devices().stream().map(d -> d.getValue().getClass().getSimpleName()).sorted().toList()));
        // List.remove(Object) drops only the first LoDiDMXInterface, so eight names shrink to the
        // seven expected.
        if (kinds.size() == 8) kinds.remove("LoDiDMXInterface");
        assertEquals(List.of("LoDiCon", "LoDiDMXInterface", "LoDiRektor", "LoDiWS28Interface", "LoDiWS28Interface", "S88Commander", "ShiftCommander"), kinds);
        // with a LoDi-Rektor the Tools group shows its menus
        assertEquals(List.of(text("FileMenuRibbonGroup"), text("ToolsRibbonGroup"), text("HelpMenu"), ""), onFx(() -> titles(ribbon)));
        // The fourth group is the one with the empty title; its first node is the Quit button.
        Button quit = onFx(() -> (Button) ribbon.getTabs().get(0).getRibbonGroups().get(3).getNodes().get(0));
        assertEquals(text("QuitMenuRibbonGroup"), quit.getText());
    }

    @Test
    void selectedDeviceTabGetsItsRibbonGroupAndFirmwareUpdate() throws Exception {
        // Waits for the scan to add a LoDi-Rektor before looking for its row.
        await(() -> devices().stream().anyMatch(d -> d.getValue() instanceof LoDiRektor));
        TreeItem<TreeObject<?>> rektor = onFx(() -> devices().stream().filter(d -> d.getValue() instanceof LoDiRektor).findFirst().get());
        // a click on its row in the tree
        onFx(() -> {
            TreeView<TreeObject<?>> tree = tree();
            // Layout creates the tree cells, so the lookup can find the row of the device.
            tree.layout();
            click(tree.lookupAll(".tree-cell").stream().filter(c -> ((TreeCell<?>) c).getItem() == rektor.getValue()).findFirst().get(), 1);
            return null;
        });
        // The tab opened by the click carries the device as its user data.
        assertSame(rektor.getValue(), onFx(() -> program.main.getFolder().getSelectionModel().getSelectedItem().getUserData()));
        Ribbon ribbon = program.main.getRibbon();
        // The ribbon is rebuilt after the selection, so this polls until the device's group is
        // first and the File group holds the online update button.
        await(() -> {
            List<RibbonGroup> groups = ribbon.getTabs().get(0).getRibbonGroups();
            return groups.get(0) == rektor.getValue().getRibbonGroup() && groups.get(1).getNodes().contains(program.main.getRibbonGroupOnlineUpdatesButton());
        });
        // the device's group (titled with its name) first, and the File group offers its firmware update
        assertEquals(List.of(onFx(() -> rektor.getValue().getRibbonGroup().getTitle()), text("FileMenuRibbonGroup"), text("ToolsRibbonGroup"), text("HelpMenu"), ""), onFx(() -> titles(ribbon)));
    }

    private static List<String> titles(Ribbon ribbon) {
        // A group without a title maps to "", which matches the last entry of the expected lists.
        return ribbon.getTabs().get(0).getRibbonGroups().stream().map(g -> Objects.toString(g.getTitle(), "")).toList();
    }

    private static String text(String key) {
        return ResourceBundleUtil.getString(key);
    }

    private static TreeView<TreeObject<?>> tree() {
        // The tree is found by its style class inside the tree's VBox.
        return (TreeView<TreeObject<?>>) program.main.getTreeviewVbox().lookup(".tree-view");
    }

    private static List<TreeItem<TreeObject<?>>> devices() {
        return tree().getRoot().getChildren();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Each poll runs the condition on the FX thread, where the tree and the ribbon may be
        // read.
        FxmlTestSupport.await(15, () -> onFx(condition));
    }
}
