/*
 * Runs end-to-end UI tests of the program's UCon bus modules against a LoDi-Rektor device. A
 * one-time setup opens the main window, adds the device, and waits until its bus lists nine
 * modules whose names match the names read back from the device. Each test then opens a module's
 * tab, works its controls through the support helpers on and fx, and checks the result with raw
 * command packets sent through the same device object. The three static fields are shared by all
 * tests, so each test's finally block must restore power records, configs and names for later
 * tests to see the starting state. Helpers are grouped as multi-module jobs (booster, settings,
 * measurement), view navigation (show, route, find, rename) and device access (power, raw, name,
 * cat).
 */
package org.openjfx.devices.UCon;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.addDevice;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.answer;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.fx;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.mainWindow;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.on;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.row;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.standIn;


import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.beans.property.IntegerProperty;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.chart.AreaChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openjfx.devices.TreeObject;
import org.openjfx.programmerfx.controller.FxmlTestSupport;
import org.openjfx.programmerfx.controller.RootLayoutController;
import org.openjfx.programmerfx.enums.TaskType;
import org.openjfx.programmerfx.models.TaskModel;
import org.openjfx.programmerfx.util.Reference;
import org.openjfx.programmerfx.util.ResourceBundleUtil;

/**
 * The UCon bus module jobs against the stand-in's LoDi-Rektor at 10.211.0.3, made as
 * RootLayoutController.addDevice makes it, with its bus: 1 uCon booster, 2 Railspeed, 3 LoDi booster,
 * 4 CDE, 5 Trainspeed, 6 10A, 7 10A+, 8 CV programmer and a module in programming mode. Views open as
 * the tree opens them, in the new interface unless said. Settings are read back with the program's
 * read commands; the stand-in answers its last calibration request to 0x51 and sends an event on
 * 0x52. Every test puts the stand-in back as it found it, except that the module in programming mode
 * keeps the address it is given. Skipped outside the namespace.
 */
class UConModulesJobsTest {

    /**
     * Set once in startProgram and read by every test and helper; the tab folder of this
     * controller is where show opens module tabs.
     */
    private static RootLayoutController root;
    /**
     * Null if setup failed before the device was added, which stopProgram checks before tearing
     * down.
     */
    private static LoDiRektor dev;
    /**
     * The device's single UCon bus child, found by type rather than position among the device's
     * items.
     */
    private static UConBusObject bus;

    /**
     * Runs once before all tests, so the bus object and its modules are shared across tests and
     * any test that changes them must undo it.
     */
    @BeforeAll
    static void startProgram() throws Exception {
        InetAddress ip = standIn("10.211.0.3");
        root = mainWindow(false);
        dev = addDevice(root, ip, 3, 0, LoDiRektor.class);
        // The bus child appears asynchronously after the device is added, so the lookup below
        // would fail with NoSuchElementException if it ran earlier.
        await(() -> fx(() -> dev.getItems().stream().anyMatch(UConBusObject.class::isInstance)));
        bus = fx(() -> (UConBusObject) dev.getItems().stream().filter(UConBusObject.class::isInstance).findFirst().get());
        // Index 0 stays null; slots 1 to 8 hold the names read with command 0xA3 for each address,
        // e.g. names[3] for the module at address 3.
        String[] names = new String[9];
        for (int a = 1; a < names.length; a++) names[a] = name(raw(0xA3, a));
        // Modules at addresses above 8 are exempt from the name check, which leaves room for the
        // module in programming mode, whose address is not among 1 to 8.
        await(() -> fx(() -> bus.getItems().size() == 9 && bus.getItems().stream().allMatch(m -> m.getAddr() > 8 || names[m.getAddr()].equals(m.getName()))));
        // the modules listen to renames once their names are read; the channels are polled
        Thread.sleep(1500);
    }

    /**
     * Runs after all tests. The copy of the window list is needed because closing a stage removes
     * it from Window.getWindows() during the loop.
     */
    @AfterAll
    static void stopProgram() throws Exception {
        if (dev != null) on(() -> {
            for (Window w : List.copyOf(Window.getWindows())) if (w instanceof Stage s) s.close();
            root.getFolder().getTabs().clear();
            dev.stop();
        });
    }

