/*
 * Drives the view of the modules on a UCon bus. It shows a table of modules with editable names,
 * per-channel status buttons, power bars and version text, plus a name field and an address combo
 * for assigning a module. initialize sets up cell factories and handlers on the FXML-injected
 * controls, and setObject must follow it to hand over the bus object. That object's item list
 * feeds the table and its free-address list feeds the combo. Status cells bind to each booster's
 * status properties and send button clicks back as toggle calls on that module, and applyStatus
 * turns a status number into button text and pseudo-class state.
 */
package org.openjfx.programmerfx.controller;

import com.jfoenix.controls.JFXComboBox;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.css.PseudoClass;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.openjfx.devices.UCon.UConBooster;
import org.openjfx.devices.UCon.UConBusObject;
import org.openjfx.devices.UCon.UConModulObject;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.openjfx.programmerfx.validation.DataValidation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UConBusController implements Initializable {

	private static final Logger log = LoggerFactory.getLogger(UConBusController.class);

	/**
	 * Pseudo-classes that applyStatus switches so the stylesheet can style the on and
	 * short-circuit states of a channel button.
	 */
	private static final PseudoClass SELECTED_CLASS =  PseudoClass.getPseudoClass("selected");
	private static final PseudoClass SHORTCUT_CLASS =  PseudoClass.getPseudoClass("shortcut");
	
	@FXML private TableView uconbustable;
	@FXML private TableColumn iconcolumn;
	@FXML private TableColumn namecolumn;
	@FXML private TableColumn addrcolumn;
	@FXML private TableColumn statuscolumn;
	@FXML private TableColumn powerscale;
	@FXML private TableColumn<UConModulObject, String> versioncolumn;
	@FXML private TableColumn actioncolumn;
	
	@FXML private TextField modulename;
	@FXML private JFXComboBox<Integer> addrchoice;
	
	@FXML private Button applybutton;
	
	/**
	 * Stays null until setObject runs; applyButtonPressed sends the chosen address and name
	 * through it.
	 */
	private UConBusObject device;
	/**
	 * Repeating timeline that switches the flash-highlight pseudo-class on the whole table; close
	 * stops it.
	 */
	private Timeline flasher;
	private PseudoClass flashHighlight;  
	  
	 @Override
	 public void initialize(URL url, ResourceBundle rb) {
		 
		uconbustable.setEditable(true);
		 
		namecolumn.setCellFactory(TextFieldTableCell.forTableColumn());

		// Writes the committed text into the module at the edited row index, so the model, not
		// only the cell, holds the new name.
		namecolumn.setOnEditCommit(new EventHandler<CellEditEvent<UConModulObject, String>>() {
			@Override
			public void handle(CellEditEvent<UConModulObject, String> t) {
				((UConModulObject) t.getTableView().getItems().get(t.getTablePosition().getRow())).setName(t.getNewValue());
			}

		});
 
    	 // Each status cell keeps one pair of buttons and one VBox and reuses them for whichever
    	 // row it currently shows.
    	 statuscolumn.setCellFactory( tc -> new TableCell<UConModulObject, String>() {
 
    		 private final Button aon = new Button();
  		   	 private final Button  bon = new Button();
  		   	 private final VBox vBox = new VBox();
  		   	 
  		   	 // Local mirrors bound to the current row's module, so the listeners below repaint the
  		   	 // buttons whenever that module's channel status changes.
  		   	 private final IntegerProperty statusa = new SimpleIntegerProperty();
  		   	 private final IntegerProperty statusb = new SimpleIntegerProperty();

  		   	 {
  		   		 statusa.addListener((o,ov,nv) -> applyStatus(aon, nv.intValue()));
  		   		 statusb.addListener((o,ov,nv) -> applyStatus(bon, nv.intValue()));
  		   	 }
  		   	
    		@Override
    		protected void updateItem(String item, boolean empty) {
    			try {
    				super.updateItem(item, empty);
    			
    				// Cells are recycled across rows, so the previous module's bindings must be
    				// released first or its status would keep driving these buttons.
    				statusa.unbind();
    				statusb.unbind();
    				TableRow<UConModulObject> currentRow = getTableRow();  	
    					UConModulObject device = currentRow.getItem();
    					// An empty row also loses the highlight class, since the row may have
    					// shown a flagged module before.
    					if (empty || item == null || item.isEmpty() || device == null) {
    						setText(null);
    						setGraphic(null);
    						currentRow.getStyleClass().remove("flash-highlight");
    					} else {
    						// Layout is chosen by the module's runtime class name: the two-channel
    						// types get buttons A and B, and the single-channel types get only A.
    						switch (device.getClass().getSimpleName()) {
    							case "UConBooster":
    							case "LoDiBooster": {								
    									statusa.bind(((UConBooster)device).statusAProperty());
    									statusb.bind(((UConBooster)device).statusBProperty());
    									aon.getStyleClass().setAll("booster-button2");
    						            bon.getStyleClass().setAll("booster-button2");
    						            
    						            aon.setMaxWidth(1000);
    									bon.setMaxWidth(1000);
    									aon.setAlignment(Pos.CENTER);
    									bon.setAlignment(Pos.CENTER);
    						            vBox.getChildren().setAll(aon, bon);
    						            vBox.setSpacing(3);
    						            setGraphic(vBox);
    						            
    						            // A change listener fires only when the value changes, so
    						            // if the newly bound status equals the previous one the
    						            // buttons would not refresh without this direct call.
    						            applyStatus(aon, statusa.get());
    						            applyStatus(bon, statusb.get());
    						         
    									// Handlers are reassigned on every update so that a click
    									// always toggles the module the row shows now, not one the
    									// cell showed earlier.
    									aon.setOnAction(e -> ((UConBooster)device).toggleChannelA());
    									bon.setOnAction(e -> ((UConBooster)device).toggleChannelB());
    									
    									break;
    							}
    
    							case "LoDi10ABooster":
    							case "LoDi10ABoosterPlus": { 						
									statusa.bind(((UConBooster)device).statusAProperty());
  									aon.getStyleClass().setAll("booster-button2");
  						            
  						            aon.setMaxWidth(1000);
  									aon.setAlignment(Pos.CENTER);

  						            vBox.getChildren().setAll(aon);
  						            vBox.setSpacing(3);
  						            setGraphic(vBox);
  						            
  						            applyStatus(aon, statusa.get());
  		
  									aon.setOnAction(e -> ((UConBooster)device).toggleChannelA());
  									
  									break;
    							}
        
    							case "LoDiCVProgrammer": {
    								statusa.bind(((UConBooster)device).statusAProperty());
    								statusb.bind(((UConBooster)device).statusBProperty());
    								aon.getStyleClass().setAll("booster-button2");
    								bon.getStyleClass().setAll("booster-button2");

    								aon.setMaxWidth(1000);
    								bon.setMaxWidth(1000);
    								aon.setAlignment(Pos.CENTER);
    								bon.setAlignment(Pos.CENTER);
    								vBox.getChildren().setAll(aon, bon);
    								vBox.setSpacing(3);
    								setGraphic(vBox);

    								applyStatus(aon, statusa.get());
    								applyStatus(bon, statusb.get());

    								aon.setOnAction(e -> ((UConBooster) device).toggleChannelA());
    								bon.setOnAction(e -> ((UConBooster) device).toggleChannelB());

    								break;
    							}

    							// Unknown module types get no graphic, but the highlight check
    							// below still runs for them.
    							default: {
    								setText(null);
    								setGraphic(null);
    								break;
    							}
    						}
    							
    							// Example: an item "x:y:1" adds flash-highlight to the row and
    							// "x:y:0" removes it.
    							String[] v = item.split(":");
    						
    							// the third field flags the row for highlighting
        	  		    	if (v[2].compareTo("1") == 0) {
        	  		    		// The style class list accepts duplicates, so this check keeps the
        	  		    		// class in it at most once.
        	  		    		if (!currentRow.getStyleClass().contains("flash-highlight")) {
        	  		    			currentRow.getStyleClass().add("flash-highlight");
        	  		    		}
        	  		    	}
        	  		    	else {
        	  		    		currentRow.getStyleClass().remove("flash-highlight");
        	  		    	}
    					}
						
    		    	} catch(Throwable t) { t.printStackTrace(); } 		
				}
			});
	        	
 
    	 
		 // Power cells draw one or two fixed 165 by 18 bars, one per channel.
		 powerscale.setCellFactory( tc -> new TableCell<UConModulObject, String>() {
  		    	
    		 private final ProgressBar pbA = new ProgressBar();
    		 private final ProgressBar pbB = new ProgressBar();
    		 private final VBox vBox = new VBox();
    		 private String[] v;
    		 
  		 	
  			 @Override
  			 protected void updateItem(String item, boolean empty) {
  				 super.updateItem(item, empty);
  				 TableRow<UConModulObject> currentRow = getTableRow();  	
  					UConModulObject device = currentRow.getItem();
  					
  					if (empty || item == null || item.isEmpty() || device == null) {
  						setText(null);
  						setGraphic(null);
  					} else {
  						// Cleared first so that an item with fewer than three fields shows no bars
  						// left over from an earlier row.
  						setGraphic(null);
	  					// item holds the channel values followed by the maximum
	  					switch (device.getClass().getSimpleName()) {
							case "UConBooster":
							case "LoDiBooster": {
		            			vBox.setSpacing(4);
		            			pbA.setMinSize(165, 18);
		            			pbB.setMinSize(165, 18);
		            			pbA.setPrefSize(165, 18);
		            			pbB.setPrefSize(165, 18);
		            			pbA.setMaxSize(165, 18);
		            			pbB.setMaxSize(165, 18);
		            			// Example: "3:2:5" gives bar A 3/5 = 0.6 and bar B 2/5 = 0.4.
		            			v = item.split(":");
		            			if (v.length >= 3) {
		            				pbA.setProgress(Float.valueOf(v[0])/Float.valueOf(v[2]));
		            				pbB.setProgress(Float.valueOf(v[1])/Float.valueOf(v[2]));
		            						
		            				vBox.getChildren().setAll(pbA, pbB);
		            			 	setGraphic(vBox);
		            			}
	            			// Graphic-only keeps any cell text out of view next to the bars.
	            			setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
	            			break;
	            			}
							
	            			case "LoDi10ABooster":
	            			case "LoDi10ABoosterPlus":
	            			case "LoDiCVProgrammer": {
		            			vBox.setSpacing(4);
		            			pbA.setMinSize(165, 18);
		            			pbA.setPrefSize(165, 18);
		            			pbA.setMaxSize(165, 18);
		            			v = item.split(":");
		            			if (v.length >= 3) {
		            				// Single-channel types use only v[0] against the maximum in
		            				// v[2]; v[1] is ignored.
		            				pbA.setProgress(Float.valueOf(v[0])/Float.valueOf(v[2]));
		            				
		            				vBox.getChildren().setAll(pbA);
		            				setGraphic(vBox);
		            			}
	            			setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
	            			break;
	            			}
	            			
	            			// Other module types show no progress bars.
	            			default:
	            				break;
	    				}
  					}
  		    }
  		});
		
    	
		// Shows each module's newVersionTextProperty, which the action column's cells fill in.
		versioncolumn.setCellValueFactory(cellData-> cellData.getValue().newVersionTextProperty());
		
		// Action cells show no content themselves; each update copies the module's getVersion
		// value into newVersionTextProperty for the version column.
		actioncolumn.setCellFactory( tc -> new TableCell<UConModulObject, String>() {
		   
			private Tooltip tooltip = new Tooltip();
			 	
			@Override
			 protected void updateItem(String item, boolean empty) {
  				
  				 // The row can be null before the cell is attached to the table, hence the null
  				 // check below.
  				 TableRow<UConModulObject> currentRow = getTableRow();  	
  				 super.updateItem(item, empty);
  				 setText(null);
  				 setGraphic(null);
  				 
  				 if (currentRow != null) {
  					 UConModulObject device = currentRow.getItem();
  					 if (device != null) {
  						device.newVersionTextProperty().setValue(device.getVersion());				
  					 }
  				 }
  		    }
  		    
  		});
	        
		// Runs the same alphanumeric check with a 16-character limit that applyButtonPressed uses,
		// on every key release.
		modulename.setOnKeyReleased((final KeyEvent event) -> {
			boolean valid = DataValidation.textAlphanumeric(modulename, null, ResourceBundleUtil.getString("NameErrorText"), 16);
		});
		
		applybutton.setOnAction(event -> {
			applyButtonPressed();
		});
		
		flashHighlight = PseudoClass.getPseudoClass("flash-highlight");

        // Two key frames switch the pseudo-class on and off, and the cycle repeats until close
        // stops it.
        flasher = new Timeline(
                new KeyFrame(Duration.seconds(0.5), 
                        e -> uconbustable.pseudoClassStateChanged(flashHighlight, true)),
                new KeyFrame(Duration.seconds(0.5),
                        e -> uconbustable.pseudoClassStateChanged(flashHighlight, false))
            );
        flasher.setCycleCount(Timeline.INDEFINITE);
	 }
	 
	 /**
	  * Preselects the first free address and a default module name from the resource bundle, then
	  * shows the bus's module list in the table.
	  */
	 public void setObject(UConBusObject device) {
		 this.device = device;
		 
		 addrchoice.setItems(device.getFreeAddresses());
		 addrchoice.getSelectionModel().select(0);
		 modulename.setText(ResourceBundleUtil.getString("ModuleText"));
		 
		 uconbustable.setItems(device.getItems());
				 
	}
	 
	 public void close() {
		 flasher.stop();
	 }
	
	 /**
	  * Maps 0 to off, 1 to on and 2 to short circuit, setting the text and at most one of the two
	  * pseudo-classes; any other value leaves the button unchanged.
	  */
	 private void applyStatus(Button button, int value) {
		 
		 log.debug(String.format("Value (%d)", value));
		 	
		 	switch(value) {
		 		case 0: {
		 			button.setText(ResourceBundleUtil.getString("uConBoosterStatusOffText"));
		 			button.pseudoClassStateChanged(SELECTED_CLASS, false);
			 	    	button.pseudoClassStateChanged(SHORTCUT_CLASS, false);
		 			break;
		 		}
		 		
		 		case 1: {
		 			button.setText(ResourceBundleUtil.getString("uConBoosterStatusOnText"));
			 		button.pseudoClassStateChanged(SELECTED_CLASS, true);
			 	    button.pseudoClassStateChanged(SHORTCUT_CLASS, false);
		 			break;
		 		}
		 		
		 		case 2: {
		 			button.setText(ResourceBundleUtil.getString("uConBoosterStatusShortcutText"));
			 		button.pseudoClassStateChanged(SELECTED_CLASS, false);
			 		button.pseudoClassStateChanged(SHORTCUT_CLASS, true);
		 			break;
		 		}
		 	}   			 	
		 
	 }
	 
	 
	 /**
	  * Only when the name passes the check, at most 16 alphanumeric characters, are the selected
	  * address and name sent to the bus object; otherwise nothing is sent.
	  */
	 private void applyButtonPressed() {
		 
		 boolean nameBoolean = DataValidation.textAlphanumeric(modulename, null, ResourceBundleUtil.getString("NameErrorText"), 16);

		
 		if ( nameBoolean ) { 		
			device.setAddrAndName(addrchoice.getValue(), modulename.getText());
 		}
		
	 }
	
}
