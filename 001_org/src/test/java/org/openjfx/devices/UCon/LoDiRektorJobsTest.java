/*
 * Runs the program's main window against one device and checks each UI action twice: in the
 * program's models and in the bytes the device returns to raw requests sent through its own
 * sendPacket. startProgram builds the window, adds the device and writes a legacy XML loco list
 * once; every test then shares the static root, dev and file fields. keepPower captures the
 * channel triples before each test, and restore replays them and hides every window but the main
 * one. The helpers run UI work on the FX thread through on and fx, and poll with await. Tests that
 * touch the bus first wait in cvprog until the device has read its bus.
 */
package org.openjfx.devices.UCon;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.addDevice;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.click;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.closeMainWindow;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.fx;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.mainWindow;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.on;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.row;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.standIn;


import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openjfx.programmerfx.controller.CVController;
import org.openjfx.programmerfx.controller.DecoderController;
import org.openjfx.programmerfx.controller.FxmlTestSupport.Job;
import org.openjfx.programmerfx.controller.FxmlTestSupport;
import org.openjfx.programmerfx.controller.LoklistController;
import org.openjfx.programmerfx.controller.RootLayoutController;
import org.openjfx.programmerfx.enums.ProtocolName;
import org.openjfx.programmerfx.models.DccItem;
import org.openjfx.programmerfx.models.DccRecords;
import org.openjfx.programmerfx.models.DecoderModel;
import org.openjfx.programmerfx.util.AutoCompleteTextField;
import org.openjfx.programmerfx.util.Reference;
import org.openjfx.programmerfx.util.ResourceBundleUtil;

/**
 * The LoDi-Rektor and DCC jobs against the stand-in's LoDi-Rektor at 10.211.0.3, made as
 * RootLayoutController.addDevice makes it after a scan. The stand-in answers its last DCC command
 * (0xC1, 0xC2, 0xC4, 0xCC, 0xCE, 0xCF) to 0x51; everything else is read back with the program's own
 * read commands. Every test puts the stand-in back as it found it. Skipped outside the namespace.
 */
class LoDiRektorJobsTest {

    /**
     * Main window controller, created once and shared by every test; restore keeps the window that
     * holds its folder.
     */
    private static RootLayoutController root;
    /**
     * The device under test; every raw request goes through its sendPacket.
     */
    private static LoDiRektor dev;
    /**
     * Loco list file named after the device's MAC address; saved() reads it to see what the
     * program stored.
     */
    private static File json;
    private static File xml;
    /**
     * Payload of the 0x91 request taken before the current test; restore replays it triple by
     * triple.
     */
    private byte[] power;

    @BeforeAll
    static void startProgram() throws Exception {
        InetAddress ip = standIn("10.211.0.3");
        root = mainWindow(false);
        dev = addDevice(root, ip, 3, 0, LoDiRektor.class);
        // Blocks until the device has listed its bus, so no test starts before the CV programmer
        // exists.
        cvprog();
        // a legacy loco list, imported when the loco list is first opened
        json = new File(String.format("%s/loklist_%s.json", Reference.DIR_HOME, dev.getMacAddress()));
        // Same path with .json swapped for .xml; String.replace swaps every occurrence, not only
        // the extension.
        xml = new File(json.getPath().replace(".json", ".xml"));
        // Removing the JSON leaves only the XML, so opening the loco list has to import it.
        json.delete();
        // Address 7 is checked by name in the loco list test; address 24 with protocol 2 and 27
        // steps is what the throttle test expects when it picks "Mot".
        Files.writeString(xml.toPath(), "<Loks><Lok><Address>7</Address><Name>Old</Name><Protocol>1</Protocol><speedSteps>28</speedSteps></Lok>"
                + "<Lok><Address>24</Address><Name>Mot</Name><Protocol>2</Protocol><speedSteps>27</speedSteps></Lok></Loks>");
    }

    @AfterAll
    static void stopProgram() throws Exception {
        // A null device means startProgram failed before addDevice, so there is no window to
        // close.
        if (dev != null) closeMainWindow(root, dev);
        // xml is assigned right after json, so this guard covers both deletes.
        if (json != null) {
            json.delete();
            xml.delete();
        }
    }

    @BeforeEach
    void keepPower() {
        // Sent with no data, so raw passes null as the payload.
        power = raw(0x91);
    }