    @Test
    void busTableIsPolledSwitchesChannelsRenamesAndAddressesTheModuleInProgrammingMode() throws Exception {
        Parent view = show(bus);
        TableView<UConModulObject> table = find(view, "#uconbustable");
        assertEquals(fx(() -> List.copyOf(bus.getItems())), fx(() -> List.copyOf(table.getItems())));
        UConBooster booster = module(1);
        Button a = fx(() -> (Button) row(table, booster).lookup(".booster-button2"));
        // Two toggles leave channel A as it started. The target state is the opposite of the
        // current one, e.g. status 1 expects 0 and the off text on the button.
        for (int i = 0; i < 2; i++) {
            int on = fx(booster::getStatusA) == 1 ? 0 : 1;
            String text = ResourceBundleUtil.getString(on == 1 ? "uConBoosterStatusOnText" : "uConBoosterStatusOffText");
            on(a::fire);
            await(() -> fx(() -> booster.getStatusA() == on && text.equals(a.getText())));
        }
        String old = fx(booster::getName);
        // The finally block renames the booster back even if the assertion fails, so later tests
        // and startProgram's name check see the original name.
        try {
            rename(table, booster, "Main booster");
            assertEquals("Main booster", name(raw(0xA3, 1)));
        } finally {
            rename(table, booster, old);
        }

        // Optional.get throws if no module reports programming mode, which happens if this test
        // already ran against the same device.
        UConModulObject prog = fx(() -> bus.getItems().stream().filter(UConModulObject::getProgMode).findFirst().get());
        ComboBox<Integer> addr = find(view, "#addrchoice");
        TextField name = find(view, "#modulename");
        // Takes the first entry of the address choice box as the address to assign.
        int free = fx(() -> addr.getItems().get(0));
        on(() -> {
            addr.setValue(free);
            name.setText("Yard");
            ((Button) view.lookup("#applybutton")).fire();
        });
        // Applying replaces the module object rather than updating it: the old object leaves the
        // bus, and a different one with the new address, name Yard and programming mode off
        // appears in both the bus and the table.
        await(() -> fx(() -> !bus.getItems().contains(prog) && bus.getItems().stream()
                .anyMatch(m -> m.getAddr() == free && "Yard".equals(m.getName()) && !m.getProgMode() && table.getItems().contains(m))));
    }

    @Test
    void uConBoosterSwitchesChannelsWritesSettingsAndChartsCurrentAndVoltage() throws Exception {
        // Two channels; a poll value of 127 in the current byte gives 127 * 2.5 / 127 = 2.5 on the
        // current chart.
        booster(1, 2, 2.5 / 127, "CURRENT", "VOLTAGE");
    }

    @Test
    void loDiBoosterAlsoChartsAndCalibratesItsTemperature() throws Exception {
        booster(3, 2, 1.5 / 127, "CURRENT", "VOLTAGE", "TEMPERATURE");
        // 82 is the offset that booster subtracts from the temperature byte, checked here after
        // its calibration button has been pressed.
        assertEquals(82, ((LoDiBooster) module(3)).tempCalibrationValue);
    }

    @Test
    void tenAmpereBoostersSwitchTheirChannelWriteSettingsChartAndCalibrate() throws Exception {
        // Each 10A booster has one channel. At 0.05 per step, a current byte of 40 charts 2.0; for
        // address 7 at 0.1 per step it charts 4.0.
        booster(6, 1, 0.05, "CURRENT", "VOLTAGE", "TEMPERATURE");
        booster(7, 1, 0.1, "CURRENT", "VOLTAGE", "TEMPERATURE");
    }

