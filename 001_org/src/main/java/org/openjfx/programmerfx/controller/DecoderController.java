/*
 * Shows and edits the configuration variables (CVs) of one DCC decoder in a table, and reads or
 * writes them through the device's CV programming instance. setObject must be called first. It
 * loads a template of CV rows for the item's address, fills current and new values from the values
 * stored in the item, builds the columns, and wires the channel status listeners and the ribbon
 * bar. Clicks on rows rebuild the ribbon group through createRibbonTab, whose read, send and save
 * buttons start onActionRead, onActionSend and onActionSave. Read and send run on a background
 * thread and go row by row through startRow, while isRunningProperty keeps a second run from
 * starting.
 */
package org.openjfx.programmerfx.controller;

import com.jfoenix.controls.JFXButton;
import com.pixelduke.control.ribbon.RibbonGroup;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Control;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.util.Callback;

import org.openjfx.devices.UCon.DCC;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.models.CvItem;
import org.openjfx.programmerfx.models.DccItem;
import org.openjfx.programmerfx.models.DecoderModel;
import org.openjfx.programmerfx.models.DecoderRecord;
import org.openjfx.programmerfx.models.NmraRecords;
import org.openjfx.programmerfx.models.SidebarModel;
import org.openjfx.programmerfx.spinner.NumberSpinner;
import org.openjfx.programmerfx.util.ImageUtils;
import org.openjfx.programmerfx.util.MessageWindow;
import org.openjfx.programmerfx.util.Reference;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.openjfx.programmerfx.util.Utils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the CV table for one stored item. All state below is set up by setObject and then shared
 * by the table cells, the ribbon buttons and the background read and write tasks.
 */
public class DecoderController implements Initializable {

	private static final Logger log = LoggerFactory.getLogger(DecoderController.class);

	// Properties
	private final BooleanProperty isRunningProperty = new SimpleBooleanProperty(false);
    
    /**
     * Scratch list of description keys shared by both bit dialogs. It is cleared and refilled each
     * time a dialog opens, so it only ever holds the labels of the dialog being shown.
     */
    private final ObservableList<String> desc = FXCollections.observableArrayList();
    
	/**
	 * Supplies the CV programming instance, the ribbon host and the loco table that onActionSave
	 * writes out. It is set in setObject.
	 */
	private DCC device;
	/**
	 * The stored item being edited. Its address picks the template file and the POM target, and
	 * onActionSave replaces its CV list.
	 */
	private DccItem dccItem;
	/**
	 * Template read in setObject. Its DecoderModel objects are added to the table as the rows
	 * themselves, so getLongAddr on its CV list sees the values a read has just put into the rows.
	 */
	private DecoderRecord decoderRecord;
	/**
	 * Stays null until setObject builds it. If the template cannot be read, setObject returns
	 * first and it stays null.
	 */
	private TableView<DecoderModel> cvtable;
	
    /**
     * This button and the four below are replaced on every createRibbonTab call. Read, send and
     * apply are only created when a row is selected, so they can be null or belong to an earlier
     * group.
     */
    private JFXButton readbutton;
    private JFXButton sendbutton;
    private JFXButton applybutton;
    private JFXButton boosterbutton;
    private JFXButton progbutton;
    
    /**
     * Last group handed to the device. createRibbonTab compares each new group against it.
     */
    private RibbonGroup currentRibbonGroup = null;
	/**
	 * Template path chosen in setObject: the file for the item's address if it exists, otherwise
	 * the address-0 file.
	 */
	private String filename = null;
	/**
	 * Null when the NMRA file cannot be read. The current-value column then shows CV8 as a plain
	 * number.
	 */
	private NmraRecords nmraRecords = null;
	
	/**
	 * Injected from FXML. setObject puts the item name into its title.
	 */
	@FXML
	private TitledPane titledpane;
	/**
	 * Injected from FXML. setObject appends the CV table to it and lets the table take all spare
	 * height.
	 */
	@FXML
	private VBox vbox;

	/**
	 * Example: clearNthBit(10, 1) gives 8, since 10 is 0b1010 and the mask ~0b10 removes bit 1.
	 * Bit must be 0 to 31, because Java masks larger shift counts.
	 */
	public static int clearNthBit(int number, int bit) {
		return number & ~(1 << bit);
	}

	/**
	 * Example: setNthBit(8, 0) gives 9. The config dialog uses this to rebuild a CV value from its
	 * checkboxes.
	 */
	public static int setNthBit(int number, int bit) {
		return number | (1 << bit);
	}

	/**
	 * Example: isNthBitSet(10, 3) gives true because 10 >> 3 is 1, and isNthBitSet(10, 2) gives
	 * false because 10 >> 2 is 2, whose low bit is 0.
	 */
	public static boolean isNthBitSet(int number, int bit) {
		return ((number >> bit) & 1) == 1;
	}

	/**
	 * Left empty because the item, device and template are only known once setObject is called.
	 */
	@Override
	public void initialize(URL url, ResourceBundle rb) {
	}
	