    /** Closes the windows a test opened and puts the channels back. */
    @AfterEach
    void restore() throws Exception {
        // Copies the window list first, because hiding a window removes it from Window.getWindows
        // while the stream is still running.
        on(() -> List.copyOf(Window.getWindows()).stream().filter(w -> w != root.getFolder().getScene().getWindow()).forEach(Window::hide));
        // Triples start at index 1 and need i+2 inside the array, so byte 0 and any trailing
        // partial triple are never sent back; a 7-byte payload yields two 0x90 requests.
        for (int i = 1; i + 2 < power.length; i += 3) raw(0x90, power[i], power[i + 1], power[i + 2]);
    }

    @Test
    void settingsAreReadWrittenAndReadBack() throws Exception {
        // Every expectation in this test is derived from this snapshot, so it passes whatever
        // settings the device starts with.
        byte[] before = raw(0x99);
        on(() -> dev.showTab(root.getFolder()));
        Node view = fx(() -> root.getFolder().getSelectionModel().getSelectedItem().getContent());
        ComboBox<Integer> bus = look(view, "#busconfig");
        CheckBox error = look(view, "#error");
        CheckBox offset = look(view, "#dccaddroffset");
        // The combo shows byte 2 XOR 2: a stored 6 shows as 4, and a stored 4 shows as 6.
        assertEquals(before[2] ^ 2, (int) fx(bus::getValue));
        assertEquals(before[0] != 0, fx(error::isSelected));
        try {
            on(() -> {
                // Both check boxes are flipped rather than set, so the written value always
                // differs from the one read.
                bus.setValue(4);
                error.setSelected(!error.isSelected());
                offset.setSelected(!offset.isSelected());
                ((Button) view.lookup("#applybutton")).fire();
            });
            // The device model is updated asynchronously after apply, so the test polls it before
            // reading the bytes back.
            await(() -> fx(() -> dev.getCde() == 4 && dev.getErrorBehaviour() == (before[0] == 0) && dev.getDccAddrOffset() == (before[3] == 0)));
            // Bytes 0 and 3 become the flipped flags, bytes 1, 4 and 5 stay unchanged, and byte 2
            // is 4 XOR 2 = 6.
            assertArrayEquals(new byte[] {(byte) (before[0] == 0 ? 1 : 0), before[1], 6, (byte) (before[3] == 0 ? 1 : 0), before[4], before[5]}, raw(0x99));
        } finally {
            // Writes the snapshot back in sendBusConfig's argument order, undoing the XOR on byte
            // 2, even if an assertion failed.
            on(() -> dev.sendBusConfig(before[0] != 0, before[1] != 0, before[2] ^ 2, before[4], before[3] != 0, before[5]));
            // Waits again because a new bus configuration makes the device read its bus again.
            cvprog();
        }
    }

    @Test
    void ribbonSwitchesAllBoostersAndTheTrackSignal() throws Exception {
        on(() -> dev.showTab(root.getFolder()));
        // A copy, so later changes to the ribbon group cannot shift the indices used below.
        List<Node> buttons = fx(() -> List.copyOf(dev.getRibbonGroup().getNodes()));
        // the channels the last test's restore sent reach the power flag with the next bus poll (every second)
        Thread.sleep(1500);
        // Two rounds, first to the opposite of the current power flag and then back, so the test
        // ends where it began: with power on it expects 0, then 1.
        for (int p : new int[] {dev.getBoosterPower() ? 0 : 1, dev.getBoosterPower() ? 1 : 0}) {
            on(((ButtonBase) buttons.get(0))::fire);
            assertAllChannels(p);
        }
        // Button 1 alternates between two commands: the first press leaves 0xCE with 1, the second
        // leaves 0xCF.
        on(((ButtonBase) buttons.get(1))::fire);
        assertArrayEquals(new byte[] {(byte) 0xCE, 1}, raw(0x51));
        on(((ButtonBase) buttons.get(1))::fire);
        assertArrayEquals(new byte[] {(byte) 0xCF}, raw(0x51));
    }

