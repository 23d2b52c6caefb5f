/*
 * Shows a window of 16 vertical sliders that drive one bank of 16 consecutive DMX channels, sent
 * over Art-Net to a device's IP address. A spinner in the ribbon picks the bank start; changing it
 * renames every slider and resets it to 0. Moving a slider writes that channel and sends the frame
 * at once. initialize builds the spinner model and the slider grid, and setObject must follow to
 * create the Art-Net sender and the ribbon, since slider events and the spinner's placement depend
 * on them.
 */
package org.openjfx.programmerfx.controller;

import com.pixelduke.control.Ribbon;
import com.pixelduke.control.ribbon.Column;
import com.pixelduke.control.ribbon.RibbonGroup;
import com.pixelduke.control.ribbon.RibbonItem;
import com.pixelduke.control.ribbon.RibbonTab;

import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.StringConverter;

import org.openjfx.devices.DeviceObject;
import org.openjfx.programmerfx.touchslider.TouchSlider;
import org.openjfx.programmerfx.touchslider.TouchSliderBuilder;
import org.openjfx.programmerfx.util.ImageUtils;
import org.openjfx.programmerfx.util.JArtNet;
import org.openjfx.programmerfx.util.ResourceBundleUtil;

/**
 * FXML Controller class
 * 
 */
public class DMXLightController implements Initializable {
    
	/**
	 * Bank width; the spinner steps and the slider count both use it.
	 */
	private final static int NO_OF_BUTTONS = 16;
	/**
	 * Sliders in channel order; index 0 shows the bank start.
	 */
	ArrayList<TouchSlider> switchbuttons = new ArrayList<>();
	JArtNet artNet = null;
    private GridPane gridpane;    
    private CheckMenuItem menuitem;
    private Spinner<Integer> dccSwitchAddrSpinner;
	private SpinnerValueFactory<Integer> factory;
	/**
	 * Raw-typed formatter that carries the spinner editor's text into the value factory through
	 * the converter.
	 */
	private TextFormatter formatter;
	private Button ribbonGroupCloseButton; 
	private String logMsg;
	@FXML
	private VBox vbox;
	@FXML
	private BorderPane borderpane;
	@FXML
	private Ribbon ribbon;

    /**
     * Initializes the controller class.
     * 
     */
	@Override
    public void initialize(URL url, ResourceBundle rb) {

		// Range 1 to 497 with step 16, so bank starts are 1, 17, 33 and so on; the top bank covers
		// 497 to 512.
		this.factory = new SpinnerValueFactory.IntegerSpinnerValueFactory(1,497,1,16);

        // Every value change, including typed ones, renames the sliders for the new bank.
        this.factory.valueProperty().addListener( (obj, o,n) -> {
            this.setSwitchButtonText((int)n);
        });
 
        this.factory.setConverter( new StringConverter<Integer> (){

            @Override
            public String toString( Integer value ){
                // Shows the whole bank, for example 17 becomes "17 - 32".
                return value.toString()+" - "+Integer.toString(value+15);
            }

            @Override
            public Integer fromString( String string ) {
                // Keeps only the leading digits, then snaps down to a bank start. For example
                // "40x" gives 40, then 39/16 = 2, then 2*16+1 = 33. Text that does not start with
                // a digit keeps the current value.
                String allowedCharacters = "0123456789";
                String currentText = string;
                for( int i=0; i<currentText.length(); i++) {
                    if( allowedCharacters.indexOf(currentText.charAt(i)) == -1 ){
                        currentText = currentText.substring(0,i);
                        break;
                    }                
                }
                if( currentText.isEmpty() ){
                    return factory.getValue();
                }
                int bank = Integer.parseInt(currentText)-1;
                bank /=16;
                bank *= 16; 
                return bank+1;
            }
        });

        this.formatter = new TextFormatter( this.factory.getConverter(), this.factory.getValue() );
        
        // The bidirectional bind lets a committed editor value flow into the factory, which
        // triggers the listener above.
        this.factory.valueProperty().bindBidirectional( this.formatter.valueProperty());
        // Builds the sliders during initialize, so the grid already exists when setObject binds
        // the vbox size to it.
        this.setSwitchButtonText(1);

    }
	
	/**
	 * initialize menuitem, artnet  and ribbontab
	 *
	 * @param  device DeviceObject object
	 * @param  menuitem open menu item
	 */
	public void setObject(DeviceObject device, CheckMenuItem menuitem) {
		// Kept so closing the window can uncheck the menu item that opened it.
		this.menuitem = menuitem;
		artNet = new JArtNet(device.getIpAddress());
		createRibbonTabs();
		int[] i = {0};
		// Stores each slider's position 0..15 as user data.
		this.switchbuttons.forEach(b -> {
			b.setUserData(i[0]++);
		});
		this.vbox.prefHeightProperty().bind(this.gridpane.prefHeightProperty());
		this.vbox.prefWidthProperty().bind(this.gridpane.prefWidthProperty());
	}

