/*
 * Builds the editing view for one SC operator, whose outputs form a row of 26-pixel slots. Command
 * nodes are placed on that row by dragging from three handler tables or through a context menu,
 * moved by dragging, and deleted by dropping them on a trash bin. Clicking a node fills the node
 * settings panes (handler, address, delay, dimm values); clicking the header shows the module name
 * pane instead. initialize registers the handlers, and setObject must follow it to supply the
 * device and its node list. Every change to that list redraws all nodes through updateNodes. Drags
 * carry the string "CommandNode:<handlerNr>:<outPos>", where table drags send -1 as the position.
 */
package org.openjfx.programmerfx.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXSlider;
import com.pixelduke.control.ribbon.RibbonGroup;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;
import javafx.util.StringConverter;

import org.openjfx.devices.SC.CommandHandler.CommandHandler;
import org.openjfx.devices.SC.CommandNode;
import org.openjfx.devices.SC.SCOperator;
import org.openjfx.gfx.CommandGfxFactory;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.util.ImageUtils;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.openjfx.programmerfx.validation.DataValidation;
import org.openjfx.svg.SVGContent;
import org.openjfx.svg.SVGLoader;

/**
 * Holds the drag and selection state that the handlers registered in initialize and setObject
 * share; slot arithmetic always uses 26-pixel columns offset by a 1-pixel border.
 */
public class SCOperatorController implements Initializable {

  /**
   * Set by setObject and null before it, so every handler that reads it relies on setObject having
   * run.
   */
  SCOperator device;
  /**
   * Scale applied to the output row and node area; created in initialize and bound in setObject.
   */
  DoubleProperty factor;
  /**
   * The device's node list; its change listener triggers a full redraw.
   */
  FilteredList<CommandNode> nodes;

  /**
   * Lazily created highlight box for the target slots; updateNodes resets it to null because
   * clearing nodeparent also removes it.
   */
  Label dragIndicator = null;
  /**
   * Node being moved during a MOVE drag; checkPlacement skips it unless the candidate start equals
   * its current position.
   */
  CommandNode dragNode = null;
  Image previewImage = null;
  /**
   * Highlighted node and its CommandNode; a null selectedNode means the module header is selected.
   */
  Node selectedObject = null;
  CommandNode selectedNode = null;
  PseudoClass selClass = PseudoClass.getPseudoClass("selected");
  /**
   * Floating preview that follows the cursor during a table drag; removed again in the row's
   * drag-done handler.
   */
  AnchorPane dragView = null;

// Initialisierung der FXML-Elemente
  @FXML private TableView<CommandHandler> switchtable;
  @FXML private TableView<CommandHandler> signaltable;
  @FXML private TableView<CommandHandler> lamptable;

// Header
  @FXML private Label operatorname;

// SC-Bus zugehörige UI Komponenten im Header
  @FXML private Pane nodeparent;

////////////// SC Bus Einstellungen (Module) ///////////////////////////////////////////////////
 
  // TitlePane
  @FXML private FlowPane scoperatorsettingspane;
  @FXML private TitledPane scoperatorsettings;
  @FXML private TextField modulnametext;
  @FXML private HBox outsparent;
  @FXML private AnchorPane mainview; 
  @FXML private Label trashbin;

   // Button Übernehmen im TitlePane
  @FXML private JFXButton scoperatorapply;
   
////////////// Node Einstellungen (Adressen) /////////////////////////////////////////

  // TitlePane
  @FXML private FlowPane scnodesettingspane;

   // Button Entfernen im TitlePane
  @FXML private JFXButton removenodesbutton;

   // Button Übernehmen im TitlePane
 @FXML private JFXButton nodeapply;

  // CMDHandler
  @FXML private JFXComboBox<CommandHandler> nodetype;

  // Name
  @FXML private TextField nodename;

  // Adresse
  @FXML private Spinner<Integer> nodeaddress;

  // Verzögerung
  @FXML private Spinner<Integer> nodedelayspinner;

  // Verzögerung default Checkbox
  @FXML private CheckBox nodeusedefault;

  @FXML private TitledPane scnodesettings;
  
////////////// Dimmwerte /////////////////////////////////////////////////////////////////

  @FXML private TitledPane dimmsettings;
  @FXML private GridPane dimmpane;
  @FXML private CheckBox usedefaultdimm;
  
  @FXML private ImageView scoperatorimage;

////////////// Drag And Drop /////////////////////////////////////////////////////////////

