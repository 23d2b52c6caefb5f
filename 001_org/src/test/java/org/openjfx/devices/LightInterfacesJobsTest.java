/*
 * Drives the program's own window against a WS28 light interface and a DMX interface on the
 * network, and checks each UI action by querying the device with raw requests. startProgram opens
 * the main window once and adds both devices. Every test shares the static root, ws and dmx, and
 * stopProgram closes them at the end. Each test first waits until the device's tree is loaded,
 * then finds controls by id, style class or localised text and fires them. It reads the outcome
 * back from the device and restores the earlier settings or tasks in a finally block. A test that
 * does not restore leaves its changes on the device for the tests that follow.
 */
package org.openjfx.devices;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.addDevice;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.answer;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.click;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.closeMainWindow;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.fx;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.mainWindow;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.on;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.standIn;


import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openjfx.devices.DMX.LoDiDMXInterface;
import org.openjfx.devices.LC.CommandHandler.CommandHandler;
import org.openjfx.devices.LC.CommandNode;
import org.openjfx.devices.LC.LCBusObject;
import org.openjfx.devices.LC.LCOperator;
import org.openjfx.devices.LC.LoDiWS28Interface;
import org.openjfx.devices.TreeObject.ChildrenLoadedStatus;
import org.openjfx.programmerfx.controller.FxmlTestSupport;
import org.openjfx.programmerfx.controller.RootLayoutController;
import org.openjfx.programmerfx.controller.WS28Controller;
import org.openjfx.programmerfx.touchslider.TouchSlider;
import org.openjfx.programmerfx.util.ResourceBundleUtil;

/**
 * The WS28 interface and DMX interface jobs against the stand-in's WS28 interface at
 * 10.211.0.12 and DMX interface at 10.211.0.11, made as RootLayoutController.addDevice makes them
 * after a scan. Every test puts the stand-in back as it found it. Skipped outside the stand-in
 * namespace.
 */
class LightInterfacesJobsTest {

    /**
     * These are set once in startProgram. stopProgram skips the close when root is still null
     * because startup failed.
     */
    private static RootLayoutController root;
    private static LoDiWS28Interface ws;
    private static LoDiDMXInterface dmx;
    /** ./config made for the pattern file when the tests do not run in run/, removed afterwards. */
    private static Path madeConfig;

    @BeforeAll
    static void startProgram() throws Exception {
        InetAddress wsIp = standIn("10.211.0.12");
        Path config = Path.of("config");
        // The copy is made only when ./config is absent, so an existing directory is never touched
        // and madeConfig stays null. stopProgram uses that null to decide whether to delete.
        if (!Files.exists(config)) {
            madeConfig = Files.createDirectories(config);
            Files.copy(Path.of("run/config/Pattern.json"), config.resolve("Pattern.json"));
        }
        root = mainWindow(false);
        ws = addDevice(root, wsIp, 9, 12, LoDiWS28Interface.class);
        dmx = addDevice(root, InetAddress.getByName("10.211.0.11"), 11, 0, LoDiDMXInterface.class);
    }