	/**
	 * Builds the whole view for one item. It loads the template and NMRA data, creates every
	 * column, copies stored CV values into the rows, listens to both channel statuses and installs
	 * the first ribbon group. It is meant to run once per controller, since each call adds another
	 * table to vbox.
	 */
	public void setObject(DCC device, DccItem dccItem, SidebarModel.bar type, String name) {
		
		this.device = device;	
		this.dccItem = dccItem;
		
		titledpane.setText(name);
		
		// The format gets 0 and the item address, for example address 3. If no file exists for
		// that address, the format is repeated with 0 and 0 and that file is used instead.
		filename = String.format(Reference.DEFAULT_LOCO_TEMPLATE_FILE, 0, dccItem.getAddr());
		if (!Paths.get(filename).toFile().exists()) {
			filename = String.format(Reference.DEFAULT_LOCO_TEMPLATE_FILE, 0, 0);
		}
		
		log.info("Reading template file ({}) ...", filename);
		// A template failure shows the exception window and returns at once. No table, listeners
		// or ribbon group are created, and cvtable stays null.
		try {
			decoderRecord = new DecoderRecord().read(filename);
		} catch (IOException e) {
			new MessageWindow().showException(
					ResourceBundleUtil.getString("ErrorText"),
					ResourceBundleUtil.getString("ExceptionText"),
					ResourceBundleUtil.getString("ExceptionInfoText"),
					e);
			log.warn("Unable to read file ({}). Exception is ({}).", filename, e.getMessage());
			return;
		}
		// The NMRA file is optional. On failure only a warning is logged, and the code that uses
		// it checks for null.
		try {
			log.info("Reading config file ({}) ...", Reference.NMRA_FILE);
			nmraRecords = new NmraRecords().read(Reference.NMRA_FILE);
		} catch (IOException e) {
			log.warn("Unable to read file ({}). Exception is ({}).", Reference.NMRA_FILE, e.getMessage());
			nmraRecords = null;
		}
		
		cvtable = new TableView<>();
		cvtable.setEditable(true);
	    // Multiple selection lets one read or send run cover several rows, because both tasks loop
	    // over every selected index.
	    cvtable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
	    // Each row handles its own clicks. A click on an empty row, past the data, shows the
	    // ribbon without CV actions and clears the selection. A primary click on a filled row
	    // either opens a bit dialog or shows the full ribbon.
	    cvtable.setRowFactory(tv -> {
	    	TableRow<DecoderModel> row = new TableRow<>();
	    	row.setOnMouseClicked(e -> {
	    		if (row.isEmpty()) {
	    			createRibbonTab(false);
	                cvtable.getSelectionModel().clearSelection();
	    		} else if (!row.isEmpty() && e.getButton() == MouseButton.PRIMARY) {
	    			DecoderModel cv = row.getItem();  
		    		// A double click only acts on CV28 and CV29, which are edited bit by bit. The
		    		// dialog result replaces the new value, and Cancel gives back the old one.
		    		if (e.getClickCount() == 2) {
		    			switch(cv.getCv()) {
		    			case 28:
		    				row.getItem().setNewValue(createRailcomConfigDialog(cv));
		    				break;
		    			case 29:
		    				row.getItem().setNewValue(createDccConfigDialog(cv));
		    				break;
		    			default:
		    				break;
		    			}
		    		} else {
		    			// A single primary click shows the ribbon with read, send and save, since
		    			// at least one row is now selected.
		    			createRibbonTab(cv != null);
		    		}
	    		}

	    		// After any click, secondary clicks included, the status and message of every row
	    		// are reset, so results of the last read or send disappear. The refresh then
	    		// redraws the message cells.
	    		cvtable.getItems().forEach(m -> {
    				m.setStatus(DecoderModel.Status.Unknown);
    				m.setMessage("");
    			});
	    		cvtable.refresh();
	        });
	        return row;
	    });
	    
	    // Decoder Data
	    TableColumn rColumnCV = new TableColumn<>(ResourceBundleUtil.getString("cvlist.cv.text"));
	    rColumnCV.setPrefWidth(50);
	    rColumnCV.setCellValueFactory(new PropertyValueFactory<>("Cv"));
	    rColumnCV.setStyle("-fx-alignment: CENTER;");
	    cvtable.getColumns().add(rColumnCV);
	    
	    TableColumn rColumnDesc = new TableColumn<>(ResourceBundleUtil.getString("cvlist.description.text"));
	    rColumnDesc.setPrefWidth(280);
	    rColumnDesc.setCellValueFactory(new PropertyValueFactory<>("Description"));
	    rColumnDesc.setStyle("-fx-alignment: CENTER-LEFT;");
	    cvtable.getColumns().add(rColumnDesc);
	    
	    // This factory replaces the one set just above, so the description column reads the
	    // property named description.
	    rColumnDesc.setCellValueFactory(new PropertyValueFactory<DecoderModel, String>("description"));
        rColumnDesc.setCellFactory(
        	new Callback<TableColumn<DecoderModel, String> , TableCell<DecoderModel, String> >() {
            @Override
            public TableCell<DecoderModel, String> call(TableColumn<DecoderModel, String> param) {
                TableCell<DecoderModel, String> cell = new TableCell<DecoderModel, String>() {
                	private Text text;
                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (!isEmpty()) {
                            // The cell item is a resource key, and the shown text is its
                            // translation. The wrap width is taken from the column width at the
                            // moment the cell updates.
                            text = new Text(ResourceBundleUtil.getString(item));
                            text.setWrappingWidth(rColumnDesc.getWidth() * 2);
                            setGraphic(text);
                        }
                    }
                };
                return cell;
            }
        });

	    TableColumn rColumnDefaultValue = new TableColumn<>(ResourceBundleUtil.getString("cvlist.default.value"));
	    rColumnDefaultValue.setPrefWidth(80);
	    rColumnDefaultValue.setCellValueFactory(new PropertyValueFactory<>("defaultValue"));
	    rColumnDefaultValue.setStyle("-fx-alignment: CENTER;");
	    cvtable.getColumns().add(rColumnDefaultValue);
	    
	    // Default values are only shown for read/write rows. Read-only rows get an empty cell.
	    rColumnDefaultValue.setCellFactory(param -> new TableCell<DecoderModel, String>() {
	        @Override
	        protected void updateItem(String item, boolean empty) {
	            super.updateItem(item, empty);
	            if (empty) {
	                setText(null);
	                setStyle("");
	            }
	            else {
	            	DecoderModel m = getTableView().getItems().get(getIndex());
	            	if (m.getMode().equals(DecoderModel.Mode.RW.getName())) {
	            		setText(item);
	            	} else {
	            		setText(null);
	            	}
	            }
	        }
	    });
	    
	    TableColumn rColumnPossibleValues = new TableColumn<>(ResourceBundleUtil.getString("cvlist.possible.values"));
	    rColumnPossibleValues.setPrefWidth(120);
	    rColumnPossibleValues.setCellValueFactory(new PropertyValueFactory<>("possibleValues"));
	    rColumnPossibleValues.setStyle("-fx-alignment: CENTER;");
	    cvtable.getColumns().add(rColumnPossibleValues);
	    