  @FXML private StackPane parent;
  @FXML private AnchorPane anchorpane;
  @FXML private ImageView scoperatorimage2;
  /**
   * Registers the trash-bin, drop-target, context-menu, validation and apply handlers. The
   * node-area and trash-bin handlers read device and nodes, so they only work once setObject has
   * been called.
   */
  @Override
  public void initialize(URL url, ResourceBundle rb) {

// Drag And Drop /////////////////////////////////////////////////////////////////////////////
 
  factor = new SimpleDoubleProperty();

// Position von trashbin anpassen
 trashbin.translateXProperty().bind(operatorname.widthProperty().subtract(70)); 
 trashbin.translateYProperty().bind(parent.heightProperty().subtract(90));

  // Drag and Drop für trashbin Events
  parent.setOnDragOver(e -> {
      // Löschfunktion für Module
      if(e.getDragboard().hasContent(CommandNode.getNodeDataFormat()) && e.getDragboard().getTransferModes().contains(TransferMode.MOVE)) {
        trashbin.setVisible(true);
      }else{
        trashbin.setVisible(false);
      }
    });
    parent.setOnDragExited( e -> {
       trashbin.setVisible(false);
    });

// Context Menu für scbus /////////////////////////////////////////////////////////////////
 
  nodeparent.setOnContextMenuRequested(e -> {
        showContextMenu(e); 
    });
    
///////////////////////////////////////////////////////////////////////////////////////////    
    
  nodeparent.setOnDragOver(e -> {
        // These stay 0 when the string payload does not match the format, so numOut is 0 and
        // checkPlacement rejects it, which hides the indicator.
        int outNum = 0;
        int outPos = 0;
        int handlerNr = 0;
        if(e.getDragboard().hasContent(CommandNode.getNodeDataFormat())) {
          // Expected form is "CommandNode:<handlerNr>:<outPos>" with an absolute position; table
          // drags send -1 as the position.
          String[] params = (((String)e.getDragboard().getString()).split(":"));
          if((params.length == 3) && (params[0].compareTo("CommandNode") == 0)) {
            handlerNr = Integer.valueOf((params[1]));
            CommandHandler cmdHandler = device.getDevice().getCommand(handlerNr);
            outNum = cmdHandler.getNumOuts();
            outPos = Integer.valueOf(params[2]);
          }
          // Effectively final copy for use in the lambda below.
          int numOut = outNum;
          dragNode = null;
          // For a move, the dragged node is found by absolute position and handler number so that
          // checkPlacement can ignore it.
          if(e.getDragboard().getTransferModes().contains(TransferMode.MOVE)) {
              for(CommandNode node : nodes) {
                if(node.getOutPos() == outPos && node.getCmd().getHandlerNr() == handlerNr) {
                  dragNode = node;
                  trashbin.setVisible(true);
                }
              }
            }
          Platform.runLater(() -> {
            if(dragIndicator == null) {
              dragIndicator = new Label("");
              dragIndicator.setStyle("-fx-background-color: rgba(0,0,255,0.4); -fx-border-color: blue;");
              nodeparent.getChildren().add(dragIndicator);
            }
            // The box spans numOut slots; its height of 194 fills the 196-pixel area minus the
            // border.
            dragIndicator.setMinSize(26 * numOut, 194);
            dragIndicator.setPrefSize(26 * numOut, 194);
            dragIndicator.setMaxSize(26 * numOut, 194);
            // Slot under the cursor is found by removing the 1-pixel border and dividing by 26.
            // For example, x = 60 gives 59 / 26 = 2 (the third slot), and the box is drawn at 2 *
            // 26 + 1 = 53.
            int x = (int)e.getX() - 1;
            x = x / 26;
            //Label position des animierten Auswahlkasten 
            if(checkPlacement(x, numOut)) {
              dragIndicator.setVisible(true);
              x = x * 26;
              dragIndicator.setTranslateX(x+1);
              dragIndicator.setTranslateY(1);
            }
            else {
              dragIndicator.setVisible(false);
            }
          });
          // Both modes are accepted so the drop event fires; the source's own modes decide whether
          // the drop copies or moves.
          e.acceptTransferModes(TransferMode.COPY_OR_MOVE);
        }
      });
    // Clears the indicator and dragNode so that later placement checks no longer skip the
    // previously dragged node.
    nodeparent.setOnDragExited(e -> {
      Platform.runLater(() -> {
        trashbin.setVisible(false);
        if(dragIndicator!=null) dragIndicator.setVisible(false);
        dragNode = null;
      });
      e.consume();
    }); 

 /// Drag Droped() //////////////////////////////////////////////////////////////////////

    nodeparent.setOnDragDropped(e -> {
    // Everything is inside a catch of Throwable, so a failure such as a non-numeric payload is
    // printed instead of escaping the event handler.
    try{
        boolean success = false;
        if(e.getDragboard().hasContent(CommandNode.getNodeDataFormat())) {
          String[] params = (((String)e.getDragboard().getString()).split(":"));
          if((params.length == 3) && (params[0].compareTo("CommandNode") == 0)) {
            int cmdHandlerNr = Integer.valueOf((params[1]));
            int outNum = device.getDevice().getCommand(cmdHandlerNr).getNumOuts();
            int outPos =  Integer.valueOf(params[2]);
            //Kastenposition
            int x = (int)e.getX() - 1;
            x = x / 26;

            //Kasten bewegen
            if(checkPlacement(x, outNum)) {  
              // A move keeps the node's handler and delay and sets the new absolute position,
              // firstOut + x; the redraw is scheduled explicitly.
              if(e.getDragboard().getTransferModes().contains(TransferMode.MOVE)) {
                for(CommandNode node : nodes) {
                  if(node.getOutPos() == outPos && node.getCmd().getHandlerNr() == cmdHandlerNr) {
                    node.setNodeSetting(node.getCmd(), device.getFirstOut() + x, node.getDelay());
                    Platform.runLater(() -> {
                      updateNodes();
                    });
                    success = true;
                    break;
                  }
                }
              }
            
            // Kasten hinzufügen
              if(e.getDragboard().getTransferModes().contains(TransferMode.COPY)) {
                CommandNode node = new CommandNode(device.getDevice().getCommand(cmdHandlerNr), -1, device.getFirstOut() + x, 0);
                node.updateNode(device.getFirstOut() + x);
                success = true;
              }
            }
          }
        }
        Platform.runLater(() -> {
          trashbin.setVisible(false);
        });
        // success stays false when the payload does not match or the placement is rejected, which
        // tells the drag source that nothing was dropped.
        e.setDropCompleted(success);
        e.consume();
      }catch(Throwable t) {
        t.printStackTrace();
      }
    });
      
///////////////////////////////////////////////////////////////////////////////////////////    

   trashbin.setOnDragOver(e -> {
    trashbin.setVisible(true);
    if(e.getDragboard().hasContent(CommandNode.getNodeDataFormat()) && e.getDragboard().getTransferModes().contains(TransferMode.MOVE)) {
      trashbin.setStyle("-fx-background-color: rgba(0,0,255,0.4); -fx-background-radius: 5px; -fx-border-color: blue; -fx-border-radius: 5px;");
      e.acceptTransferModes(TransferMode.MOVE);
    }
    });
    trashbin.setOnDragExited( e -> {
      trashbin.setStyle("");
      e.consume();
    });
    // Removes every node that matches both the handler number and the absolute position from the
    // payload.
    trashbin.setOnDragDropped(e -> {
      boolean success = false;
      
      if(e.getDragboard().hasContent(CommandNode.getNodeDataFormat())) {
      String[] params = (((String)e.getDragboard().getString()).split(":"));
      
      if((params.length == 3) && (params[0].compareTo("CommandNode") == 0)) {
        int cmdHandlerNr = Integer.valueOf((params[1]));
        int outPos =  Integer.valueOf(params[2]);
      
        for(CommandNode node : nodes) {
          if(node.getCmd().getHandlerNr() == cmdHandlerNr && node.getOutPos() == outPos) {
          device.getDevice().removeNode(node);
          success = true;
          }
        }
      }
    }
    e.setDropCompleted(success);
    e.consume();
    });

    // Validates on each key release; the limits of 16 for node names and 8 for module names match
    // the checks in the apply handlers.
    nodename.setOnKeyReleased(event -> {
    DataValidation.textAlphanumericWithBlank(nodename, null, ResourceBundleUtil.getString("NameErrorText"), 16, true);
    });
    modulnametext.setOnKeyReleased(event -> {
    DataValidation.textAlphanumeric(modulnametext, null, ResourceBundleUtil.getString("NameErrorText"), 8);
    });

  nodeapply.setOnAction(event -> {
    nodeApplyButtonPressed();
    });

  // setObject later assigns an equivalent action to this button, replacing this one.
  scoperatorapply.setOnAction(event -> {
    scoperatorApplyButtonPressed();
    });
 }