    @Test
    void cvProgrammerSwitchesItsTracksWritesSettingsChartsAndCalibrates() throws Exception {
        // Saves the power record, the supply record from 0x98 and the record from 0x97 first; the
        // finally block sends each back on its own command.
        LoDiCVProgrammer p = module(8);
        byte[] power = power(8), supply = raw(0x98, 8), prots = raw(0x97, 8);
        try {
            ComboBox<Integer> voltage = find(route(show(p), "SETTINGS"), "#voltagechoice");
            on(() -> {
                voltage.setValue(120);
                ((ButtonBase) voltage.getParent().lookup("#applybutton")).fire();
            });
            // Reading 0x98 for address 8 must return the record [address, 1, chosen voltage] once
            // apply has written it.
            assertArrayEquals(new byte[] {8, 1, 120}, raw(0x98, 8));
            // Re-reads the config from the device so the getter reflects the device rather than
            // the view.
            on(p::recvUConBoosterConfig);
            assertEquals(120, p.getPowerVoltage());
            // the programming track switches the main track off
            on(() -> ((ButtonBase) p.getRibbonGroup().getNodes().get(1)).fire());
            // Firing the second ribbon button turns status B on and status A off together.
            await(() -> fx(() -> p.getStatusB() == 1 && p.getStatusA() == 0));
            // Restores the saved power record before booster runs, because booster toggles each
            // channel from its current state.
            raw(0x90, power);
            // the bus poll and the module's own poll scale its current differently: no current chart
            booster(8, 2, 0, "VOLTAGE", "TEMPERATURE");
        } finally {
            // Each saved record is sent back on the command it was read from.
            raw(0x90, power);
            raw(0x98, supply);
            raw(0x97, prots);
        }
    }

    @Test
    void locoScanListsTheLocoWhoseTaskOpensAThrottleAddsItToTheLocoListAndClears() throws Exception {
        LoDiCVProgrammer p = module(8);
        ButtonBase scan = find(route(show(p), "SCAN"), "#scanbutton");
        String idle = fx(scan::getText);
        on(scan::fire);
        await(() -> fx(() -> idle.equals(scan.getText())));
        TableView<TaskModel> tasks = fx(() -> p.getTasks().getTableView());
        // Picks the first task of the new-DCC type; its address feeds the throttle packet check
        // and the loco list check.
        TaskModel loco = fx(() -> tasks.getItems().stream().filter(t -> t.getType() == TaskType.TASK_NEW_DCC.getType()).findFirst().get());
        assertEquals(TaskModel.Status.Completed, loco.getStatus());
        int addr = loco.getAddr();
        assertTrue(addr > 0);
        List<MenuItem> menu = fx(() -> List.copyOf(row(tasks, loco).getContextMenu().getItems()));
        // Compares the menu texts in order, because the code below picks the throttle, add and
        // clear actions by index 0, 2 and 3.
        assertEquals(List.of("ContextMenuThrottleText", "menu.loco.scan.long.addr", "menu.loco.db.add", "menu.clear.list").stream().map(ResourceBundleUtil::getString).toList(),
                menu.stream().map(MenuItem::getText).toList());

        // throttle: drives the loco found (DCC, 28 speed steps)
        on(menu.get(0)::fire);
        // The throttle window is found by its title, the dialog title format filled with the
        // device's display name.
        String title = String.format(ResourceBundleUtil.getString("ThrottleDialogTitle"), dev.getDisplayName());
        Stage throttle = fx(() -> (Stage) Window.getWindows().stream().filter(w -> w instanceof Stage s && title.equals(s.getTitle())).findFirst().get());
        try {
            on(() -> ((Slider) throttle.getScene().getRoot().lookup(".slider")).setValue(10));
            // The last request sent to 0x51 must start with two fixed bytes and then the address
            // low byte first, e.g. address 3 gives {0xC1, 0x31, 3, 0}.
            assertArrayEquals(new byte[] {(byte) 0xC1, 0x31, (byte) addr, (byte) (addr >> 8)}, Arrays.copyOf(raw(0x51), 4));
        } finally {
            on(throttle::close);
        }

        // add to the loco list
        File json = new File(Reference.DIR_HOME, String.format("loklist_%s.json", dev.getMacAddress()));
        // Keeps the loco list file's bytes, or null if there is none, so the finally block can put
        // the file back or delete what the add created.
        byte[] list = json.exists() ? Files.readAllBytes(json.toPath()) : null;
        try {
            on(menu.get(2)::fire);
            // The DCC controller can still be null right after the add, so the wait checks for it
            // before reading its items.
            await(() -> fx(() -> dev.getDCC().getController() != null && dev.getDCC().getController().getDccItems().stream()
                    .anyMatch(i -> i.getAddr() == addr && ("DCC " + addr).equals(i.getName()))));
            await(() -> Files.readString(json.toPath()).contains("DCC " + addr));
        } finally {
            if (list == null) json.delete();
            else Files.write(json.toPath(), list);
        }

        on(menu.get(3)::fire);
        // The clear action empties the task table with no wait, so the assertion follows at once.
        assertTrue(fx(() -> tasks.getItems().isEmpty()));

        // mfx: the scan ends once the loco is listed
        CheckBox mfx = find(fx(scan::getParent), "#progmfxcheckbox");
        // Checking the box and firing the scan in one on call makes the scan run with the mfx
        // option set.
        on(() -> {
            mfx.setSelected(true);
            scan.fire();
        });
        await(() -> fx(() -> idle.equals(scan.getText())));
    }

