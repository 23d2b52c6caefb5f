/*
 * Edits one LC command node in a settings form: its command type and command, its address, delay,
 * brightness, function key and output position, or, for a group, an ordered list of member nodes
 * with a state and a delay for each. setObject starts the form and records the node's starting
 * command and output so that cancel can put them back. selectObject builds the form rows, and
 * updateTypeView fills the lower pane with a command table, the group editor or, through
 * setupOutputView, a bank of 144 output buttons. The node, newCmd and newOutPos fields carry the
 * pending choices between these views. nodeApplyButtonPressed writes them to the node, encodes
 * group members as three bytes each and refreshes the node list.
 */
package org.openjfx.programmerfx.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXRadioButton;
import com.jfoenix.controls.JFXSlider;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Separator;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.util.StringConverter;

import org.openjfx.devices.LC.CommandHandler.CommandHandler;
import org.openjfx.devices.LC.CommandNode;
import org.openjfx.devices.LC.LoDiWS28Interface;
import org.openjfx.gfx.CommandGfxFactory;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.enums.SwitchType;
import org.openjfx.programmerfx.models.PatternModel;
import org.openjfx.programmerfx.util.ImageUtils;
import org.openjfx.programmerfx.util.MessageWindow;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.openjfx.programmerfx.validation.DataValidation;
import org.openjfx.svg.SVGContent;
import org.openjfx.svg.SVGLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FXML controller. The form grid, the type radio buttons and the lower command pane come from the
 * layout. Every grid child after the first two is built in code and rebuilt whenever the type or
 * the command changes.
 */
public class LCNodeSettingsController implements Initializable {

    private static final Logger log = LoggerFactory.getLogger(LCNodeSettingsController.class);

    /**
     * Buttons per row of an output bank. With NO_OF_ROWS this gives 18 x 8 = 144 outputs per bank,
     * which is the step of the bank spinner and the 144 written out in the methods below.
     */
    private static final int NO_OF_BUTTONS = 18;
    /**
     * Highest output number. Buttons above it show X, and the bank label is capped at it, so the
     * bank starting at 721 reads 721 - 768.
     */
    private static final int NO_OF_OUTPUTS = 768;
    /**
     * Number of function keys offered in the combo, shown as F00 to F27 after the blank entry for
     * -1.
     */
    private static final int NO_OF_FKEYS = 28;
    private static final int NO_OF_ROWS = 8;
    private static final String UP_ICON = "icons8-pfeil-up-16px.png";
    private static final String DOWN_ICON = "icons8-pfeil-down-16px.png";
    private static final String PLUS_ICON = "icons8-plus-mathe-16px.png";
    private static final String MINUS_ICON = "icons8-minus-mathe-16px.png";
    /**
     * Handler number of the command that is fetched from loDiWS28 and set on the node when the
     * group editor opens.
     */
    private static final int GROUP_HANDLERNR = 250;
    /**
     * The plus button is disabled only once the member list holds more than this. With 30 members
     * one more can still be added, so a list can reach 31.
     */
    private static final int MAX_GROUP_MEMBER = 30;

    /**
     * Row last selected in the group member table. The address key handlers compare a typed index
     * with its node index.
     */
    private CommandNode selectedNode = null;
    /**
     * Member table of the group editor. updateTypeView sets it to null for every non-group type,
     * and the group branch of selectObject binds the apply button to its size.
     */
    private TableView<CommandNode> selectedtable = null;
    /**
     * Buttons of the bank on screen, in output order, so index i stands for output bank start + i.
     */
    private ArrayList<Button> outputbuttons = new ArrayList<>();
    private ObservableList<Integer> aspectList = FXCollections.observableArrayList();
    private LoDiWS28Interface loDiWS28;
    private LCNodeListController controller;
    /**
     * Node being edited: the placeholder created in selectObject for a new record, otherwise the
     * node passed to setObject.
     */
    private CommandNode node;
    /**
     * Command that apply writes. It is set from a double-click in the command table, from the
     * group editor, or to the node's own command when the rows are filled.
     */
    private CommandHandler newCmd = null;
    /**
     * Zero-based output position picked in the bank view. Button labels are one-based, so pressing
     * 150 stores 149.
     */
    private int newOutPos = 0;
    /**
     * Command and output of an existing node when editing began. Cancel writes them back because
     * choosing a command changes the node at once.
     */
    private CommandHandler oldCmd = null;
    private int oldOutPos = 0;
    private TableView commandtable;
    /**
     * True when setObject got no node. It decides whether outputs are kept on a command change and
     * makes apply request the node list and names again.
     */
    private Boolean newRecord = false;