	    TableColumn<DecoderModel, Integer> rColumnCurrentValue = new TableColumn<>(ResourceBundleUtil.getString("cvlist.current.value"));
	    rColumnCurrentValue.setPrefWidth(75);
	    rColumnCurrentValue.setCellValueFactory(new PropertyValueFactory<>("currentValue"));
	    rColumnCurrentValue.setStyle("-fx-alignment: CENTER;");
	    rColumnCurrentValue.setCellFactory(param -> new TableCell<DecoderModel, Integer>() {
	        @Override
	        protected void updateItem(Integer item, boolean empty) {
	            super.updateItem(item, empty);
	            String name = null;
	            if (empty) {
	                setText(null);
	                setStyle("");
	            }
	            else {
	            	DecoderModel m = getTableView().getItems().get(getIndex());	
		        	switch (m.getCv()) {
		        	// Only CV8 is translated. Its value is looked up by decimal number in the NMRA
		        	// manufacturer list, and the first matching entry supplies the name.
		        	case 8:
		        		if (nmraRecords != null) {
		        			for (int i = 0; i < nmraRecords.getManufakturer().size(); i++) {
		        				if (item.equals(nmraRecords.getManufakturer().get(i).getDecimal())) {
		        					name = nmraRecords.getManufakturer().get(i).getName();
		        					break;
		        				}
		        			}
		        		}
		        		break;
		        	default:
		        		break;
		        		}
		        	// If no name was found, the number itself is shown. If a name was found, it is
		        	// shown with a tooltip of the form "name (value)".
		        	if (name == null) {
		        		setText(String.valueOf(item));
		        	} else {
		        		setText(name);
		        		setTooltip(new Tooltip(String.format("%s (%d)", name, item)));
		        	}
	            }
	        }
	    });
	    cvtable.getColumns().add(rColumnCurrentValue);
	    
	    TableColumn<DecoderModel, DecoderModel> rColumnNewValue = new TableColumn<>(ResourceBundleUtil.getString("cvlist.new.value"));
	    rColumnNewValue.setPrefWidth(90);
	    rColumnNewValue.setEditable(true);
	    rColumnNewValue.setCellValueFactory(new PropertyValueFactory<>("newValue"));
	    rColumnNewValue.setStyle("-fx-alignment: CENTER;");
	    cvtable.getColumns().add(rColumnNewValue);
	    