    @Test
    void keyboardSwitchesAccessoriesPerBankProtocolAndOffset() throws Exception {
        Parent kb = open("keyboardmenu", "KeyboardDialogTitle");
        Spinner<Integer> bank = look(kb, ".spinner");
        ComboBox<ProtocolName> protocol = look(kb, ".combo-box");
        CheckBox offset = look(kb, ".check-box");
        // the green button of pair 3: accessory 19 in bank 17
        Button green = fx(() -> (Button) ((GridPane) ((Parent) ((BorderPane) kb).getCenter()).getChildrenUnmodifiable().get(0)).getChildren().stream().filter(Button.class::isInstance).toList().get(5));
        // the bottom row fits into the window the program gives the view
        assertTrue(fx(() -> green.localToScene(green.getBoundsInLocal()).getMaxY() <= kb.getScene().getHeight()));
        // Bank 17, combined with the third button pair, gives the expected addresses below.
        on(() -> bank.getValueFactory().setValue(17));
        // Each case is protocol, offset and expected address byte: DCC without offset gives 18,
        // DCC with offset gives 22, and Motorola with offset stays 18, so the offset only shifts
        // DCC.
        for (Object[] c : new Object[][] {{ProtocolName.DCC, false, 18}, {ProtocolName.DCC, true, 22}, {ProtocolName.Motorola, true, 18}}) {
            on(() -> {
                protocol.setValue((ProtocolName) c[0]);
                offset.setSelected((Boolean) c[1]);
                // Pressing rather than firing, because the command is tied to the pressed state;
                // the release below sends a second command.
                press(green, true);
            });
            // The second byte is the protocol id, the third the address from the case, and the
            // last is 0x89 while pressed.
            assertArrayEquals(new byte[] {(byte) 0xC4, (byte) ((ProtocolName) c[0]).getId(), (byte) (int) c[2], 0, (byte) 0x89}, raw(0x51));
            on(() -> press(green, false));
            // Only the last byte changes on release, to 0x81.
            assertEquals((byte) 0x81, raw(0x51)[4]);
        }
    }

    @Test
    void throttleDrivesALocoSwitchesFunctionsAndStopsAndGoes() throws Exception {
        Parent th = open("throttlemenu", "ThrottleDialogTitle");
        // The address field is the first text field that is an AutoCompleteTextField.
        TextField addr = fx(() -> (TextField) th.lookupAll(".text-field").stream().filter(AutoCompleteTextField.class::isInstance).findFirst().get());
        on(() -> {
            addr.setText("3");
            // The throttle takes up the typed address on the key release, not on setText.
            release(addr);
            ((Slider) th.lookup(".slider")).setValue(10);
        });
        // DCC with 28 speed steps, address 3, forward, speed 10
        assertArrayEquals(new byte[] {(byte) 0xC1, 0x31, 3, 0, (byte) 0x80, 10}, raw(0x51));
        // The button to the right of the address field changes byte 4 of the next drive command
        // from 0x80 to 0.
        on(() -> ((ButtonBase) ((BorderPane) addr.getParent()).getRight()).fire());
        assertEquals(0, raw(0x51)[4]);
        // F1 is found by its label and pressed, giving a function command with both trailing bytes
        // 1.
        on(() -> press(th.lookupAll(".jfx-toggle-fbutton").stream().filter(b -> "F1".equals(((Labeled) b).getText())).findFirst().get(), true));
        assertArrayEquals(new byte[] {(byte) 0xC2, 0x31, 3, 0, 1, 1}, raw(0x51));

        ButtonBase stop = look(th, ".jfx-stop-fbutton");
        // Stop toggles: the first press sends 0xCF and turns every polled channel off, the second
        // sends 0xCE with 1 and turns them on again.
        on(stop::fire);
        assertArrayEquals(new byte[] {(byte) 0xCF}, raw(0x51));
        assertAllChannels(0);
        on(stop::fire);
        assertArrayEquals(new byte[] {(byte) 0xCE, 1}, raw(0x51));
        assertAllChannels(1);

        // loco 5 takes the slider over: it starts at 0, loco 3 gets nothing
        on(() -> {
            ((Slider) th.lookup(".slider")).setValue(12);
            // The slider is already at 12 when the address changes, yet the command for loco 5
            // carries speed 0.
            addr.setText("5");
            release(addr);
        });
        assertArrayEquals(new byte[] {(byte) 0xC1, 0x31, 5, 0, (byte) 0x80, 0}, raw(0x51));

        // a Motorola loco picked from the address suggestions ("Mot (Motorola/24)") is driven as Motorola
        // with its stored 27 speed steps
        on(() -> {
            // Typing fills the suggestion menu, and firing its first entry picks the loco imported
            // from the XML list.
            addr.setText("Mot");
            ((AutoCompleteTextField) addr).getEntryMenu().getItems().get(0).fire();
        });
        // 0x32 here against 0x31 for the DCC loco, with address 24 from the imported entry.
        assertArrayEquals(new byte[] {(byte) 0xC1, 0x32, 24, 0, (byte) 0x80, 0}, raw(0x51));
    }

