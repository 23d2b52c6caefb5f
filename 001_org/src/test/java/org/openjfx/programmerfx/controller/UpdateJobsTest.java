package org.openjfx.programmerfx.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.addDevice;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.await;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.find;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.fx;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.mainWindow;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.on;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.standIn;
import static org.openjfx.programmerfx.util.ResourceBundleUtil.getString;

import com.pixelduke.control.Ribbon;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.platform.unix.X11;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openjfx.devices.DMX.LoDiDMXInterface;
import org.openjfx.devices.DeviceObject;
import org.openjfx.devices.S88.S88CarIR8;
import org.openjfx.devices.S88.S88Commander;
import org.openjfx.devices.TreeObject;
import org.openjfx.devices.TreeObject.ChildrenLoadedStatus;
import org.openjfx.devices.UCon.LoDiCVProgrammer;
import org.openjfx.devices.UCon.LoDiRektor;
import org.openjfx.programmerfx.MainWindow;

/**
 * The update jobs, with the main window built as MainWindow.start builds it, run with
 * the program's classes taken from ProgrammerFX.jar in the working directory (the build's "from-jar"
 * run), as users start it: the program updates, restores and backs up that jar. The version files,
 * the program's files and firmware come from the update-server stand-in; the device stand-in logs each
 * image it checked. File dialogs get the path typed, as a user can. Jobs with downloads are skipped
 * outside the stand-in namespace.
 */
class UpdateJobsTest {

    private static final String NEW_README = "<html><body>1.2.0</body></html>";
    /** The device stand-in's log (stubs/standin.sh), where it notes each image it checked. */
    private static final Path STANDIN_LOG = Path.of(System.getenv().getOrDefault("STANDIN_LOG", "../target/standin.log"));
    /** Files of the working directory (run/) that the update jobs overwrite. */
    private static final Map<String, byte[]> saved = new HashMap<>();
    /** The running program's jar. */
    private static Path jar;
    private static Stage stage;
    private static RootLayoutController root;
    private static String startPrompt;

