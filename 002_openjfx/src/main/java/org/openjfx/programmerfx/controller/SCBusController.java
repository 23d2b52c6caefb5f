/*
 * Reconciles the operators last stored for an SC bus with the operators currently found on it,
 * then writes the result back. Each operator gets a widget loaded from SCBusNode.fxml, with the
 * widget's controller kept in its user data. Actual operators go in one pane and stored ones in
 * the other, and both panes are rebuilt whenever either device list changes. Widgets are marked
 * mapped, new or deleted by the user or by autoResolve, and checkBusConfig enables Apply only when
 * all widgets report ok. saveConfig then moves command nodes, names and dimm values, and writes
 * and rescans the bus on a background thread.
 */
package org.openjfx.programmerfx.controller;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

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

public class SCBusController implements Initializable {

	SCBusObject device;
	@FXML private TitledPane storedbuspane;
	@FXML private TitledPane actualbuspane;
	@FXML private FlowPane storedbusparent;
	@FXML private FlowPane actualbusparent;
	@FXML private Button applybutton;
	@FXML private Button autobutton;
	@FXML private Button resetbutton;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        autobutton.setOnAction(e -> autoResolve());
		resetbutton.setOnAction(e -> reset());
		applybutton.setOnAction(e -> saveConfig());
    }

	public void setObject(SCBusObject device)
	{
		this.device = device;
		int maxSize = device.getMaxBusLength();
		// Each bus slot gets 40 pixels, so a maximum bus length of 10 makes each pane 400 pixels
		// high.
		storedbusparent.setMaxHeight(maxSize * 40);
		actualbusparent.setMaxHeight(maxSize * 40);
		storedbusparent.setPrefHeight(maxSize * 40);
		actualbusparent.setPrefHeight(maxSize * 40);

        // Rebuilding replaces every widget, so marks made on the old widgets are dropped whenever
        // either list changes.
        device.getItems().addListener((ListChangeListener.Change<? extends Object> c) -> {
			// update ui when bus changes
			rebuildOperators();
		});

		device.getStoredDevices().addListener((ListChangeListener.Change<? extends Object> c) -> {
			// update ui when stored bus changes
			rebuildOperators();
		});

		rebuildOperators();
	}

	/**
	 * Both panes are cleared and refilled in list order, and autoResolve pairs operators by that
	 * order.
	 */
	private void rebuildOperators()
	{
		storedbusparent.getChildren().clear();
		actualbusparent.getChildren().clear();

		for(SCOperator operator : device.getItems())
		{
			try {
				Locale locale = Locale.getDefault();
				FXMLLoader loader = new FXMLLoader();
				loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
				loader.setLocation(MainWindow.class.getResource("SCBusNode.fxml"));
				AnchorPane nodeView = loader.load();
				nodeView.getStylesheets().add("org/openjfx/programmerfx/scbus.css");
				SCBusNodeController node = loader.getController();
				// The controller is kept as user data so that checkBusConfig, autoResolve, reset
				// and saveConfig can get it back from each pane child.
				nodeView.setUserData(node);
				actualbusparent.getChildren().add(nodeView);

				node.setDevice(operator);
				// Any change in a widget's ok state re-checks the whole bus and the Apply button.
				node.isOkProperty().addListener((o, ov, nv) ->
				{
					checkBusConfig();
				});
			} catch(IOException e)
			{
				// A widget that fails to load is skipped, so its operator is missing from the
				// pane.
				e.printStackTrace();
			}
		}

		for(SCOperator operator : device.getStoredDevices())
		{
			try {
				Locale locale = Locale.getDefault();
				FXMLLoader loader = new FXMLLoader();
				loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
				loader.setLocation(MainWindow.class.getResource("SCBusNode.fxml"));
				AnchorPane nodeView = loader.load();
				nodeView.getStylesheets().add("org/openjfx/programmerfx/scbus.css");
				SCBusNodeController node = loader.getController();
				nodeView.setUserData(node);
				storedbusparent.getChildren().add(nodeView);
				node.setDevice(operator);

				node.isOkProperty().addListener((o, ov, nv) -> {
					checkBusConfig();
				});
			} catch(IOException e)
			{
				e.printStackTrace();
			}
		}

		this.checkBusConfig();
	}
	
	/**
	 * Returns true only if every widget in both panes reports ok, which includes two empty panes;
	 * otherwise Apply is disabled.
	 */
	boolean checkBusConfig()
	{
		boolean isOk = true;
		for(Node node : actualbusparent.getChildren())
		{
			SCBusNodeController n = (SCBusNodeController) node.getUserData();
			if(!n.isOkProperty().getValue())
			{
				isOk = false;
			}
		}
		for(Node node : storedbusparent.getChildren())
		{
			SCBusNodeController n = (SCBusNodeController) node.getUserData();
			if(!n.isOkProperty().getValue())
			{
				isOk = false;
			}
		}
		applybutton.setDisable(!isOk);
		return isOk;
	}

	/**
	 * Pairs unresolved widgets by position in two passes. The forward pass walks both lists from
	 * the start, skips widgets that are already ok, and maps actual to stored widgets while their
	 * operator types match, stopping at the first mismatch. Once one list runs out, leftover
	 * widgets of the other list are marked new or deleted. The backward pass does the same from
	 * the ends. Example: three stored and two actual widgets of matching types, all unresolved,
	 * gives two mapped pairs and the third stored widget marked deleted.
	 */
	void autoResolve()
	{
		ArrayList<SCBusNodeController> storedControls = new ArrayList<>();
		ArrayList<SCBusNodeController> actualControls = new ArrayList<>();
		for(Node node : actualbusparent.getChildren())
		{
			actualControls.add((SCBusNodeController) node.getUserData());
		}

		for(Node node : storedbusparent.getChildren())
		{
			storedControls.add((SCBusNodeController) node.getUserData());
		}

		int actualIdx = 0;
		int storedIdx = 0;

		// Each pass takes at most getMaxBusLength steps.
		for(int i = 0; i < device.getMaxBusLength(); ++i)
		{
			while(actualIdx < actualControls.size() &&
				actualControls.get(actualIdx).isOkProperty().getValue()) 
			{
				++actualIdx;
			}

			while(storedIdx < storedControls.size() && 
				storedControls.get(storedIdx).isOkProperty().getValue()) 
			{
				++storedIdx;
			}

			if(actualIdx >= actualControls.size() && storedIdx < storedControls.size()) {
				storedControls.get(storedIdx++).setIsDeleted(true);
			}
			if(storedIdx >= storedControls.size() && actualIdx < actualControls.size()) {
				actualControls.get(actualIdx++).setIsNew(true);
			}

			if(actualIdx < actualControls.size() && storedIdx < storedControls.size()) {
				if(actualControls.get(actualIdx).getDevice().getOpType() !=
					storedControls.get(storedIdx).getDevice().getOpType())
				{
					break;
				}
				actualControls.get(actualIdx).setIsMapped(storedControls.get(storedIdx));
				storedControls.get(storedIdx).setIsMapped(actualControls.get(actualIdx));
				++actualIdx;
				++storedIdx;
			}

			if(actualIdx >= actualControls.size() && storedIdx >= storedControls.size()) {
				break;
			}
		}

		// The backward pass starts from the last widget of each list.
		actualIdx = actualControls.size() - 1;
		storedIdx = storedControls.size() - 1;

		for(int i = 0; i < device.getMaxBusLength(); ++i)
		{
			while(actualIdx >= 0 &&
				actualControls.get(actualIdx).isOkProperty().getValue()) 
			{
				--actualIdx;
			}

			while(storedIdx >= 0 && 
				storedControls.get(storedIdx).isOkProperty().getValue()) 
			{
				--storedIdx;
			}

			if(actualIdx < 0 && storedIdx >= 0 && !storedControls.get(storedIdx).isOkProperty().getValue()) {
				storedControls.get(storedIdx--).setIsDeleted(true);
			}
			if(storedIdx < 0 && actualIdx >= 0 && !actualControls.get(actualIdx).isOkProperty().getValue()) {
				actualControls.get(actualIdx--).setIsNew(true);
			}

			if(actualIdx >= 0 && storedIdx >= 0) {
				if(actualControls.get(actualIdx).getDevice().getOpType() !=
					storedControls.get(storedIdx).getDevice().getOpType())
				{
					break;
				}
				actualControls.get(actualIdx).setIsMapped(storedControls.get(storedIdx));
				storedControls.get(storedIdx).setIsMapped(actualControls.get(actualIdx));
				--actualIdx;
				--storedIdx;
			}

			if(actualIdx < 0 && storedIdx < 0) {
				break;
			}
		}

		checkBusConfig();
	}

	void reset()
	{
		for(javafx.scene.Node node : actualbusparent.getChildren())
		{
			((SCBusNodeController) node.getUserData()).resetChoice();
		}
		for(javafx.scene.Node node : storedbusparent.getChildren())
		{
			((SCBusNodeController) node.getUserData()).resetChoice();
		}
		checkBusConfig();
	}

	void saveConfig()
	{
		// Nothing is written unless every widget is resolved.
		if(!checkBusConfig()) {
			return;
		}

		// Dimm values for outputs 0 to 199 are read once, before any are rewritten, so each copy
		// below uses the values from before the save; a moved operator's outputs must lie within
		// these 200.
		int[] dimmValues = new int[200];
		for(int i = 0; i < dimmValues.length; ++i) {
			dimmValues[i] = device.getDevice().getDimmValue(i);
		}

		for(Node gfxNode : storedbusparent.getChildren())
		{
			SCBusNodeController scBusWidget = (SCBusNodeController) gfxNode.getUserData();

			if(scBusWidget.getIsDeleted()) {
				device.getDevice().removeNodes(scBusWidget.getNodes());
			} else {
				if(scBusWidget.getMappedTo() != null) {
					SCBusNodeController mappedTo = scBusWidget.getMappedTo();

					// scBusWidget is the stored operator, mappedTo the actual one it moves to
					int oldFirstOut = scBusWidget.getDevice().getFirstOut();
					int newFirstOut = mappedTo.getDevice().getFirstOut();

					if(oldFirstOut != newFirstOut) {
						for(CommandNode node : scBusWidget.getNodes())
						{
							// Command nodes move by the same offset as their operator: firstOut
							// moving from 8 to 16 turns out position 10 into 18.
							node.setNodeSetting(node.getCmd(), node.getOutPos() - oldFirstOut + newFirstOut, node.getDelay());
						}
					}
					mappedTo.getDevice().setName(scBusWidget.getDevice().getName());

					int numOut = scBusWidget.getDevice().getNumOut();
					int[] dimm = new int[numOut];
					for(int i = 0; i < numOut; ++i) {
						dimm[i] = dimmValues[oldFirstOut + i];
					}
					device.getDevice().setDimmValues(newFirstOut, numOut, dimm);
				}
			}
		}

		ArrayList<SCBusNodeController> storedControls = new ArrayList<>();
		ArrayList<SCBusNodeController> actualControls = new ArrayList<>();
		for(Node node : actualbusparent.getChildren())
		{
			actualControls.add((SCBusNodeController) node.getUserData());
		}

		for(Node node : storedbusparent.getChildren())
		{
			storedControls.add((SCBusNodeController) node.getUserData());
		}

		// Operators marked new lose their name and get zero dimm values on all of their outputs.
		for(SCBusNodeController scBusWidget : actualControls)
		{
			if(scBusWidget.getIsNew()) {
				scBusWidget.getDevice().setName("");
				int[] dimm = new int[scBusWidget.getDevice().getNumOut()];
				device.getDevice().setDimmValues(scBusWidget.getDevice().getFirstOut(), scBusWidget.getDevice().getNumOut(), dimm);
			}
		}

		// send device info
		this.device.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADING);
		// The bus write and rescan run on a separate thread. succeeded runs on the FX thread,
		// where rebuildOperators rebuilds both panes from the fresh lists.
		Task<Integer> task = new Task<Integer>() {
			@Override
			protected Integer call() throws Exception
			{
				device.setBusDevices();
				device.recvScanBus(false);
				return 0;
			}

			@Override
			protected void succeeded()
			{
				super.succeeded();
				rebuildOperators();
				device.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADED);
			}

			@Override
			protected void failed()
			{
				super.failed();
				if(getException() != null) {
					getException().printStackTrace();
				}
				// The status is reset to LOADED on failure too, so the device does not stay marked
				// as loading.
				device.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADED);
			}
		};
		Thread th = new Thread(task);
		th.start();
	}

	/**
	 * Keeps each node that has a command and either starts at an output from firstOut to firstOut
	 * + numOut - 1, or ends strictly between firstOut and firstOut + numOut, where the end is its
	 * out position plus the command's output count. Example: with firstOut 8 and numOut 4, a node
	 * at 6 with 3 outputs ends at 9 and is kept. Nodes without a command are dropped.
	 */
	public ArrayList<CommandNode> getNodes(ArrayList<CommandNode> nodes, int firstOut, int numOut)
	{
		java.util.ArrayList<CommandNode> filtered = new java.util.ArrayList<CommandNode>();
		nodes.forEach(n -> {
			if(n.getCmd() != null && ((n.getOutPos() >= firstOut && n.getOutPos() < firstOut + numOut) ||
					(n.getOutPos() + n.getCmd().getNumOuts() > firstOut && n.getOutPos() + n.getCmd().getNumOuts() < firstOut + numOut))) {
				filtered.add(n);
			}
		});
		return filtered;
	}
}