    @Test
    void cvProgrammerReadsAndWritesCvsAndTheLongAddressOnBothTracks() throws Exception {
        LoDiCVProgrammer prog = cvprog();
        open("cvmenu", "CVDialogTitle");
        CVController cv = fx(dev::getCVcontroller);
        // progcheckbox is pressed until the programmer reports the programming track; see track.
        track(prog, () -> ((CheckBox) field(cv, "progcheckbox")).fire(), true);
        // An empty value makes cv() read, so old holds the current CV 3 for the restore below.
        String old = cv(cv, 3, "");
        assertEquals("7", cv(cv, 3, "7"));
        assertEquals("7", cv(cv, 3, ""));
        // the programmer's own blocking read
        assertEquals(7, prog.getCV(-1, 3, 0));
        cv(cv, 3, old);
        // A four-digit value in CV 1 is written and read back whole, then 3 is written back.
        cv(cv, 1, "1234");
        assertEquals("1234", cv(cv, 1, ""));
        cv(cv, 1, "3");
        assertEquals("3", cv(cv, 1, ""));

        track(prog, () -> ((CheckBox) field(cv, "maincheckbox")).fire(), false);
        // On the main track CV 1 reads back the 3 written on the programming track.
        assertEquals("3", cv(cv, 1, ""));
        old = cv(cv, 3, "");
        cv(cv, 3, "9");
        assertEquals("9", cv(cv, 3, ""));
        // Puts the old CV 3 value back with the programmer's own call, bypassing the window.
        prog.cvPomWrite(3, 3, Integer.parseInt(old));
        // accessory and servo decoder at address 5
        for (int kind : new int[] {1, 3}) {
            // Selects the decoder kind and address 5 before each CV 29 round trip.
            on(() -> {
                ((ComboBox<Integer>) field(cv, "cvkindselect")).setValue(kind);
                ((Spinner<Integer>) field(cv, "cvaddr")).getValueFactory().setValue(5);
            });
            String was = cv(cv, 29, "");
            cv(cv, 29, "134");
            assertEquals("134", cv(cv, 29, ""));
            // Restores CV 29 directly through the programmer, with the value read at the start of
            // the round.
            prog.cvPomAccWrite(5, 29, Integer.parseInt(was), false);
        }
    }

    @Test
    void locoListAddsRenamesChangesProtocolStepsAndUidDeletesAndImportsTheLegacyList() throws Exception {
        // Opening the list for the first time imports the XML written in startProgram.
        LoklistController list = loklist();
        assertEquals("Old", fx(() -> loco(list.getDccItems(), 7).getName()));
        // The import is checked both in the table and in the saved JSON file.
        assertEquals("Old", loco(saved(), 7).getName());
        // an address out of range takes the New button away
        on(() -> {
            TextField a = field(list, "dccaddress");
            // Both texts are released one after the other; after the second, out of range, the
            // ribbon group is gone.
            for (String text : new String[] {"2000", "20000"}) {
                a.setText(text);
                release(a);
            }
        });
        assertNull(fx(() -> dev.getDCC().getRibbonGroup()));

        DccItem loco = addLoco(list, 4);
        TableView<DccItem> table = fx(list::getLoktable);
        // Edits go straight to each column's commit handler: column 1 is the name, 3 the speed
        // steps and 2 the protocol, as the assertions below show.
        commit(table, loco, 1, "Yard loco");
        commit(table, loco, 3, 126);
        commit(table, loco, 2, 3);
        DccItem stored = loco(saved(), 4);
        assertEquals("Yard loco", stored.getName());
        assertEquals(3, stored.getProtocol());
        assertEquals(126, stored.getSpeedSteps());

        // Started before the ribbon press, so it is already polling when the press opens the
        // dialog.
        answer(ResourceBundleUtil.getString("loklist.uid.update.dialog.header"), p -> {
            ((TextField) p.lookup(".text-field")).setText("12345678");
            ((Button) p.lookupButton(ButtonType.OK)).fire();
        });
        on(() -> ribbon("ContextMenuChangeLokText"));
        // The UID is sent low byte first: 0x12345678 becomes 0x78, 0x56, 0x34, 0x12.
        assertArrayEquals(new byte[] {(byte) 0xCC, 3, 4, 0, 0x78, 0x56, 0x34, 0x12}, raw(0x51));
        assertEquals(0x12345678, loco(saved(), 4).getUid());

        // the throttle opens with the loco; its address field throws nothing while the window is not shown yet
        List<Throwable> thrown = new ArrayList<>();
        // Set on the FX thread, because exceptions from opening the throttle are thrown there, not
        // on the test thread; the finally removes it again.
        on(() -> Thread.currentThread().setUncaughtExceptionHandler((t, e) -> thrown.add(e)));
        try {
            on(() -> ribbon("ContextMenuThrottleText"));
        } finally {
            on(() -> Thread.currentThread().setUncaughtExceptionHandler(null));
        }
        assertEquals(List.of(), thrown);

        // The delete asks for confirmation, so the answer thread must be waiting first.
        answer(ResourceBundleUtil.getString("ConfirmText"), p -> ((Button) p.lookupButton(ButtonType.OK)).fire());
        on(() -> ribbon("ContextMenuDeleteLokText"));
        assertNull(loco(saved(), 4));
    }

