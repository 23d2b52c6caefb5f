package org.openjfx.devices.S88;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.click;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.closeMainWindow;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.fx;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.mainWindow;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.on;
import static org.openjfx.programmerfx.controller.FxmlTestSupport.standIn;



import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.css.PseudoClass;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openjfx.devices.TreeObject.ChildrenLoadedStatus;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.controller.FxmlTestSupport;
import org.openjfx.programmerfx.controller.RootLayoutController;
import org.openjfx.programmerfx.util.ResourceBundleUtil;

/**
 * The S88-Commander jobs against the stand-in's commander at 10.211.0.10, with the main
 * window built as MainWindow.start builds it and the commander made as RootLayoutController.addDevice
 * makes it. Tests that change the stand-in put it back. Skipped outside the stand-in namespace.
 */
class S88CommanderJobsTest {

    private static final PseudoClass OCCUPIED = PseudoClass.getPseudoClass("OCCUPIED");
    private static RootLayoutController root;
    private static S88Commander dev;

    @BeforeAll
    static void startProgram() throws Exception {
        InetAddress ip = standIn("10.211.0.10");
        root = mainWindow(false);
        on(() -> dev = new S88Commander("S88-Commander", ip, InetAddress.getByName("10.211.0.255"), root.getStatusBar(), root));
    }

    @AfterAll
    static void stopProgram() throws Exception {
        if (dev != null) closeMainWindow(root, dev);
    }

    @Test
    void settingsAreReadWrittenAndReadBackAndRainModeGoesToThe8P() throws Exception {
        awaitLoaded();
        on(() -> dev.showTab(root.getFolder()));
        ComboBox<Integer> onDelay = find("#bus1switchondelay");
        Spinner<Integer> rain = find("#rainmode");
        assertEquals(List.of(6, 0, 1, 2, 3), fx(() -> List.of(this.<Spinner<Integer>>inTab("#bus1cnt").getValue(),
                this.<Spinner<Integer>>inTab("#bus2cnt").getValue(), this.<ComboBox<Integer>>inTab("#busspeed").getValue(),
                onDelay.getValue(), this.<ComboBox<Integer>>inTab("#bus1switchoffdelay").getValue())));
        confirm();
        on(() -> {
            onDelay.setValue(10);
            rain.getValueFactory().setValue(5);
            this.<GridPane>inTab("#gridpane").getChildren().stream().filter(Button.class::isInstance).map(Button.class::cast).findFirst().get().fire();
        });
        assertEquals(10, dev.getBus1SwitchOnDelay());
        assertEquals(5, dev.getRainModeLevel());
        assertEquals(5, raw(0x9D, 14, 0xFF)[1]);

        // the 8-GBM-P's own rain-mode button turns it off again
        awaitLoaded();
        on(() -> module(14).showTab(root.getFolder()));
        await(() -> fx(() -> this.<Button>inTab("#rmbutton").isVisible()));
        on(() -> this.<Button>inTab("#rmbutton").fire());
        assertEquals(0, raw(0x9D, 14, 0xFF)[1]);
        dev.sendS88Config(6, 0, 1, 0, 2, 3, 2, 3, -1, 0, true, true, true);
    }

    @Test
    void occupancyEventsReachTheBusAndModuleViews() throws Exception {
        awaitLoaded();
        on(() -> module(11).showTab(root.getFolder()));
        await(() -> fx(() -> occupied()));
        on(() -> bus().showTab(root.getFolder()));
        await(() -> fx(() -> occupied()));
    }

    @Test
    void busTableAssignsAddressAndNameAndRescans() throws Exception {
        awaitLoaded();
        S88BusObject bus = fx(() -> bus());
        on(() -> bus.showTab(root.getFolder()));
        TableView<S88ModulObject> table = find("#s88bustable");
        await(() -> fx(() -> table.getItems().size() == 7));
        Button apply = find("#applybutton");
        on(() -> {
            this.<ComboBox<Integer>>inTab("#addrcombo").setValue(5);
            this.<TextField>inTab("#modulename").setText("Yard 2");
            apply.fire();
        });
        await(() -> fx(() -> !apply.isDisabled()));
        assertEquals("Yard 2", name(5));

        S88ModulObject before = fx(() -> module(11));
        on(() -> bus.getContextMenu().getItems().get(0).fire());
        await(() -> fx(() -> module(11) != null && module(11) != before));
    }