  /**
   * Paints the field red and returns false when the text is longer than 8 characters or contains a
   * character not in allowedCharacters; otherwise clears the inline style. Empty text passes.
   */
  private Boolean checkNameInput8(final TextField w) {
    String allowedCharacters = "0123456789_ -abcdefeghijklmnopqrstuvwxyzäöüßABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÜ";
    String currentText = w.getText();
    
    if (currentText.length() > 8) {
      w.setStyle("-fx-background-color: red;");
      return false;
    }
    
    for (int i = 0; i < currentText.length(); i++) {
      if (allowedCharacters.indexOf(currentText.charAt(i)) == -1) {
        w.setStyle("-fx-background-color: red;");
        return false;
      }
    }
    w.setStyle(null);
    return true;
  }
    
   /**
    * Same check as checkNameInput8 with a limit of 16 characters.
    */
   private Boolean checkNameInput16(final TextField w) {
    String allowedCharacters = "0123456789_ -abcdefeghijklmnopqrstuvwxyzäöüßABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÜ";
    String currentText = w.getText();
    
    if (currentText.length() > 16) {
      w.setStyle("-fx-background-color: red;");
      return false;
    }
    
    for (int i = 0; i < currentText.length(); i++) {
      if (allowedCharacters.indexOf(currentText.charAt(i)) == -1) {
        w.setStyle("-fx-background-color: red;");
        return false;
      }
    }
    w.setStyle(null);
    return true;
  }
  
  /**
   * Binds the controller to a device. It loads the images, trims the output labels, draws the
   * nodes and subscribes to later changes, sets up scaling, fills the tables, selects the header
   * and builds the ribbon. It must run after initialize.
   */
  public void setObject(SCOperator device) {
    this.device = device;
    nodes = device.getNodes();
    String url = device.getDeviceImageUrl();

    // With an empty URL the images set in the FXML are left unchanged.
    if(!url.isEmpty()){
      scoperatorimage.setImage(ImageUtils.getImage(url));
      scoperatorimage2.setImage(ImageUtils.getImage(url));
    }

    // The layout supplies 32 output labels: the first getNumOut() are numbered from 1 and the rest
    // are removed. This requires 1 to 32 outputs, because label 0 is read below.
    for(int i = 0; i < device.getNumOut(); i++) {
      ((Label)(outsparent.getChildren()).get(i)).setText(String.valueOf(1 + i));
    }
    outsparent.getChildren().remove(device.getNumOut(), 32);

    

    // The first draw happens before the listener exists, so existing nodes appear immediately.
    updateNodes();
    nodes.addListener((ListChangeListener)(l -> updateNodes()));


    // factor is the smaller of the width fit and the height fit. Example: mainview width 834,
    // label width 23, 16 outputs gives 832 / 26 / 16 = 2.0; an outsparent height of 300 gives 300
    // / 196 ≈ 1.53, so factor is 1.53.
    factor.bind(Bindings.min(
      ((((mainview.widthProperty().subtract(2))
      .divide(((Label)(outsparent.getChildren()).get(0)).widthProperty().add(3))))
      .divide(device.getNumOut())),(outsparent.heightProperty().divide(196))));

    outsparent.scaleXProperty().bind(factor);
    outsparent.scaleYProperty().bind(factor);
    // Scaling happens around the centre, so translating by (factor - 1) * width / 2 keeps the left
    // and top edges where the unscaled pane had them.
    outsparent.translateXProperty().bind(factor.multiply(
      outsparent.widthProperty().divide(2)).subtract(
        outsparent.widthProperty().divide(2)));
    outsparent.translateYProperty().bind(factor.multiply(
      outsparent.heightProperty().divide(2)).subtract(
        outsparent.heightProperty().divide(2)));

    nodeparent.scaleXProperty().bind(factor);
    nodeparent.scaleYProperty().bind(factor);
    nodeparent.translateXProperty().bind(factor.multiply(
      nodeparent.widthProperty().divide(2)).subtract(
        nodeparent.widthProperty().divide(2)));
    nodeparent.translateYProperty().bind(factor.multiply(
      nodeparent.heightProperty().divide(2)).subtract(
        nodeparent.heightProperty().divide(2)));

    // Fixed size of numOut slots plus a 2-pixel border; for example, 16 outputs give 418 × 196.
    nodeparent.setMinSize(2 + (26 * device.getNumOut()), 196);
    nodeparent.setPrefSize(2 + (26 * device.getNumOut()), 196);
    nodeparent.setMaxSize(2 + (26 * device.getNumOut()), 196);

    setupTable(switchtable);
    setupTable(signaltable);
    setupTable(lamptable);
    // Category indexes: 0 is switches, 1 is signals, 2 is lamps, the same indexes the context menu
    // uses. The lamp table shows a sorted view ordered by name, ignoring case.
    switchtable.setItems(device.getDevice().getCommands(0));
    signaltable.setItems(device.getDevice().getCommands(1));
    
    lamptable.setItems(
      device.getDevice().getCommands(2).
        sorted((first, second) -> first.getName().compareToIgnoreCase(second.getName())));
    
    operatorname.textProperty().bind(device.displayNameProperty());
    operatorname.setOnMouseClicked(e -> {
      selectObject(operatorname, null);
    });
    scoperatorapply.setOnAction(e -> {
      scoperatorApplyButtonPressed();
    });
    removenodesbutton.setOnAction(e -> {
      device.removeAllNodes();
    });
    // Selecting the header first makes the module settings pane the visible one.
    selectObject(operatorname, null);
    createRibbonTab();
    // Reads the ribbon group that createRibbonTab has just stored on the device.
    device.getDevice().getRootController().createMainRibbonTabs(device.getRibbonGroup()); 
    }
    