    @Test
    @SuppressWarnings("unchecked")
    void locoSettingsStoreAnMfxUidWithItsTopBitAndADecimalAddress() throws Exception {
        LoklistController list = loklist();
        DccItem loco = addLoco(list, 9);
        // Selecting the loco fills the settings view, the first child of the list's vbox.
        on(() -> list.getLoktable().getSelectionModel().select(loco));
        Parent dash = fx(() -> (Parent) ((Parent) field(list, "vbox")).getChildrenUnmodifiable().get(0));
        on(() -> {
            ((ComboBox<ProtocolName>) dash.lookup("#decoder")).getSelectionModel().select(ProtocolName.MFX);
            ((TextField) dash.lookup("#uid")).setText("0x80000001");
            ((TextField) dash.lookup("#addr")).setText("012");
            ((Button) dash.lookup("#applybutton")).fire();
        });
        // "012" is stored as address 12, so the leading zero is read as decimal, not octal (which
        // would give 10).
        DccItem stored = loco(saved(), 12);
        assertNotNull(stored);
        // 0x80000001 is a negative int; the stored UID keeps the top bit instead of losing or
        // clamping it.
        assertEquals(0x80000001, stored.getUid());
        answer(ResourceBundleUtil.getString("ConfirmText"), p -> ((Button) p.lookupButton(ButtonType.OK)).fire());
        on(() -> ribbon("ContextMenuDeleteLokText"));
        assertNull(loco(saved(), 12));
    }