    @BeforeAll
    static void startProgram() throws Exception {
        jar = Path.of(MainWindow.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        for (String f : List.of("ProgrammerFX.json", "Readme.html", "Readme_en.html")) saved.put(f, Files.readAllBytes(Path.of(f)));
        standIn("10.211.0.3");
        // the check at start on, stable versions
        Preferences.userRoot().node("LoDi_Programmer").remove("betaVersion");
        root = mainWindow(false, true);
        stage = (Stage) root.getFolder().getScene().getWindow();
        // the update check at start finds the stand-in's newer stable build and asks at once
        startPrompt = answer(ButtonType.CANCEL);
    }

    @AfterAll
    static void stopProgram() throws Exception {
        if (stage != null) on(() -> {
            root.getFolder().getTabs().clear();
            ((TreeObject<?>) root.geTreeView().getRoot().getValue()).getItems().forEach(TreeObject::stop);
            stage.close();
        });
        for (String version : List.of("1.0.0", "0.9.0")) FileUtils.deleteDirectory(new File("backup/ProgrammerFX/" + version));
        Preferences.userRoot().node("LoDi_Programmer").remove("showReadmeOnStart");
    }

    @Test
    void updateCheckAtStartOffersTheNewerBuildAndTheUpdateInstallsIt() throws Exception {
        assertTrue(jar.toString().endsWith("ProgrammerFX.jar"));
        assertEquals(String.format(getString("update.confirm.text"), "1.0.0", "1.1.0"), startPrompt);
        byte[] running = Files.readAllBytes(jar);
        Object file = fileKey(jar);
        FileUtils.deleteDirectory(new File("backup/ProgrammerFX/1.0.0"));
        // held open as the running program holds its jar, so a replacing file gets another key
        try (FileChannel open = FileChannel.open(jar)) {
            Platform.runLater(fx(() -> button(root.getRibbon(), "update.label.available.text"))::fire);
            answer(ButtonType.OK);
            // downloaded into ./cache, this version backed up under ./backup, the new one installed, and
            // a restart asked for (on Linux without the prepared restart, which elsewhere ends the program)
            assertEquals(getString("NewVersionReadyStatusText"), answer(ButtonType.OK));
            Path backup = Path.of("backup", "ProgrammerFX", "1.0.0");
            assertArrayEquals(running, Files.readAllBytes(backup.resolve("ProgrammerFX.jar")));
            for (String f : saved.keySet()) assertArrayEquals(saved.get(f), Files.readAllBytes(backup.resolve(f)));
            assertArrayEquals(running, Files.readAllBytes(Path.of("cache", "ProgrammerFX.jar")));
            // a new file: the running program keeps reading its own until the restart
            assertNotEquals(file, fileKey(jar));
            assertArrayEquals(Files.readAllBytes(Path.of("../stubs/update-server/Readme_en.html")), Files.readAllBytes(Path.of("Readme_en.html")));
            assertTrue(Files.readString(Path.of("ProgrammerFX.json")).contains("2025-01-01 00:00"));
        } finally {
            putBack();
        }
    }

    @Test
    void anUpdateThatCannotMoveAFileIntoPlaceSaysSoAndAsksForNoRestart() throws Exception {
        // a folder with a file in it where the new Readme_en.html goes
        Path readme = Path.of("Readme_en.html");
        Files.delete(readme);
        Files.createDirectories(readme.resolve("in-the-way"));
        FileUtils.deleteDirectory(new File("backup/ProgrammerFX/1.0.0"));
        try (FileChannel open = FileChannel.open(jar)) {
            Platform.runLater(fx(() -> button(root.getRibbon(), "update.label.available.text"))::fire);
            answer(ButtonType.OK);
            assertEquals(getString("ExceptionInfoText"), answer(ButtonType.OK));
        } finally {
            FileUtils.deleteDirectory(readme.toFile());
            putBack();
        }
    }

    @Test
    void updatePackageIsInstalledOverTheRunningJar(@TempDir Path dir) throws Exception {
        Path zip = dir.resolve("package.zip");
        Map<String, byte[]> entries = Map.of("cache/ProgrammerFX.jar", Files.readAllBytes(jar),
                "cache/ProgrammerFX.json", new String(saved.get("ProgrammerFX.json"), StandardCharsets.UTF_8).replace("1.0.0", "1.2.0").getBytes(StandardCharsets.UTF_8),
                "cache/Readme.html", saved.get("Readme.html"), "cache/Readme_en.html", NEW_README.getBytes(StandardCharsets.UTF_8),
                "files/package.txt", new byte[1], "../package.txt", new byte[1]);
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(e.getKey()));
                out.write(e.getValue());
            }
        }
        FileUtils.deleteDirectory(new File("backup/ProgrammerFX/1.0.0"));
        // offered without a server, or in expert mode
        on(() -> root.setExpertProperty(true));
        Path text = Files.writeString(dir.resolve("text.zip"), "no package");
        Object file = fileKey(jar);
        try (FileChannel open = FileChannel.open(jar)) {
            on(() -> root.createMainRibbonTabs(null));
            Button load = fx(() -> button(root.getRibbon(), "prompt.updatepackage.load"));
            // a file that is no package installs nothing and asks for no restart
            choose(text, "SelectLoadPackageDialog", load::fire);
            answer(ButtonType.OK);
            Thread.sleep(1000);
            assertNull(fx(UpdateJobsTest::dialog));
            choose(zip, "SelectLoadPackageDialog", load::fire);
            assertEquals(getString("dialog.update.now.text"), answer(ButtonType.OK));
            assertEquals(getString("NewVersionReadyStatusText"), answer(ButtonType.OK));
            assertNotEquals(file, fileKey(jar));
            assertArrayEquals(entries.get("cache/ProgrammerFX.jar"), Files.readAllBytes(Path.of("backup", "ProgrammerFX", "1.0.0", "ProgrammerFX.jar")));
            assertArrayEquals(saved.get("ProgrammerFX.json"), Files.readAllBytes(Path.of("backup", "ProgrammerFX", "1.0.0", "ProgrammerFX.json")));
            assertArrayEquals(entries.get("cache/ProgrammerFX.json"), Files.readAllBytes(Path.of("ProgrammerFX.json")));
            assertEquals(NEW_README, Files.readString(Path.of("Readme_en.html")));
            assertTrue(Files.exists(Path.of("files", "package.txt")));
            // an entry that leads out of the working directory is skipped
            assertFalse(Files.exists(Path.of("../package.txt")));
        } finally {
            on(() -> root.setExpertProperty(false));
            putBack();
            Files.deleteIfExists(Path.of("files", "package.txt"));
        }
    }

    @Test
    void restoreReplacesTheRunningJarByTheChosenBackup(@TempDir Path dir) throws Exception {
        Path running = Files.copy(jar, dir.resolve("ProgrammerFX.jar"));
        Path backup = Files.createDirectories(Path.of("backup", "ProgrammerFX", "0.9.0"));
        byte[] oldJar = "0.9.0 jar".getBytes(StandardCharsets.UTF_8);
        Files.write(backup.resolve("ProgrammerFX.jar"), oldJar);
        Map<String, String> files = Map.of("ProgrammerFX.json", new String(saved.get("ProgrammerFX.json"), StandardCharsets.UTF_8).replace("1.0.0", "0.9.0"),
                "Readme.html", "0.9.0", "Readme_en.html", "0.9.0");
        for (String f : files.keySet()) Files.writeString(backup.resolve(f), files.get(f));
        try {
            Button restore = fx(() -> root.getRibbon().getQuickAccessBar().getButtons().stream()
                    .filter(b -> b.getTooltip().getText().equals(getString("tooltip.restore.load"))).findFirst().get());
            Platform.runLater(restore::fire);
            Stage window = window();
            pick(window, "0.9.0", "prompt.restore.version");
            // Cancel restores nothing and asks for no restart
            answer(ButtonType.CANCEL);
            Thread.sleep(500);
            assertNull(fx(UpdateJobsTest::dialog));
            assertTrue(fx(window::isShowing));
            pick(window, "0.9.0", "prompt.restore.version");
            assertEquals(String.format(getString("dialog.restore.confirm.version.text"), "1.0.0", "0.9.0"), answer(ButtonType.OK));
            assertEquals(getString("dialog.restore.ready.status.text"), answer(ButtonType.OK));
            assertFalse(fx(window::isShowing));
            assertArrayEquals(oldJar, Files.readAllBytes(jar));
            for (String f : files.keySet()) assertEquals(files.get(f), Files.readString(Path.of(f)));
            // the running program goes on with its own classes until the restart
            Class.forName("org.openjfx.programmerfx.Launcher");
        } finally {
            Files.copy(running, jar, StandardCopyOption.REPLACE_EXISTING);
            putBack();
        }
    }

    @Test
    void firmwareFileIsWrappedIntoAnLsdFileThatReadsBack(@TempDir Path dir) throws Exception {
        Path hex = Files.writeString(dir.resolve("firmware.hex"), ":10100000000102030405060708090A0B0C0D0E0F68\n"
                + ":10101000101112131415161718191A1B1C1D1E1F58\n:00000001FF\n");
        Path lsd = dir.resolve("firmware.lsd");
        Node view = generateFirmware();
        Button open = fx(() -> (Button) view.lookup("#openbutton"));
        Button save = fx(() -> (Button) view.lookup("#savebutton"));
        ComboBox<Integer> hw = fx(() -> (ComboBox<Integer>) view.lookup("#hwcombo"));
        List<Spinner<Integer>> version = fx(() -> List.of((Spinner<Integer>) view.lookup("#majorspinner"),
                (Spinner<Integer>) view.lookup("#minorspinner"), (Spinner<Integer>) view.lookup("#patchspinner")));
        DatePicker date = fx(() -> (DatePicker) view.lookup("#datepicker"));
        choose(hex, "SelectFirmwareDialog", open::fire);
        assertEquals(String.format(getString("FwInfoText"), "firmware.hex", 0x1020), fx(() -> ((Label) view.lookup("#infolabel")).getText()));
        assertTrue(fx(save::isDisabled));
        on(() -> {
            hw.setValue(0x03);
            for (int i = 0; i < 3; i++) version.get(i).getValueFactory().setValue(i + 1);
            date.setValue(LocalDate.of(2024, 5, 17));
        });
        assertFalse(fx(save::isDisabled));
        choose(lsd, "SelectWriteFirmwareDialog", save::fire);

        on(() -> hw.setValue(0));
        choose(lsd, "SelectFirmwareDialog", open::fire);
        assertEquals(List.of(3, 1, 2, 3, LocalDate.of(2024, 5, 17)), fx(() -> List.of(hw.getValue(),
                version.get(0).getValue(), version.get(1).getValue(), version.get(2).getValue(), date.getValue())));
        DeviceObject fw = fx(() -> (DeviceObject) root.getFolder().getSelectionModel().getSelectedItem().getUserData());
        byte[] fromHex = new byte[0x10000];
        byte[] fromLsd = new byte[0x10000];
        // unwritten addresses read 0xFF, as in the program's buffer
        Arrays.fill(fromHex, (byte) 0xFF);
        Arrays.fill(fromLsd, (byte) 0xFF);
        assertEquals(0x1020, fw.parse(Files.newInputStream(hex), fromHex, new byte[16]));
        assertEquals(0x1020, fw.parse(Files.newInputStream(lsd), fromLsd, new byte[16]));
        assertArrayEquals(fromHex, fromLsd);
    }

    @Test
    void offlinePackageIsBuiltFromUpdateJson() throws Exception {
        standIn("10.211.0.3");
        generateFirmware();
        // built twice from one tab
        for (int i = 0; i < 2; i++) {
            on(() -> button(root.getRibbon(), "prompt.generatefw.package.update").fire());
            // the firmware of ./config/update.json (first version of each versions list) and its files
            assertTrue(answer(ButtonType.OK).contains("LoDi-Update.zip"));
        }
        try (ZipFile zip = new ZipFile("updates/LoDi-Update.zip")) {
            assertEquals(List.of("cache/ProgrammerFX.jar", "cache/ProgrammerFX.json", "cache/Readme.html", "cache/Readme_en.html", "files/LoDi-Rektor_03_01_02_03",
                    "files/LoDi-Booster_03_01_05"), zip.stream().map(ZipEntry::getName).toList());
            assertArrayEquals(Files.readAllBytes(Path.of("../stubs/update-server/files/LoDi-Rektor/LoDi-Rektor_1_2_3.hex")),
                    zip.getInputStream(zip.getEntry("files/LoDi-Rektor_03_01_02_03")).readAllBytes());
        }
    }

    @Test
    void firmwareUpdateFlashesTheChosenVersionIntoDevicesAndBusModules() throws Exception {
        LoDiRektor rektor = addDevice(root, standIn("10.211.0.3"), 3, 0, LoDiRektor.class);
        S88Commander s88 = addDevice(root, standIn("10.211.0.10"), 10, 0, S88Commander.class);
        await(30, () -> fx(() -> rektor.getChildrenLoadedStatus() == ChildrenLoadedStatus.LOADED && s88.getChildrenLoadedStatus() == ChildrenLoadedStatus.LOADED));
        flash(rektor, "01.03.00", "Rektor: firmware flashed");
        await(30, () -> !rektor.isUpdateRunning().get());
        TreeObject<?> cvProgrammer = await(30, () -> fx(() -> module(rektor, LoDiCVProgrammer.class)));
        flash(cvProgrammer, "01.06", "Rektor module 8: firmware flashed");
        TreeObject<?> carIr8 = await(30, () -> fx(() -> module(s88, S88CarIR8.class)));
        flash(carIr8, "01.03.00", "S88 module 13: firmware flashed");
        // the downloaded firmware is kept in ./files
        assertArrayEquals(Files.readAllBytes(Path.of("../stubs/update-server/files/LoDi-Rektor/LoDi-Rektor_1_3_0.hex")),
                Files.readAllBytes(Path.of("files", String.format("LoDi-Rektor_%02d_01_03_00", rektor.getId()))));
    }

    @Test
    void firmwareWindowShowsTheProductReadmeAndFlashesALocalFileInExpertMode(@TempDir Path dir) throws Exception {
        LoDiDMXInterface dmx = addDevice(root, standIn("10.211.0.11"), 11, 0, LoDiDMXInterface.class);
        await(30, () -> fx(() -> dmx.getChildrenLoadedStatus() == ChildrenLoadedStatus.LOADED));
        Path bin = Files.write(dir.resolve("dmx.bin"), new byte[3000]);
        // after a program update the readme is fetched again
        Preferences.userRoot().node("LoDi_Programmer").putBoolean("showReadmeOnStart", true);
        on(() -> root.setExpertProperty(true));
        try {
            Stage window = firmwareWindow(dmx);
            on(() -> button(ribbon(window), "NewsMenu").fire());
            assertTrue(fx(() -> ((TextArea) root.getFolder().getSelectionModel().getSelectedItem().getContent().lookup(".text-area")).getText())
                    .contains("LoDi-DMX-Interface"));
            long from = Files.size(STANDIN_LOG);
            choose(bin, "SelectFirmwareDialog", fx(() -> button(ribbon(window), "prompt.onlineupdate.open.localfile"))::fire);
            answer(ButtonType.OK);
            await(30, () -> Files.readString(STANDIN_LOG).substring((int) from).contains("DMX: binary firmware stored"));
            await(30, () -> !dmx.isUpdateRunning().get());
        } finally {
            on(() -> root.setExpertProperty(false));
        }
    }

    private static Object fileKey(Path file) throws Exception {
        return Files.readAttributes(file, BasicFileAttributes.class).fileKey();
    }

    /** Writes back the files of the working directory that the update jobs overwrote. */
    private static void putBack() throws Exception {
        for (Map.Entry<String, byte[]> f : saved.entrySet()) Files.write(Path.of(f.getKey()), f.getValue());
    }

    /** Chooses the version in the object's firmware update window and waits until the stand-in has checked the flashed image. */
    private static void flash(TreeObject<?> obj, String version, String flashed) throws Exception {
        long from = Files.size(STANDIN_LOG);
        pick(firmwareWindow(obj), version, "UpdateFirmwareText");
        answer(ButtonType.OK);
        await(30, () -> Files.readString(STANDIN_LOG).substring((int) from).contains(flashed));
    }

    /** Selects the item in the window's list and presses the ribbon button that it enables. */
    private static void pick(Stage window, String item, String key) throws Exception {
        ListView<String> list = fx(() -> (ListView<String>) window.getScene().getRoot().lookup(".list-view"));
        await(30, () -> fx(() -> list.getItems().contains(item)));
        on(() -> list.getSelectionModel().select(item));
        Platform.runLater(fx(() -> button(ribbon(window), key))::fire);
    }

    /** Selects the object's tab and opens the firmware update window from the ribbon. */
    private static Stage firmwareWindow(TreeObject<?> obj) throws Exception {
        on(() -> obj.showTab(root.getFolder()));
        Platform.runLater(fx(() -> button(root.getRibbon(), "prompt.firmware.update.text"))::fire);
        return window();
    }

    /** Ctrl + mouse press on the tree opens the firmware generation tab. */
    private static Node generateFirmware() throws Exception {
        on(() -> root.geTreeView().fireEvent(new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, true, false, false, true, false, false, false, false, false, null)));
        return fx(() -> root.getFolder().getSelectionModel().getSelectedItem().getContent());
    }

    /** The loaded bus module of this class, or null. */
    private static TreeObject<?> module(DeviceObject dev, Class<?> type) {
        return dev.getItems().stream().flatMap(bus -> ((TreeObject<?>) bus).getItems().stream())
                .filter(m -> m.getClass() == type && ((TreeObject<?>) m).getChildrenLoadedStatus() == ChildrenLoadedStatus.LOADED)
                .map(m -> (TreeObject<?>) m).findFirst().orElse(null);
    }

    private static Button button(Ribbon ribbon, String key) {
        return ribbon.getTabs().get(0).getRibbonGroups().stream().flatMap(g -> g.getNodes().stream())
                .filter(n -> n instanceof Button b && getString(key).equals(b.getText())).map(Button.class::cast).findFirst().get();
    }

    private static Ribbon ribbon(Stage window) {
        return (Ribbon) ((BorderPane) window.getScene().getRoot()).getTop();
    }

    /** The showing window the program opened besides the main window and dialogs. */
    private static Stage window() throws Exception {
        return await(30, () -> fx(() -> Window.getWindows().stream().filter(w -> w != stage && w.isShowing() && w instanceof Stage s
                && s.getScene().getRoot() instanceof BorderPane).map(Stage.class::cast).findFirst().orElse(null)));
    }

    private static DialogPane dialog() {
        return Window.getWindows().stream().filter(Window::isShowing).map(w -> w.getScene().getRoot().lookup(".dialog-pane"))
                .filter(DialogPane.class::isInstance).map(DialogPane.class::cast).findFirst().orElse(null);
    }

    /** Waits for a dialog of the program, presses the button of this type and returns the dialog's text. */
    private static String answer(ButtonType type) throws Exception {
        return await(30, () -> fx(() -> {
            DialogPane p = dialog();
            if (p == null) return null;
            ((Button) p.lookupButton(type)).fire();
            return p.getContentText();
        }));
    }

    /** Xlib's focus request, which jna-platform's X11 lacks. */
    private interface Xlib extends Library {
        Xlib INSTANCE = Native.load("X11", Xlib.class);

        int XSetInputFocus(X11.Display display, X11.Window window, int revertTo, NativeLong time);
    }

    /**
     * Runs the job, which opens the file dialog with this title, and types the file's path into the
     * dialog as a user can (XTest). The dialog blocks the FX thread until it closes.
     */
    private static void choose(Path file, String title, Runnable job) throws Exception {
        Platform.runLater(job);
        X11.Display d = X11.INSTANCE.XOpenDisplay(null);
        try {
            X11.Window dialog = await(30, () -> find(d, X11.INSTANCE.XDefaultRootWindow(d), getString(title)));
            for (int i = 0; i < 5 && !responsive(); i++) {
                Xlib.INSTANCE.XSetInputFocus(d, dialog, X11.RevertToParent, new NativeLong(0));
                type(d, "Control_L", "a");
                for (char c : (file + "\n").toCharArray()) {
                    type(d, c == '/' ? "slash" : c == '.' ? "period" : c == '-' ? "minus" : c == '\n' ? "Return" : String.valueOf(c));
                }
            }
        } finally {
            X11.INSTANCE.XCloseDisplay(d);
        }
        assertTrue(responsive());
    }

    /** Presses the keys (keysym names) in turn and releases them in reverse order. */
    private static void type(X11.Display d, String... keys) throws InterruptedException {
        for (int i = 0; i < 2 * keys.length; i++) {
            X11.KeySym key = X11.INSTANCE.XStringToKeysym(keys[i < keys.length ? i : 2 * keys.length - 1 - i]);
            X11.XTest.INSTANCE.XTestFakeKeyEvent(d, X11.INSTANCE.XKeysymToKeycode(d, key) & 0xFF, i < keys.length, new NativeLong(0));
        }
        X11.INSTANCE.XFlush(d);
        Thread.sleep(50);
    }

    private static boolean responsive() {
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        Platform.runLater(() -> done.complete(true));
        try {
            return done.get(1, TimeUnit.SECONDS);
        } catch (Exception e) {
            return false;
        }
    }
}
