/*
 * Lets the user reconcile the operators found on a bus with the ones stored for it, then writes
 * the result back. setObject needs the FXML-injected panes, so it runs after loading. It stores
 * the bus, sizes the two flow panes and rebuilds one node view per operator whenever either list
 * changes. Each view keeps its SCBusNodeController in its user data, and checkBusConfig reads
 * those controllers to enable apply only when all of them report ok. autoResolve pairs unresolved
 * entries, reset clears choices, and saveConfig moves outputs, names and dimmer values before
 * rescanning the bus on a background thread.
 */
package org.openjfx.programmerfx.controller;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;

import org.openjfx.devices.SC.CommandNode;
import org.openjfx.devices.SC.SCBusObject;
import org.openjfx.devices.SC.SCOperator;
import org.openjfx.devices.TreeObject;
import org.openjfx.programmerfx.MainWindow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SCBusController implements Initializable {

    private static final Logger log = LoggerFactory.getLogger(SCBusController.class);
    /**
     * Bus being edited; rebuildOperators, autoResolve and saveConfig read it, so they need
     * setObject to have run first.
     */
    private SCBusObject device;

    @FXML
    private TitledPane storedbuspane;

    @FXML
    private TitledPane actualbuspane;

    @FXML
    private FlowPane storedbusparent;

    @FXML
    private FlowPane actualbusparent;

    @FXML
    private Button applybutton;

    @FXML
    private Button autobutton;

    @FXML
    private Button resetbutton;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        autobutton.setOnAction((e) -> {
            autoResolve();
        });

        resetbutton.setOnAction((e) -> {
            reset();
        });

        applybutton.setOnAction((e) -> saveConfig());
    }


    public void setObject(SCBusObject device) {
        this.device = device;
        int maxSize;
        maxSize = device.getMaxBusLength();

        // Each bus slot gets 40 pixels of height, so a maximum bus length of 8 gives 320.
        storedbusparent.setMaxHeight(maxSize * 40);
        storedbusparent.setPrefHeight(maxSize * 40);
        actualbusparent.setMaxHeight(maxSize * 40);
        actualbusparent.setPrefHeight(maxSize * 40);

        // Any change to either list discards every node view and builds new ones, so mapped, new
        // or deleted choices made in the views do not survive the change.
        device.getItems().addListener((ListChangeListener.Change<?> c) -> {
            rebuildOperators();
        });

        device.getStoredDevices().addListener((ListChangeListener.Change<?> c) -> {
            rebuildOperators();
        });

        rebuildOperators();
    }

    /**
     * Loads one SCBusNode.fxml view per operator, in list order: current items go to the actual
     * pane and stored devices to the stored pane. autoResolve and saveConfig later walk the panes
     * in this same order. If a view fails to load, its stack trace is printed and that operator
     * gets no view.
     */
    private void rebuildOperators() {
        storedbusparent.getChildren().clear();
        actualbusparent.getChildren().clear();

        for (SCOperator operator : device.getItems()) {
            try {
                Locale locale =Locale.getDefault();
                FXMLLoader loader = new FXMLLoader();
                loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));

                loader.setLocation(MainWindow.class.getResource("SCBusNode.fxml"));

                final AnchorPane nodeView = (AnchorPane) loader.load();
                nodeView.getStylesheets().add(MainWindow.class.getResource("scbus.css").toExternalForm());
                final SCBusNodeController node = loader.getController();
                // The controller is reached later only through the pane's children, so every child
                // of both panes must carry one here for the casts elsewhere to hold.
                nodeView.setUserData(node);
                actualbusparent.getChildren().add(nodeView);
                node.setDevice(operator);

                // Each change of a node's ok state re-evaluates whether apply is allowed.
                node.isOkProperty().addListener((ObservableValue<? extends Boolean> o, Boolean ov, Boolean nv) -> {
                    checkBusConfig();
                });

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        for (SCOperator operator : device.getStoredDevices()) {
            try {
                Locale locale =Locale.getDefault();
                FXMLLoader loader = new FXMLLoader();
                loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
                loader.setLocation(MainWindow.class.getResource("SCBusNode.fxml"));

                final AnchorPane nodeView = (AnchorPane) loader.load();
                nodeView.getStylesheets().add(MainWindow.class.getResource("scbus.css").toExternalForm());
                final SCBusNodeController node = loader.getController();
                nodeView.setUserData(node);
                storedbusparent.getChildren().add(nodeView);
                node.setDevice(operator);

                node.isOkProperty().addListener((ObservableValue<? extends Boolean> o, Boolean ov, Boolean nv) -> {
                    checkBusConfig();
                });

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Needed once after building because the listeners fire only on later changes; with no
        // operators at all the apply button ends up enabled.
        checkBusConfig();
    }

    /**
     * The result is true only when every view in both panes reports ok, and empty panes count as
     * ok. The same result drives the apply button and gates saveConfig.
     */
    boolean checkBusConfig() {
        boolean isOk = true;

        for (Node node : actualbusparent.getChildren()) {
            final SCBusNodeController ctrl = (SCBusNodeController) node.getUserData();
            if (!ctrl.isOkProperty().getValue()) {
                isOk = false;
            }
        }
        for (Node node : storedbusparent.getChildren()) {
            final SCBusNodeController ctrl = (SCBusNodeController) node.getUserData();
            if (!ctrl.isOkProperty().getValue()) {
                isOk = false;
            }
        }

        applybutton.setDisable(!isOk);

        return isOk;
    }

    /**
     * Pairs views that are not yet ok, first from the front of both lists and then from the back,
     * each pass running at most getMaxBusLength rounds. Once one list is used up, the next
     * unresolved entry of the other is marked deleted (stored) or new (actual). Otherwise the two
     * are mapped if their operator types match. Example: with stored [A, B], actual [B], all
     * unresolved and at least two slots, the front pass stops on A versus B, and the back pass
     * maps B to B and then deletes A.
     */
    void autoResolve() {

        ArrayList<SCBusNodeController> storedControls;
        ArrayList<SCBusNodeController> actualControls;

        storedControls = new ArrayList<>();
        actualControls = new ArrayList<>();

        for (Node node : actualbusparent.getChildren()) {
            actualControls.add((SCBusNodeController) node.getUserData());
        }
        for (Node node : storedbusparent.getChildren()) {
            storedControls.add((SCBusNodeController) node.getUserData());
        }

        int actualIdx = 0;
        int storedIdx = 0;

        for (int i = 0; i < device.getMaxBusLength(); i++) {

            while (actualIdx < actualControls.size() && actualControls.get(actualIdx).isOkProperty().getValue()) {
                actualIdx++;
            }
            while (storedIdx < storedControls.size() && storedControls.get(storedIdx).isOkProperty().getValue()) {
                storedIdx++;
            }

            // Only one leftover entry is marked per round; further ones wait for later rounds.
            if (actualIdx >= actualControls.size() && storedIdx < storedControls.size()) {
                storedControls.get(storedIdx++).setIsDeleted(true);
            }
            if (storedIdx >= storedControls.size() && actualIdx < actualControls.size()) {
                actualControls.get(actualIdx++).setIsNew(true);
            }
	    // A type mismatch ends the front pass at once rather than skipping ahead, so what lies
	    // beyond it is left for the back pass.
	    if(actualIdx < actualControls.size() && storedIdx < storedControls.size()) {
		// nur mappen wenn gleicher Device Type 
		if(actualControls.get(actualIdx).getDevice().getOpType() != storedControls.get(storedIdx).getDevice().getOpType()) {
		    break;
                }
                actualControls.get(actualIdx).setIsMapped(storedControls.get(storedIdx));
                storedControls.get(storedIdx).setIsMapped(actualControls.get(actualIdx));
                actualIdx++;
                storedIdx++;
            }
            if (actualIdx >= actualControls.size() && storedIdx >= storedControls.size()) {
                break;
            }
        }

        // The back pass starts from the last views and walks down, so entries after a mismatch can
        // still pair.
        actualIdx = actualControls.size() - 1;
        storedIdx = storedControls.size() - 1;

        for (int i = 0; i < device.getMaxBusLength(); i++) {

            while (actualIdx >= 0 && actualControls.get(actualIdx).isOkProperty().getValue()) {
                actualIdx--;
            }
            while (storedIdx >= 0 && storedControls.get(storedIdx).isOkProperty().getValue()) {
                storedIdx--;
            }

            if (actualIdx < 0 && storedIdx >= 0 && !storedControls.get(storedIdx).isOkProperty().getValue()) {
                storedControls.get(storedIdx--).setIsDeleted(true);
            }
            if (storedIdx < 0 && actualIdx >= 0 && !actualControls.get(actualIdx).isOkProperty().getValue()) {
                actualControls.get(actualIdx--).setIsNew(true);
            }
            if (actualIdx >= 0 && storedIdx >= 0) {
		// nur mappen wenn gleicher Device Type 
		if(actualControls.get(actualIdx).getDevice().getOpType() != storedControls.get(storedIdx).getDevice().getOpType()) {
		    break;
                }
                actualControls.get(actualIdx).setIsMapped(storedControls.get(storedIdx));
                storedControls.get(storedIdx).setIsMapped(actualControls.get(actualIdx));
                actualIdx--;
                storedIdx--;
            }
            if (actualIdx < 0 && storedIdx < 0) {
                break;
            }
        }
        // Resolving changes the ok states, so apply is re-evaluated.
        checkBusConfig();
    }

    /**
     * Clears the choice on every view in both panes, then rechecks so apply reflects the cleared
     * state.
     */
    void reset() {
        for (Node node : actualbusparent.getChildren()) {
            ((SCBusNodeController) node.getUserData()).resetChoice();
        }
        for (Node node : storedbusparent.getChildren()) {
            ((SCBusNodeController) node.getUserData()).resetChoice();
        }

        checkBusConfig();
    }

    void saveConfig() {

        if (!checkBusConfig()) {
            return;
        }

        // All 200 dimmer values are captured before any write. This way a mapped entry whose new
        // range overlaps another entry's old range still copies that entry's original values.
        int[] dimmValues = new int[200];

        for (int i = 0; i < 200; i++) {
            dimmValues[i] = device.getDevice().getDimmValue(i);
        }

        // Erst mal alle zu löschenden Elemente entfernen und Adressen der gemappten Elemente neu setzen
        for (Node gfxNode : storedbusparent.getChildren()) {
            SCBusNodeController scBusWidget = (SCBusNodeController) gfxNode.getUserData();
            if (scBusWidget.getIsDeleted()) {
                // A deleted stored entry only has its command nodes removed; nothing is renamed or
                // copied for it.
                device.getDevice().removeNodes(scBusWidget.getNodes());
                continue;
            }

            if (scBusWidget.getMappedTo() != null) {
                SCBusNodeController mappedTo = scBusWidget.getMappedTo();

                int oldFirstOut = scBusWidget.getDevice().getFirstOut();
                int newFirstOut = mappedTo.getDevice().getFirstOut();

                // Selectionsnr anpassen
                if (oldFirstOut != newFirstOut) {
                    for(CommandNode node: scBusWidget.getNodes()) {
                        // Keeps each command node's offset within the operator. For example, old
                        // first output 10 and new 14 move a node at output 12 to 16, with command
                        // and delay unchanged.
                        node.setNodeSetting(node.getCmd(), node.getOutPos() - oldFirstOut + newFirstOut, node.getDelay());
                    }
                }

                // Namen übertragen
                mappedTo.getDevice().setName(scBusWidget.getDevice().getName());

                // The count comes from the stored operator, so the copy covers its old output
                // range.
                int numOut = scBusWidget.getDevice().getNumOut();

                // Copies only when the old range ends within the 200 dimmers; first output 196
                // with 4 outputs reaches 200 and is copied.
                if(oldFirstOut + numOut <= 200) {
                    int[] dimm = new int[numOut];

                    for (int i = 0; i < numOut; i++) {
                        dimm[i] = dimmValues[oldFirstOut + i];
                    }

                    // Dimmerwerte übertragen
                    device.getDevice().setDimmValues(newFirstOut, numOut, dimm);
                }
            }
        }

        ArrayList<SCBusNodeController> storedControls;
        ArrayList<SCBusNodeController> actualControls;

        storedControls = new ArrayList<>();
        actualControls = new ArrayList<>();

        for (Node node : actualbusparent.getChildren()) {
            actualControls.add((SCBusNodeController) node.getUserData());
        }
        for (Node node : storedbusparent.getChildren()) {
            storedControls.add((SCBusNodeController) node.getUserData());
        }

        // Each new actual operator gets an empty name and zeroed dimmer values across all of its
        // outputs.
        for (SCBusNodeController scBusWidget : actualControls) {
            if (scBusWidget.getIsNew()) {
                scBusWidget.getDevice().setName("");
                int[] dimm = new int[scBusWidget.getDevice().getNumOut()];
                device.getDevice().setDimmValues(scBusWidget.getDevice().getFirstOut(), scBusWidget.getDevice().getNumOut(), dimm);
            }
        }

        // The bus is marked loading before the scan thread starts. The Task's succeeded and failed
        // callbacks run on the JavaFX application thread, and both rebuild the views and mark the
        // bus loaded.
        device.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADING);
        final Task<Integer> busScan = new Task<Integer>() {
            @Override
            protected Integer call() throws Exception {
                log.info("Bus rescan start");
                // setBusDevices is called before recvScanBus(false), and both run off the UI
                // thread.
                device.setBusDevices();
                device.recvScanBus(false);
                return 0;
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                log.info("Bus rescan success");
                rebuildOperators();
                device.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADED);
            }

            @Override
            protected void failed() {
                super.failed();
                log.error("Bus rescan failed", getException());
                rebuildOperators();
                device.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADED);
            }
        };
        new Thread(busScan).start();
    }

    /**
     * Keeps only nodes with a command that touch the range firstOut to firstOut+numOut-1. A node
     * qualifies if it starts inside the range, or if its end (start plus the command's output
     * count) is above firstOut and below firstOut+numOut. Example: for firstOut 10 and numOut 4, a
     * node at 8 with 3 outputs ends at 11 and is kept. A node at 8 with 6 outputs ends at 14 and
     * is dropped. The input list is not changed.
     */
    public ArrayList<CommandNode> getNodes(ArrayList<CommandNode> nodes, int firstOut, int numOut) {
        ArrayList<CommandNode> filtered = new ArrayList<>();

        nodes.forEach((n) -> {
            if (n.getCmd() != null) {
                if ((n.getOutPos() >= firstOut && n.getOutPos() < firstOut + numOut)
                        || (n.getOutPos() + n.getCmd().getNumOuts() > firstOut) && n.getOutPos() + n.getCmd().getNumOuts() < firstOut + numOut) {
                    filtered.add(n);
                }
            }
        });

        return filtered;
    }

}