    @Test
    void locoSettingsAndDecoderCvListReadSendSaveAndEditBits() throws Exception {
        LoDiCVProgrammer prog = cvprog();
        LoklistController list = loklist();
        // Reuses loco 3 if an earlier test left it in the list, otherwise adds it.
        DccItem loco = fx(() -> loco(list.getDccItems(), 3)) != null ? fx(() -> loco(list.getDccItems(), 3)) : addLoco(list, 3);
        on(() -> list.getLoktable().getSelectionModel().select(loco));
        Parent dash = fx(() -> (Parent) ((Parent) field(list, "vbox")).getChildrenUnmodifiable().get(0));
        on(() -> {
            ((TextField) dash.lookup("#name")).setText("Shunter");
            ((Button) dash.lookup("#applybutton")).fire();
        });
        assertEquals("Shunter", loco(saved(), 3).getName());

        on(() -> ((Button) dash.lookup("#CV_LIST")).fire());
        // The decoder list's controller is read from a private field of the DCC view.
        TableView<DecoderModel> table = fx(() -> ((DecoderController) field(dev.getDCC(), "decoder")).getCVtable());
        DecoderModel cv3 = cvRow(table, 3);
        DecoderModel cv8 = cvRow(table, 8);
        // A single click selects the CV 3 row before the programming track is chosen.
        on(() -> click(row(table, cv3), 1));
        track(prog, () -> ribbon("ProgButtonText"), true);
        // Old CV 3 and CV 8 values, written back after the programming-track checks.
        int[] old = decoder(table, "ReadKey", cv3, cv8);
        prog.cvProgTrackWrite(8, 97);
        assertEquals(97, decoder(table, "ReadKey", cv8)[0]);
        // CV 8 is shown by its manufacturer name
        assertTrue(fx(() -> table.lookupAll(".table-cell").stream().anyMatch(c -> "Doehler & Haass".equals(((Labeled) c).getText()))));
        // Zeroing the new value after sending shows that the read below fetches 5 from the
        // decoder, not the edited value.
        on(() -> cv3.setNewValue(5));
        decoder(table, "SendKey", cv3);
        on(() -> cv3.setNewValue(0));
        assertEquals(5, decoder(table, "ReadKey", cv3)[0]);
        on(() -> ribbon("SaveKey"));
        // Saving stores the sent CV 3 value among the loco's CVs in the JSON file.
        assertTrue(loco(saved(), 3).getCvs().stream().anyMatch(c -> c.getCv() == 3 && c.getValue() == 5));
        // a long address in CV 1: saved twice, the short address stays its base; sent, CV 1 of the
        // decoder keeps the short address
        DecoderModel cv1 = cvRow(table, 1);
        // CV 1 as the decoder holds it before the long address is sent.
        int shortAddr = prog.getCV(-1, 1, 0);
        on(() -> {
            cv1.setNewValue(1000);
            ribbon("SaveKey");
            ribbon("SaveKey");
        });
        // The long address becomes a loco at address 1000 whose base address is the short 3.
        assertEquals(3, loco(saved(), 1000).getBaseAddr());
        on(() -> {
            // CV 3 is set back to Unknown so the wait below sees this send complete; CV 1 is sent
            // along with it.
            table.getSelectionModel().clearSelection();
            cv3.setStatus(DecoderModel.Status.Unknown);
            table.getSelectionModel().select(cv1);
            table.getSelectionModel().select(cv3);
            ribbon("SendKey");
        });
        await(() -> fx(() -> cv3.getStatus() == DecoderModel.Status.Completed));
        // CV 1 on the decoder is unchanged by the send.
        assertEquals(shortAddr, prog.getCV(-1, 1, 0));
        // Puts CV 1 back to 3 and saves, so the stored loco is at address 3 again.
        on(() -> {
            cv1.setNewValue(3);
            ribbon("SaveKey");
        });
        prog.cvProgTrackWrite(3, old[0]);
        prog.cvProgTrackWrite(8, old[1]);

        // main track with the CV programmer's RailCom on: CV 3 and 5 are sent one after the other
        DecoderModel cv5 = cvRow(table, 5);
        // Reads the configuration block that is written back below with one byte changed.
        byte[] config = raw(0x93, 8);
        track(prog, () -> ribbon("MainButtonText"), false);
        // The same block with byte 4 set to 1; the finally writes the original byte 4 back.
        raw(0x94, 0x55, 0xAA, 8, config[1], config[2], config[3], 1, config[5]);
        try {
            int[] was = decoder(table, "ReadKey", cv3, cv5);
            on(() -> {
                cv3.setNewValue(6);
                cv5.setNewValue(7);
            });
            decoder(table, "SendKey", cv3, cv5);
            // Both values read back as sent, showing that the two sends did not interfere.
            assertArrayEquals(new int[] {6, 7}, decoder(table, "ReadKey", cv3, cv5));
            prog.cvPomWrite(3, 3, was[0]);
            prog.cvPomWrite(3, 5, was[1]);
        } finally {
            raw(0x94, 0x55, 0xAA, 8, config[1], config[2], config[3], config[4], config[5]);
        }

        // the bit dialogs of CV 28 and 29: bit 1 and bit 5 toggled
        for (int[] c : new int[][] {{28, 1}, {29, 5}}) {
            DecoderModel m = cvRow(table, c[0]);
            int before = m.getNewValue();
            // The dialog title comes from the key "cv.00.0" plus the CV number, such as cv.00.028.
            answer(ResourceBundleUtil.getString("cv.00.0" + c[0]), p -> {
                ((CheckBox) ((GridPane) p.getContent()).getChildren().stream().filter(CheckBox.class::isInstance).toList().get(c[1])).fire();
                ((Button) p.lookupButton(ButtonType.APPLY)).fire();
            });
            // A double click on the row opens the bit dialog that the answer thread is waiting
            // for.
            on(() -> click(row(table, m), 2));
            // Shift binds tighter than XOR, so this flips one bit: CV 29 holding 6 with bit 5
            // toggled expects 38.
            assertEquals(before ^ 1 << c[1], (int) m.getNewValue());
        }
    }

