/*
 * A JavaFX window that shows a device's output channels in banks of 144 buttons and polls their
 * live values. initialize builds the bank spinner's value factory and text formatter. setStage and
 * then setObject must follow, because setObject builds the ribbon and calls setupOutputView, which
 * resizes the stage. setupOutputView rebuilds the button grid, colours the outputs that belong to
 * command nodes, can show one node's graphic panel, and restarts a timer. The timer fetches the
 * bank's output bytes on its own thread and hands them to the nodes on the FX thread. Pressing an
 * output button rebuilds the view with the node that owns that output shown.
 */
package org.openjfx.programmerfx.controller;

import com.jfoenix.controls.JFXButton;
import com.pixelduke.control.Ribbon;
import com.pixelduke.control.ribbon.Column;
import com.pixelduke.control.ribbon.RibbonGroup;
import com.pixelduke.control.ribbon.RibbonItem;
import com.pixelduke.control.ribbon.RibbonTab;

import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Shape;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.StringConverter;

import org.openjfx.devices.LC.CommandNode;
import org.openjfx.devices.LC.LoDiWS28Interface;
import org.openjfx.gfx.CommandGfxFactory;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.util.ImageUtils;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.openjfx.svg.SVGContent;
import org.openjfx.svg.SVGLoader;

public class WS28Controller implements Initializable {

	/**
	 * Highest output number; buttons past it show "X" and are disabled.
	 */
	private static final int NO_OF_OUTPUTS = 768;
	/**
	 * 8 rows of 18 buttons make the 144 buttons of one bank, matching the spinner step.
	 */
	private static final int NO_OF_ROWS = 8;
	private static final int NO_OF_BUTTONS = 18;

	private ObservableList<CommandNode> nodes;
	/**
	 * One bank's raw output bytes. The timer thread writes them in recvOutputs and the FX thread
	 * reads them in updateOutputs; both lock on this array.
	 */
	private byte[] outputs;

	/**
	 * Null while nothing polls; each setupOutputView stops the old timer and starts a new one.
	 */
	private Timer updateTimer = null;
	/**
	 * Buttons of the current bank in order, so index 0 is output number bank and index k is output
	 * bank + k.
	 */
	private ArrayList<Button> outputbuttons = new ArrayList<>();
	/**
	 * Changed only inside Platform.runLater, so only the FX thread touches it.
	 */
	private int updateCnt = 0;

	private HBox hbox = null;
	private StackPane gfx;
	/**
	 * The node and listener are kept so the listener can be detached when another node is shown;
	 * otherwise the old node would keep redrawing gfx.
	 */
	private CommandNode shownNode = null;
	private ChangeListener<Number> shownNodeListener = null;


	private CheckMenuItem menuitem;

	private Spinner<Integer> ledSwitchAddrSpinner;
	private SpinnerValueFactory<Integer> factory;

	private LoDiWS28Interface device;
	private Stage thisStage;