    /**
    *
    * set the button text
    * 
    * @param bank  the bank of buttons
    */
   private void setSwitchButtonText(int bank) {
       // create the sliders once, then reset their names and values
	   if (this.switchbuttons.isEmpty()) {
		   this.gridpane = new GridPane();
			this.gridpane.setVgap(5); 
			this.gridpane.widthProperty().addListener(new ChangeListener<Number>() {
				@Override
				public void changed(ObservableValue<? extends Number> observableValue, Number oldSceneWidth, Number newSceneWidth) {
				}
			});
	        // The grid goes into the FXML vbox, which is injected before initialize runs.
	        this.vbox.getChildren().add(this.gridpane);
	        VBox.setMargin(this.gridpane, new Insets(10,10,10,10));
			int j=0;
			for (int i=0; i<NO_OF_BUTTONS; i++) {
				TouchSlider touchSlider = TouchSliderBuilder.create()
						.prefSize( 40 , 250)
				       .name(Integer.valueOf(bank+i).toString())
				       .orientation(Orientation.VERTICAL)
				       .minValue(0)
				       .range(255)
				       .formatString("%.0f")
				       .barBackgroundColor(Color.rgb(143, 143, 143, 0.5))
				       .barColor(Color.rgb(112, 112, 112))
				       .thumbColor(Color.rgb(100, 100, 100))
				       .valueTextColor(Color.WHITE)
				       .nameTextColor(Color.WHITE)
				       .valueVisible(true)
				       .nameVisible(true)
				       .onTouchSliderEvent(e -> {
							TouchSlider s = (TouchSlider)e.getSource();
							// The slider name holds the 1-based channel, so slider "17" sets index
							// 16. The value is shifted down by 0.5 and truncated, for example
							// 128.4 gives 127.
							artNet.set(Integer.parseInt(s.getName())-1, (int)(e.getValue()-0.5));
							artNet.send();
				       }).build()
				;
				GridPane.setMargin(touchSlider, new Insets(2,2,2,2));
				this.switchbuttons.add(touchSlider);
				this.gridpane.add(switchbuttons.get(i), j, 1);
				j++;
			}
	   }
		
		// Runs on every bank change: the names become bank to bank+15 and the values return to 0.
		for (int i=0; i<NO_OF_BUTTONS; i++) {
			this.switchbuttons.get(i).setName(Integer.valueOf(bank+i).toString());
			this.switchbuttons.get(i).setValue(0);
		}
   }
    
	// close button
	@FXML
	private void exitButtonOnAction(ActionEvent event) {
		// Unchecks the opening menu item first. Firing WINDOW_CLOSE_REQUEST lets close-request
		// handlers run, which close() alone would not trigger.
		this.menuitem.setSelected(false);			
		Stage stage = (Stage) this.ribbonGroupCloseButton.getScene().getWindow();

		// This fires the closing request of the window.
		stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
		// This closes the window.
		stage.close();    		
	}	
	
	/**
	 * Method to create the main ribbontabs.
	 * 
	 */
	private void createRibbonTabs() {
		/*
		 * Home Tab
		 */
		RibbonTab homeTab = new RibbonTab();
		homeTab.setText(ResourceBundleUtil.getString("FileMenuRibbonTab"));

	    /*
		 * Preferences of menu group
		 */
		RibbonGroup prefRibbonGroup = new RibbonGroup();
		prefRibbonGroup.setTitle(ResourceBundleUtil.getString("PreferencesMenu"));
	 
	    // dcc switch address item
	    Column dccSwitchAddrColumn = new Column();
	 
	    RibbonItem dccSwitchAddrRibbonItem = new RibbonItem();
	    
        // dcc switch address
	    dccSwitchAddrSpinner = new Spinner<>();
	    // Shares the factory and formatter built in initialize, so createRibbonTabs must run after
	    // initialize.
	    dccSwitchAddrSpinner.setValueFactory(this.factory);
	    dccSwitchAddrSpinner.setEditable(true);
	    dccSwitchAddrSpinner.getEditor().setTextFormatter(this.formatter);
	    dccSwitchAddrRibbonItem.setItem(dccSwitchAddrSpinner);
	    dccSwitchAddrColumn.getChildren().add(dccSwitchAddrRibbonItem);
	    prefRibbonGroup.getNodes().add(dccSwitchAddrColumn);
	    
	    homeTab.getRibbonGroups().add(prefRibbonGroup);
	    
	    /*
		 * File ribbon group
		 */
		RibbonGroup fileRibbonGroup = new RibbonGroup();
		fileRibbonGroup.setTitle(ResourceBundleUtil.getString("FileMenuRibbonGroup"));	
		
		// close button
        this.ribbonGroupCloseButton = new Button();
        this.ribbonGroupCloseButton.setGraphic(new ImageView(ImageUtils.getImage("icons8-ausgang-32px.png")));
        this.ribbonGroupCloseButton.setText(ResourceBundleUtil.getString("CloseButtonText"));        
    	this.ribbonGroupCloseButton.setWrapText(true);
    	this.ribbonGroupCloseButton.setContentDisplay(ContentDisplay.TOP);
        this.ribbonGroupCloseButton.setOnAction(e -> exitButtonOnAction(e));
        this.ribbonGroupCloseButton.setTooltip(new Tooltip(ResourceBundleUtil.getString("CloseButtonTooltip")));
		fileRibbonGroup.getNodes().add(this.ribbonGroupCloseButton);

		homeTab.getRibbonGroups().add(fileRibbonGroup);
		this.ribbon.getTabs().add(homeTab);
	}    
}