  /**
   * Returns true when relative slots first to first + num - 1 lie inside the outputs and overlap
   * no node. The three tests reject a node start inside the range, a node end inside the range,
   * and a range inside a node. Example with firstOut 1 and a node at 3 using 2 outputs: first 1,
   * num 2 (absolute 2–3) fails test one; first 3, num 1 (absolute 4) fails test two; first 4, num
   * 2 (absolute 5–6) passes. A num of 0 is always rejected.
   */
  boolean checkPlacement(int first, int num) {
    boolean success = false;

    if(first >= 0 && num > 0 && first + num <= device.getNumOut()) {
      success = true;
      first += device.getFirstOut();

      for(CommandNode node : nodes) {
        if (dragNode != null && node.getNodeIdx() == dragNode.getNodeIdx() && first != node.getOutPos()) {
          continue;
        }
        if(first <= node.getOutPos() && (first + num) >  node.getOutPos()) {
          success = false;
          break;
        }
        if((first < (node.getOutPos() + node.getCmd().getNumOuts())) && 
          ((first + num) >= (node.getOutPos() + node.getCmd().getNumOuts()))) {
          success = false;
          break;
        }
        if(first > node.getOutPos() && (first + num) < (node.getOutPos() + node.getCmd().getNumOuts())) {
          success = false;
          break;
        }
      }
    }

    return success;
  }

// CommandNodes ein-/ausblenden ///////////////////////////////////////////////////////////

  private void updateNodes() {
    Platform.runLater(() -> {
      nodeparent.getChildren().clear();
      dragIndicator = null;

      for(CommandNode node : nodes) {
        try {

          Locale locale= Locale.getDefault();
          FXMLLoader loader = new FXMLLoader();
					loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));
          loader.setLocation(MainWindow.class.getResource("SCNode.fxml"));
          AnchorPane nodeView = (AnchorPane) loader.load();
          nodeView.getStylesheets().add(MainWindow.class.getResource("scbus.css").toExternalForm());
          SCNodeController operator = loader.getController();
          nodeparent.getChildren().add(nodeView);
          nodeView.setLayoutX(1 + ((node.getOutPos() - device.getFirstOut()) * 26));
          nodeView.setLayoutY(1);
          ((Node)nodeView.getChildren().get(0)).setOnMouseClicked(e -> {
            selectObject((Node)nodeView.getChildren().get(0), node);
          });
          operator.setNode(node);

        }catch(IOException e) {
          e.printStackTrace();
        }
      }
    
    });
  
  }
  
// TableView Layout ///////////////////////////////////////////////////////////////////////

  void setupTable(TableView t) {
    t.setRowFactory( tv -> {
      TableRow<CommandHandler> row = new TableRow<>();
      Tooltip tooltip = new Tooltip();

//Tooltip Styling
      tooltip.setStyle("-fx-background-color:rgba(255,255,255,0.8);"
        .concat("-fx-border-color: black;")
        .concat("-fx-text-fill:black;"));  

      row.setTooltip(tooltip);
      //Tooltip Gfx Design
      tooltip.setOnShowing(e -> {
        decorateTooltip(row);
      });
      
      row.setOnDragDetected(e -> {
        // Empty filler rows have no item to drag.
        if (row.isEmpty()) return;
  
        Integer index = row.getIndex();
  
        Dragboard db = row.startDragAndDrop(TransferMode.COPY);
     
        CommandNode node = new CommandNode(row.getItem(), -1, 0, 0);
        // State -1 is set on the template node that travels with the drag.
        node.setState(-1);

        ClipboardContent cc = new ClipboardContent();          
        cc.put(CommandNode.getNodeDataFormat(), node);
        // Position -1 marks a table drag; a COPY drop uses only the handler number from it.
        cc.putString("CommandNode:" + row.getItem().getHandlerNr() + ":-1");
        db.setContent(cc);
        Platform.runLater(() -> {
          AnchorPane nodeView = null;
          try {
            Locale locale= Locale.getDefault();
            FXMLLoader loader = new FXMLLoader();
                    loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation",locale));
            loader.setLocation(MainWindow.class.getResource("SCNode.fxml"));
            nodeView = (AnchorPane) loader.load();

            SCNodeController operator = loader.getController();
            nodeView.setLayoutX(1);
            nodeView.setLayoutY(1);
            nodeView.setScaleX(factor.doubleValue());
            nodeView.setScaleY(factor.doubleValue());
            operator.setNode(node);
          }catch(IOException ex) {
            ex.printStackTrace();
          }

          anchorpane.getChildren().add(nodeView);
          Point2D point = anchorpane.screenToLocal(e.getScreenX(), e.getScreenY());
          dragView = nodeView;
          dragView.setManaged(false);
          dragView.setMouseTransparent(true);
          dragView.setOpacity(0.65);
          // Unmanaged and mouse-transparent, so the preview neither affects layout nor intercepts
          // the drag events beneath it.
          dragView.relocate(point.getX(), point.getY());
          // This handler is replaced on every table drag and cleared in the drag-done handler
          // below.
          anchorpane.setOnDragOver(f -> {
            Point2D p = anchorpane.screenToLocal(f.getScreenX(), f.getScreenY());
            dragView.setLayoutX(p.getX()); 
            dragView.setLayoutY(p.getY());
          });
        });
        e.consume();
      });
      row.setOnDragDone(e -> {
        Platform.runLater(() -> {
          try {    
            anchorpane.getChildren().remove(dragView);
            anchorpane.setOnDragOver(null);
            dragView = null;
          }catch(Throwable p) {
            p.printStackTrace();
          }
        });
        e.consume();
      });

      return row ;
    });

    TableColumn iconcolumn = (TableColumn) t.getColumns().get(0);
  }

  /**
   * Rebuilt each time the tooltip shows: one 100-pixel graphic per aspect, four per row. Width is
   * 100 × min(aspects, 4) and height is 100 × ((aspects - 1) / 4 + 1). For example, 6 aspects give
   * 400 × 200, with aspects 4 and 5 in row 1, columns 0 and 1.
   */
  private void decorateTooltip(TableRow row) {
    CommandHandler item = (CommandHandler) row.getItem();
    Tooltip tooltip = row.getTooltip();
  
    int aspects = item.getAspects();
    double width = 100.0d * (aspects < 4 ? aspects : 4);
    double height = 100.0d * ((aspects - 1) / 4 + 1);      
    GridPane pane = new GridPane();
    pane.setMouseTransparent(true);
    pane.setPrefSize(width, height);
    pane.setMaxSize(width, height);
    
    for(int i=0; i<aspects; i++) {
      SVGContent content = 
        SVGLoader.load(CommandGfxFactory.getCommandGfxName(item.getHandlerNr(), i, null));
     
        content.scaleTo(100, 100);
      
      Group group = new Group();
      group.getChildren().add(content);
      pane.add(group, i % 4, i / 4);
    }

    for(int i=0; i< 4; i++) {
      ColumnConstraints e = new ColumnConstraints();
      e.setPrefWidth(100);
      e.setMaxWidth(100);      
      pane.getColumnConstraints().add(e);
    }
    
    for(int i=0; i< aspects / 4 + 1; i++) {
      RowConstraints e = new RowConstraints();
      e.setPrefHeight(100);
      e.setMaxHeight(100);      
      pane.getRowConstraints().add(e);
    }
    
    tooltip.setStyle("-fx-background-color:rgba(255,255,255,0.8);"
      .concat("-fx-border-color: black;")
      .concat("-fx-text-fill:black;"));  
    tooltip.setContentDisplay(ContentDisplay.BOTTOM);
    tooltip.setGraphic(pane);
    tooltip.setText(item.getName());
  }

