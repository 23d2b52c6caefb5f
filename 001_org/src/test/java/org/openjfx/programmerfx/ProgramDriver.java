package org.openjfx.programmerfx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.onFx;
import static org.openjfx.programmerfx.util.ResourceBundleUtil.getString;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.openjfx.devices.DeviceObject;
import org.openjfx.devices.Tree;
import org.openjfx.devices.TreeObject;
import org.openjfx.devices.TreeObject.ChildrenLoadedStatus;
import org.openjfx.programmerfx.controller.FxmlTestSupport;
import org.openjfx.programmerfx.controller.FxmlTestSupport.Job;
import org.openjfx.programmerfx.controller.RootLayoutController;

/**
 * Drives the program for RootLayoutJobsTest as a user would: starts it as its launcher does,
 * answers its dialogs, and reaches the ribbon, the menus, the tree and the selected tab.
 */
final class ProgramDriver {

    /** The devices the stand-in's scan always finds. */
    static final Set<String> STANDIN = Set.of("10.211.0.3", "10.211.0.9", "10.211.0.10", "10.211.0.11", "10.211.0.12", "10.211.0.13", "10.211.0.19");
    /** Title and label texts of every dialog and modal window answered, latest last. */
    static final List<String> seen = new CopyOnWriteArrayList<>();
    /** The button the next dialogs are answered with. */
    static volatile ButtonData answer = ButtonData.OK_DONE;
    static MainWindow program;
    static RootLayoutController root;

    private ProgramDriver() {
    }