	    // The cell value is the whole row model. The binding has no dependencies, so it never
	    // invalidates, and the cells are redrawn through the explicit refresh calls in this class.
	    rColumnNewValue.setCellValueFactory(cd -> {
	        //return observable of Fx Bean
	        return Bindings.createObjectBinding(() ->
	          cd.getValue()
	        );
        });
	    rColumnNewValue.setCellFactory(
	    	new Callback<TableColumn<DecoderModel, DecoderModel> , TableCell<DecoderModel, DecoderModel> >() {
            @Override
            public TableCell<DecoderModel, DecoderModel> call(TableColumn<DecoderModel, DecoderModel> param) {
                TableCell<DecoderModel, DecoderModel> cell = new TableCell<DecoderModel, DecoderModel>() {
                	// Each cell owns one spinner. The 0 to 255 range is only its starting limit,
                	// since updateItem sets the row's own minimum and maximum.
                	private final NumberSpinner spinner = new NumberSpinner(0, 255);
                    {
                    	spinner.getStylesheets().add(MainWindow.class.getResource("style.css").toExternalForm());
                        setGraphic(spinner);
                        spinner.setOnAction(e -> {
                        	try {
                        		// Text that does not parse, or that lies outside the row's limits,
                        		// puts back the row's current value rather than its last new
                        		// value.
                        		int value = Integer.parseInt(spinner.getText());
                        		if (value >= spinner.getMinValue() && value <= spinner.getMaxValue()) {
                        			// Entering CV1 first spreads the value over CV17, CV18, CV29
                        			// and CV1 in onNewAddr. The full value is then stored on CV1
                        			// even above 127, which onActionSave and onActionSend rely on.
                        			if (getItem().getCv().equals(1)) {
                            			onNewAddr(value);
                            		}
	                        		log.debug("New value after enter {} ...", value);
	                        		getItem().setNewValue(value);
                        		} else {
                        			spinner.setText(String.valueOf(getItem().getCurrentValue()));
                        		}
                        	} catch (Exception ex) {
                        		spinner.setText(String.valueOf(getItem().getCurrentValue()));
                        	}
                        	                        	
                        });
                    }
                    @Override
                    public void updateItem(DecoderModel item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setText(null);
                            setGraphic(null);
                        } else {
                        	setText(null);
                        	// Limits come from the row each time the cell is reused, so a recycled
                        	// cell never keeps the range of another CV.
                        	spinner.setMinValue(item.itemMinValueProperty().get());
                        	spinner.setMaxValue(item.itemMaxValueProperty().get());
                        	spinner.setValue(item.getNewValue());
                        	// Read-only rows get a hidden, non-editable spinner, so only
                        	// read/write rows can be changed here.
                        	spinner.setVisible(item.getMode().equals(DecoderModel.Mode.RW.getName()));
                        	spinner.setEditable(item.getMode().equals(DecoderModel.Mode.RW.getName()));
                        }
                    }
                };
                return cell;
            }
        });
	    
	    // Table Function Column
	    TableColumn rColumnSettings = new TableColumn();
	    rColumnSettings.setPrefWidth(24);
		rColumnSettings.setStyle("-fx-alignment: CENTER;");
	    rColumnSettings.setMaxWidth(30 * 1073741824d);
        cvtable.getColumns().add(rColumnSettings);
        
        // Settings column: a button that opens the bit dialog, shown only on the CV28 and CV29
        // rows.
        rColumnSettings.setCellFactory(tc ->
            new TableCell<DecoderModel, String>() {

			    private final ProgressIndicator pb = new ProgressIndicator();
			    private final HBox hBox = new HBox(3);
			    private final Button downloadbutton = new Button();
			    private final ImageView icon = new ImageView(ImageUtils.getImage("icons8-settings-16px.png", true));
                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty) {
                    	setText(null);
                        setGraphic(null);
                    } else {
                    	setText(null);
                        setGraphic(null);	                        
                        // The cell ignores its own item and fetches the row model by index.
                        DecoderModel cv = (DecoderModel) getTableView().getItems().get(getIndex());
	                    hBox.setAlignment(Pos.CENTER_LEFT);
	            		icon.setFitHeight(16);
	        		    icon.setFitWidth(16);
	            		hBox.getChildren().setAll(downloadbutton);
	                    downloadbutton.setGraphic(icon);
	                    downloadbutton.setBackground(null);
	    	        	
	    	        	String name = null;
	    	        	String binaryString = null;
	    	        	switch (cv.getCv()) {
				    	case 28:
				    		// Example: a new value of 6 gives toBinaryString "110". %8s pads it to
				    		// "     110", and replacing spaces gives "00000110", so the tooltip
				    		// becomes "0b00000110 (6)".
				    		binaryString = String.format("%8s", Integer.toBinaryString(cv.getNewValue())).replace(" ", "0");
				    		name = String.format("0b%s", binaryString);

			    	        downloadbutton.setTooltip(new Tooltip(ResourceBundleUtil.getString("dialog.cv28.config.tooltip")));
			    	        // The button opens the bit dialog for this row, stores the result as
			    	        // the new value and refreshes, so the spinner and tooltip show it.
			    	        downloadbutton.setOnAction(e -> {
			    	        	getTableView().getItems().get(getIndex()).setNewValue(createRailcomConfigDialog(cv));
			    	        	cvtable.refresh();
			        		});

			    	        // name is always set in this case, so the generic tooltip above is
			    	        // always replaced by the binary one.
			    	        if (name != null) {
			    	        	downloadbutton.setTooltip(new Tooltip(String.format("%s (%d)", name, cv.getNewValue())));
			    	        }
			    	        setGraphic(hBox);
			    	        break;
				    	case 29:
				    		binaryString = String.format("%8s", Integer.toBinaryString(cv.getNewValue())).replace(" ", "0");
				    		name = String.format("0b%s", binaryString);
				    		
			    	        downloadbutton.setTooltip(new Tooltip(ResourceBundleUtil.getString("dialog.cv29.config.tooltip")));
			    	        downloadbutton.setOnAction(e -> {
			    	        	getTableView().getItems().get(getIndex()).setNewValue(createDccConfigDialog(cv));
			    	        	cvtable.refresh();
			        		});
			    	        
			    	        if (name != null) {
			    	        	downloadbutton.setTooltip(new Tooltip(String.format("%s (%d)", name, cv.getNewValue())));
			    	        }
			    	        setGraphic(hBox);
			    	        break;
			    	    // Every other CV keeps an empty cell.
			    	    default:
			    	    	break;
				    	}
                    }
                }
            }
        );
	    
	    // Message Column
        TableColumn rColumnMessage = new TableColumn<>(ResourceBundleUtil.getString("cvlist.message.text"));
        rColumnMessage.setPrefWidth(180);
        rColumnMessage.setStyle("-fx-alignment: CENTER;");
        rColumnMessage.setMaxWidth(30 * 1073741824d);
        cvtable.getColumns().add(rColumnMessage);
        rColumnMessage.setCellFactory(tc ->
            new TableCell<DecoderModel, String>() {
	            @Override
	            protected void updateItem(String message, boolean empty) {
	            	super.updateItem(message, empty);
	            	TableRow<DecoderModel> currentRow = (TableRow<DecoderModel>) getTableRow();
	                setText(null);
	                setGraphic(null);
	                setTooltip(null);

	                // Don't modify a null row (which happens if the table has more rows that the data).
	                if (currentRow != null) {
	                	DecoderModel m = currentRow.getItem();
	                	// Text, tooltip and icon only appear while a row has a message, is running
	                	// or has completed. In all other cases the cell stays blank, as cleared
	                	// above.
	                	if (m != null && ((!m.getMessage().isEmpty()) || m.isRunning() || m.getStatus().equals(DecoderModel.Status.Completed))) {
	                		setTooltip(new Tooltip(message));
	                		setText(m.getMessage());
	                		setTextFill(Color.BLACK);
		                	// The icon follows the row status: an error image for Failed, a
		                	// progress indicator for Running, and an OK image for Completed.
		                	switch(m.getStatus()) {
		                	case Failed:
		                		setGraphic(new ImageView(ImageUtils.getImage("icons8-fehler-32px.png", 16)));
		                		break;
		                	case Running:
		                		setGraphic(Utils.newProcessIndicator(16));
		                		break;
		                	case Completed:
		                		setGraphic(new ImageView(ImageUtils.getImage("icons8-ok-24px.png", 16)));
		                		break;
		                	default:
		                		setGraphic(null);
		                		break;
		                	}
	                	}
	                }
	            }
            }
        );
        
        // Every template row goes into the table. Stored values are only copied into rows of type
        // BYTE or BIT.
        for (DecoderModel m : decoderRecord.getCvs()) {
        	if (m.getType() != null && (m.getType().equals(DecoderModel.Type.BYTE.getName())||
									    m.getType().equals(DecoderModel.Type.BIT.getName()))) {
	        	// The first stored CV with the same number wins. Its value becomes the current
	        	// value, and read/write rows also take it as the new value.
	        	if (dccItem.getCvs() != null) {
	        		for (CvItem cv : dccItem.getCvs()) {
	        			if (cv.getCv() == m.getCv()) {
		        			m.setCurrentValue(cv.getValue());
		        			if (m.getMode().equals(DecoderModel.Mode.RW.getName())) {
		        				m.setNewValue(cv.getValue());
		        			}
		        			break;
		        		}
		        	}
	        	}
        	}
        	 cvtable.getItems().add(m);
        }
        
	    cvtable.refresh();

        VBox.setVgrow(cvtable, Priority.ALWAYS);
		vbox.getChildren().add(cvtable);
		
		// Both channel listeners redraw the booster and programming buttons. Either can fire
		// before createRibbonTab has made the buttons, which updateChannelStatus allows for with
		// its null checks.
		device.getLoDiRektor().getCvProgInstance().statusAProperty().addListener((obs, oldStatus, newStatus) -> {
		    // Update channel status
		    updateChannelStatus();
		});
		
		device.getLoDiRektor().getCvProgInstance().statusBProperty().addListener((obs, oldStatus, newStatus) -> {
		    // Update channel status
		    updateChannelStatus();
		});	
		
		// Create all data components as element of ribbon bar
		createRibbonTab(false);
		
       	// These handlers replace the ones createRibbonTab set on the same buttons just before. A
       	// later createRibbonTab call makes new buttons with its own handlers. This one passes
       	// whether channel A reports a non-zero status. It then gives the CV controller, if any,
       	// POM and programming flags that are true when the status is 0, and calls
       	// mainFunctionName.
       	boosterbutton.setOnAction(event -> {
       		device.getLoDiRektor().getCvProgInstance().setChannelA(device.getLoDiRektor().getCvProgInstance().getStatusA() != 0);
   	        if (device.getLoDiRektor().getCVcontroller() != null) {
   	        	device.getLoDiRektor().getCVcontroller().setPomStatus(device.getLoDiRektor().getCvProgInstance().getStatusA() == 0);	
   	        	device.getLoDiRektor().getCVcontroller().setProgStatus(device.getLoDiRektor().getCvProgInstance().getStatusB() == 0);
   	        	device.getLoDiRektor().getCVcontroller().mainFunctionName(null, false);	
   	        }
		});
        
       	// Same as the booster handler, but it switches channel B and calls progFunctionName
       	// instead.
       	progbutton.setOnAction(event -> {
       		device.getLoDiRektor().getCvProgInstance().setChannelB(device.getLoDiRektor().getCvProgInstance().getStatusB() != 0);
   	        if (device.getLoDiRektor().getCVcontroller() != null) {
   	        	device.getLoDiRektor().getCVcontroller().setPomStatus(device.getLoDiRektor().getCvProgInstance().getStatusA() == 0);	
   	        	device.getLoDiRektor().getCVcontroller().setProgStatus(device.getLoDiRektor().getCvProgInstance().getStatusB() == 0);
   	        	device.getLoDiRektor().getCVcontroller().progFunctionName(null, false);
   	        }
		});		
	}
	
	/**
	 * Returns null before setObject has built the table, or when the template could not be read.
	 */
	public TableView<DecoderModel> getCVtable() {
		return cvtable;
	}
	
	/**
	 * Spreads an address entered in CV1 over the address CVs of the table. Values up to 127 are
	 * short addresses, and anything larger is a long address split across CV17 and CV18.
	 */
	private void onNewAddr(Integer value) {
		for (int i = 0; i < cvtable.getItems().size(); i++) {
			switch(cvtable.getItems().get(i).getCv()) {
			case 1:
				// The CV1 row only takes short addresses here. For a long address, the spinner
				// handler stores the full value on CV1 afterwards.
				if (value <= 127) {
					cvtable.getItems().get(i).setNewValue(value);
				}
                break;
			case 17:
				// Example: value 1000 gives 1000 >> 8 = 3, and 3 + 192 = 195 for CV17. Short
				// addresses set CV17 to 0.
				cvtable.getItems().get(i).setNewValue(value > 127 ? (value >> 8) + 192 : 0);
                break;
			case 18:
				// Example: value 1000 gives 1000 % 256 = 232 for CV18, so 195 and 232 together
				// carry 1000. Short addresses set it to 0.
				cvtable.getItems().get(i).setNewValue(value > 127 ? (value % 256) : 0);
                break;
			case 29:
				// Bit 5 (mask 0x20) of CV29 is set for a long address and cleared for a short one.
				// The other bits keep the row's current new value.
				cvtable.getItems().get(i).setNewValue(value > 127 ? (cvtable.getItems().get(i).getNewValue().byteValue() | 0x20) : (cvtable.getItems().get(i).getNewValue().byteValue() & ~0x20));
				break;
			default:
				break;
			}
		}
		cvtable.refresh();
	}
	
	/**
	 * Writes the table back into the stored item and saves the device's whole loco list.
	 */
	private void onActionSave(ActionEvent event) {
		// The list is cleared first so that repeated saves do not pile up duplicates.
		dccItem.getCvs().clear();
		cvtable.getItems().forEach(m -> {
			if (m.getCv().equals(1)) {
				// CV1 holds the full address here. Above 127 it is a long address: the previous
				// short address is kept as the base address and the long one becomes the address.
				// Otherwise the base address is reset to 0.
				if (m.getNewValue() > 127) {
					// Example: with a stored address of 3 and a new CV1 of 1000, the base address
					// becomes 3 and the address becomes 1000. Changing 1000 to 2000 later keeps
					// the base of 3.
					if (dccItem.getAddr() <= 127) {
						dccItem.setBaseAddr(dccItem.getAddr());
					}
					dccItem.setAddr(m.getNewValue());
				} else {
					dccItem.setBaseAddr(0);
					dccItem.setAddr(m.getNewValue());	
				}
			}
			// Read/write rows save their new value. Read-only rows save the value last read.
			dccItem.getCvs().add(new CvItem(m.getCv(), (m.getMode().equals(DecoderModel.Mode.RW.getName()) ? m.getNewValue() : m.getCurrentValue()))); 
		});
		// Every item in the device's loco table is written, not only this one, and the table is
		// refreshed to show the new address.
		device.writeDccRecords(device.getController().getLoktable().getItems());
		device.getController().getLoktable().refresh();
	}
	
	/**
	 * Reads all selected CVs on a background thread, one at a time, through the programming track
	 * or as POM reads.
	 */
	private void onActionRead(ActionEvent event) {
		// Do nothing when already running
		if (isRunningProperty.get())
			return;
				
		// Runs on the FX thread before the worker starts. startRow later adds one notification
		// task per row through the same programming instance.
		device.getLoDiRektor().getCvProgInstance().createNotificationsController();
		
		Task<Boolean> task = new Task<Boolean>() {
	        @Override 
	        protected Boolean call() throws Exception {
	        	int i = 0;
	        	try {
	        		// The worker checks the selection row by row, so unselected rows are never
	        		// touched.
	        		for (; i < cvtable.getItems().size(); i++) {
	        			if (cvtable.getSelectionModel().isSelected(i)) {
	        				startRow(cvtable.getItems().get(i), 0, ResourceBundleUtil.getString("message.cv.read"));
		        			// When channel A reports 0, the read goes to the programming track.
		        			// Otherwise it is a POM read at the item's address.
		        			if (device.getLoDiRektor().getCvProgInstance().getStatusA() == 0) {
		        				device.getLoDiRektor().getCvProgInstance().cvProgTrackRead(cvtable.getItems().get(i).getCv());
		        			} else {
		        				device.getLoDiRektor().getCvProgInstance().cvPomRead(dccItem.getAddr(), cvtable.getItems().get(i).getCv());
		        			}
							// waitForResponse is called for each row before the loop goes on to
							// the next index.
							device.getLoDiRektor().getCvProgInstance().waitForResponse(cvtable.getItems().get(i), cvtable);
	        			}
	            	}
		        } catch (Exception e) {
		        	// Any exception ends the loop at the failing row, so later selected rows are
		        	// skipped. The task still completes normally with false.
		        	log.warn(String.format("Unknown error in CV reading task. Exception is (%s).", e.getMessage()));
		        	return false;
		        }
	        	
	        	return true;
	        }
		};

		// The handler runs on the FX thread, also when call returned false, so isRunningProperty
		// is always reset after a normal finish.
		task.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
	        @Override 
	        public void handle(WorkerStateEvent t) {
	            log.info("CV reading task has been finished ...");
	            isRunningProperty.setValue(false);
	            
                // getLongAddr works on the template's own CV models, which are the table rows, so
                // it sees the values just read.
                int addr = device.getLoDiRektor().getCvProgInstance().getLongAddr(FXCollections.observableArrayList(decoderRecord.getCvs()));
	    		// Example: if the read rows give address 1000, CV1 shows 1000. Results of 127 or
	    		// less leave CV1 as read.
	    		if (addr > 127) {
	    			cvtable.getItems().forEach(m -> {
	    				if (m.getCv().equals(1)) {
	    					m.setNewValue(addr);
	    				}
	    			});
	    			cvtable.refresh();
	    		}
	        }
	    });
		
		log.info("Start CV reading task ...");
		// Set before the thread starts, so a second click is already refused.
		isRunningProperty.setValue(true);
	    new Thread(task).start();
	}
		
	/**
	 * Writes the new values of the selected read/write rows on a background thread, one row at a
	 * time.
	 */
	private void onActionSend(ActionEvent event) {
		// Do nothing when already running
		if (isRunningProperty.get())
			return;
				
		device.getLoDiRektor().getCvProgInstance().createNotificationsController();
		
		Task<Boolean> task = new Task<Boolean>() {
	        @Override 
	        protected Boolean call() throws Exception {
	        	int i = 0;
	        	try {
	        		for (; i < cvtable.getItems().size(); i++) {
	        			// Only selected rows in read/write mode are sent. Read-only rows are
	        			// skipped even when selected, and so is a CV1 row holding a long address,
	        			// which goes to CV17, CV18 and CV29 instead.
	        			if (cvtable.getSelectionModel().isSelected(i) && cvtable.getItems().get(i).getMode().equals(DecoderModel.Mode.RW.getName())
	        					&& !(cvtable.getItems().get(i).getCv().equals(1) && cvtable.getItems().get(i).getNewValue() > 127)) {
	        				// Action 1 marks the row as a write, and onActionRead passes 0 for a
	        				// read.
	        				startRow(cvtable.getItems().get(i), 1, ResourceBundleUtil.getString("message.cv.write"));
		        			// Channel A at 0 sends to the programming track. Otherwise the write
		        			// is a POM write to the item's address.
		        			if (device.getLoDiRektor().getCvProgInstance().getStatusA() == 0) {
		        				device.getLoDiRektor().getCvProgInstance().cvProgTrackWrite(cvtable.getItems().get(i).getCv(), cvtable.getItems().get(i).getNewValue());
		        			} else {
		        				device.getLoDiRektor().getCvProgInstance().cvPomWrite(dccItem.getAddr(), cvtable.getItems().get(i).getCv(), cvtable.getItems().get(i).getNewValue());
		        			}
		        			device.getLoDiRektor().getCvProgInstance().waitForResponse(cvtable.getItems().get(i), cvtable);
	        			}
	        		}
		        } catch (Exception e) {
		        	// The first failing row ends the run. The remaining rows are not written, and
		        	// the task returns false.
		        	log.error(String.format("Unknown error in CV update task. Exception is (%s).", e.getMessage()));
		        	return false;
		        }
	        	        	
	        	return true;
	        }
	    };

		// Runs on the FX thread once call returns, whether it gave true or false, and frees the
		// controller for the next run.
		task.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
	        @Override 
	        public void handle(WorkerStateEvent t) {
	        	log.info("CV update task has been finished ...");
	            isRunningProperty.setValue(false);
	        }
	    });
		
		log.info("Start CV update task ...");
		// Set before the thread starts, so a second click in between is refused.
		isRunningProperty.setValue(true);
	    new Thread(task).start();
	}
	
	/**
	 * Marks the row running, with its notification task, on the FX thread, and waits for that, so
	 * the worker thread that calls it can send the CV next.
	 */
	private void startRow(DecoderModel m, int action, String message) throws Exception {
		// The row update and the adding of its notification task run inside this FutureTask, so
		// both happen on the FX thread.
		FutureTask<Void> start = new FutureTask<>(() -> {
			m.setAction(action);
			m.setMessage(message);
			m.setStatus(DecoderModel.Status.Running);
			m.setTask(device.getLoDiRektor().getCvProgInstance().getTasks().add(device.getLoDiRektor().getCvProgInstance().createNotificationTask(dccItem.getAddr(), m)));
			cvtable.refresh();
		}, null);
		Platform.runLater(start);
		// get blocks until the FX thread has run the update and rethrows any error it hit. Because
		// of this, the method must never be called on the FX thread, where it would wait on itself
		// forever.
		start.get();
	}

	private void taskDelay(int delay) {
		try {
			Thread.sleep(delay);
		} catch (InterruptedException ex) {
		    ex.printStackTrace();
		}
	}

	/**
	 * Redraws the channel buttons from the programming instance's status. The null checks cover
	 * listener calls that arrive before createRibbonTab has made the buttons.
	 */
	private void updateChannelStatus() {	 
        if (boosterbutton != null) {
        	boosterbutton.setText(ResourceBundleUtil.getString("MainButtonText"));
        	String channelAStatus;
	        // Status 0 shows red and the off text, 1 shows green and the on text, and 2 shows
	        // yellow and the shortcut text.
	        switch (device.getLoDiRektor().getCvProgInstance().getStatusA()) {
	        case 0:
	        	channelAStatus = ResourceBundleUtil.getString("uConBoosterStatusOffText");
	        	boosterbutton.setGraphic(new ImageView(ImageUtils.getImage("power_red.png")));
	        	break;
	        case 1:
	        	boosterbutton.setGraphic(new ImageView(ImageUtils.getImage("power_green.png")));
	        	channelAStatus = ResourceBundleUtil.getString("uConBoosterStatusOnText");
	        	break;
	        case 2:
	        	boosterbutton.setGraphic(new ImageView(ImageUtils.getImage("power_yellow.png")));
	        	channelAStatus = ResourceBundleUtil.getString("uConBoosterStatusShortcutText");
	        	break;
	        // Any other status keeps the previous graphic and shows the raw number as its tooltip.
	        default:
	        	channelAStatus = String.valueOf(device.getLoDiRektor().getCvProgInstance().getStatusA());
	        	break;
	        }
	        boosterbutton.setTooltip(new Tooltip(channelAStatus));
        }
    	if (progbutton != null) {
    		progbutton.setText(ResourceBundleUtil.getString("ProgButtonText"));
    		String channelBStatus;
	        // Channel B uses the same mapping on the programming button.
	        switch (device.getLoDiRektor().getCvProgInstance().getStatusB()) {
	        case 0:
	        	progbutton.setGraphic(new ImageView(ImageUtils.getImage("power_red.png")));
	        	channelBStatus = ResourceBundleUtil.getString("uConBoosterStatusOffText");	
	        	break;
	        case 1:
	        	progbutton.setGraphic(new ImageView(ImageUtils.getImage("power_green.png")));
	        	channelBStatus = ResourceBundleUtil.getString("uConBoosterStatusOnText");	
	        	break;
	        case 2:
	        	progbutton.setGraphic(new ImageView(ImageUtils.getImage("power_yellow.png")));
	        	channelBStatus = ResourceBundleUtil.getString("uConBoosterStatusShortcutText");	
	        	break;
	        default:
	        	channelBStatus = String.valueOf(device.getLoDiRektor().getCvProgInstance().getStatusB());
	        	break;
	        }
	        progbutton.setTooltip(new Tooltip(channelBStatus));
        }
	}

    /**
     * Opens the bit dialog for CV28. Description 0 is skipped, so descriptions 1 to 8 label bits 0
     * to 7.
     */
    private Integer createRailcomConfigDialog(DecoderModel cv) {
    	desc.clear();
    	for (int i = 1; i < cv.getDescriptions().size(); i++) {
    		desc.add(cv.getDescriptions().get(i));
    	}
    	return createConfigDialog("cv.00.028", "dialog.cv28.config.header", cv.getNewValue(), desc);
   	}
    
    /**
     * Same as the CV28 dialog, but titled for CV29 and using that row's descriptions.
     */
    private Integer createDccConfigDialog(DecoderModel cv) {
    	desc.clear();
    	for (int i = 1; i < cv.getDescriptions().size(); i++) {
    		desc.add(cv.getDescriptions().get(i));
    	}
    	return createConfigDialog("cv.00.029", "dialog.cv29.config.header", cv.getNewValue(), desc);
    }
    
	/**
	 * Shows eight checkboxes for bits 0 to 7 of value and returns the edited value. value must be
	 * non-null, and desc must hold at least eight keys, or building the grid fails.
	 */
	private Integer createConfigDialog(String title, String header, Integer value, ObservableList<String> desc) {
		ArrayList<CheckBox> cvbits = new ArrayList<>();
		// Checkbox index equals bit index, which the preset below and the result converter both
		// rely on.
		for (int i = 0; i < 8; i++) {
			CheckBox g = new CheckBox();
			cvbits.add(g);
		}
		
		for(int idx = 0; idx < 8; idx++) {
			CheckBox c = cvbits.get(idx);
			// Example: value 6 is 0b110, so boxes 1 and 2 start checked and all others start
			// empty.
			c.setSelected(isNthBitSet(value, idx));
		}

		Dialog<Integer> dialog = new Dialog<>();
		dialog.setTitle(ResourceBundleUtil.getString(title));
		dialog.setHeaderText(ResourceBundleUtil.getString(header));

        // Set the button types.
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.APPLY, ButtonType.CANCEL);

        // Create the result grid.
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));

        // One grid row per bit: its number, its checkbox and the translated description key.
        for(int i = 0; i < 8; i++) {
        	CheckBox b = cvbits.get(i);
        	grid.add(new Label(String.valueOf(i)), 0, i);
        	grid.add(b, 1, i);
        	grid.add(new Label(ResourceBundleUtil.getString(desc.get(i))), 2, i);	
        }
        
        dialog.getDialogPane().getStylesheets().add(MainWindow.class.getResource("style.css").toExternalForm());

        dialog.getDialogPane().setContent(grid);

        // Convert the selected bits to the new CV value when apply is clicked.
        dialog.setResultConverter(dialogButton -> {
        	// Apply rebuilds the value from zero, so only bits 0 to 7 survive. Example: boxes 0
        	// and 3 checked give 9, even if the old value had higher bits.
        	if (dialogButton == ButtonType.APPLY) {
	        	int cv = 0;
	        	int i = cvbits.size() - 1;
	        	for(int idx = 0; idx < cvbits.size(); idx++) {
	        		log.debug(String.format("Idx (%d), bit (%d), is selected (%b)", idx, i, cvbits.get(idx).isSelected()));
	        		if (cvbits.get(idx).isSelected()) {
	        			cv = setNthBit(cv, idx);
	        		} else {
	        			cv = clearNthBit(cv, idx);
	        		}
	        		i--;
	        	}
        		return cv;
        	}
        	// Any other button, including Cancel, gives back the unchanged value.
        	return value;
        });

        // showAndWait blocks until the dialog closes, which is why callers can take its result at
        // once.
        Optional<Integer> result = dialog.showAndWait();
        if (result == null) {
        	return value;
        }
        log.info("Result is {} ...", result.get());
        return result.get();
    }
	
	private void createLongAddrConfigDialog(DecoderModel m) {
		ArrayList<TextField> fields = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			TextField t = new TextField();
			t.setPrefWidth(60);
			t.setEditable(true);
			fields.add(t);
		}
		
		final Dialog<Integer> dialog = new Dialog<>();
		dialog.setTitle(ResourceBundleUtil.getString("dialog.long.addr.config.title"));
		dialog.setHeaderText(ResourceBundleUtil.getString("dialog.long.addr.config.header"));
		dialog.getDialogPane().setPrefWidth(600);
		dialog.getDialogPane().getChildren().forEach(node -> {
			if (node instanceof Label) {
				((Label) node).setWrapText(true);
			}
		});
		
		ButtonType caculateButtonType = new ButtonType(ResourceBundleUtil.getString("prompt.calculate"), ButtonBar.ButtonData.OK_DONE);

        // Set the button types.
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.APPLY, ButtonType.CANCEL, caculateButtonType);

        TextField addr = new TextField();
        Label cv17 = new Label();
        Label cv18 = new Label();
        HBox hbox = new HBox(addr, cv18, cv17);
        hbox.setSpacing(10);
        hbox.setBorder(new Border(new BorderStroke(Color.GREEN, BorderStrokeStyle.SOLID, null, null)));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(10, 10, 10, 10));
        
        grid.addRow(0, new Label("Adresse"), new Label("CV17"), new Label("CV18"));
        grid.addRow(1, fields.get(0), fields.get(1), fields.get(2));
        
        for (Node n : grid.getChildren()) {
	        if(n instanceof Control) {
	            Control node = (Control) n;
	            node.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
	            node.setStyle("-fx-background-color: #d0d0d0; -fx-alignment: center;");
	        } 
	            

	        if(n instanceof Pane) {
	            Pane node = (Pane) n;
	            node.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
	            node.setStyle("-fx-background-color: #d0d0d0; -fx-alignment: center;");
	        }
		}
		grid.setStyle(
	            "-fx-background-color: white; -fx-padding: 3; -fx-hgap: 3; -fx-vgap: 3;"
	        );

	        grid.setSnapToPixel(false);
	        
	        ColumnConstraints oneThird = new ColumnConstraints();
	        oneThird.setPercentWidth(100.0 / 3.0 * .7);
	        oneThird.setHalignment(HPos.CENTER);
	        grid.getColumnConstraints().addAll(oneThird, oneThird, oneThird); // 3 columns

	        RowConstraints oneHalf = new RowConstraints();
	        oneHalf.setPercentHeight(100.0 / 2.0 * .7);
	        oneHalf.setValignment(VPos.CENTER);
	        grid.getRowConstraints().addAll(oneHalf, oneHalf); // 2 rows

        dialog.getDialogPane().getStylesheets().add(MainWindow.class.getResource("style.css").toExternalForm());
        dialog.getDialogPane().setContent(grid);

        dialog.setResultConverter(dialogButton -> {
        	if (dialogButton == ButtonType.APPLY) {

        	}
        	return null;
        });

        dialog.showAndWait();
    }
	
	/**
	 * Builds a new ribbon group for the device and installs it unless it equals the last one.
	 * Booster and programming buttons are always there, and read, send and save only when
	 * isSelected is true.
	 */
	public void createRibbonTab(Boolean isSelected) {
		RibbonGroup ribbonGroup = new RibbonGroup();
		
		ribbonGroup.setTitle(device.getDisplayName());
		
		boosterbutton = new JFXButton();
		boosterbutton.setWrapText(true);
		boosterbutton.setContentDisplay(ContentDisplay.TOP);
       	// The booster button passes whether channel A currently reports a non-zero status and
       	// updates the CV controller's POM flag, if a controller exists.
       	boosterbutton.setOnAction(event -> {
       		device.getLoDiRektor().getCvProgInstance().setChannelA(device.getLoDiRektor().getCvProgInstance().getStatusA() != 0);
   	        if (device.getLoDiRektor().getCVcontroller() != null) {
   	        	device.getLoDiRektor().getCVcontroller().setPomStatus(device.getLoDiRektor().getCvProgInstance().getStatusA() != 0);
   	        }
		});
       	ribbonGroup.getNodes().add(boosterbutton);

		progbutton = new JFXButton();
		progbutton.setWrapText(true);
		progbutton.setContentDisplay(ContentDisplay.TOP);
       	// The programming button does the same for channel B and the controller's programming
       	// flag.
       	progbutton.setOnAction(event -> {
       		device.getLoDiRektor().getCvProgInstance().setChannelB(device.getLoDiRektor().getCvProgInstance().getStatusB() != 0);
   	        if (device.getLoDiRektor().getCVcontroller() != null) {
   	        	device.getLoDiRektor().getCVcontroller().setProgStatus(device.getLoDiRektor().getCvProgInstance().getStatusB() != 0);
   	        }
		});
       	ribbonGroup.getNodes().add(progbutton);
		
		// Only a selected row can be read, sent or saved, so these buttons are left out otherwise
		// and keep their previous objects.
		if (isSelected) {
			readbutton = new JFXButton();
			readbutton.setWrapText(true);
			readbutton.setContentDisplay(ContentDisplay.TOP);
			readbutton.setGraphic(new ImageView(ImageUtils.getImage("icons8-updates-herunterladen-32px.png")));
			readbutton.setText(ResourceBundleUtil.getString("ReadKey"));
			readbutton.setTooltip(new Tooltip(ResourceBundleUtil.getString("prompt.cvlist.read.tooltip")));
			readbutton.setOnAction(event -> onActionRead(event));
			ribbonGroup.getNodes().add(readbutton);
			
			sendbutton = new JFXButton();
			sendbutton.setWrapText(true);
			sendbutton.setContentDisplay(ContentDisplay.TOP);
			sendbutton.setGraphic(new ImageView(ImageUtils.getImage("icons8-datei-senden-32px.png")));
			sendbutton.setText(ResourceBundleUtil.getString("SendKey"));
			sendbutton.setTooltip(new Tooltip(ResourceBundleUtil.getString("prompt.cvlist.send.tooltip")));
			sendbutton.setOnAction(event -> onActionSend(event));
			ribbonGroup.getNodes().add(sendbutton);
			
			applybutton = new JFXButton();
			applybutton.setWrapText(true);
			applybutton.setContentDisplay(ContentDisplay.TOP);
			applybutton.setGraphic(new ImageView(ImageUtils.getImage("icons8-speichern-32px.png")));
			applybutton.setText(ResourceBundleUtil.getString("SaveKey"));
			applybutton.setTooltip(new Tooltip(ResourceBundleUtil.getString("prompt.cvlist.save.tooltip")));
			applybutton.setOnAction(event -> onActionSave(event));
			ribbonGroup.getNodes().add(applybutton);
		}
	    
		// When current ribbonbar content is equal nothing has todo
		if (currentRibbonGroup != null)
			if (currentRibbonGroup.equals(ribbonGroup)) {
				// When the new group equals the installed one, status and tabs are not redone, and
				// currentRibbonGroup keeps the old group.
				return;
			}
		
		// Called before installing so the new buttons show the current channel status at once.
		updateChannelStatus();
		
		device.setRibbonGroup(ribbonGroup);
	    // The device stores the group, and the root controller rebuilds the main ribbon tabs from
	    // it.
	    device.getLoDiRektor().getRootController().createMainRibbonTabs(device.getRibbonGroup());

	    // Recorded so that the next call can compare against it.
	    currentRibbonGroup = ribbonGroup;
	}
}
