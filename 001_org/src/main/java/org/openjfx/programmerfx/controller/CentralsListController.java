/*
 * Shows a device's centrals in a table and keeps the device's navigation tree, settings pane and
 * ribbon in step with what the user picks. Selecting a row makes sure a settings node named "Name
 * (SSID)" exists under the device. A single click opens the settings editor below the table and
 * installs the delete menu and ribbon button. A double click opens the loks tab under that
 * central's node, creating the loks node first if needed. setObject must run before any selection
 * or click, because every handler reads device and dev.
 */
package org.openjfx.programmerfx.controller;

import com.pixelduke.control.ribbon.RibbonGroup;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.util.StringConverter;

import org.openjfx.devices.database.CentralSettingsObject;
import org.openjfx.devices.database.CentralsListObject;
import org.openjfx.devices.database.LoksListObject;
import org.openjfx.devices.director.LoDiCon;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.enums.CentralType;
import org.openjfx.programmerfx.models.CentralsModel;
import org.openjfx.programmerfx.models.LoksModel;
import org.openjfx.programmerfx.models.SwitchesModel;
import org.openjfx.programmerfx.util.DatabaseLogFileUtil;
import org.openjfx.programmerfx.util.ImageUtils;
import org.openjfx.programmerfx.util.MessageWindow;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CentralsListController implements Initializable {

	// initialize logger
	private static final Logger log =  LoggerFactory.getLogger(CentralsListController.class);

    @FXML
    private BorderPane borderpane;	
	@FXML
	private TableView<CentralsModel> centralstable;	
    @FXML
    private TableColumn iconcolumn; 
	@FXML
	private TableColumn<CentralsModel, String> namecolumn;
	@FXML
	private TableColumn<CentralsModel, String> ssidcolumn;
	@FXML
	private TableColumn<CentralsModel, String> ipcolumn;
	@FXML
	private TableColumn<CentralsModel, Integer> portcolumn;
	@FXML
	private TableColumn<CentralsModel, Integer> protocolcolumn;
	@FXML
	private TableColumn<CentralsModel, Integer> tachometercolumn;
	@FXML
	private TableColumn<CentralsModel, Integer> lokscolumn;
	@FXML
	private TableColumn<CentralsModel, Boolean> activecolumn;
	@FXML
	private TableColumn actioncolumn;
	// Device
	private CentralsListObject device;
	/**
	 * Owning device connection, used for the MAC-based log file name, the root controller (ribbon,
	 * tab folder) and the database-details refresh.
	 */
	private LoDiCon dev;
	/**
	 * Shared flag that the lambdas below set, since a lambda cannot assign a local; each use
	 * resets it to true before searching.
	 */
	private boolean newItem = false;
	/**
	 * Created in setObject; deletion writes "1" to it to record a database change.
	 */
	private DatabaseLogFileUtil dblog = null;
	private Button deleteButton;

	/**
	 * Initializes the controller class.
	 * 
	 */
	@Override
    public void initialize(URL url, ResourceBundle rb) {
		// Listens to selection changes rather than clicks, so keyboard selection also creates the
		// tree node; the node name for name "Main" and SSID "Net1" is "Main (Net1)".
		ObservableList<CentralsModel> selectedCells = this.centralstable.getSelectionModel().getSelectedItems();
        selectedCells.addListener(new ListChangeListener() {
            @Override
            public void onChanged(ListChangeListener.Change c) {
            	CentralsModel item = (CentralsModel)centralstable.getSelectionModel().getSelectedItem();
            	if (item != null) {
            		String itemName = String.format("%s (%s)", item.getName(), item.getSSID());
            		// Assume missing, then clear the flag if any existing child already has this
            		// name, so repeated selections add no duplicates.
            		newItem = true;
 
            		if (device.getItems().size() > 0) {
						device.getItems().forEach(d -> {
    		       			if (d.getName().equals(itemName)) {
    		       				newItem = false;
    		       			}
						});
            		}
            		if (newItem) {
            			device.getItems().add(new CentralSettingsObject(itemName, dev, item));
            		}

            		if (device.getItems().size() > 0) {
                		device.getItems().forEach(d -> {
				     			if (d.getName().equals(itemName)) {
				     			}
                		});
            		}
            	}
            }
        });		        
		
		// Per-row mouse handling; only primary-button clicks with a count of 1 or 2 on non-empty
		// rows are acted on.
		this.centralstable.setRowFactory( tv -> {
		    TableRow<CentralsModel> row = new TableRow<>();
		    row.setOnMouseClicked(event -> {
		    	if (
		    			(event.getClickCount() == 1 || event.getClickCount() == 2) 
		    			&& (!row.isEmpty() ) 
		    			&& (event.getButton() == MouseButton.PRIMARY)
		    	) {
		    		CentralsModel rowData = row.getItem();
		    		// A double click first delivers a click-count-1 event, so the settings pane
		    		// and delete menu are already set up when the count-2 event opens the tab.
		    		if (event.getClickCount() == 1) {
		    			setContextMenu();
		    			this.onCreateUpdateRecord(rowData);
		    		}
		    		// Searches the central's node by its "Name (SSID)" label; centrals whose
		    		// protocol is S88 commander or shift commander get no loks node or tab.
		    		if (this.device.getItems().size() > 0) {
		    			this.device.getItems().forEach(d -> {
		    					if (d.getName().equals(String.format("%s (%s)", rowData.getName(), rowData.getSSID()))
		    							&& rowData.getProtocol() != CentralType.S88_COMMANDER.getId()
		    							&& rowData.getProtocol() != CentralType.SHIFT_COMMANDER.getId()) {
		    						// Reused here to mean "the loks child is missing"; it stays
		    						// true unless a child matches the formatted TreeViewLoksText
		    						// label.
		    						newItem = true;
		    						if (d.getItems().size() > 0) {
		    							d.getItems().forEach(dc -> {
		    								d.getItems().forEach(dl -> {
		    									if (dl.getName().equals(String.format(ResourceBundleUtil.getString("TreeViewLoksText"), rowData.getLoks()))) {
		    										newItem = false;
			    		    					 	if (event.getClickCount() == 2) {
			    					    			     dl.showTab(dev.getRootController().getFolder());
			    						    		}
		    									}
		    								});
		    							});
		    						}
		    						// The new child cannot be shown by the earlier loop, so after
		    						// adding it the tree is searched again and the tab opens only
		    						// on a double click.
		    						if (newItem){
		    							d.createAndAddChild(new LoksListObject(String.format(ResourceBundleUtil.getString("TreeViewLoksText"), rowData.getLoks()), rowData, device));
		    							this.device.getItems().forEach(dc -> {
									     			if (dc.getName().equals(String.format("%s (%s)", rowData.getName(), rowData.getSSID()))) {
									     				dc.getItems().forEach(dl -> {
									     					if (dl.getName().equals(String.format(ResourceBundleUtil.getString("TreeViewLoksText"), rowData.getLoks()))
			    					    			     			&& event.getClickCount() == 2) {
			    					    			     dl.showTab(dev.getRootController().getFolder());
			    						    		}
									     				});
									     			}		    							
		    							});
		    						}
		    					}
		       				
		       			});
		    		}
		    	}
		    });
		    return row ;
		});		
		
		// Read-only display converter from protocol id to a localized name; a null cell value
		// shows as empty text, and any id outside 1..12 shows the unknown text.
		StringConverter<Integer> protocolConverter = new StringConverter<Integer>() {
		    @Override public String toString(Integer v) {
		        if (v != null) {
		        	switch (v) {
		        		case 1:
		        			return ResourceBundleUtil.getString("CentralTypeLoDiRektorText");
		        		case 2:
		        			return ResourceBundleUtil.getString("CentralTypeZ21Text");
		        		case 3:
		        			return ResourceBundleUtil.getString("CentralTypeLOCONETText");
		        		case 4:
		        			return ResourceBundleUtil.getString("CentralTypeZ21Text");
		        		case 5:
		        			return ResourceBundleUtil.getString("CentralTypeLoDiS88CommanderText");
		        		case 6:
		        			return ResourceBundleUtil.getString("CentralTypeLoDiShiftCommanderText");
		        		case 7:
		        			return ResourceBundleUtil.getString("CentralTypeCS2Text");
		        		case 8:
		        			return ResourceBundleUtil.getString("CentralTypeCS3Text");
		        		case 9:
		        			return ResourceBundleUtil.getString("CentralTypeXPressNetText");
		        		case 10:
		        			return ResourceBundleUtil.getString("CentralTypeGBOXText");
		        		case 11:
		        			return ResourceBundleUtil.getString("CentralTypeECOSText");
		        		case 12:
		        			return ResourceBundleUtil.getString("CentralTypeWITHROTTLEText");
		        		default:
		        			return ResourceBundleUtil.getString("CentralTypeUnknownText");
		        	}
		        } else {
		            return "";
		        }
		    }
		    @Override public Integer fromString(String name) {
		    	return 0;
		    }
		};
		// Cells render through the converter.
		protocolcolumn.setCellFactory( TextFieldTableCell.<CentralsModel, Integer>forTableColumn(protocolConverter));
		 
		// Same pattern for the tachometer unit: 0 is the default, 1 to 3 are speed steps, km/h and
		// mph, and anything else is unknown.
		StringConverter<Integer> tachometerConverter = new StringConverter<Integer>() {
		    @Override public String toString(Integer v) {
		        if (v != null) {
		        	switch (v) {
		        		case 0:
		        			return ResourceBundleUtil.getString("DefaultText");
		        		case 1:
		        			return ResourceBundleUtil.getString("TachometerSpeedStepsText");
		        		case 2:
		        			return ResourceBundleUtil.getString("TachometerKmhText");
		        		case 3:
		        			return ResourceBundleUtil.getString("TachometerMPHText");
		        		default:
		        			return ResourceBundleUtil.getString("TachometerUnknownText");
		        	}
		        } else {
		            return "";
		        }
		    }
		    @Override public Integer fromString(String name) {
		    	return 0;
		    }
		};
		tachometercolumn.setCellFactory( TextFieldTableCell.<CentralsModel, Integer>forTableColumn(tachometerConverter));		
		
		activecolumn.setCellFactory(CheckBoxTableCell.forTableColumn(activecolumn));
		// PropertyValueFactory finds the "bool" value by reflection on CentralsModel, looking for
		// boolProperty() first and then a getter.
		activecolumn.setCellValueFactory(new PropertyValueFactory<>("bool"));
  	
	}	
 
	/**
	 * Must be called once after loading. The table shares the device's central list, so removing
	 * from that list also removes the table row. The tab text is bound so later updateTabName
	 * calls show up; the log file path is relative to the working directory.
	 */
	public void setObject(CentralsListObject device, LoDiCon dev) {
		this.device = device;
		this.dev = dev;
	    this.dblog = new DatabaseLogFileUtil(String.format("./lok_%s.json", dev.getMacAddress()));	
    	centralstable.setItems(this.device.getCentralItems());
		this.device.updateTabName(String.format(ResourceBundleUtil.getString("CentralsTabText"), this.device.getLoDiCon().getName()));
		this.device.getView().textProperty().bind(this.device.tabNameProperty());
	}
   
	public TableView<CentralsModel> getCentralsTable() {
		return this.centralstable;
	}
	
    /**
     * create or update a central item
     * @param centralsModel the centralsModel object
     */
	private void onCreateUpdateRecord(CentralsModel centralsModel) {
		// Each call loads a fresh settings pane with the default-locale bundle and replaces the
		// border pane's bottom; the settings controller receives this controller so it can call
		// back. Load failures are shown in an exception dialog.
		try {
			FXMLLoader loader = new FXMLLoader();
			Locale locale = Locale.getDefault();
	    	loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));			
			loader.setLocation(MainWindow.class.getResource("CentralSettings.fxml"));
			AnchorPane root = (AnchorPane) loader.load();

			CentralSettingsController controller = (CentralSettingsController) loader.getController();
			controller.setObject(centralsModel, null, null, dev, this);
			borderpane.setBottom(root);
		} catch (IOException ex) {
			new MessageWindow().showException(ResourceBundleUtil.getString("ErrorText"), ResourceBundleUtil.getString("ExceptionText"), ResourceBundleUtil.getString("ExceptionInfoText"), ex);
		}
	}

	/**
	 * Method delete the centrals selected in the table view
	 * 
	 * @param event the action event
	 */
	private void onDeleteCentralMenuItemClick(ActionEvent event) {
	    try {
	    	// Iterates a copy, because removing a central from the table's list changes the live
	    	// selection list during the loop.
	    	for (CentralsModel centralsModel : new ArrayList<>(this.centralstable.getSelectionModel().getSelectedItems())) {
				LoksModel loksModel = new LoksModel();
				// The lok and switch counts only feed the confirmation text and the log line.
				int numLoks = loksModel.countLoksByCentral(Integer.valueOf(centralsModel.getId()).toString());
				SwitchesModel switchesModel = new SwitchesModel();
				int numSw = switchesModel.countSwitchesByCentral(Integer.valueOf(centralsModel.getId()).toString());
				Optional<ButtonType> option = new MessageWindow().showConfirm(ResourceBundleUtil.getString("ConfirmText"), ResourceBundleUtil.getString("DeleteText"), String.format(ResourceBundleUtil.getString("DeleteCentralConfirmText"), centralsModel.getName(), centralsModel.getSSID(), numLoks, numSw));
				// Only OK deletes. If the dialog closes without a button, the Optional is empty,
				// get() throws NoSuchElementException and the catch ends the loop, skipping any
				// remaining selected centrals.
				if (option.get() == ButtonType.OK) {
					// Removes the central's loks and switches before its own record, then clears
					// the ribbon group that held the delete button.
					new LoksModel().deleteLoksByCentralId(Integer.valueOf(centralsModel.getId()).toString());
					new SwitchesModel().deleteSwitchesByCentralId(Integer.valueOf(centralsModel.getId()).toString());
					CentralsModel.deleteCentralWithId(Integer.valueOf(centralsModel.getId()).toString());
			  		this.dev.getRootController().createMainRibbonTabs(null);
					String itemName = String.format("%s (%s)", centralsModel.getName(), centralsModel.getSSID());
					// Drops the matching "Name (SSID)" tree node and then the table row, so the
					// tree and the table stay consistent with the database.
					if (this.device.getItems().size() > 0) {
						this.device.getItems().removeIf(d -> d.getName().equals(itemName));
					}
					this.device.getCentralItems().remove(centralsModel);
					this.dblog.writeDatabaseUpdateStatus("1");
					if (dev.getController() != null) {
						dev.getController().updateDatabaseDetails(true, false);
					}
				    log.info(String.format("Central (%s-%s) with (%d) loks and (%d) accessories have been successfully deleted", centralsModel.getName(), centralsModel.getSSID(), numLoks, numSw));
				}
			}
		} catch (NoSuchElementException e) {

	    }
	}

	/**
	 * Rebuilt on every single click. The context menu item and the ribbon button both call the
	 * same delete handler, which acts on whatever is selected when it runs.
	 */
	private void setContextMenu() {
		RibbonGroup ribbonGroup = new RibbonGroup();
		ribbonGroup.setTitle(device.getDisplayName());
		ContextMenu cellMenu = new ContextMenu();
		MenuItem menuRemoveItem = new MenuItem();
		menuRemoveItem.setText(ResourceBundleUtil.getString("ContextMenuDeleteCentralText"));
		// for removing centrals
		menuRemoveItem.setGraphic(new ImageView(ImageUtils.getImage("trash.png", true)));
		menuRemoveItem.setOnAction(e -> onDeleteCentralMenuItemClick(e));

		cellMenu.getItems().addAll(menuRemoveItem);
		centralstable.setContextMenu(cellMenu);		
		deleteButton = new Button(null, new ImageView(ImageUtils.getImage("icons8-trash-32px.png")));
		deleteButton.setTooltip(new Tooltip(ResourceBundleUtil.getString("ContextMenuDeleteCentralText")));
		deleteButton.setText(ResourceBundleUtil.getString("DeleteText"));	
		deleteButton.setDisable(false);
		deleteButton.setOnAction(e -> onDeleteCentralMenuItemClick(e));
		deleteButton.setWrapText(true);
		deleteButton.setContentDisplay(ContentDisplay.TOP);
		ribbonGroup.getNodes().add(deleteButton);
       	device.setRibbonGroup(ribbonGroup);
		// Rebuilds the main ribbon with this group attached to the device.
		this.dev.getRootController().createMainRibbonTabs(device.getRibbonGroup());
	}
	
	public void close(){
		
	}
}
