/*
 * JavaFX controller for an S88 bus view that lists modules in a table with a live status grid per
 * channel. It lets the user give modules in programming mode a new address and name, and adds a
 * ribbon filter by bus number. initialize runs first and wires the controls. setObject must follow
 * it, because the table filter, the ribbon and the apply task all read the stored device and
 * commander. Table contents are only rebuilt through filterList, which runs whenever the
 * commander's filter-update flag turns true, or the ribbon filter changes. The preference key
 * "s88bustable" holds the chosen filter between runs.
 */
package org.openjfx.programmerfx.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.pixelduke.control.ribbon.Column;
import com.pixelduke.control.ribbon.RibbonGroup;
import com.pixelduke.control.ribbon.RibbonItem;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.Task;
import javafx.css.PseudoClass;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.util.Duration;
import javafx.util.StringConverter;

import org.openjfx.devices.S88.S88BusObject;
import org.openjfx.devices.S88.S88Commander;
import org.openjfx.devices.S88.S88ModulObject;
import org.openjfx.devices.S88.S88RailComInputChannel;
import org.openjfx.devices.TreeObject;
import org.openjfx.programmerfx.util.ImageUtils;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.openjfx.programmerfx.validation.DataValidation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S88BusController implements Initializable {

  private static final Logger log = LoggerFactory.getLogger(S88BusController.class);
    /*
    Pseudoclass mapping
     */
  PseudoClass oc;
  PseudoClass sc;

  @FXML private TextField modulename;
  @FXML private JFXComboBox addrcombo;
  @FXML private JFXButton applybutton;


  @FXML private TableView s88bustable;
  @FXML private TableColumn iconcolumn;
  @FXML private TableColumn namecolumn;
  @FXML private TableColumn addrcolumn;
  @FXML private TableColumn buscolumn;
  @FXML private TableColumn statuscolumn;

  private S88BusObject device;
  private S88Commander dev;
  /**
   * User preference node; the bus filter choice is stored in it as a string ("0", "1" or "2").
   */
  private Preferences preferences = Preferences.userRoot().node("LoDi_Programmer");

  public S88BusController() {
    oc = PseudoClass.getPseudoClass("OCCUPIED");
    sc = PseudoClass.getPseudoClass("SHORTCUT");
  }

  @Override
  public void initialize(URL url, ResourceBundle rb) {

    /* Listener text fields */
    modulename.setOnKeyReleased(event -> DataValidation.textAlphanumericWithBlank(modulename, null,
            ResourceBundleUtil.getString("NameErrorText"), 16));

    /* Action on buttons */
    applybutton.setOnAction(event -> applyButtonPressed());

    /*
    * table
    * */
    s88bustable.setEditable(true);
    // name
    namecolumn.setCellFactory(TextFieldTableCell.forTableColumn());
    // Writes the edited name straight into the model object; the row index refers to the table's
    // current, possibly filtered, item list.
    namecolumn.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<S88ModulObject, String>>() {
              @Override
              public void handle(TableColumn.CellEditEvent<S88ModulObject, String> t) {
                ((S88ModulObject) t.getTableView().getItems().get(t.getTablePosition().getRow()))
                        .setName(t.getNewValue());
              }
            });

    // channelstate
      statuscolumn.setCellFactory(tc -> new TableCell<S88ModulObject, String>() {
      // One grid of 16 labels is built per cell and reused for every row the cell shows.
      private final GridPane grid ;
      // Parallel to the grid children: entry i drives the pseudo class of the label in column i.
      private final BooleanProperty[] occupied = new SimpleBooleanProperty[16];
          private final BooleanProperty[] shortcut = new SimpleBooleanProperty[16];

      // Created lazily on the first non-empty update and kept for the cell's lifetime.
      private Timeline animation = null;

          {
            grid = new GridPane();
            grid.setHgap(4.0);
            for (int i = 0 ; i < 16 ; i++) {
              Label inputName = new Label();
              inputName.getStyleClass().clear();
              inputName.getStyleClass().add("occupieditem");
              inputName.setPrefWidth(45.0);
              inputName.setAlignment(Pos.CENTER);

              occupied[i] = new SimpleBooleanProperty();
              shortcut[i] = new SimpleBooleanProperty();
              // The listeners push each property change into the label's pseudo class, so bound
              // model changes restyle the label without a table refresh.
              occupied[i].addListener( (d, o, n) -> inputName.pseudoClassStateChanged(oc, n));
              shortcut[i].addListener( (d, o, n) -> inputName.pseudoClassStateChanged(sc, n));

              grid.add(inputName,i,0);
            }
          }

      @Override
      protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        // The module comes from the row, not from the cell's string item; the item only decides
        // whether the cell counts as empty.
        TableRow<S88ModulObject> currentRow = getTableRow();
        if (! empty && item != null) {
          S88ModulObject s88Module = currentRow.getItem();
            if(s88Module == null) {
              log.debug("S88Module is null");
              return;
            }
          log.debug(String.format("Test: s88Module.getAddr (%s), item (%s)", s88Module.getAddr(), item));
          // Addresses of 100 or more get no channel grid; the highlight logic below still runs for
          // them.
          if(s88Module.getAddr() < 100) {
            int i = 0;
            for(Node l : grid.getChildren()) {
              l.setVisible(true);
              l.getStyleClass().clear();
              // A bound property cannot be set, so each label is unbound before being reset to
              // false for the new module.
              occupied[i].unbind();
              shortcut[i].unbind();
              occupied[i].set(false);
              shortcut[i].set(false);
              ((Label) l).setText(String.format("%d.%d", s88Module.getAddr(), i + 1));
              // With a channel count of 8, labels 0 to 7 bind occupancy of channels 0 to 7, and
              // labels 8 to 15 look at channel i minus 8. Label 10 binds the shortcut state of
              // channel 2 when that channel is a RailCom input. Label text is address.position, so
              // address 5, label 2 reads "5.3".
              if(i < s88Module.getChannelCnt()) {
                l.getStyleClass().add("occupieditem");
                occupied[i].bind(s88Module.getChannel(i).occupiedProperty());
              }
              else if (s88Module.getChannel(i - 8).getClass() == S88RailComInputChannel.class) {
                l.getStyleClass().add("shortcutitem");
                shortcut[i].bind(((S88RailComInputChannel) s88Module.getChannel(i - 8)).shortcutProperty());
              }
              // Applies the current values at once, since the listeners react only to later
              // changes.
              l.pseudoClassStateChanged(oc, occupied[i].get());
              l.pseudoClassStateChanged(sc, shortcut[i].get());
              i++;
            }
            // Clearing the text leaves only the grid visible.
            setText(null);
            setGraphic(grid);
          }

          // Keyframes run by time, not by list order, so each 0.8 s cycle shows the row at 0.3 s
          // and hides it at 0.8 s, hidden about 0.3 s and shown about 0.5 s.
          if (animation == null) {
            animation = new Timeline(
                    new KeyFrame(Duration.seconds(0.8), evt -> currentRow.setVisible(false)),
                    new KeyFrame(Duration.seconds(0.3), evt -> currentRow.setVisible(true)));
            animation.setCycleCount(Timeline.INDEFINITE);
          }
          // Modules in programming mode blink and get the highlight class; address 255 gets the
          // highlight without blinking.
          if(s88Module.getProgMode()) {
            animation.play();
            if (!currentRow.getStyleClass().contains("flash-highlight")) {
              currentRow.getStyleClass().add("flash-highlight");
            }
          }
          else {
            animation.stop();
            if (s88Module.getAddr() == 255) {
              if (!currentRow.getStyleClass().contains("flash-highlight")) {
                currentRow.getStyleClass().add("flash-highlight");
              }
            } else {
              currentRow.getStyleClass().remove("flash-highlight");
            }
          }
        }
        else {
          // Empty cells drop highlight, blinking and bindings so a reused cell stops tracking its
          // previous module.
          currentRow.getStyleClass().remove("flash-highlight");
            if (animation != null) {
                animation.stop();
            }
            setText(null);
          setGraphic(null);
          for (int i = 0; i < 16; i++) {
            occupied[i].unbind();
            shortcut[i].unbind();
          }
        }
      }
    });

      // BusNum
      buscolumn.setSortable(true);
      addrcolumn.setSortable(true);
      // Rows sort by bus number first, then by address; filterList re-applies this after refilling
      // the items.
      s88bustable.getSortOrder().addAll(buscolumn, addrcolumn);
      buscolumn.setSortType(TableColumn.SortType.ASCENDING);
      addrcolumn.setSortType(TableColumn.SortType.ASCENDING);

  }

  /**
   *
   * @param device model
   * @param dev commander
   */
  public void setObject(S88BusObject device, S88Commander dev) {
    // Both references must be set before createRibbonTab and filterList run, since both
    // dereference them.
    this.device = device;
    this.dev = dev;

    // The old list is dropped before the device's current free addresses are installed, and the
    // first entry is preselected.
    addrcombo.setItems(null);
    addrcombo.setItems(device.getFreeAddresses());
    addrcombo.getSelectionModel().select(0);
    modulename.setText(ResourceBundleUtil.getString("ModuleText"));

    dev.getFilterlistupdate().addListener(
            (observable, oldvalue, newvalue) -> {
              // The listener resets the flag to false, so the next call that sets it to true fires
              // again and refilters.
              if(newvalue) {
                filterList(preferences.get("s88bustable", "0"));
                dev.setFilterlistupdate(false);
              }
            });
    // Triggers the first fill of the table with the stored filter.
    dev.setFilterlistupdate(true);
    // Must come before the root controller call, which reads the ribbon group this method stores
    // on the device.
    createRibbonTab();

    // send data to RootController to create rest of RibbonTabs
    dev.getRootController().createMainRibbonTabs(device.getRibbonGroup());
  }

  /*
  * If all data are valid, send data to set new address
   */
  private void applyButtonPressed() {
      // Same check as the key listener on the name field; nothing is sent when it fails.
      boolean nameBoolean;
      nameBoolean =
              DataValidation.textAlphanumericWithBlank(
                      modulename, null, ResourceBundleUtil.getString("NameErrorText"), 16);

      if (nameBoolean) {
        // Disabled so the apply cannot start twice while the background task runs.
        applybutton.setDisable(true);
        device.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADING);
        // clear the names of modules in prog mode
        for(S88ModulObject m : device.getItems()) {
          if(m.getProgMode()) {
            m.setName("");
          }
        }
        // Values are read on the FX thread before the task starts, because the task must not touch
        // controls.
        final Integer addr = (Integer) addrcombo.getValue();
        final String name = modulename.getText();
        // Runs off the FX thread because it sleeps and reloads the bus; the button stays disabled
        // until it finishes.
        Task<Integer> task =
                new Task<Integer>() {
                  @Override
                  protected Integer call() throws Exception {
                    // Sends the address and name, waits a second for the command, then reloads the
                    // whole bus from the device.
                    device.setAddrAndName(addr, name);
                    // wait for the command to finish
                    Thread.sleep(1000);
                    // reload all s88modules
                    device.recvS88Bus();
                    return 0;
                  }

                  // succeeded and failed both run on the FX thread, re-enable the button and raise
                  // the filter flag so the table is rebuilt from the reloaded modules.
                  @Override
                  protected void succeeded() {
                    super.succeeded();
                    addrcombo.setItems(device.getFreeAddresses());
                    addrcombo.getSelectionModel().select(0);
                    device.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADED);
                    applybutton.setDisable(false);
                    dev.setFilterlistupdate(true);
                  }

                  @Override
                  protected void failed() {
                    super.failed();
                    log.error("Setting the s88 module address failed", getException());
                    device.setChildrenLoadedStatus(TreeObject.ChildrenLoadedStatus.LOADED);
                    applybutton.setDisable(false);
                    dev.setFilterlistupdate(true);
                  }
                };
        // Started on a plain new thread, so the wait and the reload keep the UI responsive.
        new Thread(task).start();
      }
    }

  private void createRibbonTab() {
    // Name
    RibbonGroup ribbonGroup = new RibbonGroup();
    ribbonGroup.setTitle(device.getDisplayName());

    // Filter
    Column filterColumn = new Column();
    RibbonItem filterRibbonItem = new RibbonItem();
    filterRibbonItem.setLabel(ResourceBundleUtil.getString("FilterByText"));
    filterRibbonItem.setGraphic(new ImageView(ImageUtils.getImage("icons8-filter-16px.png", true)));
    JFXComboBox filterComboBox = new JFXComboBox();
    // Entry 0 (all buses) is always present; 1 and 2 appear only if the commander reports modules
    // on that bus.
    filterComboBox.getItems().add(0);
    if(dev.getBus1Cnt() > 0) {
      filterComboBox.getItems().add(1);
    }
    if(dev.getBus2Cnt() > 0) {
      filterComboBox.getItems().add(2);
    }
    // The saved preference, parsed as an Integer, picks the initial filter entry.
    filterComboBox.getSelectionModel().select(Integer.valueOf(preferences.get("s88bustable", "0")));
    dev.setFilterlistupdate(true);
    // Maps 0, 1 and 2 to localized labels and any other value to its number; fromString always
    // yields 0.
    filterComboBox.setConverter(new StringConverter<Integer>() {
      @Override
      public String toString(Integer v) {
        if (v != null) {
          switch (v) {
            case 0:
              return ResourceBundleUtil.getString("s88AllText");
            case 1:
              return ResourceBundleUtil.getString("Bus1SettingsText");
            case 2:
              return  ResourceBundleUtil.getString("Bus2SettingsText");
            default:
              return v.toString();
          }
        }
        return "";
      }

      @Override
      public Integer fromString(String name) {return 0;}
    });
    // Each change is saved to preferences and applied to the table at once.
    filterComboBox.valueProperty().addListener((obs, oldVal, newVal) -> {
      preferences.put("s88bustable", newVal.toString());
      filterList(newVal.toString());
    }
    );
    dev.setFilterlistupdate(true);
    filterRibbonItem.setItem(filterComboBox);
    filterColumn.getChildren().add(filterRibbonItem);
    ribbonGroup.getNodes().add(filterColumn);

    // Save
    device.setRibbonGroup(ribbonGroup);
  }

  /*
  * filter on bus num
   */
  public void filterList(String newVal) {
    // Rebuilds the table from all device modules each time. "1" and "2" keep only modules on that
    // bus; any other value, including "0", keeps every module.
    s88bustable.getItems().clear();
    for(S88ModulObject m : device.getItems()) {
      switch(newVal) {
        case "1":
          if(m.getBusnum() == 1) {
            s88bustable.getItems().add(m);
          }
          break;
        case "2":
          if(m.getBusnum() == 2) {
            s88bustable.getItems().add(m);
          }
          break;
        default:
          s88bustable.getItems().add(m);
          break;
      }
    }
    // Sorting re-applies the bus and address order to the new list, and refresh makes every cell
    // rerun updateItem so bindings follow the new rows.
    s88bustable.sort();
    s88bustable.refresh();
  }
}
