package org.openjfx.devices.SC;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.answer;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.click;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.closeMainWindow;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.fx;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.mainWindow;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.on;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.row;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.standIn;



import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javafx.fxml.FXMLLoader;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openjfx.devices.SC.CommandHandler.CommandHandler;
import org.openjfx.devices.SC.ConfigFile.ConfigCommandNode;
import org.openjfx.devices.SC.ConfigFile.ConfigDimmValue;
import org.openjfx.devices.SC.ConfigFile.ConfigFile;
import org.openjfx.devices.SC.ConfigFile.ConfigScOperator;
import org.openjfx.devices.SC.LED.LEDCurve;
import org.openjfx.devices.SC.LED.LEDPoint;
import org.openjfx.devices.SC.LED.SCLEDOperator;
import org.openjfx.devices.TreeObject.ChildrenLoadedStatus;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.controller.FxmlTestSupport;
import org.openjfx.programmerfx.controller.LoadSCConfigDialogController;
import org.openjfx.programmerfx.controller.RootLayoutController;
import org.openjfx.programmerfx.controller.SCBusNodeController;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.openjfx.xml.LodiXStream;

/**
 * The Shift-Commander jobs against the stand-in's commander at 10.211.0.9, with the main
 * window built as MainWindow.start builds it and the commander made as RootLayoutController.addDevice
 * makes it. Every test puts the stand-in back as it found it. Skipped outside the stand-in namespace.
 */
class ShiftCommanderJobsTest {

    /**
     * Controller of the main window; every showTab opens into its folder, and inTab looks nodes up
     * in whichever tab that folder has selected.
     */
    private static RootLayoutController root;
    /**
     * The one commander all tests share; it stays null if construction fails, which stopProgram
     * checks.
     */
    private static ShiftCommander sc;

    @BeforeAll
    static void startProgram() throws Exception {
        InetAddress ip = standIn("10.211.0.9");
        root = mainWindow(false);
        // Built inside on(...) so its UI parts are created on the FX application thread, with the
        // status bar, tab folder and root controller it reports to.
        on(() -> sc = new ShiftCommander("Shift-Commander", ip, InetAddress.getByName("10.211.0.255"), root.getStatusBar(), root.getFolder(), root));
    }

    @AfterAll
    static void stopProgram() throws Exception {
        if (sc != null) closeMainWindow(root, sc);
    }