    /** Starts JavaFX and the user who answers the dialogs, then the program. */
    static void startAll() throws Exception {
        FxmlTestSupport.startToolkit();
        Platform.setImplicitExit(false);
        Thread user = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(100);
                    on(ProgramDriver::answerDialogs);
                } catch (Exception e) {
                    // try again
                }
            }
        });
        user.setDaemon(true);
        user.start();
        start();
    }

    /** Starts the program as its launcher does and waits for the scan's end. */
    static void start() throws Exception {
        MainWindow main = new MainWindow();
        on(() -> main.start(new Stage()));
        program = main;
        root = main.main;
        awaitScan();
    }

    /** Waits until the scan has found every device of the stand-in and each has read its data. */
    static void awaitScan() throws Exception {
        await(() -> onFx(() -> !root.geTreeView().isDisabled()
                && devices().stream().map(d -> ((DeviceObject) d).getIpAddress()).collect(Collectors.toSet()).containsAll(STANDIN)
                && devices().stream().allMatch(d -> d.getChildrenLoadedStatus() == ChildrenLoadedStatus.LOADED)));
    }

    private static void answerDialogs() {
        for (Window w : new ArrayList<>(Window.getWindows())) {
            if (w instanceof Stage s && s.isShowing() && s.getModality() == Modality.APPLICATION_MODAL) {
                StringBuilder text = new StringBuilder(String.valueOf(s.getTitle()));
                s.getScene().getRoot().lookupAll(".label").forEach(l -> text.append('\n').append(((Labeled) l).getText()));
                seen.add(text.toString());
                if (s.getScene().getRoot() instanceof DialogPane p) {
                    ButtonType t = p.getButtonTypes().stream().filter(b -> b.getButtonData() == answer).findFirst().orElse(p.getButtonTypes().get(0));
                    ((Button) p.lookupButton(t)).fire();
                } else {
                    s.close();
                }
            }
        }
    }

    static String lastSeen() {
        return seen.get(seen.size() - 1);
    }

    static Preferences prefs() {
        return Preferences.userRoot().node("LoDi_Programmer");
    }

    static List<TreeObject<?>> devices() {
        return root.geTreeView().getRoot().getChildren().stream().<TreeObject<?>>map(TreeItem::getValue).toList();
    }

    static <T> T device(Class<T> type) throws Exception {
        return onFx(() -> devices().stream().filter(type::isInstance).map(type::cast).findFirst().get());
    }

    static Tab selectedTab() {
        return root.getFolder().getSelectionModel().getSelectedItem();
    }

    /** The node with this id in the selected tab. */
    static <T extends Node> T inTab(String id) throws Exception {
        return onFx(() -> (T) selectedTab().getContent().lookup(id));
    }

    /** Types into a field of the selected tab, then presses the button, if any. */
    static void enter(String field, String text, String button) throws Exception {
        TextField f = inTab(field);
        Button b = button == null ? null : inTab(button);
        on(() -> {
            f.setText(text);
            if (b != null) b.fire();
        });
    }

    /** Shows a route of the dashboard's sidebar. */
    static void route(String id) throws Exception {
        on(() -> selectedTab().getContent().lookupAll(".btnNav").stream().filter(b -> id.equals(b.getId())).map(Button.class::cast).findFirst().get().fire());
    }

    static ButtonBase ribbonButton(String key) {
        return root.getRibbon().getTabs().get(0).getRibbonGroups().stream().flatMap(g -> g.getNodes().stream())
                .filter(n -> n instanceof ButtonBase b && getString(key).equals(b.getText())).map(ButtonBase.class::cast).findFirst().orElse(null);
    }

    static ButtonBase button(Stage stage, String key) {
        return stage.getScene().getRoot().lookupAll(".button").stream()
                .filter(n -> n instanceof ButtonBase b && getString(key).equals(b.getText())).map(ButtonBase.class::cast).findFirst().get();
    }

    static MenuButton showMenu() {
        return (MenuButton) ribbonButton("ShowMenu");
    }

    static MenuButton preferencesMenu() {
        return (MenuButton) ribbonButton("PreferencesMenu");
    }

    static MenuItem item(List<MenuItem> items, String key) {
        return items.stream().filter(i -> getString(key).equals(i.getText())).findFirst().get();
    }

    static Menu menu(List<MenuItem> items, String key) {
        return (Menu) item(items, key);
    }

    /** An entry of the tab pane's context menu (RootLayout.fxml). */
    static MenuItem folderItem(String key) {
        return item(root.getFolder().getContextMenu().getItems(), key);
    }

    /** Ctrl with the key, while the tree has the focus. */
    static void ctrl(KeyCode key) throws Exception {
        on(() -> root.geTreeView().fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", key, false, true, false, false)));
    }

    /** The tree cell of the object, with its branch expanded. */
    static TreeCell<TreeObject<?>> cell(TreeObject<?> obj) {
        TreeView<TreeObject<?>> tree = root.geTreeView();
        TreeItem<TreeObject<?>> item = Tree.getTreeViewItem(tree.getRoot(), obj);
        for (TreeItem<?> p = item.getParent(); p != null; p = p.getParent()) p.setExpanded(true);
        tree.scrollTo(tree.getRow(item));
        tree.layout();
        return tree.lookupAll(".tree-cell").stream().map(c -> (TreeCell<TreeObject<?>>) c).filter(c -> c.getItem() == obj).findFirst().get();
    }

    static void click(TreeObject<?> obj) throws Exception {
        on(() -> FxmlTestSupport.click(cell(obj), 1));
    }

    /** Renames through the tree's context menu and its in-place editor. */
    static void rename(TreeObject<?> obj, String name) throws Exception {
        on(() -> {
            TreeCell<TreeObject<?>> cell = cell(obj);
            item(obj.getContextMenu().getItems(), "RenameMenu").fire();
            TextField field = (TextField) cell.getGraphic();
            field.setText(name);
            field.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ENTER, false, false, false, false));
        });
    }

    /** Renames, checks the name the device reports, and renames back. */
    static void renameAndBack(TreeObject<?> obj, String name, Callable<String> reported) throws Exception {
        String before = onFx(obj::getName);
        rename(obj, name);
        try {
            assertEquals(name, reported.call());
        } finally {
            rename(obj, before);
        }
        assertEquals(before, reported.call());
    }

    /** A name the device reports: length byte at index at, the characters after it. */
    static String name(DeviceObject dev, int cmd, byte[] data, int at) {
        byte[] r = dev.sendPacket((byte) cmd, data, cmd == 0xF9 ? 11090 : 0);
        return new String(r, at + 1, r[at], StandardCharsets.ISO_8859_1);
    }

    /** Closes every tab as its close button does. */
    static void closeTabs() throws Exception {
        on(() -> new ArrayList<>(root.getFolder().getTabs()).forEach(t -> {
            root.getFolder().getTabs().remove(t);
            Event.fireEvent(t, new Event(Tab.CLOSED_EVENT));
        }));
        on(() -> { });
    }

    /** The showing window with this title, once it shows. */
    static Stage stage(String title) throws Exception {
        Stage[] stage = new Stage[1];
        await(() -> (stage[0] = onFx(() -> (Stage) Window.getWindows().stream()
                .filter(w -> w instanceof Stage s && title.equals(s.getTitle()) && s.isShowing()).findFirst().orElse(null))) != null);
        return stage[0];
    }

    static Object field(Object obj, String name) throws Exception {
        Field f = obj.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return onFx(() -> f.get(obj));
    }

    static void await(Callable<Boolean> condition) throws Exception {
        FxmlTestSupport.await(20, condition);
    }

    static void on(Job job) throws Exception {
        onFx(() -> {
            job.run();
            return null;
        });
    }
}