    /**
     * The label, checkbox, spinner and slider fields here are created once and added again on each
     * rebuild, so their state and bindings carry over. The address spinner and the function key
     * combo are created anew on each rebuild.
     */
    private Label nodeusedefaultlabel = new Label();
    private CheckBox nodeusedefault = new CheckBox();
    private Spinner<Integer> nodedelayspinner = new Spinner<>();
    private Label fkeylabel = new Label();
    private JFXComboBox<Integer> fkeycombo = new JFXComboBox<>();
    private Label usedefaultdimmlabel = new Label();
    private CheckBox usedefaultdimm = new CheckBox();
    private JFXSlider nodedimm = new JFXSlider();
    private JFXButton nodeapply = new JFXButton();
    private JFXButton nodecancel = new JFXButton();
    private Label addrlabel = new Label();
    private Spinner<Integer> nodeaddress = new Spinner<>();
    /**
     * Bank selector shown above the output buttons. initialize replaces it with a spinner that
     * uses the bank factory.
     */
    private Spinner<Integer> outputs = new Spinner<>();
    private SpinnerValueFactory<Integer> factory;
    private TextFormatter formatter;
    /**
     * Output number text kept between rebuilds of the outnum field. After a command change that
     * needs new outputs it holds ??.
     */
    private String newoutnum;
    /**
     * Group editor layout: member table on the left, move and add/remove buttons in the centre,
     * member details on the right.
     */
    private BorderPane borderPane;
    private TextField nodename;
    private TextField nodetype;
    private TextField aspects;
    private TextField outnum;
    private TextField outs;
    @FXML
    private TitledPane scnodesettings;
    @FXML
    private GridPane gridpane;
    @FXML
    private ToggleGroup group;
    @FXML
    private AnchorPane commandparent;
    @FXML
    private TitledPane commandpane;
    @FXML
    private JFXRadioButton rb0;
    @FXML
    private JFXRadioButton rb1;
    @FXML
    private JFXRadioButton rb2;
    @FXML
    private JFXRadioButton rb4;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Outputs are browsed in banks of 144, which is the NO_OF_ROWS x NO_OF_BUTTONS (8 x 18)
        // buttons built by setupOutputView. The spinner steps between bank starts 1, 145, 289, ...
        // up to 721, the last bank start within 1..NO_OF_OUTPUTS.
        factory = new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 721, 1, 144);
        // Every bank change redraws the 144 output buttons from the new bank's first output.
        factory.valueProperty().addListener((obj, o, n) -> {
            setupOutputView(n);
        });
        factory.setConverter(new StringConverter<Integer>() {
            @Override
            public String toString(Integer value) {
                // The label shows the bank's range, so 145 gives 145 - 288. The last bank, 721, is
                // cut at 768 instead of reaching 864.
                Integer to = value + 144 - 1;
                if (to > 768) {
                    to = 768;
                }
                return (value.toString() + " - " + to.toString());
            }

            @Override
            public Integer fromString(String string) {
                // Typed text is cut at its first non-digit, so the label form 145 - 288 parses as
                // 145.
                String allowedCharacters = "0123456789";
                String currentText = string;
                for (int i = 0; i < currentText.length(); i++) {
                    if (!(allowedCharacters.indexOf(currentText.charAt(i)) != -1)) {
                        currentText = currentText.substring(0, i);
                        break;
                    }
                }
                // With no leading digits the current bank stays selected.
                if (currentText.isEmpty()) {
                    return factory.getValue();
                }
                // Any output number is rounded down to the start of its bank. 300 gives 299 / 144
                // = 2, then 2 * 144 + 1 = 289. 0 gives -1 / 144, which Java truncates to 0, so it
                // lands in bank 1.
                int bank = Integer.parseInt(currentText) - 1;
                bank /= 144;
                bank *= 144;
                return bank + 1;
            }
        });

        // The formatter turns typed text into a bank start with the converter above. The two-way
        // binding makes a committed edit move the spinner and makes a spin update the text.
        formatter = new TextFormatter(factory.getConverter(), factory.getValue());
        factory.valueProperty().bindBidirectional(formatter.valueProperty());
        outputs = new Spinner();
        outputs.setValueFactory(factory);
        outputs.setEditable(true);
        outputs.getEditor().setTextFormatter(formatter);
        outputs.setPrefWidth(100);
        nodeapply.setOnAction(event -> {
            nodeApplyButtonPressed();
        });
        // Cancel closes the settings pane by clearing the node list selection and removing the
        // bottom of the list controller's border pane.
        nodecancel.setOnAction(event -> {
            controller.getCommandtable().getSelectionModel().clearSelection();
            controller.getBorderpane().setBottom(null);
            // A command picked from the list is set on the node at once, so it is put back here.
            if (!newRecord) {
                node.setCmd(oldCmd);
                node.setOutPos(oldOutPos);
            }
        });
        // Choosing a type radio button rebuilds the form and the lower pane for that button's id
        // (rb0, rb1, rb2 or rb4). The null check skips the moment when no toggle is selected.
        group.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
            @Override
            public void changed(ObservableValue<? extends Toggle> ov, Toggle o, Toggle n) {
                if (group.getSelectedToggle() != null) {
                    RadioButton rb = (RadioButton) group.getSelectedToggle();
                    updateTypeView(rb.getId(), true, true);
                }
            }
        });
    }

    /**
     * Entry point after loading. It must run before the form is used, since every view reads
     * loDiWS28, controller and node. A null node starts a new record with output 0. Otherwise the
     * node's command and output are saved for cancel, and its output becomes the pending one.
     */
    public void setObject(LoDiWS28Interface loDiWS28, LCNodeListController controller, CommandNode node) {
        this.loDiWS28 = loDiWS28;
        this.controller = controller;
        this.node = node;
        if (node == null) {
            newRecord = true;
            newOutPos = 0;
        } else {
            newRecord = false;
            newOutPos = node.getOutPos();
            oldCmd = node.getCmd();
            oldOutPos = node.getOutPos();
        }
        selectObject(node, true);
    }

    /**
     * Rebuilds the base rows for a type id and drops every grid child after the first two.
     * Non-group ids get five label/field pairs (name, command, aspects, outputs, output number),
     * ten children in all, which is why selectObject's default branch keeps exactly the first 12.
     * Group ids get nothing here, because selectObject builds their rows.
     */
    private void setupObject(String type) {

        this.gridpane.getChildren().remove(2, gridpane.getChildren().size());
        // New rows go below the current last row.
        Integer row = gridpane.getRowCount();
        switch (type) {
            case "rb4":
                break;
            default:

                Label NameLabel = new Label(ResourceBundleUtil.getString("NameLabel"));
                gridpane.add(NameLabel, 0, ++row);
                GridPane.setMargin(NameLabel, new Insets(0, 0, 5, 0));
                nodename = new TextField();
                gridpane.add(nodename, 1, row);
                GridPane.setMargin(nodename, new Insets(0, 0, 5, 0));
                // Clicking a field shows the command table for the node's current type again
                // without rebuilding the rows.
                nodename.setOnMouseClicked(e -> {
                    updateTypeView(String.format("rb%s", Integer.toString(node.getCmd().getType())), true, false);
                });
                // Clearing the name puts back the default form, a star followed by the command
                // name. Apply stores an empty name for exactly that text.
                nodename.textProperty().addListener((observable, oldValue, newValue) -> {
                    if (newValue.isEmpty()) {
                        nodename.setText("*" + node.getCmd().getName());
                    }
                });
                // The name is checked on every key release with a limit of 32 characters. Apply
                // runs the same check and refuses to save if it fails.
                nodename.setOnKeyReleased(event -> {
                    DataValidation.textAlphanumericWithBlankAndStar(nodename, null, ResourceBundleUtil.getString("NameErrorText"), 32, false);
                });

                Label CommandTypeText = new Label(ResourceBundleUtil.getString("CommandLabelText"));
                gridpane.add(CommandTypeText, 0, ++row);
                GridPane.setMargin(CommandTypeText, new Insets(0, 0, 5, 0));
                nodetype = new TextField();
                // The command name, aspect count, output count and output number are read-only
                // here. They change only through the command table and the output bank.
                nodetype.setEditable(false);
                gridpane.add(nodetype, 1, row);
                GridPane.setMargin(nodetype, new Insets(0, 0, 5, 0));
                nodetype.setOnMouseClicked(e -> {
                    updateTypeView(String.format("rb%s", Integer.toString(node.getCmd().getType())), true, false);
                });

                Label AspectLabelText = new Label(ResourceBundleUtil.getString("AspectsLabelText"));
                gridpane.add(AspectLabelText, 0, ++row);
                GridPane.setMargin(AspectLabelText, new Insets(0, 0, 5, 0));
                aspects = new TextField();
                aspects.setEditable(false);
                gridpane.add(aspects, 1, row);
                GridPane.setMargin(aspects, new Insets(0, 0, 5, 0));
                aspects.setOnMouseClicked(e -> {
                    updateTypeView(String.format("rb%s", Integer.toString(node.getCmd().getType())), true, false);
                });

                Label OutsLabelText = new Label(ResourceBundleUtil.getString("OutputsLabelText"));
                gridpane.add(OutsLabelText, 0, ++row);
                GridPane.setMargin(OutsLabelText, new Insets(0, 0, 5, 0));
                outs = new TextField();
                outs.setEditable(false);
                gridpane.add(outs, 1, row);
                GridPane.setMargin(outs, new Insets(0, 0, 5, 0));

                Label OutNumLabelText = new Label(ResourceBundleUtil.getString("OutNumLabelText"));
                gridpane.add(OutNumLabelText, 0, ++row);
                GridPane.setMargin(OutNumLabelText, new Insets(0, 0, 5, 0));
                outnum = new TextField();
                outnum.setEditable(false);
                // Restores the text kept across the rebuild, such as ?? after a command change.
                if (newoutnum != null) {
                    outnum.setText(newoutnum);
                }
                gridpane.add(outnum, 1, row);
                GridPane.setMargin(outnum, new Insets(0, 0, 5, 0));
                outnum.setOnMouseClicked(e -> {
                    // Opens the bank holding the node's stored output. Integer division happens
                    // before ceil, so outPos 300 gives 300 / 144 = 2, bank 3, and start (3 - 1) *
                    // 144 + 1 = 289.
                    Double bank = Math.ceil((node.getOutPos() / 144) + 1);
                    setupOutputView(((bank.intValue() - 1) * 144) + 1);
                    commandpane.setVisible(true);
                });

                break;
        }

    }

    /**
     * Builds the rows that depend on the node's command and loads the node's values into them. A
     * null node gets a placeholder node and the switch command table; the remaining rows wait
     * until a command is chosen, which calls back here. The updateTypeView flag lets
     * updateTypeView call back here without looping.
     */
    void selectObject(CommandNode node, boolean updateTypeView) {

        Integer row = 0;

        if (node == null) {

            scnodesettings.setText(ResourceBundleUtil.getString("TaskNewText"));
            // The handler built from -1 values stands for no command chosen yet. The free index
            // from loDiWS28 becomes the new node's address.
            this.node = new CommandNode(new CommandHandler(loDiWS28,
                    -1, -1, -1, -1, -1),
                    loDiWS28.getFreeNodeIdx(),
                    0,
                    0,
                    0,
                    -1,
                    -1);

            updateTypeView("rb0", true, true);

        } else {

            // Rebuilding the type view also rebuilds the base rows through setupObject, so it must
            // come before the rows added below.
            if (updateTypeView) {
                updateTypeView(String.format("rb%s", Integer.toString(node.getCmd().getType())), true, true);
            }

            switch (node.getCmd().getType()) {
                case 4:

                    // For a group, apply stays disabled while fewer than two members are listed.
                    // The binding needs selectedtable, which setupGroupView builds before
                    // updateTypeView calls back here.
                    nodeapply.disableProperty().bind(Bindings.size(selectedtable.getItems()).lessThan(2));
                    // For a group, the base rows are replaced by just a name row and an address
                    // row.
                    gridpane.getChildren().remove(2, gridpane.getChildren().size());
                    row = gridpane.getRowCount();

                    Label NameLabel = new Label(ResourceBundleUtil.getString("NameLabel"));
                    gridpane.add(NameLabel, 0, ++row);
                    GridPane.setMargin(NameLabel, new Insets(0, 0, 5, 0));
                    nodename = new TextField();
                    gridpane.add(nodename, 1, row);
                    GridPane.setMargin(nodename, new Insets(0, 0, 5, 0));
                    // Clicking the name shows the lower pane only when the command is a group.
                    nodename.setOnMouseClicked(e -> {
                        if (node.getCmd().getType() == SwitchType.Group.getValue()) {
                            commandpane.setVisible(true);
                        } else {
                            commandpane.setVisible(false);
                        }

                    });
                    nodename.textProperty().addListener((observable, oldValue, newValue) -> {
                        if (newValue.isEmpty()) {
                            nodename.setText("*" + node.getCmd().getName());
                        }
                    });
                    nodename.setOnKeyReleased(event -> {
                        DataValidation.textAlphanumericWithBlankAndStar(nodename, null, ResourceBundleUtil.getString("NameErrorText"), 32, false);
                    });

                    addrlabel.setText(ResourceBundleUtil.getString("AddressText"));
                    gridpane.add(addrlabel, 0, ++row);
                    GridPane.setMargin(addrlabel, new Insets(0, 0, 5, 0));
                    nodeaddress = new Spinner();
                    nodeaddress.setPrefWidth(70);
                    nodeaddress.getEditor().setOnMouseClicked(e -> {
                        commandpane.setVisible(false);
                    });

                    // The address is shown, but this spinner cannot change it.
                    nodeaddress.setDisable(true);
                    gridpane.add(nodeaddress, 1, row);
                    GridPane.setMargin(nodeaddress, new Insets(0, 0, 5, 0));

                    break;
                default:

                    // A binding left over from a group view would make setDisable throw, so it is
                    // removed first.
                    nodeapply.disableProperty().unbind();
                    nodeapply.setDisable(false);
                    // Keeps the 12 children from setupObject (the first two plus five label/field
                    // pairs) and drops rows left from an earlier build.
                    gridpane.getChildren().remove(12, gridpane.getChildren().size());
                    row = gridpane.getRowCount();

                    addrlabel.setText(ResourceBundleUtil.getString("AddressText"));
                    gridpane.add(addrlabel, 0, ++row);
                    GridPane.setMargin(addrlabel, new Insets(0, 0, 5, 0));
                    nodeaddress = new Spinner();
                    nodeaddress.setPrefWidth(70);
                    nodeaddress.getEditor().setOnMouseClicked(e -> {
                        commandpane.setVisible(false);
                    });
                    nodeaddress.setDisable(true);
                    gridpane.add(nodeaddress, 1, row);
                    GridPane.setMargin(nodeaddress, new Insets(0, 0, 5, 0));

                    // Both checkboxes start disabled and are enabled only when their rows are
                    // added below, so a command without delay or brightness leaves them inert.
                    nodeusedefault.setDisable(true);
                    // Clicking these controls brings the command table back without rebuilding the
                    // rows.
                    nodeusedefault.setOnMouseClicked(e -> {
                        updateTypeView(String.format("rb%s", Integer.toString(node.getCmd().getType())), true, false);
                    });

                    usedefaultdimm.setDisable(true);
                    usedefaultdimm.setOnMouseClicked(e -> {
                        updateTypeView(String.format("rb%s", Integer.toString(node.getCmd().getType())), true, false);
                    });

                    nodedelayspinner.getEditor().setOnMouseClicked(e -> {
                        updateTypeView(String.format("rb%s", Integer.toString(node.getCmd().getType())), true, false);
                    });

                    // The delay rows appear only for commands that support a delay.
                    if (node.getCmd().getDelay() == true) {
                        nodeusedefaultlabel.setText(ResourceBundleUtil.getString("DelayText"));
                        gridpane.add(nodeusedefaultlabel, 0, ++row);
                        GridPane.setMargin(nodeusedefaultlabel, new Insets(0, 0, 5, 0));
                        nodeusedefault.setText(ResourceBundleUtil.getString("UseDefaultText"));
                        gridpane.add(nodeusedefault, 1, row);
                        GridPane.setMargin(nodeusedefault, new Insets(0, 0, 5, 0));
                        gridpane.add(nodedelayspinner, 1, ++row);
                        GridPane.setMargin(nodedelayspinner, new Insets(0, 0, 5, 0));
                        nodeusedefault.setDisable(false);
                    }

                    if (node.getCmd().getBrightness() == true) {
                        // The slider snaps to whole steps, and its label shows the value without
                        // decimals, so 7.0 reads 7. Slider and label are disabled while the global
                        // dimming value is chosen.
                        usedefaultdimmlabel.setText(ResourceBundleUtil.getString("BrightnessText"));
                        gridpane.add(usedefaultdimmlabel, 0, ++row);
                        GridPane.setMargin(usedefaultdimmlabel, new Insets(0, 0, 5, 0));
                        usedefaultdimm.setText(ResourceBundleUtil.getString("UseGlobalDimmValueText"));
                        gridpane.add(usedefaultdimm, 1, row);
                        GridPane.setMargin(usedefaultdimm, new Insets(0, 0, 5, 0));
                        nodedimm.setStyle("-jfx-default-thumb: #8f8f8f;");
                        nodedimm.setMajorTickUnit(1.0);
                        nodedimm.setShowTickMarks(false);
                        nodedimm.setSnapToTicks(true);
                        Label v = new Label();
                        v.textProperty().bind(nodedimm.valueProperty().asString("%.0f"));
                        v.setPadding(new Insets(0, 0, 0, 10));
                        nodedimm.disableProperty().bind(usedefaultdimm.selectedProperty());
                        v.disableProperty().bind(usedefaultdimm.selectedProperty());
                        HBox h = new HBox();
                        h.getChildren().add(nodedimm);
                        h.getChildren().add(v);
                        gridpane.add(h, 1, ++row);
                        GridPane.setMargin(h, new Insets(0, 0, 5, 0));
                        usedefaultdimm.setDisable(false);
                    }

                    break;
            }

            // The function key row appears only when the decoder address is nonzero.
            if (loDiWS28.getDecoderAddress() != 0) {
                fkeylabel.setText(ResourceBundleUtil.getString("FKeyLabelText"));
                gridpane.add(fkeylabel, 0, ++row);
                GridPane.setMargin(fkeylabel, new Insets(0, 0, 5, 0));
                fkeycombo = new JFXComboBox();
                // Entry -1 comes first, so the item index is fkey + 1: fkey -1 selects the blank
                // entry and fkey 5 selects index 6.
                fkeycombo.getItems().add(-1);
                for (int i = 0; i < NO_OF_FKEYS; i++) {
                    fkeycombo.getItems().add(i);
                }
                fkeycombo.getSelectionModel().select(node.getFkey() + 1);
                fkeycombo.getEditor().setOnMouseClicked(e -> {
                    commandpane.setVisible(false);
                });
                fkeycombo.setConverter(new StringConverter<Integer>() {
                    @Override
                    public String toString(Integer object) {
                        // -1 or no value shows as an empty cell. Other keys show as two-digit
                        // names, so 5 reads F05.
                        if (object == null || object == -1) {
                            return "";
                        } else {
                            return String.format("F%02d", object);
                        }
                    }

                    @Override
                    public Integer fromString(String string) {
                        throw new UnsupportedOperationException("Not supported yet.");
                    }
                });
                gridpane.add(fkeycombo, 1, row);
                GridPane.setMargin(fkeycombo, new Insets(0, 0, 5, 0));
            }

            // Apply and cancel go on a new row below everything built so far.
            HBox hbox = new HBox();
            hbox.setSpacing(5);
            nodeapply.setText(ResourceBundleUtil.getString("ApplyKey"));
            nodeapply.getStylesheets().add(MainWindow.class.getResource("button.css").toExternalForm());
            nodeapply.setAlignment(Pos.CENTER);
            nodeapply.setMinWidth(100);
            nodeapply.setPrefWidth(-1);
            hbox.getChildren().add(nodeapply);

            nodecancel.setText(ResourceBundleUtil.getString("CancelKey"));
            nodecancel.getStylesheets().add(MainWindow.class.getResource("button.css").toExternalForm());
            nodecancel.setAlignment(Pos.CENTER);
            nodecancel.setMinWidth(100);
            nodecancel.setPrefWidth(-1);
            hbox.getChildren().add(nodecancel);

            gridpane.add(hbox, 1, gridpane.getRowCount() + 1);
            GridPane.setMargin(hbox, new Insets(0, 0, 10, 0));

            // Node indexes are zero-based but shown one-based, so index 4 is titled as address 5.
            scnodesettings.setText(String.format(ResourceBundleUtil.getString("AdrSettingsText"), node.getNodeIdx() + 1));

            ObservableList<Integer> freeAddresses;
            // The choices are the free addresses plus the node's own index, offered in sorted
            // order, so the current address is always among them.
            freeAddresses = loDiWS28.getFreeAddresses();
            freeAddresses.add(0, node.getNodeIdx());
            SpinnerValueFactory<Integer> valueFactory = new SpinnerValueFactory.ListSpinnerValueFactory<>(freeAddresses.sorted());
            valueFactory.setConverter(new StringConverter<Integer>() {
                @Override
                public String toString(Integer value) {
                    // Shows index + 1, so index 11 reads 12; null shows as an empty editor.
                    if (value == null) {
                        return "";
                    } else {
                        return String.valueOf(value + 1);
                    }
                }

                @Override
                public Integer fromString(String string) {
                    // Reads leading digits only and subtracts one, so 12 gives index 11. Null, or
                    // text with no leading digits, gives 0.
                    if (string == null) {
                        return (0);
                    }

                    String valuewithoutunits = new String();
                    for (int i = 0; (i < string.length() && (string.charAt(i) >= '0' && string.charAt(i) <= '9')); i++) {
                        valuewithoutunits += string.charAt(i);
                    }
                    if (valuewithoutunits.isEmpty()) {
                        return (0);
                    }

                    return (Integer.valueOf(valuewithoutunits) - 1);

                }
            });

            // Address formatter built on the same converter. Once it is bound both ways, setting
            // the value to the node's index fills the editor.
            TextFormatter formatter = new TextFormatter(valueFactory.getConverter(), valueFactory.getValue());

            switch (node.getCmd().getType()) {
                case 4:

                    // An empty stored name is shown in the star default form.
                    if (node.getName().isEmpty()) {
                        nodename.setText("*" + node.getCmd().getName());
                    } else {
                        nodename.setText(node.getName());
                    }

                    nodeaddress.setValueFactory(valueFactory);
                    nodeaddress.setEditable(false);
                    nodeaddress.getEditor().setTextFormatter(formatter);
                    // Marks the address editor red when the typed address is neither free nor the
                    // index of the node selected in the group table. An empty entry is first
                    // marked red, but the check after it clears that when index 0 is accepted.
                    nodeaddress.getEditor().setOnKeyReleased(e -> {
                        String valuewithoutunits = new String();
                        String string = nodeaddress.getEditor().getText();
                        for (int i = 0; (i < string.length() && (string.charAt(i) >= '0' && string.charAt(i) <= '9')); i++) {
                            valuewithoutunits += string.charAt(i);
                        }
                        int value = 0;
                        if (!valuewithoutunits.isEmpty()) {
                            value = Integer.parseInt(valuewithoutunits) - 1;
                        } else {
                            nodeaddress.getEditor().setStyle("-fx-background-color: red;");
                        }
                        if (freeAddresses.contains(value) || value == selectedNode.getNodeIdx()) {
                            nodeaddress.getEditor().setStyle(null);
                        } else {
                            nodeaddress.getEditor().setStyle("-fx-background-color: red;");
                        }
                    });
                    valueFactory.valueProperty().bindBidirectional(formatter.valueProperty());
                    nodeaddress.getValueFactory().setValue(node.getNodeIdx());

                    break;
                default:

                    // Fills the read-only rows from the node's command and stored outputs.
                    nodetype.setText(node.getCmd().getName());
                    aspects.setText(Integer.toString(node.getCmd().getAspects()));
                    outs.setText(node.getDisplayNumOuts());
                    // A ?? left by a command change is kept, so apply refuses until new outputs
                    // are picked.
                    if (!outnum.getText().equals("??")) {
                        outnum.setText(node.getOuts());
                    }
                    // Until another command is chosen, apply writes back the node's current
                    // command.
                    newCmd = node.getCmd();

                    if (node.getName().isEmpty()) {
                        nodename.setText("*" + node.getCmd().getName());
                    } else {
                        nodename.setText(node.getName());
                    }

                    nodeaddress.setValueFactory(valueFactory);
                    nodeaddress.setEditable(false);
                    nodeaddress.getEditor().setTextFormatter(formatter);
                    nodeaddress.getEditor().setOnKeyReleased(e -> {
                        String valuewithoutunits = new String();
                        String string = nodeaddress.getEditor().getText();
                        for (int i = 0; (i < string.length() && (string.charAt(i) >= '0' && string.charAt(i) <= '9')); i++) {
                            valuewithoutunits += string.charAt(i);
                        }
                        int value = 0;
                        if (!valuewithoutunits.isEmpty()) {
                            value = Integer.parseInt(valuewithoutunits) - 1;
                        } else {
                            nodeaddress.getEditor().setStyle("-fx-background-color: red;");
                        }
                        if (freeAddresses.contains(value) || value == selectedNode.getNodeIdx()) {
                            nodeaddress.getEditor().setStyle(null);
                        } else {
                            nodeaddress.getEditor().setStyle("-fx-background-color: red;");
                        }
                    });
                    valueFactory.valueProperty().bindBidirectional(formatter.valueProperty());
                    nodeaddress.getValueFactory().setValue(node.getNodeIdx());

                    // Delay 0 means the global delay is used. The checkbox starts ticked for it,
                    // and the delay spinner is disabled while it is ticked.
                    nodedelayspinner.disableProperty().bind(nodeusedefault.selectedProperty());
                    nodeusedefault.setSelected(node.getDelay() == 0);
                    // The delay spinner counts 20 ms steps from 1 to 255. Value 3 shows as 60 ms,
                    // and typed 65 ms parses as 65 / 20 = 3; text with no leading digits gives 1.
                    valueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 255);
                    valueFactory.setConverter(new StringConverter<Integer>() {
                        @Override
                        public String toString(Integer value) {
                            return String.format("%d ms", (value * 20));
                        }

                        @Override
                        public Integer fromString(String string) {
                            String valuewithoutunits = new String();
                            for (int i = 0; (i < string.length() && (string.charAt(i) >= '0' && string.charAt(i) <= '9')); i++) {
                                valuewithoutunits += string.charAt(i);
                            }
                            if (valuewithoutunits.isEmpty()) {
                                return 1;
                            }
                            return (Integer.valueOf(valuewithoutunits) / 20);

                        }
                    });
                    // The local formatter and valueFactory names are reused for the delay spinner;
                    // the address spinner keeps the objects it was already given.
                    formatter = new TextFormatter(valueFactory.getConverter(), valueFactory.getValue());
                    nodedelayspinner.setValueFactory(valueFactory);
                    nodedelayspinner.setEditable(true);
                    nodedelayspinner.getEditor().setTextFormatter(formatter);
                    valueFactory.valueProperty().bindBidirectional(formatter.valueProperty());
                    // For the global delay, the spinner shows loDiWS28's global value while the
                    // ticked checkbox keeps 0 as the value apply stores.
                    if (node.getDelay() == 0) {
                        nodedelayspinner.getValueFactory().setValue(loDiWS28.getGlobalDelay());
                    } else {
                        nodedelayspinner.getValueFactory().setValue(node.getDelay());
                    }

                    break;
            }

        }
    }

    /**
     * Fills a command row's tooltip each time it shows: the command name above a grid with one 100
     * x 100 graphic per aspect, four per row. For 6 aspects the pane is 400 wide and 200 high,
     * with graphics in cells (0,0) to (3,0), then (0,1) and (1,1).
     */
    private void decorateTooltip(TableRow row) {
        final CommandHandler item = (CommandHandler) row.getItem();
        final Tooltip tooltip = row.getTooltip();
        if (item == null) {
            tooltip.getStyleClass().clear(); // no css for empty rows
            return;
        }

        final int aspects = item.getAspects();
        final double width = 100.0 * ((aspects < 4) ? aspects : 4);
        final double height = 100.0 * ((aspects - 1) / 4 + 1);
        final GridPane pane = new GridPane();
        pane.setMouseTransparent(true);
        pane.setPrefSize(width, height);
        pane.setMaxSize(width, height);
        for (int i = 0; i < aspects; i++) {
            // Each graphic is loaded by the command's handler number and aspect index and scaled
            // to fill its cell.
            SVGContent content = SVGLoader.load(CommandGfxFactory.getCommandGfxName(item.getHandlerNr(), i, loDiWS28));
            content.scaleTo(100, 100);
            Group group = new Group();
            group.getChildren().add(content);
            pane.add(group, i % 4, i / 4);
        }
        for (int i = 0; i < 4; i++) {
            ColumnConstraints e = new ColumnConstraints();
            e.setPrefWidth(100);
            e.setMaxWidth(100);
            pane.getColumnConstraints().add(e);
        }
        // aspects / 4 + 1 rows are reserved, so 4 aspects get two rows although they fill only
        // one.
        for (int i = 0; i < (aspects / 4) + 1; i++) {
            RowConstraints e = new RowConstraints();
            e.setPrefHeight(100);
            e.setMaxHeight(100);
            pane.getRowConstraints().add(e);
        }
        tooltip.setStyle("-fx-background-color:rgba(255,255,255,0.8);-fx-border-color: black;-fx-text-fill:black;");
        tooltip.setContentDisplay(ContentDisplay.BOTTOM);
        tooltip.setGraphic(pane);
        tooltip.setText(item.getName());
    }

    /**
     * Colors the current bank's buttons from the node list. bank is the one-based first output
     * while positions are zero-based, so the bank covers positions bank - 1 up to to - 1; for bank
     * 145 that is positions 144 to 287. Other nodes that start in the bank turn gray and disabled
     * for their output count, cut off at the bank's end. The edited node is shown green at its
     * pending position instead of its stored one.
     */
    private void updateBtnText(int bank) {
        int to = bank + 144 - 1;
        for (CommandNode n : loDiWS28.getNodes()) {
            if (n.getOutPos() >= bank - 1 && n.getOutPos() < to) {
                if (n == node) {
                    for (int i = 0; i < n.getCmd().getNumOuts() && newOutPos - (bank - 1) + i < outputbuttons.size(); i++) {
                        if (newOutPos >= bank - 1 && newOutPos < to) {
                            outputbuttons.get(newOutPos - (bank - 1) + i).setStyle("-fx-border-color: black; -fx-background-color: green; -fx-text-fill:white;");
                        }
                    }
                    // The edited node is skipped when graying, so its own outputs stay selectable.
                    continue;
                }
                for (int i = 0; i < n.getCmd().getNumOuts() && n.getOutPos() - (bank - 1) + i < outputbuttons.size(); i++) {
                    outputbuttons.get(n.getOutPos() - (bank - 1) + i).setStyle("-fx-border-color: black; -fx-background-color: gray; -fx-text-fill:white;");
                    outputbuttons.get(n.getOutPos() - (bank - 1) + i).setDisable(true);

                }
            }
        }
        // A new node is not yet in the node list, so its pending outputs are painted here once a
        // position has been picked inside this bank. With newOutPos 150 in bank 145 and 3 outputs,
        // buttons 6 to 8, labelled 151 to 153, turn green.
        if (newRecord && !outnum.getText().equals("??") && !outnum.getText().isEmpty() && newOutPos >= bank - 1 && newOutPos < to) {

            for (int i = 0; i < node.getCmd().getNumOuts() && newOutPos - (bank - 1) + i < outputbuttons.size(); i++) {
                outputbuttons.get(newOutPos - (bank - 1) + i).setStyle("-fx-border-color: black; -fx-background-color: green; -fx-text-fill:white;");
            }
        }

    }

    /**
     * Replaces the lower pane with the bank selector and 8 rows of 18 output buttons labelled bank
     * to bank + 143. Each row groups its buttons in six yellow-bordered boxes of three.
     * outputbuttons is cleared and refilled on each call, so its indexes always match the bank on
     * screen.
     */
    void setupOutputView(int bank) {
        // Writes the bank start straight into the spinner editor.
        outputs.getEditor().setText(Integer.toString(bank));
        commandparent.getChildren().clear();
        GridPane gridpane = new GridPane();
        gridpane.setHgap(10);
        gridpane.setVgap(10);
        gridpane.addRow(0, new Label(ResourceBundleUtil.getString("OutNumLabelText")), outputs);
        VBox vbox = new VBox();
        vbox.setSpacing(5);
        vbox.getChildren().add(gridpane);
        Separator line = new Separator();
        line.setPadding(new Insets(5, 0, 5, 0));
        vbox.getChildren().add(line);
        int j = bank;
        HBox outsparent = null;
        outputbuttons.clear();
        for (int row = 0; row < NO_OF_ROWS; row++) {
            outsparent = new HBox();
            outsparent.setAlignment(Pos.CENTER);
            outsparent.setSpacing(5);
            HBox led = new HBox();
            led.setStyle("-fx-border-color: yellow;");
            int ledcounter = 0;
            for (int i = 0; i < NO_OF_BUTTONS; i++) {
                // A box of three is added to the row once it is full. The last box is added after
                // the loop, since 18 divides evenly by 3.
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
                btn.setStyle("-fx-border-color: black; -fx-background-color: white; -fx-text-fill:black;");
                btn.setPadding(new Insets(2, 2, 2, 2));
                btn.setFont((new Font(12)));
                // Outputs past 768, or past three per bus 1 device, show X and are disabled. With
                // a count of 50, bank 145 offers only 145 to 150.
                if (j > NO_OF_OUTPUTS || j > loDiWS28.getBus1Cnt() * 3) {
                    btn.setText("X");
                    btn.setDisable(true);
                } else {
                    btn.setText(Integer.toString(j));
                    btn.setDisable(false);
                }
                HBox.setMargin(btn, new Insets(1, 1, 1, 1));
                outputbuttons.add(btn);
                j++;
                ledcounter++;
                led.getChildren().add(btn);
            }
            if (ledcounter == 3) {
                outsparent.getChildren().add(led);
            }
            vbox.getChildren().add(outsparent);
        }
        outputbuttons.forEach((b) -> {
            // Runs whenever a button's pressed state changes. The button is found by comparing its
            // pressed property with the one that fired.
            b.pressedProperty().addListener((obj, o, n) -> {
                for (int idx = 0; idx < outputbuttons.size(); idx++) {
                    if (outputbuttons.get(idx).pressedProperty() == obj) {
                        int numouts = getAvailableOutputs(idx);
                        log.info(String.format("Idx (%d), available outputs (%d) ...", idx, numouts));
                        // The position is taken only if enough enabled buttons follow in this bank
                        // for the command's outputs; otherwise the press does nothing.
                        if (numouts >= node.getCmd().getNumOuts()) {
                            // The one-based label becomes a zero-based position. The view is then
                            // rebuilt from its first button so the new choice is repainted.
                            newOutPos = Integer.parseInt(outputbuttons.get(idx).getText()) - 1;
                            outnum.setText(outputbuttons.get(idx).getText());
                            setupOutputView(Integer.valueOf(outputbuttons.get(0).getText()));
                        }
                        return;
                    }
                }
            });
        });
        // Coloring comes after every button exists, since it disables and paints them by index.
        updateBtnText(bank);
        commandparent.getChildren().add(vbox);
        AnchorPane.setBottomAnchor(vbox, (double) 0);
        AnchorPane.setTopAnchor(vbox, (double) 0);
        AnchorPane.setLeftAnchor(vbox, (double) 0);
        AnchorPane.setRightAnchor(vbox, (double) 0);
        commandpane.setText(ResourceBundleUtil.getString("OutputsText"));
        commandpane.setVisible(true);

    }

    /**
     * Counts enabled buttons from startpos up to the first disabled one or the end of the bank.
     * Outputs in the next bank are not counted, so pressing the second-to-last button gives at
     * most 2.
     */
    private int getAvailableOutputs(int startpos) {
        int numouts = 0;
        for (int i = startpos; i < outputbuttons.size() && !outputbuttons.get(i).isDisable(); i++) {
            numouts++;
        }
        return (numouts);
    }

    private Boolean isGroupSelected() {
        if (selectedtable != null) {
            if (selectedtable.getItems().size() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Feeds the up button's binding: false with nothing selected or with the first row selected.
     */
    private Boolean validateUpButton() {
        if (selectedtable.getSelectionModel().getSelectedItem() == null) {
            return (false);
        }
        if (selectedtable.getSelectionModel().getSelectedIndex() == 0) {
            return (false);
        }
        return (true);
    }

    /**
     * Feeds the down button's binding: false with nothing selected or with the last row selected.
     */
    private Boolean validateDownButton() {
        if (selectedtable.getSelectionModel().getSelectedItem() == null) {
            return (false);
        }
        if (selectedtable.getSelectionModel().getSelectedIndex() == selectedtable.getItems().size() - 1) {
            return (false);
        }
        return (true);
    }

    private void onTest(CommandNode commandNode) {

        try {
            FXMLLoader loader = new FXMLLoader();
            Locale locale = Locale.getDefault();
            loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
            loader.setLocation(MainWindow.class.getResource("test.fxml"));
            VBox root = loader.load();
            testController controller = loader.getController();
            BorderPane.setAlignment(root, Pos.CENTER);
            BorderPane.setMargin(root, new Insets(10, 0, 0, 10));
            borderPane.setLeft(root);
        } catch (IOException ex) {
            new MessageWindow().showException(ResourceBundleUtil.getString("ErrorText"),
                    (ResourceBundleUtil.getString("ExceptionText")),
                    (ResourceBundleUtil.getString("ExceptionInfoText")),
                    ex);
        }

    }

    /**
     * Turns the node into a group by setting the group command, then builds the member editor in
     * the lower pane. Members come from the node's patterns: each pattern id is cloned from
     * loDiWS28 and given the pattern's aspects as its state and the pattern's delay as its group
     * delay. Ids that clone to null are skipped. Edits stay in selectedtable until apply encodes
     * them.
     */
    void setupGroupView() {
        boolean found = false;

        newCmd = loDiWS28.getCommand(GROUP_HANDLERNR);
        node.setCmd(newCmd);

        commandparent.getChildren().clear();
        borderPane = new BorderPane();

        selectedtable = new TableView<>();
        selectedtable.setEditable(true);
        selectedtable.setRowFactory(tv -> {
            TableRow<CommandNode> row = new TableRow<>();
            row.setOnMouseClicked(e -> {
                // A primary click on a filled row opens that member's details on the right.
                if (!row.isEmpty() && e.getButton() == MouseButton.PRIMARY) {
                    CommandNode node = row.getItem();
                    if (node != null) {
                        onDetailsButtonClick(row.getItem());
                    }
                }
            });
            return row;
        });

        // The columns read CommandNode properties by name through PropertyValueFactory.
        TableColumn rColumnIcon = new TableColumn();
        rColumnIcon.setPrefWidth(34);
        rColumnIcon.setCellValueFactory(new PropertyValueFactory<>("icon"));
        rColumnIcon.setStyle("-fx-alignment: CENTER-LEFT;");
        selectedtable.getColumns().add(rColumnIcon);

        TableColumn rColumnName = new TableColumn(ResourceBundleUtil.getString("TaskText"));
        rColumnName.setPrefWidth(180);
        rColumnName.setCellValueFactory(new PropertyValueFactory<>("displayName"));
        rColumnName.setStyle("-fx-alignment: CENTER-LEFT;");
        selectedtable.getColumns().add(rColumnName);

        TableColumn rColumnType = new TableColumn(ResourceBundleUtil.getString("TypeText"));
        rColumnType.setPrefWidth(70);
        rColumnType.setCellValueFactory(new PropertyValueFactory<>("typeDisplay"));
        rColumnType.setStyle("-fx-alignment: CENTER;");
        selectedtable.getColumns().add(rColumnType);

        TableColumn rColumnNumOuts = new TableColumn(ResourceBundleUtil.getString("AddressNrText"));
        rColumnNumOuts.setPrefWidth(60);
        rColumnNumOuts.setCellValueFactory(new PropertyValueFactory<>("nodeIdxDisplay"));
        rColumnNumOuts.setStyle("-fx-alignment: CENTER;");
        selectedtable.getColumns().add(rColumnNumOuts);

        TableColumn rColumnAspects = new TableColumn(ResourceBundleUtil.getString("ModuleOutputTableText"));
        rColumnAspects.setPrefWidth(60);
        rColumnAspects.setCellValueFactory(new PropertyValueFactory<>("outs"));
        rColumnAspects.setStyle("-fx-alignment: CENTER;");
        rColumnAspects.setEditable(true);
        selectedtable.getColumns().add(rColumnAspects);

        TableColumn rColumnState = new TableColumn(ResourceBundleUtil.getString("StateMenu"));
        rColumnState.setPrefWidth(60);
        rColumnState.setCellValueFactory(new PropertyValueFactory<>("state"));
        rColumnState.setStyle("-fx-alignment: CENTER;");
        selectedtable.getColumns().add(rColumnState);

        TableColumn rColumnDelay = new TableColumn(ResourceBundleUtil.getString("CommandDelayTableText"));
        rColumnDelay.setPrefWidth(70);
        rColumnDelay.setCellValueFactory(new PropertyValueFactory<>("groupDelayDisplay"));
        rColumnDelay.setStyle("-fx-alignment: CENTER;");
        selectedtable.getColumns().add(rColumnDelay);

        for (PatternModel p : node.getPatterns()) {
            CommandNode node = loDiWS28.cloneNode(p.getId());
            if (node != null) {
                node.setState(p.getAspects());
                node.setGroupDelay(p.getDelay());
                selectedtable.getItems().add(node);
            }
        }
        selectedtable.refresh();

        BorderPane.setAlignment(selectedtable, Pos.CENTER);
        BorderPane.setMargin(selectedtable, new Insets(10, 0, 0, 10));
        borderPane.setLeft(selectedtable);

        selectedtable.getSelectionModel().selectedItemProperty().addListener(
                (ObservableValue<? extends CommandNode> obs, CommandNode oldSelection, CommandNode newSelection) -> {
                    // Keeps selectedNode on the row last chosen; it becomes null when the
                    // selection clears.
                    selectedNode = newSelection;
                }
        );

        /*
         * Plus Button
         */
        JFXButton sendPlusButton = new JFXButton();
        sendPlusButton.setGraphic(new ImageView(ImageUtils.getImage(PLUS_ICON, true)));
        sendPlusButton.setTooltip(new Tooltip(ResourceBundleUtil.getString("AddKey")));
        sendPlusButton.getStylesheets().add(MainWindow.class.getResource("button.css").toExternalForm());
        sendPlusButton.setOnAction(event -> {
            // A new member starts as a clone of the first node in the node list and is then
            // changed in its details.
            selectedtable.getItems().add(loDiWS28.cloneNode(loDiWS28.getFirstNode().getNodeIdx()));
            selectedtable.refresh();
        });
        // The binding listens to both the node list and the member list, so it recomputes when
        // either changes. It blocks adding when there are no nodes at all or when more than 30
        // members are listed.
        sendPlusButton.disableProperty().bind(new BooleanBinding() {
            {
                bind(loDiWS28.getNodes(), selectedtable.getItems());
            }

            @Override
            protected boolean computeValue() {
                if (selectedtable.getItems().size() > MAX_GROUP_MEMBER) {
                    return true;
                }
                return loDiWS28.getNodes().size() == 0;
            }
        });

        /*
         * Minus Button
         */
        JFXButton sendMinusButton = new JFXButton();
        sendMinusButton.setGraphic(new ImageView(ImageUtils.getImage(MINUS_ICON, true)));
        sendMinusButton.setTooltip(new Tooltip(ResourceBundleUtil.getString("DeleteText")));
        sendMinusButton.getStylesheets().add(MainWindow.class.getResource("button.css").toExternalForm());
        sendMinusButton.disableProperty().bind(Bindings.isNull(selectedtable.getSelectionModel().selectedItemProperty()));
        // Removing a member also closes the details pane.
        sendMinusButton.setOnAction(event -> {
            if (selectedtable.getSelectionModel().getSelectedItem() != null) {
                selectedtable.getItems().remove(selectedtable.getSelectionModel().getSelectedItem());
                borderPane.setRight(null);
            }
        });

        /*
         * Up Button
         */
        JFXButton sendUpButton = new JFXButton();
        sendUpButton.setGraphic(new ImageView(ImageUtils.getImage(UP_ICON, true)));
        sendUpButton.setTooltip(new Tooltip(ResourceBundleUtil.getString("UpText")));
        sendUpButton.disableProperty().bind(Bindings.createBooleanBinding(() -> !validateUpButton(),
                selectedtable.getSelectionModel().selectedItemProperty()));
        sendUpButton.getStylesheets().add(MainWindow.class.getResource("button.css").toExternalForm());
        sendUpButton.setOnAction(event -> {
            // Swaps the selected member with the one above it and keeps it selected at its new
            // index.
            if (selectedtable.getSelectionModel().getSelectedItem() != null && selectedtable.getSelectionModel().getSelectedIndex() != 0) {
                int index = selectedtable.getSelectionModel().getSelectedIndex();
                CommandNode x = (CommandNode) selectedtable.getSelectionModel().getSelectedItem();
                selectedtable.getItems().set(index, (CommandNode) selectedtable.getItems().get(index - 1));
                selectedtable.getItems().set(index - 1, x);
                selectedtable.getSelectionModel().select(index - 1);
            }
        });

        /*
         * Down Button
         */
        JFXButton sendDownButton = new JFXButton();
        sendDownButton.setGraphic(new ImageView(ImageUtils.getImage(DOWN_ICON, true)));
        sendDownButton.setTooltip(new Tooltip(ResourceBundleUtil.getString("DownText")));
        sendDownButton.disableProperty().bind(Bindings.createBooleanBinding(() -> !validateDownButton(),
                selectedtable.getSelectionModel().selectedItemProperty()));
        sendDownButton.getStylesheets().add(MainWindow.class.getResource("button.css").toExternalForm());
        sendDownButton.setOnAction(event -> {
            // Swaps the selected member with the one below it and keeps it selected at its new
            // index.
            if (selectedtable.getSelectionModel().getSelectedItem() != null
                    && selectedtable.getSelectionModel().getSelectedIndex() != selectedtable.getItems().size() - 1) {
                int index = selectedtable.getSelectionModel().getSelectedIndex();
                CommandNode x = (CommandNode) selectedtable.getSelectionModel().getSelectedItem();
                selectedtable.getItems().set(index, (CommandNode) selectedtable.getItems().get(index + 1));
                selectedtable.getItems().set(index + 1, x);
                selectedtable.getSelectionModel().select(index + 1);
            }
        });

        VBox vbox = new VBox(10);
        vbox.getChildren().addAll(sendUpButton, sendDownButton, sendPlusButton, sendMinusButton);
        vbox.setAlignment(Pos.CENTER);
        BorderPane.setAlignment(vbox, Pos.CENTER);
        BorderPane.setMargin(vbox, new Insets(0, 0, 0, 20));
        borderPane.setCenter(vbox);
        commandparent.getChildren().add(borderPane);
        AnchorPane.setBottomAnchor(borderPane, (double) 0);
        AnchorPane.setTopAnchor(borderPane, (double) 0);
        AnchorPane.setLeftAnchor(borderPane, (double) 0);
        AnchorPane.setRightAnchor(borderPane, (double) 0);
        commandpane.setVisible(true);
    }

    /**
     * Replaces the lower pane with a table of commands, rows 32 pixels high, whose items
     * updateTypeView sets for each type. Hovering a row shows its graphics, and a primary
     * double-click chooses that command for the node.
     */
    void setupTypeView() {
        commandparent.getChildren().clear();
        commandtable = new TableView<>();
        commandtable.setFixedCellSize(32);
        TableColumn columnGfx = new TableColumn();
        columnGfx.setPrefWidth(34);
        columnGfx.setCellValueFactory(new PropertyValueFactory<>("icon"));
        commandtable.getColumns().add(columnGfx);

        TableColumn columnName = new TableColumn(ResourceBundleUtil.getString("CommandText"));
        columnName.setPrefWidth(180);
        columnName.setCellValueFactory(new PropertyValueFactory<>("Name"));
        columnName.setStyle("-fx-alignment: CENTER-LEFT;");
        commandtable.getColumns().add(columnName);

        TableColumn columnAspects = new TableColumn(ResourceBundleUtil.getString("AspectsText"));
        columnAspects.setPrefWidth(75);
        columnAspects.setCellValueFactory(new PropertyValueFactory<>("Aspects"));
        columnAspects.setStyle("-fx-alignment: CENTER;");
        commandtable.getColumns().add(columnAspects);

        TableColumn columnNumOuts = new TableColumn(ResourceBundleUtil.getString("OutputsText"));
        columnNumOuts.setPrefWidth(75);
        columnNumOuts.setCellValueFactory(new PropertyValueFactory<>("NumOuts"));
        columnNumOuts.setStyle("-fx-alignment: CENTER;");
        commandtable.getColumns().add(columnNumOuts);

        commandtable.setRowFactory(tv -> {
            TableRow<CommandHandler> row = new TableRow<>();
            Tooltip tooltip = new Tooltip();
            row.setTooltip(tooltip);
            // The tooltip is filled each time it shows, so a reused row shows its current command.
            tooltip.setOnShowing(e -> decorateTooltip(row));

            row.setOnMouseClicked(e -> {
                if (e.getClickCount() == 2 && (!row.isEmpty()) && e.getButton() == MouseButton.PRIMARY) {
                    // A node without its own name shows the star default built from the new
                    // command's name.
                    if (node.getName().isEmpty()) {
                        nodename.setText("*" + row.getItem().getName());
                    }
                    // On an existing node, the stored outputs are kept when the new command has no
                    // more aspects than the old one. Otherwise, and always for a new node, the
                    // position resets to 0 and ?? forces a new pick before apply.
                    if (row.getItem().getAspects() <= node.getCmd().getAspects() && !newRecord) {
                        newoutnum = node.getOuts();
                        outnum.setText(node.getOuts());
                    } else {
                        node.setOutPos(0);
                        outnum.setText("??");
                        newoutnum = "??";
                    }
                    nodetype.setText(row.getItem().getName());
                    newCmd = row.getItem();
                    // The command is set on the node at once, which is why cancel restores oldCmd.
                    // selectObject then rebuilds the rows for it.
                    if (newCmd != node.getCmd() || newRecord) {
                        node.setCmd(newCmd);
                        selectObject(node, true);
                    }
                    aspects.setText(Integer.toString(node.getCmd().getAspects()));
                }
            });

            return row;
        });

        commandparent.getChildren().add(commandtable);
        AnchorPane.setBottomAnchor(commandtable, (double) 0);
        AnchorPane.setTopAnchor(commandtable, (double) 0);
        AnchorPane.setLeftAnchor(commandtable, (double) 0);
        AnchorPane.setRightAnchor(commandtable, (double) 0);
        commandpane.setVisible(true);

    }

    /**
     * Shows the lower pane for a type id: rb0 switches, rb2 effects, rb4 the group editor, and any
     * other id the commands of type 1. setup first rebuilds the base rows, and typeChange makes
     * rb4 rebuild the group editor and its rows. For the command tables, the row with the node's
     * handler number is selected and scrolled into view.
     */
    private void updateTypeView(String type, boolean typeChange, boolean setup) {

        if (setup) {
            setupObject(type);
        }

        switch (type) {
            case "rb0":

                selectedtable = null;
                setupTypeView();
                // Selecting a toggle that is not yet selected fires the group listener from
                // initialize, which runs this method again with setup on. Selecting the current
                // toggle fires nothing.
                group.selectToggle(rb0);
                commandtable.setItems(loDiWS28.getCommands(SwitchType.Switch.getValue()));
                commandpane.setText(ResourceBundleUtil.getString("SwitchesText"));
                break;
            case "rb2":

                selectedtable = null;
                setupTypeView();
                group.selectToggle(rb2);
                commandtable.setItems(loDiWS28.getCommands(SwitchType.Effect.getValue()));
                commandpane.setText(ResourceBundleUtil.getString("OthersText"));
                break;
            case "rb4":

                if (typeChange) {
                    // getGroupSettings is called on the node before the editor reads its patterns.
                    node.getGroupSettings();
                    setupGroupView();
                    selectObject(node, false);
                }
                group.selectToggle(rb4);
                commandpane.setText(ResourceBundleUtil.getString("TaskListText"));
                break;
            default:

                selectedtable = null;
                setupTypeView();
                group.selectToggle(rb1);
                commandtable.setItems(loDiWS28.getCommands(1));
                commandpane.setText(ResourceBundleUtil.getString("SignalsText"));
                break;

        }

        // Group views have no command table, so rb4 skips the row matching.
        if (!type.equals("rb4")) {
            commandtable.refresh();

            for (Object tableRow : commandtable.getItems()) {
                CommandHandler row = (CommandHandler) tableRow;
                if (Integer.valueOf(row.getHandlerNr()).equals(node.getCmd().getHandlerNr())) {
                    commandtable.getSelectionModel().select(tableRow);
                    commandtable.scrollTo(tableRow);
                    break;
                }
            }
        }

    }

    /**
     * Disables or enables the form around an apply. Disable properties that are bound, the slider
     * under the global dimming checkbox and the apply button for groups, are skipped because
     * setting a bound property throws in JavaFX.
     */
    private void disableDialogControls(boolean disable) {
        nodename.setDisable(disable);
        nodeusedefault.setDisable(disable);
        nodedelayspinner.getEditor().setDisable(disable);
        usedefaultdimm.setDisable(disable);
        if (!nodedimm.disableProperty().isBound()) {
            nodedimm.setDisable(disable);
        }
        if (node.getCmd().getType() != SwitchType.Group.getValue()) {
            nodeapply.setDisable(disable);
        }
        nodecancel.setDisable(disable);
    }

    /**
     * Writes the form to the node. It validates the name and, except for groups, that an output
     * was picked; reads the address, function key, name and delay; updates the node; encodes group
     * members; and refreshes the node list and the WS28 view. Controls are disabled during the
     * write and enabled again afterwards, also when validation fails.
     */
    private void nodeApplyButtonPressed() {

        String newname = "";

        boolean nameBoolean = DataValidation.textAlphanumericWithBlankAndStar(nodename, null, ResourceBundleUtil.getString("NameErrorText"), 32, false);
        boolean outnumBoolean = true;
        if (node.getCmd().getType() == SwitchType.Group.getValue()) {
            // Groups use no outputs, so their position is 0.
            newOutPos = 0;
        } else {
            // ?? in the output field counts as invalid.
            outnumBoolean = DataValidation.invalidValue(outnum, null, ResourceBundleUtil.getString("OutNumErrorText"), "??");
        }

        disableDialogControls(true);

        if (nameBoolean && outnumBoolean) {

            int newDelay = 0;
            int newFkey = -1;

            int newNodeIdx = (Integer) nodeaddress.getValueFactory().getValue();
            if (loDiWS28.getDecoderAddress() != 0) {
                if (fkeycombo.getValue() == null) {
                    newFkey = -1;
                } else {
                    newFkey = fkeycombo.getValue();
                }
            }
            // The spinner is set back to the node's current index during the write and to the new
            // index at the end.
            nodeaddress.getValueFactory().setValue(node.getNodeIdx());

            // Text equal to a star plus the command name is the default, and it is saved as no
            // name.
            if (!nodename.getText().equals("*" + node.getCmd().getName())) {
                newname = nodename.getText();
            }

            if (node.getCmd().getType() != SwitchType.Group.getValue()) {
                // A ticked use-default box stores delay 0, which selectObject reads back as the
                // global delay. Groups always store 0.
                if (nodeusedefault.selectedProperty().getValue()) {
                    newDelay = 0;
                } else {
                    newDelay = (Integer) nodedelayspinner.getValueFactory().getValue();
                }
            }

            if (newNodeIdx != node.getNodeIdx()) {
                node.setNodeIdx(newNodeIdx);
                scnodesettings.setText(String.format(ResourceBundleUtil.getString("AdrSettingsText"), newNodeIdx + 1));
            }

            node.setNodeSetting2(
                    newCmd,
                    newOutPos,
                    newDelay,
                    newFkey,
                    newname,
                    null);

            if (node.getCmd().getType() == SwitchType.Group.getValue()) {
                // Each member takes three bytes: node index, state and group delay, each cut to
                // its low 8 bits. Two members give 6 bytes, for example 3, 1, 10 followed by 7, 0,
                // 0.
                int patternLen = selectedtable.getItems().size() * 3;
                byte[] pattern = new byte[patternLen];
                int pos = 0;
                for (CommandNode item : selectedtable.getItems()) {
                    pattern[pos++] = (byte) (item.getNodeIdx() & 0xff);
                    pattern[pos++] = (byte) (item.getState() & 0xff);
                    pattern[pos++] = (byte) (item.getGroupDelay() & 0xff);
                }
                node.setGroupSetting(
                        selectedtable.getItems().size(),
                        patternLen,
                        pattern);
            } else {
                // Other types copy their aspect and output counts from the new command.
                node.setAspects(node.getCmd().getAspects());
                node.setNumOuts(node.getCmd().getNumOuts());
            }

            if (newRecord) {
                // A new record makes the node list and its names be requested again.
                loDiWS28.recvNodeList();
                loDiWS28.recvNodeNames();
            }

            // The name is set again by the same star rule after the settings call.
            if (nodename.getText().equals("*" + node.getCmd().getName())) {
                node.setName("");
            } else {
                node.setName(nodename.getText());
            }

            node.updateBgColors();

            controller.getCommandtable().refresh();

            nodeaddress.getValueFactory().setValue(newNodeIdx);
            // The WS28 view reloads only when its controller exists.
            if (loDiWS28.getRootController().getWs28Controller() != null) {
                loDiWS28.getRootController().getWs28Controller().reloadButtonOnAction(null);
            }

        }

        disableDialogControls(false);

    }

    /**
     * Opens the details form for a member in a fixed titled pane on the right of the group editor.
     * The layout is loaded with the translation bundle for the default locale, and its controller
     * gets the member table, loDiWS28 and the border pane. If loading throws an IOException, an
     * exception dialog is shown and the right pane stays unchanged.
     */
    public void onDetailsButtonClick(CommandNode node) {

        try {
            TitledPane titledPane = new TitledPane();
            FXMLLoader loader = new FXMLLoader();
            Locale locale = Locale.getDefault();
            loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
            loader.setLocation(MainWindow.class.getResource("LCNodeSettingsSelectedDetails.fxml"));
            AnchorPane root = loader.load();
            LCNodeSettingsSelectedDetails controller = loader.getController();
            controller.setObject(selectedtable, loDiWS28, borderPane);
            BorderPane.setAlignment(root, Pos.CENTER);
            BorderPane.setMargin(root, new Insets(10, 10, 10, 10));
            titledPane.setPadding(new Insets(10, 0, 0, 20));
            titledPane.setText(ResourceBundleUtil.getString("PreferencesMenu"));
            titledPane.setCollapsible(false);
            titledPane.setContent(root);
            borderPane.setRight(titledPane);
        } catch (IOException ex) {
            new MessageWindow().showException(ResourceBundleUtil.getString("ErrorText"),
                    (ResourceBundleUtil.getString("ExceptionText")),
                    (ResourceBundleUtil.getString("ExceptionInfoText")),
                    ex);
        }
    }

}