    @Test
    void moduleViewsShowEachKindAndChangeNamesAndLevels() throws Exception {
        awaitLoaded();
        Map<Integer, Class<?>> kinds = Map.of(1, S88GenericModule8.class, 2, S88GenericModule16.class, 11, S88SCModule8.class,
                12, S88SCModule16.class, 13, S88CarIR8.class, 14, S88SCModule8P.class);
        for (Map.Entry<Integer, Class<?>> k : kinds.entrySet()) {
            S88ModulObject m = fx(() -> module(k.getKey()));
            assertEquals(k.getValue(), m.getClass());
            on(() -> m.showTab(root.getFolder()));
            assertEquals(m.getChannelCnt(), fx(() -> this.<HBox>inTab("#inputparent").getChildren().size()));
        }
        S88ModulObject unprogrammed = fx(() -> module(255));
        on(() -> unprogrammed.showTab(root.getFolder()));
        assertEquals(ResourceBundleUtil.getString("S88UnprogrammedViewText"), fx(() -> this.<TextArea>inTab(".text-area").getText()));

        S88SCModule8P gbm = fx(() -> (S88SCModule8P) module(14));
        on(() -> gbm.showTab(root.getFolder()));
        // loco 3 on input 1 (0xA7), current of input 1 (0xAA)
        await(() -> fx(() -> this.<HBox>inTab("#inputparent").lookupAll(".label").stream().anyMatch(l -> "3".equals(((Label) l).getText()))));
        assertEquals(10, fx(() -> ((S88RailComInputChannel) gbm.getChannel(0)).getCurrent()));

        on(() -> {
            this.<TextField>inTab("#modulenameedit").setText("Platform");
            this.<Button>inTab("#modulnameapplybutton").fire();
        });
        await(() -> "Platform".equals(name(14)));
        on(() -> gbm.setName("GBM 8P"));

        on(() -> {
            click(this.<HBox>inTab("#inputparent").getChildren().get(0), 1);
            this.<TextField>inTab("#channelnameedit").setText("West");
            this.<Button>inTab("#channelnameapplybutton").fire();
        });
        await(() -> new String(raw(0xA5, 14), StandardCharsets.ISO_8859_1).startsWith("\u0004West"));

        Button apply = find("#levelsapplybutton");
        on(() -> {
            // a slider dragged on from 30 stops between whole levels
            this.<Slider>inTab("#detectlevel").setValue(30);
            this.<Slider>inTab("#detectlevel").setValue(30.4);
            apply.fire();
        });
        await(() -> fx(() -> !apply.isDisabled()));
        assertEquals(30, gbm.getDetectLevel(0));
        on(() -> {
            this.<Slider>inTab("#detectlevel").setValue(20);
            this.<Button>inTab("#levelsapplyallbutton").fire();
        });
        await(() -> fx(() -> !apply.isDisabled()));
        for (int i = 0; i < 8; i++) assertEquals(20, gbm.getDetectLevel(i));
    }

    @Test
    void factoryResetFromTheModuleMenuRescansTheBus() throws Exception {
        awaitLoaded();
        // the unprogrammed module, whose view was never opened
        S88ModulObject m = fx(() -> module(255));
        String text = ResourceBundleUtil.getString("FactorySettingsMenu");
        List<MenuItem> items = fx(() -> m.getContextMenu().getItems().filtered(i -> text.equals(i.getText())));
        assertEquals(1, items.size());
        confirm();
        on(() -> items.get(0).fire());
        await(() -> fx(() -> module(255) != null && module(255) != m));
    }

    /** Waits until the commander, its bus and every module are read from the device. */
    private static void awaitLoaded() throws Exception {
        await(() -> fx(() -> dev.getChildrenLoadedStatus() == ChildrenLoadedStatus.LOADED && dev.getItems().size() == 1
                && bus().getChildrenLoadedStatus() == ChildrenLoadedStatus.LOADED && bus().getItems().size() == 7
                && bus().getItems().stream().allMatch(m -> m.getChildrenLoadedStatus() == ChildrenLoadedStatus.LOADED)));
        // a module listens for renames only once its name has been read
        Thread.sleep(300);
    }

    private static S88BusObject bus() {
        return (S88BusObject) dev.getItems().get(0);
    }

    private static S88ModulObject module(int addr) {
        return bus().getItems().stream().filter(m -> m.getAddr() == addr).findFirst().orElse(null);
    }

    /** Some input label of the selected tab shows an occupied input. */
    private boolean occupied() {
        return root.getFolder().getSelectionModel().getSelectedItem().getContent().lookupAll(".occupieditem").stream()
                .anyMatch(l -> l.getPseudoClassStates().contains(OCCUPIED));
    }

    /** Presses OK on the next confirmation after reading it for 2 s, as the user would. */
    private static void confirm() {
        new Thread(() -> {
            try {
                Thread.sleep(2000);
                await(() -> fx(() -> {
                    for (Window w : Window.getWindows()) {
                        if (w instanceof Stage s && s.getScene().getRoot() instanceof DialogPane p) {
                            ((Button) p.lookupButton(ButtonType.OK)).fire();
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

    private <T> T find(String id) throws Exception {
        return fx(() -> inTab(id));
    }

    @SuppressWarnings("unchecked")
    private <T> T inTab(String id) {
        return (T) root.getFolder().getSelectionModel().getSelectedItem().getContent().lookup(id);
    }

    /** The module name the stand-in holds (0xA3). */
    private static String name(int addr) {
        byte[] r = raw(0xA3, addr);
        return new String(r, 1, r[0], StandardCharsets.ISO_8859_1);
    }

    private static byte[] raw(int cmd, int... data) {
        byte[] d = new byte[data.length];
        for (int i = 0; i < d.length; i++) d[i] = (byte) data[i];
        return dev.sendPacket((byte) cmd, d, 0);
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        FxmlTestSupport.await(20, condition);
    }
}