    @Test
    void railspeedSettingsAreWrittenAndReadBackAndItsMeasurementIsShownAndCopied() throws Exception {
        UConRailspeed r = module(2);
        // The config read on 0x9E is written back on 0x9B in the finally block, then re-read so
        // the module object matches the device again.
        byte[] config = raw(0x9E, 2);
        Parent dash = show(r);
        try {
            settings(route(dash, "SETTINGS"), config);
            on(r::recvUConRailspeedConfig);
            // 1600 is the value settings picks for 1:160, read back into the module here.
            assertEquals(1600, r.getScale());
            measurement(route(dash, "MEASUREMENT"), 2, r.getScale(), "RAILspeedadresse: 2");
        } finally {
            raw(0x9B, config);
            on(r::recvUConRailspeedConfig);
        }
    }

    @Test
    void trainspeedSettingsAreWrittenAndReadBackAndItsMeasurementIsShownAndCopied() throws Exception {
        LoDiTrainspeed t = module(5);
        byte[] config = raw(0x9E, 5);
        // the classic view shows the measurement
        Field mode = RootLayoutController.class.getDeclaredField("isNewInterfaceMode");
        mode.setAccessible(true);
        on(() -> mode.set(root, false));
        try {
            Parent view = show(t);
            // Switched back right after show so only the view choice is affected; the finally
            // block repeats this in case show fails.
            on(() -> mode.set(root, true));
            settings(view, config);
            on(t::recvUConTrainspeedConfig);
            assertEquals(1600, t.getScale());
            measurement(view, 5, t.getScale(), "Railspeedadresse: 5");
        } finally {
            on(() -> mode.set(root, true));
            raw(0x9B, config);
            on(t::recvUConTrainspeedConfig);
        }
    }

    @Test
    void cdeViewShowsThePolledStatus() throws Exception {
        UConCDE cde = module(4);
        // The saved power record is written back in the finally block after the loop has forced
        // the status on and then off.
        byte[] power = power(4);
        Parent view = show(cde);
        Label status = find(view, "#status");
        try {
            for (int s : new int[] {1, 0}) {
                // Writes the record [4, s, s] on 0x90, setting both channels of address 4 to s;
                // the view picks it up from its polling.
                raw(0x90, 4, s, s);
                String text = ResourceBundleUtil.getString(s == 1 ? "uConBoosterStatusOnText" : "uConBoosterStatusOffText");
                await(() -> fx(() -> text.equals(status.getText())));
            }
            assertFalse(fx(() -> ((CheckBox) view.lookup("#progmode")).isSelected()));
        } finally {
            raw(0x90, power);
        }
    }

    // ---- jobs shared by several modules