    @Test
    void commandListRenamesSetsStateDeletesAndOpensTheOperator() throws Exception {
        awaitLoaded();
        // A handler with more than one aspect is needed, because the state step below picks the
        // second entry (index 1) of the row's state submenu.
        CommandHandler cmd = fx(() -> sc.getCommands().stream().filter(c -> c.getAspects() > 1).findFirst().get());
        CommandNode node = fx(() -> {
            CommandNode n = new CommandNode(cmd, -1, 50, 0);
            // The index is read only after updateNode, because the name, state and record helpers
            // all address the device by that index.
            n.updateNode(50);
            return n;
        });
        int idx = node.getNodeIdx();
        on(() -> sc.showCommands(root.getFolder()));
        TableView<CommandNode> table = find("#commandtable");

        on(() -> {
            // Column 2 is the name column; its commit handler is called directly with a
            // CellEditEvent at the node's row, as committing the cell in place would.
            TableColumn<CommandNode, String> name = (TableColumn<CommandNode, String>) table.getColumns().get(2);
            name.getOnEditCommit().handle(new TableColumn.CellEditEvent<>(table,
                    new TablePosition<>(table, table.getItems().indexOf(node), name), TableColumn.editCommitEvent(), "Yard light"));
        });
        // Reading the name back from the device proves the commit was sent, not only shown in the
        // table.
        assertEquals("Yard light", name(idx));

        on(() -> {
            ContextMenu menu = row(table, node).getContextMenu();
            // The menu is never actually shown, so its showing handler is run by hand before its
            // first submenu is read.
            menu.getOnShowing().handle(null);
            ((Menu) menu.getItems().get(0)).getItems().get(1).fire();
        });
        // The node's entry in the 0x6A answer sits at byte 1 + idx, so for idx 3 this polls byte 4
        // until it reads 1, the chosen second state.
        await(() -> raw(0x6A)[1 + idx] == 1);

        // A primary click with click count 2 on the node's row; afterwards the selected tab's user
        // data must be the node's own operator.
        on(() -> row(table, node).fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
                false, false, false, false, false, false, false, false, false, true, null)));
        assertSame(fx(node::getOperator), fx(() -> root.getFolder().getSelectionModel().getSelectedItem().getUserData()));

        on(() -> {
            // The double click moved to the operator's tab, so the command list is brought back
            // before its row is looked up again.
            sc.showCommands(root.getFolder());
            row(table, node).getContextMenu().getItems().get(1).fire();
        });
        // Polls until the node has left the commander's node list.
        await(() -> fx(() -> !sc.getNodes().contains(node)));
        // Byte 2 of a record is its handler, so 0 here shows the device slot was freed as well.
        assertEquals(0, record(idx)[2]);
    }

    @Test
    void settingsAreWrittenToTheDeviceAndReadBack() throws Exception {
        awaitLoaded();
        on(() -> sc.showTab(root.getFolder()));
        // Opens the settings route only if the grid isn't already in the selected tab.
        route("SETTINGS", "#settingsgrid");
        Node grid = find("#settingsgrid");
        ComboBox<Integer> switches = fx(() -> (ComboBox<Integer>) grid.lookup("#switchcombo"));
        ComboBox<Integer> init = fx(() -> (ComboBox<Integer>) grid.lookup("#initswitchescombo"));
        Spinner<Integer> delay = fx(() -> (Spinner<Integer>) grid.lookup("#globaldelayspinner"));
        Button apply = fx(() -> (Button) grid.lookup("#applybutton"));
        // The old state is taken through the same controls the test changes, so the finally block
        // can restore it by pressing apply again.
        int[] before = fx(() -> new int[] {switches.getSelectionModel().getSelectedIndex(), init.getValue(), delay.getValue(), sc.getGlobalDimmValue()});
        try {
            on(() -> {
                switches.getSelectionModel().select(2);
                init.getSelectionModel().select(1);
                delay.getValueFactory().setValue(7);
                apply.fire();
            });
            // With switch index 2 and init index 1 chosen, bytes 1 and 2 of the 0x64 answer must
            // read 2 and 1.
            byte[] config = raw(0x64);
            assertEquals(2, config[1]);
            assertEquals(1, config[2]);
            assertEquals(7, raw(0x66)[0]);
            // The global dim value wasn't touched, so byte 0 of the 0x6E answer must still hold
            // the value read before.
            assertEquals(before[3], raw(0x6E)[0]);
        } finally {
            on(() -> {
                switches.getSelectionModel().select(before[0]);
                init.getSelectionModel().select(before[1]);
                delay.getValueFactory().setValue(before[2]);
                apply.fire();
                sc.setGlobalDimmValue(before[3]);
            });
        }
    }

    @Test
    void savedConfigurationLoadsBackIntoTheSameState(@TempDir Path dir) throws Exception {
        awaitLoaded();
        File file = dir.resolve("commander.xml").toFile();
        // Only a node whose operator is exactly SCOperator, not a subclass, is used.
        CommandNode node = fx(() -> sc.getNodes().stream().filter(n -> n.getOperator().getClass() == SCOperator.class).findFirst().get());
        int idx = node.getNodeIdx();
        String name = node.getName();
        int count = fx(() -> sc.getNodes().size());
        on(() -> sc.saveConfig(file));
        // Renaming after saving means the load must write the old name back for the checks below
        // to pass.
        on(() -> node.setNodeName("Changed"));

        // the ribbon's Open button with the chosen file
        on(() -> {
            // The aliases map the XML element and field names onto ConfigFile and its members, so
            // they must match the names saveConfig writes.
            LodiXStream xstream = new LodiXStream(new String[] {"org.openjfx.devices.SC.ConfigFile.**"});
            xstream.alias("configFile", ConfigFile.class);
            xstream.alias("dimmValue", ConfigDimmValue.class);
            xstream.alias("command", ConfigCommandNode.class);
            xstream.alias("scOperator", ConfigScOperator.class);
            xstream.aliasField("network", ConfigFile.class, "configNetwork");
            xstream.aliasField("bus", ConfigFile.class, "configBus");
            xstream.aliasField("commandList", ConfigFile.class, "listOfCommandNodes");
            xstream.aliasField("bus1", ConfigFile.class, "listOfScOperators1");
            xstream.aliasField("bus2", ConfigFile.class, "listOfScOperators2");
            xstream.aliasField("dimmValues", ConfigFile.class, "listOfDimmValues");
            FXMLLoader loader = new FXMLLoader(MainWindow.class.getResource("LoadSCConfigDialog.fxml"), ResourceBundleUtil.getBundle());
            AnchorPane view = loader.load();
            ((LoadSCConfigDialogController) loader.getController()).setConfigFile(sc, (ConfigFile) xstream.fromXML(file));
            Stage dialog = new Stage();
            dialog.setScene(new Scene(view));
            dialog.show();
            ((Button) view.lookup("#applybutton")).fire();
        });
        // The device already holds the original name when apply returns; the tree is then reread
        // and must keep the same node count and name.
        assertEquals(name, name(idx));
        awaitLoaded();
        await(() -> fx(() -> sc.getNodes().size() == count && name.equals(sc.getNode(idx).getName())));
    }

    @Test
    void removesAllCommandNodesOfOperatorBusAndDeviceAndInitialisesSwitches() throws Exception {
        awaitLoaded();
        // Each node's handler, index, output, delay and name are kept so the finally block can
        // rebuild every node.
        List<Object[]> saved = fx(() -> {
            List<Object[]> l = new ArrayList<>();
            sc.getNodes().forEach(n -> l.add(new Object[] {n.getCmd(), n.getNodeIdx(), n.getOutPos(), n.getDelay(), n.getName()}));
            return l;
        });
        // An operator that owns a node below output 100 is picked, the range the check after the
        // bus-2 removal expects to survive.
        SCOperator op = fx(() -> sc.getOperator(sc.getNodes().stream().filter(n -> n.getOutPos() < 100).findFirst().get()));
        SCBusObject bus2 = fx(() -> (SCBusObject) sc.getItems().get(1));
        try {
            // Each removal shows its own confirmation, so an answer is armed before each of the
            // three.
            confirmClean();
            on(op::removeAllNodes);
            assertTrue(fx(() -> op.getNodes().isEmpty()));
            confirmClean();
            on(() -> bus2.removeAllNodes(1));
            // After clearing bus 2, every node left has an output below 100.
            assertTrue(fx(() -> sc.getNodes().stream().allMatch(n -> n.getOutPos() < 100)));
            confirmClean();
            on(sc::removeAllNodes);
            assertTrue(fx(() -> sc.getNodes().isEmpty()));
            // Every saved index must now have handler byte 0 on the device.
            for (Object[] n : saved) assertEquals(0, record((Integer) n[1])[2]);

            // The third context-menu entry is a submenu; all its items are fired, and
            // sendInitSwitches(1) must then still report success.
            on(() -> ((Menu) sc.getContextMenu().getItems().get(2)).getItems().forEach(MenuItem::fire));
            assertTrue(sc.sendInitSwitches(1));
        } finally {
            on(() -> {
                for (Object[] n : saved) {
                    CommandNode node = new CommandNode((CommandHandler) n[0], (Integer) n[1], (Integer) n[2], (Integer) n[3]);
                    // Each node is written back to the device before its name is set, and
                    // recvAllInitData then rereads the whole commander.
                    node.setNodeSetting();
                    node.setNodeName((String) n[4]);
                }
                sc.recvAllInitData();
            });
        }
    }

    @Test
    void lightClockIsSentAndPolled() throws Exception {
        awaitLoaded();
        on(() -> sc.showTab(root.getFolder()));
        // Opens the LED route only if the hours spinner isn't already shown.
        route("LED", "#hours");
        Spinner<Integer> hours = find("#hours");
        Spinner<Integer> speed = find("#speedspinner");
        ToggleButton pause = find("#pausebutton");
        ComboBox<Integer> curve = find("#curvechoice");
        Slider red = find("#redslider");
        assertFalse(hours.isDisabled());
        // The index of the node whose handler number is 254; its entry in the 0x6A answer tracks
        // the curve and colour settings below.
        int led = fx(() -> sc.getNodes().stream().filter(n -> n.getCmd().getHandlerNr() == 254).findFirst().get().getNodeIdx());
        // another tab, so the commander's 1 s time poll stops meanwhile
        on(() -> sc.showCommands(root.getFolder()));
        // Leaves the poll time to stop before the device is read directly.
        Thread.sleep(300);
        try {
            on(() -> hours.getValueFactory().setValue(10));
            byte[] time = raw(0x78);
            // The first two bytes form a big-endian value divided by 1800 per hour: 10 hours gives
            // 18000, bytes 0x46 and 0x50, and 18000 / 1800 = 10.
            assertEquals(10, ((time[0] & 0xFF) << 8 | (time[1] & 0xFF)) / 1800);
            on(() -> speed.getValueFactory().setValue(5));
            // Byte 2 of the 0x78 answer follows the speed; pausing makes it 0 and resuming brings
            // back 5.
            await(() -> raw(0x78)[2] == 5);
            on(() -> pause.setSelected(true));
            await(() -> raw(0x78)[2] == 0);
            on(() -> pause.setSelected(false));
            await(() -> raw(0x78)[2] == 5);
            on(() -> curve.setValue(2));
            // Choosing curve 2 shows as 2 in the LED node's entry; moving the red slider to 512
            // turns that entry to 0.
            await(() -> raw(0x6A)[1 + led] == 2);
            on(() -> red.setValue(512));
            await(() -> raw(0x6A)[1 + led] == 0);

            // Writes 3 × 1800 = 5400 directly, as bytes 0x15 and 0x18; once the tab is shown again
            // its poll must bring the hours spinner to 3.
            raw(0x77, 3 * 1800 >> 8, 3 * 1800 & 0xFF);
            on(() -> sc.showTab(root.getFolder()));
            await(() -> fx(hours::getValue) == 3);
        } finally {
            // Restores speed 1 and writes a fixed value with 0x77, not the value read before.
            on(() -> speed.getValueFactory().setValue(1));
            raw(0x77, 0xA8, 0xC0);
        }
    }

    @Test
    void busAssignsStoredToDetectedOperatorsAndAppliesThem() throws Exception {
        awaitLoaded();
        SCBusObject bus = fx(() -> (SCBusObject) sc.getItems().get(0));
        // The scan answer taken now must match the one taken after apply, proving the assignment
        // put every operator back unchanged.
        byte[] scan = raw(0x63, 1, 0);
        on(() -> bus.showTab(root.getFolder()));
        Button auto = find("#autobutton");
        Button reset = find("#resetbutton");
        Button apply = find("#applybutton");
        FlowPane detected = find("#actualbusparent");
        FlowPane stored = find("#storedbusparent");
        // Each pane holds one node per detected or stored device.
        assertEquals(fx(() -> bus.getItems().size()), fx(() -> detected.getChildren().size()));
        assertEquals(fx(() -> bus.getStoredDevices().size()), fx(() -> stored.getChildren().size()));
        // Apply stays disabled until some mapping exists.
        assertTrue(apply.isDisabled());

        on(auto::fire);
        assertFalse(apply.isDisabled());
        // Auto must have given every detected node a partner.
        assertTrue(fx(() -> detected.getChildren().stream().allMatch(n -> ((SCBusNodeController) n.getUserData()).getMappedTo() != null)));
        on(reset::fire);
        assertTrue(apply.isDisabled());

        // a row marked new that then takes a drop from a stored row is mapped both ways
        assertTrue(fx(() -> {
            SCBusNodeController actual = (SCBusNodeController) detected.getChildren().get(0).getUserData();
            SCBusNodeController partner = stored.getChildren().stream().map(n -> (SCBusNodeController) n.getUserData())
                    .filter(c -> c.getDevice().getOpType() == actual.getDevice().getOpType()).findFirst().get();
            actual.setIsNew(true);
            actual.setIsMapped(partner);
            partner.setIsMapped(actual);
            return actual.getMappedTo() == partner && partner.getMappedTo() == actual;
        }));
        // Clears the hand-made mapping so auto starts from nothing.
        on(reset::fire);

        on(() -> {
            auto.fire();
            apply.fire();
        });
        // Applying makes the tree load again, so the test waits before reading the bus.
        awaitLoaded();
        assertArrayEquals(scan, raw(0x63, 1, 0));
    }

    @Test
    void operatorPlacesCommandsRenamesShowsOutputsAndSavesItsFile(@TempDir Path dir) throws Exception {
        awaitLoaded();
        // The first operator on bus 1 with no nodes that isn't a special type, so a command can be
        // placed at its first output.
        SCOperator op = fx(() -> ((SCBusObject) sc.getItems().get(0)).getItems().stream()
                .filter(o -> o.getNodes().isEmpty() && !SCOperator.isSpecialScOperator(o.getOpType())).findFirst().get());
        // Only handlers of type 0 are used here.
        CommandHandler cmd = fx(() -> sc.getCommands().stream().filter(c -> c.getType() == 0).findFirst().get());
        String opName = fx(op::getName);
        on(() -> op.showTab(root.getFolder()));
        Pane strip = find("#nodeparent");
        try {
            // context menu at the first output
            on(() -> {
                // Point (5, 50) in the strip's own coordinates lies within its first output; it is
                // turned into scene coordinates for the event.
                Point2D p = strip.localToScene(5, 50);
                strip.fireEvent(new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, p.getX(), p.getY(), 0, 0, false, null));
                // The context menu is found as the showing ContextMenu window, and the item named
                // like the handler is fired from its submenus.
                ContextMenu menu = (ContextMenu) Window.getWindows().stream().filter(w -> w instanceof ContextMenu && w.isShowing()).findFirst().get();
                menu.getItems().stream().filter(Menu.class::isInstance).flatMap(m -> ((Menu) m).getItems().stream())
                        .filter(i -> cmd.getName().equals(i.getText())).findFirst().get().fire();
                menu.hide();
            });
            // Waits for one node in the model and one view in the strip.
            await(() -> fx(() -> op.getNodes().size() == 1 && strip.getChildren().size() == 1));
            CommandNode node = fx(() -> op.getNodes().get(0));
            // A new record reads output high 0, output low equal to the first output, the handler
            // number, and delay 0.
            assertArrayEquals(new byte[] {0, (byte) op.getFirstOut(), (byte) cmd.getHandlerNr(), 0}, record(node.getNodeIdx()));

            // live outputs: all outputs of the stand-in are at level 0
            await(() -> fx(() -> node.getBackgroundPaintProperty(0).get().equals(cmd.getColor(0, 0))));

            on(() -> {
                ((TextField) inTab("#modulnametext")).setText("Yard");
                ((Button) inTab("#scoperatorapply")).fire();
            });
            // The answer holds the name length in byte 0 and the text after it.
            byte[] opNameRead = raw(0x73, 1, op.getIdx());
            assertEquals("Yard", new String(opNameRead, 1, opNameRead[0], StandardCharsets.ISO_8859_1));

            on(() -> {
                // Clicking the node's view selects it, so the delay fields that follow edit that
                // node.
                click(((AnchorPane) strip.getChildren().get(0)).getChildren().get(0), 1);
                ((CheckBox) inTab("#nodeusedefault")).setSelected(false);
                ((Spinner<Integer>) inTab("#nodedelayspinner")).getValueFactory().setValue(5);
                ((Button) inTab("#nodeapply")).fire();
            });
            // Unchecking the default lets the delay of 5 reach record byte 3.
            assertEquals(5, record(node.getNodeIdx())[3]);

            File file = dir.resolve("operator.xml").toFile();
            on(() -> {
                op.saveConfig(file);
                // The node is removed after saving, so the load below has to place it again.
                sc.removeNode(node);
            });
            assertTrue(fx(() -> op.getNodes().isEmpty()));
            on(() -> op.loadConfig(file));
            CommandNode loaded = fx(() -> op.getNodes().get(0));
            // The loaded node must sit at the first output again and keep its delay of 5.
            assertEquals(op.getFirstOut(), loaded.getOutPos());
            assertEquals(5, record(loaded.getNodeIdx())[3]);
        } finally {
            on(() -> {
                // A copy of the operator's list is passed, so the removal never walks the list it
                // changes.
                sc.removeNodes(new ArrayList<>(op.getNodes()));
                op.setName(opName);
            });
        }
    }

    @Test
    void ledOperatorSendsCurveEffectsAndStartValueReadsThemBackAndSavesItsCurve(@TempDir Path dir) throws Exception {
        awaitLoaded();
        // The first SC-LED operator on bus 2.
        SCLEDOperator op = fx(() -> (SCLEDOperator) ((SCBusObject) sc.getItems().get(1)).getItems().stream()
                .filter(SCLEDOperator.class::isInstance).findFirst().get());
        on(() -> op.showTab(root.getFolder()));
        await(() -> fx(() -> op.getChildrenLoadedStatus() == ChildrenLoadedStatus.LOADED));
        LEDCurve curve = fx(() -> op.getCurves().get(0));
        // Point 0's red, the fire intensity and the start red before the test, for the finally
        // block.
        int[] before = fx(() -> new int[] {curve.getPoint(0).getRed(), op.fireIntensity.get(), op.getStartValue().getRed()});
        try {
            // a start time whose two bytes differ
            on(() -> op.getStartValue().setTime(258));
            sendLed(before[0] + 5, before[1] + 5, before[2] + 5);
            on(() -> {
                curve.getPoint(0).setRed(0);
                op.fireIntensity.set(0);
                op.getStartValue().setRed(0);
                op.getStartValue().setTime(0);
                // The local values are zeroed first, so after ReadKey the +5 values can only have
                // come from the device.
                ledButton("ReadKey").get(0).fire();
            });
            await(() -> fx(() -> !((Node) inTab("#content")).isDisabled()));
            assertArrayEquals(new int[] {before[0] + 5, before[1] + 5, before[2] + 5},
                    fx(() -> new int[] {curve.getPoint(0).getRed(), op.fireIntensity.get(), op.getStartValue().getRed()}));
            assertEquals(258, fx(() -> op.getStartValue().getTime()));
            // "Dusk" was set by sendLed before sending, so it must come back too.
            assertEquals("Dusk", fx(curve::getCurveName));

            File file = dir.resolve("curve.json").toFile();
            LEDCurve other = fx(() -> op.getCurves().get(2));
            // Saving curve 0 and loading it into curve 2 must both succeed.
            assertTrue(fx(() -> op.saveCurve(curve, file) && op.loadCurve(other, file)));
            assertEquals(before[0] + 5, fx(() -> other.getPoint(0).getRed()));
        } finally {
            // The start time is reset before the old values are sent back.
            on(() -> op.getStartValue().setTime(0));
            sendLed(before[0], before[1], before[2]);
        }
    }

    /** Waits until the commander, both buses and all their operators are read from the device. */
    private static void awaitLoaded() throws Exception {
        // Two buses, each loaded and non-empty, with every operator on them loaded.
        await(() -> fx(() -> sc.getChildrenLoadedStatus() == ChildrenLoadedStatus.LOADED && sc.getItems().size() == 2
                && sc.getItems().stream().map(SCBusObject.class::cast).allMatch(b -> b.getChildrenLoadedStatus() == ChildrenLoadedStatus.LOADED
                        && !b.getItems().isEmpty() && b.getItems().stream().allMatch(o -> o.getChildrenLoadedStatus() == ChildrenLoadedStatus.LOADED))));
        // an operator listens for renames only once its name has been read
        Thread.sleep(300);
    }

    /** Edits the first point of the shown curve, the fire intensity and the start red in the SC-LED view and sends each. */
    private static void sendLed(int pointRed, int fire, int startRed) throws Exception {
        on(() -> {
            TableView<LEDPoint> table = inTab("#pointtable");
            TableColumn<LEDPoint, Integer> red = (TableColumn<LEDPoint, Integer>) table.getColumns().get(1);
            // Column 1 is the red column; its commit handler is called with row 0, as an in-place
            // cell edit would.
            red.getOnEditCommit().handle(new TableColumn.CellEditEvent<>(table, new TablePosition<>(table, 0, red), TableColumn.editCommitEvent(), pointRed));
            ((TextField) inTab("#curvename")).setText("Dusk");
            ((Spinner<Integer>) inTab("#fireintensity")).getValueFactory().setValue(fire);
            ((Spinner<Integer>) inTab("#startred")).getValueFactory().setValue(startRed);
        });
        // The three send buttons are pressed in order, and each waits until #content is enabled
        // again before the next one.
        for (int i = 0; i < 3; i++) {
            int send = i;
            on(() -> ledButton("SendKey").get(send).fire());
            await(() -> fx(() -> !((Node) inTab("#content")).isDisabled()));
        }
    }

    private static List<Button> ledButton(String key) {
        // Buttons whose text equals the localised key, in lookup order; callers pick by index, so
        // that order matters.
        return ((Node) inTab("#content")).lookupAll(".button").stream().map(Button.class::cast)
                .filter(b -> ResourceBundleUtil.getString(key).equals(b.getText())).collect(Collectors.toList());
    }

    /** Presses OK or Yes on the next "remove all" confirmation, as the user would. */
    private static void confirmClean() {
        // Arms an answer to the next dialog showing the localised "CleanDialog" text.
        answer(10, ResourceBundleUtil.getString("CleanDialog"));
    }

    /** The node with this id in the selected tab. */
    private static <T> T find(String id) throws Exception {
        // Runs the lookup on the FX thread.
        return fx(() -> inTab(id));
    }

    private static <T> T inTab(String id) {
        // Returns null when the selected tab has no such node; a wrong type fails only where the
        // caller uses the result.
        return (T) root.getFolder().getSelectionModel().getSelectedItem().getContent().lookup(id);
    }

    /** Shows a route of the dashboard (new interface) unless the selected tab already holds the node with this id. */
    private static void route(String id, String probe) throws Exception {
        on(() -> {
            // Fires the navigation button whose id equals the route id, found among nodes with the
            // btnNav style class.
            if (inTab(probe) == null) {
                root.getFolder().getSelectionModel().getSelectedItem().getContent().lookupAll(".btnNav").stream()
                        .filter(b -> id.equals(b.getId())).map(Button.class::cast).findFirst().get().fire();
            }
        });
    }

    /** A request to the stand-in, answered payload. */
    private static byte[] raw(int cmd, int... data) {
        byte[] d = new byte[data.length];
        // Each int is cut to its low byte, so 0xA8 keeps its bit pattern as byte -88.
        for (int i = 0; i < d.length; i++) d[i] = (byte) data[i];
        // A call with no data sends a null payload, not an empty array.
        return sc.sendPacket((byte) cmd, d.length == 0 ? null : d, 0);
    }

    /** Record idx of the node list (0x66): output high, output low, handler, delay. */
    private static byte[] record(int idx) {
        byte[] r = raw(0x66);
        // Records start at byte 2 and are 4 bytes long: idx 2 copies bytes 10 to 13.
        return Arrays.copyOfRange(r, 2 + 4 * idx, 6 + 4 * idx);
    }

    private static String name(int idx) {
        byte[] r = raw(0x71, 1, idx);
        // Byte 1 holds the length and the text starts at byte 2, read as ISO-8859-1 one byte per
        // character.
        return new String(r, 2, r[1], StandardCharsets.ISO_8859_1);
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls the condition with FxmlTestSupport's wait, given the limit 10.
        FxmlTestSupport.await(10, condition);
    }
}