// Kontextmenü mit den Befehlen, die an der Position x Platz haben

  private void showContextMenu(ContextMenuEvent e) {
    int x = (int)e.getX() - 1;
    x = x / 26;
    
    int[] result = getMaxNumOut(x, null);

    int xMin = result[0];
    int numOuts = result[1];

    ContextMenu contextMenu = new ContextMenu();
    Menu switchesMenu = new Menu(ResourceBundleUtil.getString("SwitchesText"));
    Menu signalsMenu = new Menu(ResourceBundleUtil.getString("SignalsText"));
    Menu lampsMenu = new Menu(ResourceBundleUtil.getString("LampsText"));
    Menu othersMenu = new Menu(ResourceBundleUtil.getString("OthersText"));

    buildMenu(switchesMenu, 0, xMin + device.getFirstOut(), numOuts);
    buildMenu(signalsMenu, 1, xMin + device.getFirstOut(), numOuts);
    buildMenu(lampsMenu, 2, xMin + device.getFirstOut(), numOuts);
    buildMenu(othersMenu, 3, xMin + device.getFirstOut(), numOuts);

    // Empty categories are left out of the menu.
    if(switchesMenu.getItems().size() > 0) {
      contextMenu.getItems().add(switchesMenu);
    }
    if(signalsMenu.getItems().size() > 0) {
      contextMenu.getItems().add(signalsMenu);
    }
    if(lampsMenu.getItems().size() > 0) {
      contextMenu.getItems().add(lampsMenu);
    }  
    
    contextMenu.getItems().add(new SeparatorMenuItem());

    MenuItem removeItem = new MenuItem(ResourceBundleUtil.getString("RemoveAllCommandNodesKey"));
      removeItem.setOnAction(event -> {
        Platform.runLater(() -> {
          device.removeAllNodes();
          event.consume();
        });
      });

    contextMenu.getItems().add(removeItem);

    contextMenu.setAutoHide(true);
    contextMenu.show(nodeparent, e.getScreenX(), e.getScreenY());
    // Pressing on the node area hides the menu; the handler is reassigned each time a menu opens.
    nodeparent.setOnMousePressed(ev -> {
      contextMenu.hide();
    });
    e.consume();
    }

  /**
   * Adds an item for each handler of the category that needs at most numOuts outputs; the item's
   * graphic follows the handler's gfxProperty. Choosing an item creates a node with index -1 at
   * the absolute outPos through updateNode, the same path a copy drop takes.
   */
  private void buildMenu(Menu m, int type, int outPos, int numOuts) {
    for(CommandHandler cmd : device.getDevice().getCommands(type)) {
      if(cmd.getNumOuts() > numOuts) continue;
      MenuItem item = new MenuItem(cmd.getName());
      item.graphicProperty().bind(cmd.gfxProperty);
      item.setOnAction(event -> {
        Platform.runLater(() -> {
          CommandNode node = new CommandNode(cmd, -1, outPos, 0);
          node.updateNode(outPos);
          event.consume();
        });
      });
      m.getItems().add(item);
    }
  }

  /**
   * Scans all nodes around relative slot x and returns {first free slot of the gap containing x,
   * width of that gap}. Example: 8 outputs, a 2-output node at slot 2 and a node at slot 6, x = 4:
   * xMin becomes 4, xMax becomes 6, result {4, 2}. With no nodes the result is {0, getNumOut()}.
   * A node at slot x bounds the gap too, unless it is self.
   */
  int[] getMaxNumOut(int x, CommandNode self) {
    // Both bounds are relative slots: xMax starts at the end of the outputs and only shrinks,
    // while xMin starts at 0 and only grows.
    int xMin = 0;
    int xMax = device.getNumOut();

    for(CommandNode node : nodes) {
      int nodePos = node.getOutPos() - device.getFirstOut();
      if(x < nodePos && xMax > nodePos) xMax = nodePos;
      if((x > nodePos || (x == nodePos && node != self)) 
          && xMin < (nodePos + node.getCmd().getNumOuts())) {
            xMin = nodePos + node.getCmd().getNumOuts();
          }
    }

    // {erste freie Ausgangsposition, maximale Anzahl der freien Ausgänge ab dieser Position}
    return new int[]{xMin, xMax - xMin};
  }