    /**
     * Opens the booster's dashboard, switches each channel from its ribbon group twice, writes the
     * pause from the settings view and reads it back, and waits for each chart to show the 0x92
     * poll (current at ampsPerStep); a temperature chart's button calibrates.
     */
    private static void booster(int addr, int channels, double ampsPerStep, String... charts) throws Exception {
        // Reads the power, config and poll records before changing anything; power and config are
        // restored in the finally block, and poll sets the chart values to expect.
        UConBooster b = module(addr);
        byte[] power = power(addr), config = raw(0x93, addr), poll = raw(0x92, addr);
        Parent dash = show(b);
        try {
            Parent settings = route(dash, "SETTINGS");
            for (int c = 0; c < channels; c++) {
                int ch = c;
                // Channel 0 is watched through status A and channel 1 through status B, so
                // channels above 2 are not handled.
                IntegerProperty status = c == 0 ? b.statusAProperty() : b.statusBProperty();
                ButtonBase button = fx(() -> (ButtonBase) b.getRibbonGroup().getNodes().get(ch));
                for (int i = 0; i < 2; i++) {
                    int was = fx(status::get);
                    on(button::fire);
                    await(() -> fx(() -> status.get() != was));
                }
            }
            // Picks a pause that differs from the current one, 7 if it is 5 and else 5, so the
            // write can be seen in the read-back.
            int off = config[2] == 5 ? 7 : 5;
            Spinner<Integer> pause = find(settings, "#pausespinner");
            on(() -> {
                pause.getValueFactory().setValue(off);
                ((ButtonBase) settings.lookup("#applybutton")).fire();
            });
            assertEquals(off, raw(0x93, addr)[2]);
            // Byte 1 of the config must come through the write unchanged.
            assertEquals(config[1], raw(0x93, addr)[1]);
            on(b::recvUConBoosterConfig);
            assertEquals(off, fx(b::getOffTime));

            for (String chart : charts) {
                // Worked values: a voltage byte of 146 gives 146 * 17 / 146 = 17.0, and a
                // temperature byte of 112 gives 112 - 82 = 30.
                double expected = switch (chart) {
                    case "CURRENT" -> (poll[3] & 0xFF) * ampsPerStep;
                    case "VOLTAGE" -> (poll[2] & 0xFF) * 17.0 / 146;
                    default -> (poll[5] & 0xFF) - 82;
                };
                Parent view = route(dash, chart);
                AreaChart<Number, Number> c = find(view, ".chart");
                await(() -> fx(() -> {
                    List<XYChart.Data<Number, Number>> d = c.getData().get(0).getData();
                    // Only the last point of the first series is compared, within 0.01, because
                    // the chart gains points as the polling goes on.
                    return !d.isEmpty() && Math.abs(d.get(d.size() - 1).getYValue().doubleValue() - expected) < 0.01;
                }));
                if (chart.equals("TEMPERATURE")) {
                    // Queues 30 as the answer for the calibration dialog before the button that
                    // opens it is fired.
                    answer(30, ResourceBundleUtil.getString("UConBoosterTempCalibrationDialogTitleText"));
                    on(() -> view.lookupAll(".button").stream().map(ButtonBase.class::cast)
                            .filter(x -> ResourceBundleUtil.getString("UConBoosterTempCalibrationButtonText").equals(x.getText())).findFirst().get().fire());
                    // The calibration request, read back from 0x51, must end with this module's
                    // address.
                    assertArrayEquals(new byte[] {(byte) 0x8E, 0x55, (byte) 0xAA, (byte) addr}, raw(0x51));
                }
            }
        } finally {
            raw(0x90, power);
            // The saved config is sent on 0x94 behind two fixed lead bytes.
            raw(0x94, cat(new byte[] {0x55, (byte) 0xAA}, config));
            on(b::recvUConBoosterConfig);
        }
    }

    /** Scale 1:160 and the length flipped in a Railspeed or Trainspeed settings view, applied and read back. */
    private static void settings(Parent view, byte[] config) throws Exception {
        ComboBox<Integer> scale = find(view, "#scalechoicebox");
        // The view must start at 870, so the device's config must hold that scale before each
        // settings run.
        assertEquals(870, fx(scale::getValue));
        on(() -> {
            scale.setValue(1600);
            ((CheckBox) view.lookup("#lengthcheckbox")).fire();
            ((ButtonBase) view.lookup("#settingsapplybutton")).fire();
        });
        // Expects the record with 1600 as two bytes high first (0x06, 0x40 = 1600), the length
        // flag flipped between 0 and 1, and the other bytes as read.
        assertArrayEquals(new byte[] {config[0], 0x06, 0x40, config[3], (byte) (config[4] == 0 ? 1 : 0), config[5]}, raw(0x9E, config[0]));
    }