    // ---- the program's views

    /** Checks (or clicks) the device's entry of a Show menu and returns the root of the window it opened. */
    private static Parent open(String menu, String titleKey) throws Exception {
        on(() -> {
            // Takes the first item of the menu stored in the named controller field.
            MenuItem item = ((Menu) field(root, menu)).getItems().get(0);
            // A check item is set checked before it fires, so its action runs with the view marked
            // as shown.
            if (item instanceof CheckMenuItem c) c.setSelected(true);
            item.fire();
        });
        // Window titles are the resource string formatted with the device's display name.
        String title = String.format(ResourceBundleUtil.getString(titleKey), dev.getDisplayName());
        // get() throws if no window has that title yet.
        return fx(() -> Window.getWindows().stream().filter(w -> w instanceof Stage s && title.equals(s.getTitle())).findFirst().get().getScene().getRoot());
    }

    private static LoklistController loklist() throws Exception {
        on(() -> dev.getDCC().showTab(root.getFolder()));
        // The controller is read after showTab, which opens the list view first.
        return fx(dev.getDCC()::getController);
    }

    /** Types the address into the loco list and presses New. */
    private static DccItem addLoco(LoklistController list, int addr) throws Exception {
        on(() -> {
            TextField a = field(list, "dccaddress");
            a.setText(String.valueOf(addr));
            // The key release makes the list take up the address before New is pressed.
            release(a);
            ribbon("LokAddText");
        });
        // Null if the loco was not added, for example when the address was rejected.
        return fx(() -> loco(list.getDccItems(), addr));
    }

    /** Presses the button with this text in the ribbon group of the loco list or decoder list. */
    private static void ribbon(String key) {
        // Every ribbon node is cast to Labeled; if no button has this text, get() throws.
        dev.getDCC().getRibbonGroup().getNodes().stream().filter(n -> ResourceBundleUtil.getString(key).equals(((Labeled) n).getText()))
                .map(ButtonBase.class::cast).findFirst().get().fire();
    }

    private static <T> void commit(TableView<DccItem> table, DccItem item, int column, T value) throws Exception {
        on(() -> {
            TableColumn<DccItem, T> c = (TableColumn<DccItem, T>) table.getColumns().get(column);
            // Builds the commit event for the item's row and calls the handler directly, without
            // opening a cell editor.
            c.getOnEditCommit().handle(new TableColumn.CellEditEvent<>(table, new TablePosition<>(table, table.getItems().indexOf(item), c), TableColumn.editCommitEvent(), value));
        });
    }

    /** Presses the decoder list's ribbon button for these rows and waits for their answers; returns their values. */
    private static int[] decoder(TableView<DecoderModel> table, String key, DecoderModel... rows) throws Exception {
        on(() -> {
            // Clears the selection so only the given rows are sent or read.
            table.getSelectionModel().clearSelection();
            for (DecoderModel m : rows) {
                // Status is reset first, so the wait below sees completions from this press, not
                // earlier ones.
                m.setStatus(DecoderModel.Status.Unknown);
                table.getSelectionModel().select(m);
            }
            ribbon(key);
        });
        await(() -> fx(() -> List.of(rows).stream().allMatch(m -> m.getStatus() == DecoderModel.Status.Completed)));
        // RW rows report their new value and all other rows their current value.
        return List.of(rows).stream().mapToInt(m -> DecoderModel.Mode.RW.getName().equals(m.getMode()) ? m.getNewValue() : m.getCurrentValue()).toArray();
    }

    /** Enters a CV (value empty: read) into the CV window, presses read or write and waits till done; returns the value field. */
    private static String cv(CVController c, int cv, String value) throws Exception {
        // An empty value selects the read button, any other value the write button.
        Button button = field(c, value.isEmpty() ? "readbutton" : "writebutton");
        on(() -> {
            ((ComboBox<Integer>) field(c, "cvnumber")).setValue(cv);
            TextField v = field(c, "cvvalue");
            v.setText(value);
            release(v);
            button.fire();
        });
        // Done once the button shows the completed image.
        await(() -> fx(() -> button.getGraphic() == field(c, "imgcompleted")));
        return fx(() -> ((TextField) field(c, "cvvalue")).getText());
    }