// SCNode Settings Pane ///////////////////////////////////////////////////////////////////

  void selectObject(Node obj, CommandNode node) {
    if(obj == null) return;

    if(selectedObject != null) {
      selectedObject.pseudoClassStateChanged(selClass, false);
    }
    obj.pseudoClassStateChanged(selClass, true);
    selectedObject = obj;
    selectedNode = node;


    // SC Bus Einstellungen wird ange- oder ausgezeigt
    scoperatorsettingspane.setVisible(node == null);
    scnodesettingspane.setVisible(node != null);

    if(node == null) {
      // The title stays bound to the module name and shows the displayed output range; for
      // example, a first output of 17 and 16 outputs show 17 to 32.
      scoperatorsettings.textProperty().bind(Bindings.format(
        ResourceBundleUtil.getString("ModuleInfoText"), device
          .nameProperty(), device.getFirstOutDisplay(),
            device.getFirstOutDisplay() + device.getNumOut() - 1));
      modulnametext.setText(device.getName());
    }
    else {

// Einstellungen der Node //////////////////////////////////////////////////////////////////

      scnodesettings.setText(String.format(
        ResourceBundleUtil.getString("AdrSettingsText"), 
          node.getNodeIdx() + 1));
      
      // The node's own slots do not bound this gap, because it is passed as self, so the
      // handler list below also offers commands as wide as the free space starting at this node.
      int[] result = getMaxNumOut(node.getOutPos() - device.getFirstOut(), node);
      int outNum = result[1];
      nodetype.setConverter(new CommandHandlerConverter());
      // The width limit is fixed when the node is selected; the filtered view does not follow
      // later moves.
      nodetype.setItems(new FilteredList<>(
        device.getDevice().getCommands(), 
        cmd -> (cmd.getNumOuts() <= outNum)
      ));

      nodetype.getSelectionModel().select(
          (CommandHandler) node.getCmd());

      nodename.setText(node.getName());

      // The node's own index is put in front so its current address stays selectable; the spinner
      // steps through a sorted view of this list.
      ObservableList<Integer> freeAddresses = 
        device.getDevice().getFreeAddresses();
      freeAddresses.add(0, node.getNodeIdx());

      SpinnerValueFactory<Integer> valueFactory = 
        new SpinnerValueFactory.ListSpinnerValueFactory<Integer>(freeAddresses.sorted());
      
        // Addresses are shown 1-based: index 4 shows "5", or "5 (own text)" for the selected node.
        // fromString keeps only the leading digits and subtracts 1, so "5 (…)" gives 4; text with
        // no leading digit gives 0.
        valueFactory.setConverter(new StringConverter<Integer>() {
          @Override
          public String toString(Integer value) {
            if (value == null) {
              return "";
            }
            if (value == selectedNode.getNodeIdx()) {
              return String.valueOf(value + 1) + 
                 " ("+ResourceBundleUtil.getString("OwnText")+")";
            }
            return String.valueOf(value + 1);
          }

          @Override
          public Integer fromString(String string) {
            if (string == null) {
              return 0;
            }
            String valuewithoutunits = new String();
            for (int i = 0; i < string.length() && string.charAt(i) >= '0' && string.charAt(i) <= '9'; i++) {
                  valuewithoutunits = valuewithoutunits + string.charAt(i);
             }
            if ( valuewithoutunits.isEmpty()) {
              return 0;
            }
            return Integer.valueOf(valuewithoutunits) - 1;
          }
      });
      // The bidirectional binding below makes committed editor text flow into the spinner value.
      TextFormatter formatter = new TextFormatter(valueFactory.getConverter(), valueFactory.getValue());

      nodeaddress.setValueFactory(valueFactory);
      nodeaddress.setEditable(true);
      nodeaddress.getEditor().setTextFormatter(formatter);
      
      // Reads the leading digits minus 1. With no digits the value stays 0 and the field is first
      // painted red, and then the free-or-own test decides the final style.
      nodeaddress.getEditor().setOnKeyReleased(e -> {
      String valuewithoutunits = new String();
      String string = nodeaddress.getEditor().getText();
      for (int i = 0; i < string.length() && string.charAt(i) >= '0' && string.charAt(i) <= '9'; i++)
                  valuewithoutunits = valuewithoutunits + string.charAt(i);
      int value = 0 ;
              if (! valuewithoutunits.isEmpty()) {
                  value = Integer.parseInt(valuewithoutunits)-1 ;
             }
              else {
                  nodeaddress.getEditor().setStyle("-fx-background-color: red;");
             }
              if ( freeAddresses.contains(value) || value == selectedNode.getNodeIdx()) {
                  nodeaddress.getEditor().setStyle(null);
             }
              else {
                  nodeaddress.getEditor().setStyle("-fx-background-color: red;");
             }
      });
      valueFactory.valueProperty().bindBidirectional(formatter.valueProperty());
      nodeaddress.getValueFactory().setValue(node.getNodeIdx());

      // A delay of 0 means the default; the checkbox reflects this and disables the spinner while
      // checked.
      nodedelayspinner.disableProperty().bind(
        nodeusedefault.selectedProperty()); 
      nodeusedefault.setSelected(node.getDelay() == 0);

      // Steps range from 1 to 255 and are shown as step × 20 ms, so 5 shows "100 ms". fromString
      // divides the leading digits by 20 using integer division: "100 ms" gives 5 and "30" gives
      // 1. Text with no digits gives 1.
      valueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 255);
      valueFactory.setConverter(new StringConverter<Integer>() {
        @Override
        public String toString(Integer value) {
            return String.format("%d ms", value * 20);
        }

        @Override
        public Integer fromString(String string) {

            String valuewithoutunits = new String();
            for (int i = 0; i < string.length() && string.charAt(i) >= '0' && string.charAt(i) <= '9'; i++) {
                  valuewithoutunits = valuewithoutunits + string.charAt(i);
             }
            if ( valuewithoutunits.isEmpty()) {
              return 1;
            }
            return Integer.valueOf(valuewithoutunits) / 20;
        }
      });
      formatter = new TextFormatter(valueFactory.getConverter(), valueFactory.getValue());

      nodedelayspinner.setValueFactory(valueFactory);
      nodedelayspinner.setEditable(true);
      nodedelayspinner.getEditor().setTextFormatter(formatter);
      valueFactory.valueProperty().bindBidirectional(
        formatter.valueProperty());
      // When the node uses the default, the spinner shows the global delay.
      if(node.getDelay() == 0)
        nodedelayspinner.getValueFactory().setValue(
        device.getDevice().getGlobalDelay());
      else
        nodedelayspinner.getValueFactory().setValue(node.getDelay());

   
      // The dimm pane is shown for positions below 100, or for any position when bus 2 config is
      // 1.
      dimmsettings.setVisible( node.getOutPos() < 100 || device.getDevice().getBus2Config() == 1);
      dimmsettings.setText(String.format(
        ResourceBundleUtil.getString("AdrOutputsText"), 
          node.getNodeIdx() + 1));

      // Keeps child 0 from the layout and removes the rows and button left by the previous
      // selection.
      dimmpane.getChildren().remove(1,dimmpane.getChildren().size());
           
      dimmpane.getStylesheets().add(MainWindow.class.getResource("button.css").toExternalForm());

      // One row per output: a label with the displayed position (the second row of a node shown at
      // 17 reads "18:"), a slider from 1 to 64 that snaps to whole numbers, and its value. A
      // stored 0 starts the slider at the global dimm value.
      for(int i = 0; i < node.getCmd().getNumOuts(); i++) {

        int dimmValue = node.getDimmValue(i);
        Label l = new Label(String.valueOf(node.getOutPosDisplay() + i) + ":");
        JFXSlider s = new JFXSlider(1, 64, 
          dimmValue == 0 ? (double)device.getDevice().getGlobalDimmValue() : dimmValue );
        s.setStyle("-jfx-default-thumb: #8f8f8f; -fx-background-color: " + node.getCmd().getColor(i, 0));
        s.setMajorTickUnit(1);
        s.setShowTickMarks(false);
        s.setSnapToTicks(true);
        Label v = new Label();
        v.textProperty().bind(s.valueProperty().asString("%.0f"));
        l.disableProperty().bind(usedefaultdimm.selectedProperty());
        s.disableProperty().bind(usedefaultdimm.selectedProperty());
        v.disableProperty().bind(usedefaultdimm.selectedProperty());

        dimmpane.add(l, 0, i + 1);
        dimmpane.add(s, 1, i + 1);
        dimmpane.add(v, 2, i + 1);
      }

      JFXButton b = new JFXButton(ResourceBundleUtil.getString("ApplyKey"));
      b.setMaxWidth(10000000);
      b.setOnAction(e -> {
        // A 0 entry means the output uses the global dimm value; with the default box checked,
        // every entry is 0.
        int[] dimms = new int[node.getCmd().getNumOuts()];

        if(usedefaultdimm.isSelected()) {
          for(int idx = 0; idx < node.getCmd().getNumOuts(); idx++) {
              dimms[idx] = 0;
          }
        }
        else {
          // je Ausgang drei Kinder (Label, Slider, Wert), der Slider ist das mittlere
          for(int idx = 0; idx < node.getCmd().getNumOuts(); idx++) {
              // For example, output 1's slider is child 2 + 3 = 5.
              dimms[idx] = (int)((Slider)dimmpane.getChildren().
                get(2 + (3 *  idx))).getValue();
          }
        }
        device.getDevice().setDimmValues(node.getOutPos(), node.getCmd().getNumOuts(), dimms);
      });
      dimmpane.add(b, 1, node.getCmd().getNumOuts() + 1);
      GridPane.setMargin(b, new Insets(10,0,0,0));

      // The default box starts checked when the first output's stored dimm value is 0.
      usedefaultdimm.setSelected(node.getDimmValue(0)==0);
   
    }
  }