    /** A train passes the module at 400 (x 0.1 ms per scale metre): its view shows the speed, and the clipboard holds it. */
    private static void measurement(Parent view, int addr, int scale, String copied) throws Exception {
        Label speed = find(view, "#speedlabel");
        // With scale 1600: 400 / 10000 * 1600 = 64, and 64 * 3.6 = 230.4 km/h.
        double kmh = 400 / 10000d * scale * 3.6;
        // Sends on 0x52 an event for this address whose bytes 0x01, 0x90 carry 400 high byte
        // first.
        raw(0x52, 0x9D, addr, 1, 0x01, 0x90, 0, 1, 0, 0);
        await(() -> fx(() -> speed.isVisible() && String.format("%4.1f km/h", kmh).equals(speed.getText())));
        String clip = fx(() -> Clipboard.getSystemClipboard().getString());
        // The label pads the number to width 4 but the clipboard text does not, so each side uses
        // its own format.
        assertTrue(clip.startsWith(String.format("%.1f km/h", kmh)) && clip.contains(copied), clip);
    }

    // ---- the program's views

    private static <T extends UConModulObject> T module(int addr) throws Exception {
        // The element type is inferred from the caller's target type, so a wrong address gives a
        // ClassCastException at the caller; a missing address gives NoSuchElementException.
        return fx(() -> (T) bus.getItems().stream().filter(m -> m.getAddr() == addr).findFirst().get());
    }

    /** The object's tab as the tree shows it; its content. */
    private static Parent show(TreeObject<?> o) throws Exception {
        on(() -> o.showTab(root.getFolder()));
        // Relies on showTab selecting the tab it opens, because the content of whatever tab is
        // selected is returned.
        return fx(() -> (Parent) root.getFolder().getSelectionModel().getSelectedItem().getContent());
    }

    /** Presses the dashboard's sidebar button; the view it shows. */
    private static Parent route(Parent dash, String id) throws Exception {
        on(() -> ((ButtonBase) dash.lookup("#" + id)).fire());
        // The sidebar swaps the center of the ground pane, so the view is read from there after
        // the button fires.
        return fx(() -> (Parent) ((BorderPane) dash.lookup("#ground")).getCenter());
    }

    /** The node, once the view's controls have their skins. */
    private static <T extends Node> T find(Parent view, String selector) throws Exception {
        await(() -> fx(() -> view.lookup(selector) != null));
        // lookup returns the first node that matches, so a selector shared by several nodes gives
        // the first one.
        return fx(() -> (T) view.lookup(selector));
    }

    /**
     * Commits the new name by calling the name column's edit-commit handler directly, so no cell
     * has to enter editing. Column index 1 is assumed to be the name column.
     */
    private static void rename(TableView<UConModulObject> table, UConModulObject m, String name) throws Exception {
        on(() -> {
            TableColumn<UConModulObject, String> c = (TableColumn<UConModulObject, String>) table.getColumns().get(1);
            c.getOnEditCommit().handle(new TableColumn.CellEditEvent<>(table, new TablePosition<>(table, table.getItems().indexOf(m), c), TableColumn.editCommitEvent(), name));
        });
    }

    // ---- the device

    /** The module's record [addr, channel A, channel B] of the 0x91 poll. */
    private static byte[] power(int addr) {
        byte[] poll = raw(0x91);
        // Records are three bytes each, starting after byte 0, e.g. a 7-byte reply holds records
        // at offsets 1 and 4.
        for (int i = 1; i + 3 <= poll.length; i += 3) if (poll[i] == addr) return Arrays.copyOfRange(poll, i, i + 3);
        throw new IllegalStateException("no record of " + addr);
    }

    private static String name(byte[] r) {
        // Byte 0 of a 0xA3 reply is taken as the name's length, and that many bytes from offset 1
        // are decoded as ISO-8859-1.
        return new String(r, 1, r[0], StandardCharsets.ISO_8859_1);
    }

    private static byte[] cat(byte[] a, byte[] b) {
        // Returns a new array holding a's bytes followed by b's.
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** A request to the stand-in through the program's device object, answered payload. */
    private static byte[] raw(int cmd, int... data) {
        byte[] d = new byte[data.length];
        // Each int keeps only its low 8 bits, e.g. 0x190 would be sent as 0x90.
        for (int i = 0; i < d.length; i++) d[i] = (byte) data[i];
        return raw(cmd, d);
    }

    private static byte[] raw(int cmd, byte[] data) {
        // An empty payload is sent as null.
        return dev.sendPacket((byte) cmd, data.length == 0 ? null : data, 0);
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls the condition up to the limit of 30 set by FxmlTestSupport.await.
        FxmlTestSupport.await(30, condition);
    }
}