    /** Presses the prog (or main) control until the CV programmer reports the programming track (or the main track). */
    private static void track(LoDiCVProgrammer p, Job press, boolean prog) throws Exception {
        // At most three presses; the programming track counts as status A equal to 0 and status B
        // not 0.
        for (int i = 0; i < 3 && fx(() -> prog != (p.getStatusA() == 0 && p.getStatusB() != 0)); i++) {
            int[] was = fx(() -> new int[] {p.getStatusA(), p.getStatusB()});
            on(press);
            // Waits for either status to change, so the next round sees the result of this press.
            await(() -> fx(() -> p.getStatusA() != was[0] || p.getStatusB() != was[1]));
        }
        // Only status A is checked at the end: 0 means the programming track.
        assertEquals(prog, fx(() -> p.getStatusA() == 0));
    }

    /** Answers the next dialog with this title, as the user would. */
    private static void answer(String title, Consumer<DialogPane> answer) {
        // Runs on its own thread, so the caller can go on to the action that opens the dialog.
        new Thread(() -> {
            try {
                // Polls until a window with that title exists, then applies the answer on the FX
                // thread and returns true to end the wait.
                await(() -> fx(() -> Window.getWindows().stream().filter(w -> w instanceof Stage s && title.equals(s.getTitle())).findFirst()
                        .map(w -> { answer.accept((DialogPane) w.getScene().getRoot().lookup(".dialog-pane")); return true; }).orElse(false)));
            } catch (Exception e) {
                // the waiting test fails on its own
            }
        }).start();
    }

    private static DecoderModel cvRow(TableView<DecoderModel> table, int cv) throws Exception {
        // get() throws if the table has no row for this CV.
        return fx(() -> table.getItems().stream().filter(m -> m.getCv() == cv).findFirst().get());
    }

    private static void release(Node node) {
        // The same release event is used whatever text was typed; the fields react to the release
        // itself.
        node.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.DIGIT3, false, false, false, false));
    }

    private static void press(Node button, boolean pressed) throws Exception {
        // setPressed is not public on Node, so reflection is used to set the pressed state that
        // the buttons react to.
        Method m = Node.class.getDeclaredMethod("setPressed", boolean.class);
        m.setAccessible(true);
        m.invoke(button, pressed);
    }

    private static <T> T look(Node node, String selector) throws Exception {
        return fx(() -> (T) node.lookup(selector));
    }

    // ---- the device

    /** The CV programmer on the LoDi-Rektor's bus, once the bus is read and its channels polled. */
    private static LoDiCVProgrammer cvprog() throws Exception {
        // Waits for two bus items and a named CV programmer, then gives the poll time to fill in
        // the channel flags.
        await(() -> fx(() -> dev.getItems().size() == 2 && dev.isCvProgAvailable() && dev.getCvProgInstance().getName() != null));
        Thread.sleep(1500);
        return fx(dev::getCvProgInstance);
    }

    private static List<DccItem> saved() throws Exception {
        // Reads the JSON file again on every call, so it shows what the program last saved.
        return new DccRecords().read(json.getPath()).getLoks().stream().map(r -> r.getItem()).toList();
    }

    private static DccItem loco(List<DccItem> items, int addr) {
        // The first loco with this address, or null when there is none.
        return items.stream().filter(i -> i.getAddr() == addr).findFirst().orElse(null);
    }

    /** Every channel of the 0x91 poll: booster and CV programmer channels A and B, 10A boosters channel A, not the CDE. */
    private static void assertAllChannels(int p) {
        byte[] r = raw(0x91);
        // The same triple layout that restore replays: a kind byte followed by two channel bytes.
        for (int i = 1; i + 2 < r.length; i += 3) {
            if (r[i] != 4) assertEquals(p, r[i + 1]);
            if (r[i] != 4 && r[i] != 6 && r[i] != 7) assertEquals(p, r[i + 2]);
        }
    }

    /** A request to the stand-in, answered payload. */
    private static byte[] raw(int cmd, int... data) {
        byte[] d = new byte[data.length];
        // Each int is cut to its low byte, so 0xAA is sent as is.
        for (int i = 0; i < d.length; i++) d[i] = (byte) data[i];
        // No data is sent as null rather than as an empty array.
        return dev.sendPacket((byte) cmd, d.length == 0 ? null : d, 0);
    }

    private static <T> T field(Object o, String name) throws Exception {
        // getDeclaredField finds only fields declared on the object's own class, not inherited
        // ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Every wait in this class uses the same limit of 30.
        FxmlTestSupport.await(30, condition);
    }
}