////////// Button Übernehmen TitlePane Modulname //////////////////////////

  private void scoperatorApplyButtonPressed() {
    Boolean nameTextBoolean = DataValidation.textAlphanumeric(modulnametext, null, ResourceBundleUtil.getString("NameErrorText"), 8);
    if (nameTextBoolean) {
      scoperatorapply.setDisable(true);
      device.setName(modulnametext.getText());
      scoperatorapply.setDisable(false);
    }
 }

////////// Button Übernehmen TitlePane Adressen ///////////////////////////

  private void nodeApplyButtonPressed() {

    Boolean nameBoolean = DataValidation.textAlphanumericWithBlank(nodename, null, ResourceBundleUtil.getString("NameErrorText"), 16, true);
    Integer typedNodeIdx = (Integer)nodeaddress.getValueFactory().getValue();
    boolean addressFree = typedNodeIdx == selectedNode.getNodeIdx()
      || device.getDevice().getFreeAddresses().contains(typedNodeIdx);
    if (nameBoolean && addressFree) {
      nodename.setDisable(true);
      CommandHandler newCmd = (CommandHandler) nodetype.getSelectionModel().getSelectedItem();
      int newOutPos = selectedNode.getOutPos();
      int newNodeIdx = (Integer)nodeaddress.getValueFactory().getValue();
      nodeaddress.getValueFactory().setValue(selectedNode.getNodeIdx());

      boolean needRefresh = false;
    
      // A handler change forces a redraw. A wider handler is shifted left when it would run into
      // the next node or past the last output. Example: firstOut 1, 16 outputs and no later node
      // give maxPos 17, so a node at 15 switching to 4 outputs moves to 13.
      if(newCmd.getHandlerNr() != selectedNode.getCmd().getHandlerNr()) { 
        needRefresh = true;
        if(newCmd.getNumOuts() > selectedNode.getCmd().getNumOuts()) { 
          int maxPos = device.getFirstOut() + device.getNumOut();

          // maxPos becomes the position of a node found after the selected one; when several
          // follow, the nearest one wins.
          for(CommandNode node : nodes) {
            if(node.getOutPos() > selectedNode.getOutPos() && node.getOutPos() < maxPos) {
              maxPos = node.getOutPos();
            } 
          }
          if(selectedNode.getOutPos() + newCmd.getNumOuts() > maxPos) {
            newOutPos = maxPos - newCmd.getNumOuts();
          }
        }
      }
      int newDelay;
      // The default box maps to a delay of 0.
      if(nodeusedefault.selectedProperty().getValue()) {
        newDelay = 0;
      }
      else {
        newDelay = (Integer)nodedelayspinner.getValueFactory().getValue();
      }

      // The title is updated because it shows the 1-based address.
      if(newNodeIdx != selectedNode.getNodeIdx()) { 
        selectedNode.setNodeIdx(newNodeIdx);
        scnodesettings.setText(String.format(
            ResourceBundleUtil.getString("AdrSettingsText"), 
            newNodeIdx + 1));
      }
      selectedNode.setNodeSetting(newCmd, newOutPos, newDelay);
      selectedNode.setNodeName(nodename.getText());
      // Only a handler change triggers a redraw from here.
      if(needRefresh)  updateNodes();

      nodeaddress.getValueFactory().setValue(newNodeIdx);
      nodename.setDisable(false);
    }
    
  }