    @AfterAll
    static void stopProgram() throws Exception {
        if (root != null) closeMainWindow(root, ws, dmx);
        if (madeConfig != null) {
            try (Stream<Path> files = Files.walk(madeConfig)) {
                // Reverse order deletes files before the directories that hold them; deleting a
                // non-empty directory would fail.
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    @Test
    void ws28SettingsAreReadWrittenAndReadBackWithTheSignalStrength() throws Exception {
        awaitWs28();
        // signal strength -55 from the events of the TCP connection
        await(() -> fx(() -> ws.getConnectionType().get() == -55));
        // This reply is kept to check the spinner's starting value and to write the settings back
        // in finally.
        byte[] before = raw(ws, 0x35);
        on(() -> ws.showTab(root.getFolder()));
        route("SETTINGS", "#bus1cnt");
        Spinner<Integer> bus1 = find("#bus1cnt");
        // The grid holding every settings field sits two levels above this spinner, and the other
        // controls are looked up from it.
        Parent grid = fx(() -> bus1.getParent().getParent());
        // Masking with 0xFF reads the byte unsigned, so 0xC8 compares as 200 rather than -56.
        assertEquals(before[0] & 0xFF, (int) fx(bus1::getValue));
        try {
            on(() -> {
                ((ComboBox<Integer>) grid.lookup("#devinfocombo")).getSelectionModel().select(2);
                ((Spinner<Integer>) grid.lookup("#globaldelayspinner")).getValueFactory().setValue(7);
                ((Spinner<Integer>) grid.lookup("#decoderaddress")).getValueFactory().setValue(3);
                ((Button) grid.lookup("#applybutton")).fire();
            });
            // After Apply the reply carries the delay 7 at byte 7 and the selected index 2 at byte
            // 8, while byte 1 keeps its old value.
            byte[] now = raw(ws, 0x35);
            assertEquals(7, now[7]);
            assertEquals(2, now[8]);
            assertEquals(before[1], now[1]);
            assertEquals(7, ws.getGlobalDelay());
            assertEquals(2, ws.getDevInfo().get());
            assertEquals(3, ws.getDecoderAddress());
        } finally {
            // The saved bytes go back in their order, with bytes 5 and 6 widened unsigned and a 0
            // in the fifth argument.
            ws.sendBusConfig(before[0], before[1], before[2], before[3], 0, before[4], before[5] & 0xFF, before[6] & 0xFF, before[7], before[8]);
        }
    }

    @Test
    void ws28DatabaseIsSavedToThePcAndAChosenFileIsSentToTheDevice(@TempDir Path dir) throws Exception {
        awaitWs28();
        on(() -> ws.showTab(root.getFolder()));
        route("SETTINGS", "#bus1cnt");
        // The save action is the second node of the ribbon group.
        Button save = fx(() -> (Button) ws.getRibbonGroup().getNodes().get(1));
        File target = ws.getTargetFile();
        Path backup = Path.of(System.getProperty("user.dir"), "backup");
        // Whether the backup folder existed, and which files it held, is recorded so that finally
        // removes only what this test created.
        boolean madeBackup = !Files.exists(backup);
        Set<Path> backups = madeBackup ? Set.of() : list(backup);
        try {
            answer(10, ResourceBundleUtil.getString("SaveConfigMenu"));
            on(save::fire);
            byte[] original = Files.readAllBytes(target.toPath());
            // Reading the bytes as ISO-8859-1 maps each byte to one char, so the SQLite header
            // string can be matched on the raw database file.
            assertTrue(new String(original, StandardCharsets.ISO_8859_1).startsWith("SQLite format 3"));

            // what the ribbon's Open sends: the file chosen in the dialog
            Path chosen = Files.writeString(dir.resolve("chosen.bak"), "chosen");
            // After the chosen file is sent, a second save must fetch exactly "chosen". The
            // content saved first must then appear in one of the newly created backup files.
            assertTrue(ws.sendDatabase(chosen.toFile()));
            answer(10, ResourceBundleUtil.getString("SaveConfigMenu"));
            on(save::fire);
            assertEquals("chosen", Files.readString(target.toPath()));
            assertTrue(list(backup).stream().filter(p -> !backups.contains(p)).anyMatch(p -> Arrays.equals(original, read(p))));

            // The first saved database is sent back so the device ends as it began.
            assertTrue(ws.sendDatabase(Files.write(dir.resolve("original.db"), original).toFile()));
        } finally {
            Files.deleteIfExists(target.toPath());
            Files.deleteIfExists(Path.of("lodi.db"));
            for (Path p : list(backup)) if (!backups.contains(p)) Files.delete(p);
            if (madeBackup) Files.deleteIfExists(backup);
        }
    }

    @Test
    void ws28CommandListSetsStatesRenamesDeletesInitialisesSwitchesAndRemovesAll() throws Exception {
        awaitWs28();
        List<Object[]> saved = saveNodes();
        CommandNode node = fx(() -> ws.getNodes().get(0));
        int idx = node.getNodeIdx();
        on(() -> ws.showCommands(root.getFolder()));
        TableView<CommandNode> table = find("#commandtable");
        try {
            on(() -> {
                // Column 2 is the name column. Its commit handler is called with a hand-made
                // CellEditEvent instead of editing a cell through the UI.
                TableColumn<CommandNode, String> name = (TableColumn<CommandNode, String>) table.getColumns().get(2);
                name.getOnEditCommit().handle(new TableColumn.CellEditEvent<>(table,
                        new TablePosition<>(table, table.getItems().indexOf(node), name), TableColumn.editCommitEvent(), "Yard light"));
            });
            // The name is read back from the device, not from the CommandNode.
            assertEquals("Yard light", name(idx));

            on(() -> {
                ContextMenu menu = row(table, node).getContextMenu();
                // The menu is never shown, so its onShowing handler is run by hand before the
                // submenu item is fired.
                menu.getOnShowing().handle(null);
                ((Menu) menu.getItems().get(0)).getItems().get(1).fire();
            });
            // The reply byte at 1 + idx reflects this task's state; the wait ends when it reads 1.
            await(() -> raw(ws, 0x6A)[1 + idx] == 1);

            on(() -> row(table, node).getContextMenu().getItems().get(1).fire());
            await(() -> fx(() -> !ws.getNodes().contains(node)));
            // In the record layout, byte 2 is the handler, so 0 there means the device no longer
            // holds the task.
            assertEquals(0, record(idx)[2]);

            on(() -> ((Menu) ws.getContextMenu().getItems().get(2)).getItems().forEach(MenuItem::fire));
            // The assertion checks that sendInitSwitches succeeds for 1.
            assertTrue(ws.sendInitSwitches(1));

            answer(10, ResourceBundleUtil.getString("CleanDialog"));
            on(ws::removeAllNodes);
            assertTrue(fx(() -> ws.getNodes().isEmpty()));
            // Every task saved at the start must have handler 0 after removeAllNodes.
            for (Object[] n : saved) assertEquals(0, record((Integer) n[1])[2]);
        } finally {
            raw(ws, 0x6C, 1, idx, 0);
            // restoreNodes rebuilds every saved task even though only some were removed.
            restoreNodes(saved);
        }
    }

    @Test
    void ws28ControlWindowCyclesATaskThroughItsStates() throws Exception {
        awaitWs28();
        CheckMenuItem item = menuItem("keyboardmenu", ws);
        CommandNode node = fx(() -> ws.getNodes().get(0));
        int idx = node.getNodeIdx();
        // MenuItem.fire only raises the action, so the item is checked first for the handler to
        // see it as selected. The same order with false closes the window in finally.
        on(() -> {
            item.setSelected(true);
            item.fire();
        });
        // The window is found by its title, formatted with the device's display name.
        Stage window = window(String.format(ResourceBundleUtil.getString("WS28ControlDialogTitle"), ws.getDisplayName()));
        WS28Controller control = fx(root::getWs28Controller);
        try {
            // the output of the task shows the task with its state button
            on(() -> press(window.getScene().getRoot().lookupAll(".button").stream()
                    .filter(b -> String.valueOf(node.getOutPos() + 1).equals(((Labeled) b).getText())).findFirst().get()));
            // The state button is the only one whose text is bound, which is how it is told apart.
            Button state = fx(() -> window.getScene().getRoot().lookupAll(".button").stream().map(Button.class::cast)
                    .filter(b -> b.textProperty().isBound()).findFirst().get());
            // Each fire toggles the task's state, checked on the device as 1 and then 0.
            on(state::fire);
            await(() -> raw(ws, 0x6A)[1 + idx] == 1);
            on(state::fire);
            await(() -> raw(ws, 0x6A)[1 + idx] == 0);
        } finally {
            // closed by choosing its menu entry again
            on(() -> {
                item.setSelected(false);
                item.fire();
            });
        }
        Field timer = WS28Controller.class.getDeclaredField("updateTimer");
        timer.setAccessible(true);
        assertFalse(fx(window::isShowing));
        // The private updateTimer field is read by reflection; null means polling stopped when the
        // window closed.
        assertNull(fx(() -> timer.get(control)), "the closed window still polls the device");
    }

    @Test
    void ws28BusScansItsOperatorsAndItsTaskEditorAddsEditsGroupsAndDeletesTasks() throws Exception {
        awaitWs28();
        // The first child of the interface is bus 1.
        LCBusObject bus = fx(() -> (LCBusObject) ws.getItems().get(0));
        assertEquals(List.of("Strip 1", "Strip 2"), fx(() -> bus.getItems().stream().map(LCOperator::getName).toList()));
        LCOperator first = fx(() -> bus.getItems().get(0));
        on(bus::rescanBus);
        // After the rescan the bus is again loaded with its two operators. The assertNotSame below
        // shows they are new objects, not the old ones kept.
        await(() -> fx(() -> bus.getItems().size() == 2 && "Strip 1".equals(bus.getItems().get(0).getName())));
        assertNotSame(first, fx(() -> bus.getItems().get(0)));

        List<Object[]> saved = saveNodes();
        on(() -> bus.showTab(root.getFolder()));
        BorderPane list = find("#borderpane");
        Button add = fx(() -> (Button) bus.getRibbonGroup().getNodes().get(0));
        Button delete = fx(() -> (Button) bus.getRibbonGroup().getNodes().get(1));
        // The next free index is where the new task will be stored.
        int flash = fx(ws::getFreeNodeIdx);
        try {
            // a new "Flash" task on the last free output of bus 1
            on(() -> {
                add.fire();
                ((RadioButton) editor("#rb2")).fire();
                // Click count 2 on the handler row named Flash picks that command.
                click(rows(editor("#commandparent")).stream().filter(r -> "Flash".equals(((CommandHandler) r.getItem()).getName())).findFirst().get(), 2);
                click(editorField(TextField.class, 11), 1);
                // Button "6" is output 5, since output labels count from 1.
                press(editor("#commandparent").lookupAll(".button").stream().filter(b -> "6".equals(((Labeled) b).getText())).findFirst().get());
                apply();
            });
            // The record reads output high 0, output low 5, handler 3, delay 0.
            assertArrayEquals(new byte[] {0, 5, 3, 0}, Arrays.copyOf(record(flash), 4));
            // Adding a task must leave the first task's name unchanged.
            assertEquals(saved.get(0)[5], fx(() -> ws.getNodes().get(0).getName()));

            // its delay
            on(() -> {
                click(LightInterfacesJobsTest.<CommandNode>rows(list.lookup("#commandtable")).stream().filter(r -> r.getItem().getNodeIdx() == flash).findFirst().get(), 1);
                editor("#gridpane").lookupAll(".check-box").stream().map(CheckBox.class::cast)
                        .filter(c -> c.getText().equals(ResourceBundleUtil.getString("UseDefaultText"))).findFirst().get().setSelected(false);
                editor("#gridpane").lookupAll(".spinner").stream().map(s -> (Spinner<Integer>) s)
                        .filter(s -> s.getValueFactory() instanceof SpinnerValueFactory.IntegerSpinnerValueFactory).findFirst().get().getValueFactory().setValue(5);
                apply();
            });
            // Byte 3 of the record is the delay, now 5 after the default was turned off.
            assertEquals(5, record(flash)[3]);

            // another command picked for it and then cancelled leaves it as it was
            TableRow<CommandNode> flashRow = fx(() -> LightInterfacesJobsTest.<CommandNode>rows(list.lookup("#commandtable")).stream().filter(r -> r.getItem().getNodeIdx() == flash).findFirst().get());
            CommandNode flashTask = fx(flashRow::getItem);
            Object[] was = fx(() -> new Object[] {flashTask.getCmd(), flashTask.getOutPos()});
            on(() -> {
                click(flashRow, 1);
                ((RadioButton) editor("#rb0")).fire();
                click(rows(editor("#commandparent")).stream().filter(r -> "Light".equals(((CommandHandler) r.getItem()).getName())).findFirst().get(), 2);
                editor("#gridpane").lookupAll(".button").stream().map(Button.class::cast)
                        .filter(b -> b.getText().equals(ResourceBundleUtil.getString("CancelKey"))).findFirst().get().fire();
            });
            // The command and output are compared by value before and after Cancel; a change here
            // means the picked command was applied to the task.
            assertArrayEquals(was, fx(() -> new Object[] {flashTask.getCmd(), flashTask.getOutPos()}));

            // a group of two tasks, the first switched to state 1 after a random delay
            int group = fx(ws::getFreeNodeIdx);
            int member = fx(() -> ws.getFirstNode().getNodeIdx());
            on(() -> {
                add.fire();
                ((RadioButton) editor("#rb4")).fire();
                Button plus = editor("#commandparent").lookupAll(".button").stream().map(Button.class::cast)
                        .filter(b -> b.getTooltip().getText().equals(ResourceBundleUtil.getString("AddKey"))).findFirst().get();
                plus.fire();
                plus.fire();
                TableView<CommandNode> members = (TableView<CommandNode>) editor("#commandparent").lookup(".table-view");
                members.getSelectionModel().select(0);
                click(rows(members).get(0), 1);
                ((ComboBox<Integer>) editor("#nodeaspect")).getSelectionModel().select(1);
                ((CheckBox) editor("#userandomdelay")).setSelected(true);
                editor("#nodecmd").getParent().lookupAll(".button").stream().map(Button.class::cast)
                        .filter(b -> b.getText().equals(ResourceBundleUtil.getString("ApplyKey"))).findFirst().get().fire();
                apply();
            });
            // (byte) 250 is -6 as a Java byte, the form the record holds.
            assertEquals((byte) 250, record(group)[2]);
            // These are the bytes the device returns for the group's index after Apply.
            assertArrayEquals(new byte[] {2, (byte) member, 1, (byte) 255, (byte) member, 0, 0}, raw(ws, 0x75, group));

            // Each iteration's task is effectively final, so the lambdas can capture it. Both new
            // tasks are deleted through the confirm dialog.
            for (int task : new int[] {flash, group}) {
                on(() -> {
                    TableView<CommandNode> tasks = (TableView<CommandNode>) list.lookup("#commandtable");
                    tasks.getSelectionModel().select(tasks.getItems().stream().filter(n -> n.getNodeIdx() == task).findFirst().get());
                });
                answer(10, ResourceBundleUtil.getString("ConfirmText"));
                on(delete::fire);
                assertEquals(0, record(task)[2]);
            }
            // After both deletions the task count is back to what it was at the start.
            assertEquals(saved.size(), fx(() -> ws.getNodes().size()));
        } finally {
            restoreNodes(saved);
        }
    }

    @Test
    void dmxSettingsAreWrittenAndReadBackAndTheColourTestReachesTheInterface() throws Exception {
        awaitDmx();
        // signal strength -60 from the events of the TCP connection
        await(() -> fx(() -> dmx.getConnectionType().get() == -60));
        // read by its input task, on a daemon thread: a read still blocked after stop cannot keep Quit from ending the program
        assertEquals(Set.of(true), Thread.getAllStackTraces().entrySet().stream().filter(e -> Arrays.stream(e.getValue())
                .anyMatch(f -> f.getClassName().startsWith(LoDiDMXInterface.class.getName()) && f.getMethodName().equals("call")))
                .map(e -> e.getKey().isDaemon()).collect(Collectors.toSet()));
        // This reply is kept for the spinner check and for sendDMXConfig in finally.
        byte[] before = dmx.sendTcpPacket((byte) 0x32, null);
        on(() -> {
            // Expert mode is switched on for this test and off again in finally.
            root.setExpertProperty(true);
            dmx.showTab(root.getFolder());
        });
        try {
            route("SETTINGS", "#buscnt");
            Spinner<Integer> buscnt = find("#buscnt");
            Parent grid = fx(buscnt::getParent);
            // The spinner shows byte 4 plus one. The assertion after Apply confirms the offset:
            // setting 10 stores 9.
            assertEquals(before[4] + 1, fx(buscnt::getValue));
            on(() -> {
                buscnt.getValueFactory().setValue(10);
                ((Button) grid.lookup("#applybutton")).fire();
            });
            assertEquals(9, dmx.sendTcpPacket((byte) 0x32, null)[4]);
            assertEquals(10, dmx.getBusCnt());

            on(() -> {
                ((Spinner<Integer>) grid.lookup("#addr")).getValueFactory().setValue(5);
                ((ColorPicker) grid.lookup("#colorpicker")).setValue(Color.rgb(255, 0, 255));
                ((RadioButton) grid.lookup("#testbutton")).fire();
            });
            // green, red, blue from channel 5
            await(() -> Arrays.equals(new byte[] {0, (byte) 255, (byte) 255}, Arrays.copyOfRange(artNet(), 4, 7)));
            // Firing the test button again ends the colour test, after which the three channels
            // read zero.
            on(() -> ((RadioButton) grid.lookup("#testbutton")).fire());
            await(() -> Arrays.equals(new byte[3], Arrays.copyOfRange(artNet(), 4, 7)));
        } finally {
            // Bytes 1 and 2 are combined high byte first, so 0x01 and 0x02 give 258. Byte 5
            // becomes a boolean that is true for any non-zero value.
            dmx.sendDMXConfig(before[0], (before[1] & 0xFF) << 8 | (before[2] & 0xFF), before[4], before[5] != 0);
            on(() -> root.setExpertProperty(false));
        }
    }

    @Test
    void dmxLightDeskSendsItsSliderValuesByArtNet() throws Exception {
        awaitDmx();
        CheckMenuItem item = menuItem("dmxmenu", dmx);
        on(() -> {
            item.setSelected(true);
            item.fire();
        });
        Stage desk = window(String.format(ResourceBundleUtil.getString("DMXDialogTitle"), dmx.getDisplayName()));
        try {
            // a touch at the top of the third slider: full level on channel 3
            on(() -> {
                // The slider is found by its name "3" among all nodes of the desk.
                TouchSlider slider = (TouchSlider) desk.getScene().getRoot().lookupAll("*").stream()
                        .filter(n -> n instanceof TouchSlider t && t.getName().equals("3")).findFirst().get();
                // Local y 0 is the slider's top edge, the full-level end.
                Point2D p = slider.localToScene(slider.getWidth() / 2, 0);
                slider.fireEvent(new MouseEvent(MouseEvent.MOUSE_PRESSED, p.getX(), p.getY(), 0, 0, MouseButton.PRIMARY, 1,
                        false, false, false, false, true, false, false, false, false, false, null));
            });
            // Channel 3 is at index 2 of the returned channels, and a full level reads 255.
            await(() -> artNet()[2] == (byte) 255);
        } finally {
            on(() -> {
                item.setSelected(false);
                item.fire();
            });
        }
    }

    /** Waits until the WS28 interface, its two buses and their light operators are read from the device. */
    private static void awaitWs28() throws Exception {
        // Every operator of both buses must be loaded, not only the interface. Otherwise tests
        // could read empty task or operator lists.
        await(() -> fx(() -> ws.getChildrenLoadedStatus() == ChildrenLoadedStatus.LOADED && ws.getItems().size() == 2
                && ws.getItems().stream().map(LCBusObject.class::cast).allMatch(b -> b.getChildrenLoadedStatus() == ChildrenLoadedStatus.LOADED
                        && !b.getItems().isEmpty() && b.getItems().stream().allMatch(o -> o.getChildrenLoadedStatus() == ChildrenLoadedStatus.LOADED))));
        Thread.sleep(300);
    }

    private static void awaitDmx() throws Exception {
        await(() -> fx(() -> dmx.getChildrenLoadedStatus() == ChildrenLoadedStatus.LOADED));
    }

    /** Command, index, output, delay, function key, name of every task. */
    private static List<Object[]> saveNodes() throws Exception {
        // Names are read from the device with name(idx) rather than taken from the nodes.
        return fx(() -> ws.getNodes().stream().map(n -> new Object[] {n.getCmd(), n.getNodeIdx(), n.getOutPos(), n.getDelay(), n.getFkey(), name(n.getNodeIdx())})
                .collect(Collectors.toList()));
    }

    private static void restoreNodes(List<Object[]> saved) throws Exception {
        on(() -> {
            for (Object[] n : saved) {
                CommandHandler cmd = (CommandHandler) n[0];
                // Each saved task is rebuilt from its command and index, and then given its saved
                // output, delay, key and name.
                new CommandNode(cmd, (Integer) n[1], 0, 0, 0, 0, 0).setNodeSetting2(cmd, (Integer) n[2], (Integer) n[3], (Integer) n[4], (String) n[5], null);
            }
            // The task list and names are read again afterwards, so ws.getNodes() reflects the
            // restored tasks.
            ws.recvNodeList();
            ws.recvNodeNames();
        });
    }

    /** The node with this id in the task editor of the selected tab. */
    private static Node editor(String id) {
        Node bottom = ((BorderPane) inTab("#borderpane")).getBottom();
        // applyCss builds skins of controls not yet rendered; without it, lookup can miss nodes
        // inside them.
        bottom.applyCss();
        return bottom.lookup(id);
    }

    /** The n-th child of the task editor's field grid, of this type. */
    private static <T extends Node> T editorField(Class<T> type, int n) {
        // The n is a child index in the grid, so a changed field order breaks the cast.
        return type.cast(((javafx.scene.layout.GridPane) editor("#gridpane")).getChildren().get(n));
    }

    /** The task editor's Apply button. */
    private static void apply() {
        editor("#gridpane").lookupAll(".button").stream().map(Button.class::cast)
                .filter(b -> b.getText().equals(ResourceBundleUtil.getString("ApplyKey"))).findFirst().get().fire();
    }

    /** The menu entry of a device in a Show menu (a field of RootLayoutController). */
    private static CheckMenuItem menuItem(String menu, DeviceObject device) throws Exception {
        // The Show menus are private fields, reached by reflection.
        Field f = RootLayoutController.class.getDeclaredField(menu);
        f.setAccessible(true);
        return fx(() -> (CheckMenuItem) ((Menu) f.get(root)).getItems().stream()
                .filter(i -> i.getText().equals(device.getDisplayName())).findFirst().get());
    }

    private static Stage window(String title) throws Exception {
        // The wait ends once the titled window exists; the following line fetches it, failing if
        // it has closed in between.
        await(() -> fx(() -> Window.getWindows().stream().anyMatch(w -> w instanceof Stage s && title.equals(s.getTitle()))));
        return fx(() -> (Stage) Window.getWindows().stream().filter(w -> w instanceof Stage s && title.equals(s.getTitle())).findFirst().get());
    }

    /** A button press as the mouse makes it (the output grids listen to the pressed state). */
    private static void press(Node node) throws Exception {
        // Node.setPressed is protected, so it is called by reflection to set the pressed state
        // that the output grids listen to.
        Method m = Node.class.getDeclaredMethod("setPressed", boolean.class);
        m.setAccessible(true);
        m.invoke(node, true);
    }

    private static <T> List<TableRow<T>> rows(Node table) {
        // CSS and layout make the table create its row cells. Rows with no item are dropped, so
        // only filled rows are returned.
        table.getScene().getRoot().applyCss();
        table.getScene().getRoot().layout();
        return table.lookupAll(".table-row-cell").stream().map(r -> (TableRow<T>) r).filter(r -> r.getItem() != null).toList();
    }

    private static TableRow<CommandNode> row(TableView<CommandNode> table, CommandNode node) {
        // Rows are matched by identity with the given node, not by equality.
        return LightInterfacesJobsTest.<CommandNode>rows(table).stream().filter(r -> r.getItem() == node).findFirst().get();
    }

    /** The node with this id in the selected tab. */
    private static <T> T find(String id) throws Exception {
        return fx(() -> inTab(id));
    }

    private static <T> T inTab(String id) {
        // The cast is unchecked; a wrong type shows up only where the caller uses the result.
        return (T) root.getFolder().getSelectionModel().getSelectedItem().getContent().lookup(id);
    }

    /** Shows a route of the dashboard (new interface) unless the selected tab already holds the node with this id. */
    private static void route(String id, String probe) throws Exception {
        on(() -> {
            // Navigation is skipped when the probe node is already in the tab, since the button
            // may not exist then.
            if (inTab(probe) == null) {
                root.getFolder().getSelectionModel().getSelectedItem().getContent().lookupAll(".btnNav").stream()
                        .filter(b -> id.equals(b.getId())).map(Button.class::cast).findFirst().get().fire();
            }
        });
    }

    /** A request to the stand-in, answered payload. */
    private static byte[] raw(DeviceObject device, int cmd, int... data) {
        byte[] d = new byte[data.length];
        for (int i = 0; i < d.length; i++) d[i] = (byte) data[i];
        // With no data the payload is null rather than an empty array.
        return device.sendPacket((byte) cmd, d.length == 0 ? null : d, 0);
    }

    /** The channels of universe 0 the stand-in's DMX interface last received by Art-Net. */
    private static byte[] artNet() {
        byte[] r = raw(dmx, 0x50, 0);
        // A missing reply becomes 512 zero bytes, so waits for channels compare as all off instead
        // of throwing.
        return r == null ? new byte[512] : r;
    }

    /** Record idx of the task list (0x66): output high, output low, handler, delay, function key. */
    private static byte[] record(int idx) {
        byte[] r = raw(ws, 0x66, 1);
        // The reply has two bytes before the five-byte records, so idx 3 covers bytes 17 to 21.
        return Arrays.copyOfRange(r, 2 + 5 * idx, 7 + 5 * idx);
    }

    private static String name(int idx) {
        byte[] r = raw(ws, 0x71, 1, idx);
        // Byte 1 is the length and the text starts at byte 2, so r[1] = 10 takes bytes 2 to 11.
        return new String(r, 2, r[1], StandardCharsets.ISO_8859_1);
    }

    private static Set<Path> list(Path dir) throws Exception {
        // A missing folder lists as empty, so callers need no separate check.
        if (!Files.exists(dir)) return Set.of();
        try (Stream<Path> files = Files.list(dir)) {
            return files.collect(Collectors.toSet());
        }
    }

    private static byte[] read(Path p) {
        try {
            return Files.readAllBytes(p);
        } catch (Exception e) {
            // An unreadable file yields an empty array, so the comparison it feeds fails instead
            // of throwing.
            return new byte[0];
        }
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Every wait in this class goes through here with the same limit of 10.
        FxmlTestSupport.await(10, condition);
    }
}