	private TextFormatter formatter;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		// Range 1..721 with step 144, so the spinner moves between bank starts 1, 145, 289 and so
		// on up to 721, the last bank start.
		factory = new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 721, 1, 144);

		// Any value change, including a committed edit in the spinner text, rebuilds the whole
		// view with no node shown.
		factory.valueProperty().addListener((observable,oldValue,newValue) -> {
			setupOutputView(newValue,-1);
		});
		factory.setConverter(new StringConverter<Integer>(){

			@Override
			public String toString(Integer value) {

				// The label shows the bank's first and last output, clipped to 768. For example,
				// 721 gives 864, which becomes "721 - 768".
				Integer to = value + 144 -1;
				if (to > NO_OF_OUTPUTS) {
					to = NO_OF_OUTPUTS;
				}

				return value.toString()+" - "  + to.toString();
			}

			@Override
			public Integer fromString(String string) {

				// Keeps only the leading digits, so the displayed "145 - 288" parses back as 145.
				// Text that starts with a non-digit leaves an empty string, which keeps the
				// current value.
				String allowedCharacters = "0123456789";
				String currentText = string;
				for(int i=0;i<currentText.length();++i) {
					if(allowedCharacters.indexOf(currentText.charAt(i)) == -1) {
						currentText = currentText.substring(0, i);
						break;
					}
				}


				if (currentText.isEmpty()) {
					return factory.getValue();
				}
				// Rounds any number down to the start of its bank. "200" gives 199 / 144 = 1, then
				// 144 + 1 = 145. "0" gives -1 / 144 = 0 under Java truncation, so 1.
				int bank = Integer.parseInt(currentText)-1;
				bank /= 144;
				bank *=144;
				return bank + 1;
			}});


		// The formatter uses the same converter, so the editor shows the range text and typed text
		// is parsed by fromString.
		formatter = new TextFormatter<Integer>(factory.getConverter(),factory.getValue());


		// With the two-way binding, committing editor text sets the factory value, which fires the
		// rebuild listener above.
		factory.valueProperty().bindBidirectional(formatter.valueProperty());


	}

	/**
	 * createRibbonTabs must run before setupOutputView because it creates the spinner that
	 * setupOutputView writes to. setStage must already have been called.
	 */
	public void setObject(LoDiWS28Interface device,CheckMenuItem menuitem) {
		this.menuitem = menuitem;
		this.device = device;
		createRibbonTabs();
		nodes = device.getNodes();
		// Sized to one bank, the same 144 values that recvOutputs reads.
		outputs=new byte[144];
		setupOutputView(1,-1);
	    // Binds to the hbox that the setupOutputView call above has just created.
	    vbox.prefHeightProperty().bind(hbox.prefHeightProperty());
	    vbox.prefWidthProperty().bind(hbox.prefWidthProperty());

	}

	/**
	 * Rebuilds the view for outputs bank to bank + 143. idx is a node index to show next to the
	 * grid, or -1 for none. The method then sizes the stage and restarts polling for this bank.
	 */
	void setupOutputView(int bank,int idx) {

		ledSwitchAddrSpinner.getEditor().setText(Integer.toString(bank));

		this.vbox.getChildren().clear();
		hbox = new HBox();
		hbox.setSpacing(10);

		GridPane gridpane = new GridPane();
        gridpane.setHgap(10);
        gridpane.setVgap(10);


		VBox ledpane = new VBox();
		ledpane.getChildren().add(gridpane);


		// j is the 1-based output number of the next button.
		int j=bank;
		HBox outsparent = null;
		outputbuttons.clear();
		for(int row = 0;row<NO_OF_ROWS;row++) {
			outsparent = new HBox();
			outsparent.setAlignment(Pos.CENTER_LEFT);
			outsparent.setSpacing(5);
			HBox led = new HBox();
			led.setStyle("-fx-border-color: yellow;");

			int ledcounter = 0;
			for(int i=0;i<NO_OF_BUTTONS;i++) {
				// Every three buttons go into their own yellow-bordered box, so each row holds six
				// boxes.
				if (ledcounter == 3) {
					outsparent.getChildren().add(led);
					led = new HBox();
					led.setStyle("-fx-border-color: yellow;");
					ledcounter = 0;
				}
				Button btn = new Button();
				btn.setMaxHeight(30);
				btn.setMinHeight(30);
				btn.setPrefSize(30, 30);
				btn.setAlignment(Pos.CENTER);
				btn.setStyle("-fx-border-color: black; -fx-background-color: #DEDEDE; -fx-text-fill:black;");
				btn.setPadding(new Insets(2, 2, 2, 2));
				btn.setFont(new Font(12));
				// A button is live only if its output exists on the bus. For example, a getBus1Cnt
				// of 50 allows outputs 1 to 150, so in bank 145 only 145 to 150 are numbered.
				if (j <= NO_OF_OUTPUTS && j <= device.getBus1Cnt() * 3) {
					btn.setText(Integer.toString(j));
					btn.setDisable(false);
				}
				else {
					btn.setText("X");
					btn.setDisable(true);
				}
				HBox.setMargin(btn,new Insets(1,1,1,1));
				outputbuttons.add(btn);
				j++;
				ledcounter++;
				led.getChildren().add(btn);
			}
			// Eighteen is a multiple of three, so the last box of each row is always full and gets
			// added here.
			if (ledcounter == 3) {
				outsparent.getChildren().add(led);
			}
			ledpane.getChildren().add(outsparent);
		}
		outputbuttons.forEach(b -> {
			// The pressed state changes on both press and release, and each change rebuilds the
			// view. The pressed button is found by comparing its property with the observable.
			b.pressedProperty().addListener((observable, oldValue, newValue) -> {
				for (int i = 0; i < outputbuttons.size(); i++) {
					if (outputbuttons.get(i).pressedProperty() == observable) {
						int found = -1;
						int buttontext = Integer.parseInt(outputbuttons.get(i).getText()) - 1;
						for (CommandNode outNode : device.getNodes()) {
							// Finds the first node whose outputs hold this 0-based output. A node
							// at outPos 10 with 3 outputs owns buttons 11 to 13; if no node
							// matches, found stays -1.
							if ((buttontext >= outNode.getOutPos()) && (buttontext < outNode.getOutPos() + outNode.getCmd().getNumOuts())) {
								found = outNode.getNodeIdx();
								break;
							}
						}
						// The rebuild replaces every button and listener, so the loop must stop
						// here.
						setupOutputView(bank,found);
						return;
					}
				}
			});
		});

		// Runs after the default grey styling so node outputs override it.
		updateBtnText(bank);

		hbox.getChildren().add(ledpane);
		VBox.setMargin(hbox,new Insets(10,10,10,10));
		this.vbox.getChildren().add(hbox);
		// These apply only when a positive preferred size has been set; the fixed sizes below then
		// set the stage size anyway.
		if (hbox.prefWidthProperty().get() > 0) {
			thisStage.setMinWidth(hbox.prefWidthProperty().get());
			thisStage.setMaxWidth(hbox.prefWidthProperty().get());
		}
		if (hbox.prefHeightProperty().get() > 0) {
			thisStage.setMinHeight(hbox.prefHeightProperty().get());
			thisStage.setMaxHeight(hbox.prefHeightProperty().get());
		}
		// The extra width leaves room for the node panel that showNode adds to the hbox; without a
		// node the width is 630. The height is always 480.
		if (idx >= 0) {
			thisStage.setMinWidth(800);
			thisStage.setMaxWidth(800);
			CommandNode node = nodes.get(idx);
			showNode(node);
		}
		else {
			thisStage.setMinWidth(630);
			thisStage.setMaxWidth(630);
		}
		thisStage.setMinHeight(480);
		thisStage.setMaxHeight(480);

		updateNodes( bank);
		// The old timer is stopped first so only one timer polls, and only for the new bank.
		stopProcessUpdate();
		startProcessUpdate(bank);
	}

	/**
	 * Colours, enables and adds tooltips to the buttons of nodes that start in this bank. 0-based
	 * outPos must lie in bank - 1 to bank + 142.
	 */
	private void updateBtnText(int bank) {

		int to = bank + 144 -1;

		for(CommandNode n : device.getNodes())
		{
			if ((n.getOutPos() >= bank-1) && n.getOutPos() < to) {
				Tooltip  nodename = new Tooltip();
				// A negative node index shows only the display name. Otherwise the name is
				// formatted with the address when it is positive, or else with the 1-based node
				// index.
				if (n.getNodeIdx() < 0) {
					nodename.textProperty().bind(n.displayNameProperty());
				} else {
					if (n.addrProperty().get() > 0) {
						nodename.textProperty().bind(Bindings.format(ResourceBundleUtil.getString("CommandNodeText"), n.displayNameProperty(), n.addrProperty()));
					}
					else {
						nodename.textProperty().bind(Bindings.format(ResourceBundleUtil.getString("CommandNodeText"), n.displayNameProperty(), n.nodeIdxProperty().add(1)));
					}
				}
				// Button index is outPos - (bank - 1) + i. The loop stops at the end of the bank,
				// so a node that runs past the bank is cut off. At bank 145, a node at outPos 286
				// with 3 outputs fills only buttons 142 and 143.
				for(int i=0;i<n.getCmd().getNumOuts() && n.getOutPos()-(bank-1)+i < outputbuttons.size();i++) {
					outputbuttons.get(n.getOutPos()-(bank-1)+i).setStyle("-fx-border-color: black; -fx-background-color: gray; -fx-text-fill:black;");
					outputbuttons.get(n.getOutPos()-(bank-1)+i).setDisable(false);
					outputbuttons.get(n.getOutPos()-(bank-1)+i).setTooltip(nodename);
				}
			}

		}
	}

	/**
	 * Builds a panel for one node with its graphic, output range, name and a state button. A
	 * right-click opens a menu that sets the node to any of its aspects.
	 */
	private void showNode(CommandNode node) {
		ContextMenu contextMenu = new ContextMenu();
		contextMenu.setAutoHide(true);
		Menu aspectsMenu = new Menu(ResourceBundleUtil.getString("StateMenu"));
		contextMenu.setOnShowing(e -> {
			// The menu is filled on its first showing only; after that the items list is no longer
			// empty.
			if (aspectsMenu.getItems().isEmpty()) {
				for (int i = 0; i < node.getCmd().getAspects(); i++) {
					MenuItem aspectItem = new MenuItem(String.valueOf(i));
					// A copy of i, because the lambda needs a value that does not change.
					int aspectIndex = i;
					aspectItem.setOnAction(event -> {
						Platform.runLater(() -> {
							node.setState(aspectIndex);
							node.sendNodeState();
						});
					});
					SVGContent content = SVGLoader.load(CommandGfxFactory.getCommandGfxName(node.getCmd().getHandlerNr(), i, device));
					content.setMouseTransparent(true);
					content.scaleTo(64, 64);
					Group group = new Group();
					group.getChildren().add(content);
					aspectItem.setGraphic(group);
					aspectsMenu.getItems().add(aspectItem);
				}
			}
		});
		contextMenu.getItems().add(aspectsMenu);
		StackPane pane = new StackPane();
		String style = "-fx-border-color: black;";
		// The background image is added only when the command names one.
		if (node.getCmd().getBkgImage().length() > 0) {
			style += String.format("-fx-background-image: url(%s);" +
					"-fx-background-position: center, center;" +
					"-fx-background-size: cover;", node.getCmd().getBkgImage());
		}
		pane.setStyle(style);
		pane.setPrefSize(150, 100);
		pane.setPadding(new Insets(10, 10, 10, 10));

		// Holder for the node's SVG graphic
		gfx = new StackPane();
		VBox vbox = new VBox();
		vbox.setAlignment(Pos.TOP_CENTER);
		vbox.getChildren().add(gfx);
		// Shows the 1-based first and last output; outPos 9 with 3 outputs gives 10 and 12.
		Label outs = new Label(String.format(ResourceBundleUtil.getString("FirstOutputText").replace(":",""), node.getOutPos()+1, node.getOutPos()+node.getCmd().getNumOuts()));
		outs.setPadding(new Insets(10, 0, 0, 0));
		vbox.getChildren().add(outs);
		Label nodename = new Label();
		nodename.setPadding(new Insets(10, 0, 30, 0));
		nodename.setTextAlignment(TextAlignment.CENTER);
		if (node.getNodeIdx() < 0) {
			nodename.textProperty().bind(node.displayNameProperty());
		} else {
			if (node.addrProperty().get() > 0) {
				nodename.textProperty().bind(Bindings.format(ResourceBundleUtil.getString("CommandNodeText"), node.displayNameProperty(), node.addrProperty()));
			}
			else {
				nodename.textProperty().bind(Bindings.format(ResourceBundleUtil.getString("CommandNodeText"), node.displayNameProperty(), node.nodeIdxProperty().add(1)));
			}
		}
		vbox.getChildren().add(nodename);
		JFXButton aspect = new JFXButton();
		aspect.getStylesheets().add(MainWindow.class.getResource("button.css").toExternalForm());
		aspect.setPrefWidth(40);
		aspect.textProperty().bind(node.stateProperty().asString());
		// Clicking the button moves the node to its next state, and the state listener below
		// redraws the graphic.
		aspect.setOnAction(e -> node.incNodeState());
		vbox.getChildren().add(aspect);
		pane.getChildren().add(vbox);
		StackPane.setAlignment(vbox, Pos.TOP_CENTER);

		// gfx must already hold the new pane before setGfx fills it.
		setGfx(node,node.getState());
		hbox.getChildren().add(pane);
		pane.setOnContextMenuRequested(e -> {
			contextMenu.show(pane, e.getScreenX(), e.getScreenY());
			e.consume(); // Consume the event to prevent further processing
		});
		pane.setOnMousePressed(e -> contextMenu.hide());

		// The listener is moved from the previously shown node to this one, so only the visible
		// node drives gfx.
		if (shownNode != null) {
			shownNode.stateProperty().removeListener(shownNodeListener);
		}
		shownNode = node;
		shownNodeListener = (observable,oldValue,newValue) -> {
			setGfx(node,newValue.intValue());
		};
		node.stateProperty().addListener(shownNodeListener);
	}


	/**
	 * Binds each output button's background to the node's live background for that output.
	 * Indexing and clipping are the same as in updateBtnText, and the work runs later on the FX
	 * thread.
	 */
	private void updateNodes(int bank) {
		Platform.runLater(() -> {

			int from = bank -1;
			int to = bank + 144 -1;

			for(CommandNode node : nodes)
			{
				if ((node.getOutPos() >= from) && node.getOutPos() < to) {
                     for(int i=0;i<node.getCmd().getNumOuts() && node.getOutPos()-(bank-1)+i < outputbuttons.size();i++) {
                         // The style is reduced to a border so the bound background stays visible.
                         outputbuttons.get(node.getOutPos()-(bank-1)+i).setStyle("-fx-border-color:black;");
						 outputbuttons.get(node.getOutPos()-(bank-1)+i).backgroundProperty().bind(node.getBackgroundProperty(i));

					 }

				 }

			}

		});
	}

	public void reloadButtonOnAction(ActionEvent event) {
		setupOutputView(factory.getValue(),-1);
	}

	/**
	 * Stops polling and unticks the menu item. It then fires a close request so the window's close
	 * handlers run, and then closes the window.
	 */
	@FXML
	private void exitButtonOnAction(ActionEvent event) {
		stopProcessUpdate();
		menuitem.setSelected(false);
		Stage stage = (Stage)ribbonGroupCloseButton.getScene().getWindow();
		stage.fireEvent(new WindowEvent(
				stage,
				WindowEvent.WINDOW_CLOSE_REQUEST));
		stage.close();

	}

	public void setStage(Stage stage) {this.thisStage = stage;}

	@FXML
	private VBox vbox;

	@FXML
	private BorderPane borderpane;

	@FXML
	private Ribbon ribbon;
	private Button ribbonGroupCloseButton;
	private Button ribbonGroupRefreshButton;

	/**
	 * Builds a single ribbon tab with the bank spinner and the reload and close buttons. It needs
	 * factory and formatter from initialize.
	 */
	private void createRibbonTabs() {
		RibbonTab homeTab = new RibbonTab();
		homeTab.setText(ResourceBundleUtil.getString("FileMenuRibbonTab"));

		RibbonGroup prefRibbonGroup = new RibbonGroup();
		prefRibbonGroup.setTitle(ResourceBundleUtil.getString("PreferencesMenu"));

		Column ledSwitchAddrColumn = new Column();
		RibbonItem ledSwitchAddrRibbonItem = new RibbonItem();
		ledSwitchAddrSpinner = new Spinner<>();
		ledSwitchAddrSpinner.setValueFactory(factory);
		ledSwitchAddrSpinner.setEditable(true);
		ledSwitchAddrSpinner.getEditor().setTextFormatter(formatter);
		ledSwitchAddrSpinner.setPrefWidth(100);
		ledSwitchAddrRibbonItem.setItem(ledSwitchAddrSpinner);
		ledSwitchAddrColumn.getChildren().add(ledSwitchAddrRibbonItem);
		prefRibbonGroup.getNodes().add(ledSwitchAddrColumn);
		homeTab.getRibbonGroups().add(prefRibbonGroup);

		RibbonGroup fileRibbonGroup = new RibbonGroup();
		fileRibbonGroup.setTitle(ResourceBundleUtil.getString("FileMenuRibbonGroup"));

		ribbonGroupRefreshButton = new Button();
		ribbonGroupRefreshButton.setGraphic(new ImageView(ImageUtils.getImage("icons8-verfügbare-updates-32px.png")));
		ribbonGroupRefreshButton.setText(ResourceBundleUtil.getString("ReloadText"));
		ribbonGroupRefreshButton.setWrapText(true);
		ribbonGroupRefreshButton.setContentDisplay(ContentDisplay.TOP);
		ribbonGroupRefreshButton.setOnAction(event -> reloadButtonOnAction(event));
		ribbonGroupRefreshButton.setTooltip(new Tooltip(ResourceBundleUtil.getString("CloseButtonTooltip")));
		fileRibbonGroup.getNodes().add(ribbonGroupRefreshButton);
		ribbonGroupCloseButton = new Button();
		ribbonGroupCloseButton.setGraphic(new ImageView(ImageUtils.getImage("icons8-ausgang-32px.png")));
		ribbonGroupCloseButton.setText(ResourceBundleUtil.getString("CloseButtonText"));
		ribbonGroupCloseButton.setWrapText(true);
		ribbonGroupCloseButton.setContentDisplay(ContentDisplay.TOP);
		ribbonGroupCloseButton.setOnAction(event -> exitButtonOnAction(event));
		ribbonGroupCloseButton.setTooltip(new Tooltip(ResourceBundleUtil.getString("CloseButtonTooltip")));
		fileRibbonGroup.getNodes().add(ribbonGroupCloseButton);

		homeTab.getRibbonGroups().add(fileRibbonGroup);
		ribbon.getTabs().add(homeTab);
	}



	/**
	 * Loads the command's SVG for the given aspect and puts it into gfx. It then binds the shape
	 * fills to the node's live output colours.
	 */
	private void setGfx(CommandNode commandNode, int aspect) {
	    String url = CommandGfxFactory.getCommandGfxName(commandNode.getCmd().getHandlerNr(),aspect,device);

		SVGContent content = SVGLoader.load(url);
        content.scaleTo(80,80);
		Group group = new Group();
		group.getChildren().add(content);
		group.setMouseTransparent(true);
		gfx.getChildren().setAll(group);
		StackPane.setAlignment(group, Pos.CENTER);

		// Bind background color of commandNode to SVG node's fill property
		for(int i=0;i<commandNode.getCmd().getNumOuts();i++) {
			// Output i maps to the element id A(i+1), so output 0 is "A1". If that id is missing,
			// the parts A1_1 to A1_10 are bound instead.
			if (content.nodeExists(String.format("A%d",i+1))) {
				Node node = content.getNode(String.format("A%d",i+1));
				try {
					// An element that is not a Shape throws ClassCastException here; the error is
					// printed and that element is skipped.
					Shape shape = (Shape)node;
					shape.fillProperty().bind(commandNode.getBackgroundPaintProperty(i));
				}
				catch (Throwable t) {
					t.printStackTrace();
				}
			}
			else {
				for (int x = 1; x <=10;x++) {
					if (content.nodeExists(String.format("A%d_%d",i + 1,x))) {
						Node node = content.getNode(String.format("A%d_%d", i + 1, x));
						try {
							Shape shape = (Shape) node;
							shape.fillProperty().bind(commandNode.getBackgroundPaintProperty(i));
						}
						catch (Throwable t) {
							t.printStackTrace();
						}
						}
				}
			}
		}

	}


	/**
	 * Passes each output byte, read as 0 to 255, to its node. Only nodes wholly inside the bank
	 * are handled: in bank 1, a node at outPos 142 with 3 outputs ends at 145, which is past 144,
	 * so it is skipped.
	 */
	private void updateOutputs(int bank) {
		int to = bank + 144 - 1;
		synchronized (outputs) {
		for(CommandNode node : nodes)
		{
			if ((node.getOutPos() >= bank-1) && node.getOutPos() < to && (node.getOutPos()+node.getCmd().getNumOuts()) <= to) {
				for (int i = 0; i < node.getCmd().getNumOuts(); i++) {
					node.updateOutput(node.getState(),i,(outputs[node.getOutPos()-(bank-1)+i] & 0xff));
				}
			}
		}
		}
	}

	/**
	 * Requests one bank's outputs. The payload is the 0-based start as high and low bytes, then
	 * the count 144; bank 145 sends 0x00, 0x90, 0x90. Returns false when the device gives no
	 * reply.
	 */
	private boolean recvOutputs(int bank) {
		byte[] recvData;
		int noOfButtons = 144;
		byte[] sendData = new byte[3];
		sendData[0] = (byte) ((bank-1)>>8);
		sendData[1] = (byte) ((bank-1)&0xFF);
		sendData[2] = (byte) (noOfButtons & 0xFF);
		if ((recvData = device.sendPacket((byte) 0x60, sendData,0)) != null) {
			// The reply starts with a big-endian count. If it is 144, the values follow directly;
			// otherwise the reply is read as the full table from offset bank - 1.
			int nodeCount = ((recvData[0] & 0xff) << 8) | (recvData[1] & 0xff);
			synchronized (outputs) {
			if (nodeCount == noOfButtons) {
			for (int i = 0; i < noOfButtons; i++) {
				outputs[i] = (byte)(recvData[i + 2] & 0xff);
			}
			}
			else {
				for (int i = 0; i < noOfButtons; i++) {
					outputs[i] = recvData[(bank - 1) + i + 2];
				}
			}
			}
			return true;
		}
		return false;
	}


	/**
	 * Polls every 100 ms after a 100 ms delay. Device reads run on the timer thread and node
	 * updates on the FX thread. Every fifth update, about every 500 ms, the node states are also
	 * requested.
	 */
	public void startProcessUpdate(int bank) {

		updateTimer = new Timer();
		updateTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				recvOutputs(bank);
				Platform.runLater(() -> {
					updateOutputs(bank);
					updateCnt++;
					if (updateCnt >= 5) {
						device.recvNodeState();
						updateCnt = 0;
					}
				});
			}
		}, 100, 100);

	}
	/**
	 * Cancelling does not interrupt a running task, and runLater calls that were already posted
	 * still run once.
	 */
	public void stopProcessUpdate() {

		if(updateTimer!=null)
		{
			updateTimer.cancel();
		}
		updateTimer = null;

	}

}