////////// Converter für CommandHandler //////////////////////////////////////

  class CommandHandlerConverter
                extends StringConverter<CommandHandler> {
    @Override
    public CommandHandler fromString(String string) {
      FilteredList<CommandHandler> matches = 
      (FilteredList<CommandHandler>) nodetype.getItems().filtered(
        cmd -> {
        return cmd.getName().equals(string);
        });

      if(matches.size() > 0) {
        return matches.get(0);
      }
      return null;
    }

    @Override
    public String toString(CommandHandler cmd) {
      if(cmd == null) {
        return null;
      }

      return cmd.getName();
    }
  }

////////// Ribbon-Gruppe erstellen /////////////////////////////////////////////

  private void createRibbonTab () {
      RibbonGroup ribbonGroup = new RibbonGroup();
      ribbonGroup.setTitle(device.getDisplayName());

      // Ribbon SC Bus laden
     Button ribbonGroupOpenButton = new Button();
          ribbonGroupOpenButton.setGraphic(new ImageView(ImageUtils.getImage("icons8_Open_32px_3.png")));
          ribbonGroupOpenButton.setText(ResourceBundleUtil.getString("OpenKey"));
          ribbonGroupOpenButton.setWrapText(true);
          ribbonGroupOpenButton.setContentDisplay(ContentDisplay.TOP);
          ribbonGroupOpenButton.setOnAction(event -> {
            FileChooser fileChooser = new FileChooser();
            FileChooser.ExtensionFilter extFilter =
            new FileChooser.ExtensionFilter(ResourceBundleUtil.getString("FileFilterXML"), "*.xml");
            fileChooser = new FileChooser();
            fileChooser.getExtensionFilters().add(extFilter);
            File file = fileChooser.showOpenDialog(null);
            if (file != null) {
            device.loadConfig(file);
            }
          });
          Tooltip button1Tooltip = new Tooltip(ResourceBundleUtil.getString("LoadConfigTooltip"));
          ribbonGroupOpenButton.setTooltip(button1Tooltip);
          ribbonGroup.getNodes().add(ribbonGroupOpenButton);

    // Ribbon SC Bus speichern
     Button ribbonGroupSaveButton = new Button();
          ribbonGroupSaveButton.setGraphic(new ImageView(ImageUtils.getImage("icons8-speichern-32px.png")));
          ribbonGroupSaveButton.setText(ResourceBundleUtil.getString("SaveKey"));
          ribbonGroupSaveButton.setWrapText(true);
          ribbonGroupSaveButton.setContentDisplay(ContentDisplay.TOP);
          ribbonGroupSaveButton.setOnAction(event -> {
            FileChooser fileChooser = new FileChooser();
            FileChooser.ExtensionFilter extFilter =
            new FileChooser.ExtensionFilter(ResourceBundleUtil.getString("FileFilterXML"), "*.xml");
            fileChooser.getExtensionFilters().add(extFilter);
            File file = fileChooser.showSaveDialog(null);
            if (file != null) {
              // A path without a ".xml" ending gets one, so "layout" becomes "layout.xml". The
              // test is case-sensitive, so "A.XML" becomes "A.XML.xml".
              if( !file.getPath().endsWith(".xml") ) {
              file = new File(file.getPath() + ".xml"); // Dateiendung .xml anhängen
              }
              device.saveConfig(file);
            }
          } );
          Tooltip button2Tooltip = new Tooltip(ResourceBundleUtil.getString("SaveConfigTooltip"));
          ribbonGroupSaveButton.setTooltip(button2Tooltip);
          ribbonGroup.getNodes().add(ribbonGroupSaveButton);

    // Knopf um alle Befehle zu entfernen
    Button ribbonGroupCleanButton = new Button();
          ribbonGroupCleanButton.setGraphic(new ImageView(ImageUtils.getImage("icon_Clean.png")));
          ribbonGroupCleanButton.setText(ResourceBundleUtil.getString("CleanKey"));
          ribbonGroupCleanButton.setWrapText(true);
          ribbonGroupCleanButton.setContentDisplay(ContentDisplay.TOP);
          ribbonGroupCleanButton.setOnAction(event -> {
            device.removeAllNodes();
          });

          Tooltip button3Tooltip = new Tooltip(ResourceBundleUtil.getString("CleanTooltip"));
          ribbonGroupCleanButton.setTooltip(button3Tooltip);
          ribbonGroup.getNodes().add(ribbonGroupCleanButton);

          device.setRibbonGroup(ribbonGroup);
 }

}
