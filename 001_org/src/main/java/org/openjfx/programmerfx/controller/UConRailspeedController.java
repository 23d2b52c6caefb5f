/*
 * Shows and edits the settings of a UCon railspeed module and, in the classic interface mode, its
 * live measurements. initialize only installs display converters for the scale and language
 * combos. setObject then loads the current settings from the device, wires the apply button to
 * send them back, and binds labels, locomotive images and arrows to device properties. Settings
 * move from device to controls in setObject, and from controls to device only when apply is
 * pressed.
 */
package org.openjfx.programmerfx.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.NodeOrientation;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.image.ImageView;
import javafx.util.StringConverter;

import org.openjfx.devices.UCon.UConRailspeed;
import org.openjfx.programmerfx.util.ResourceBundleUtil;

public class UConRailspeedController implements Initializable {

	private UConRailspeed device;
	
	@FXML private JFXComboBox<Integer> scalechoicebox;
	@FXML private JFXComboBox<Integer> languagechoicebox;
	@FXML private CheckBox lengthcheckbox;
	@FXML private CheckBox tolerancecheckbox;
	
	@FXML private JFXButton settingsapplybutton;
	
	@FXML private Label speedlabel;
	@FXML private Label lengthlabel;
	@FXML private Label differencelabel;
	
	@FXML private ImageView lokleft;
	@FXML private ImageView lokright;
	
	@FXML private Label arrowleft;
	@FXML private Label arrowright;
	
	@FXML private TitledPane measurementpane;
	
	@Override
	public void initialize(URL url, ResourceBundle rb) {
		
		scalechoicebox.setStyle("-jfx-default-thumb: #8f8f8f;");
		// Turns a scale code into its label, for example 870 into "1:87 H0" and 10 into "1:1";
		// null or an unlisted code shows as an empty string.
		scalechoicebox.setConverter(new StringConverter<Integer>() {
		      @Override
		      public String toString(Integer v) {
		    	  if (v != null) {
			    	  
			    	  switch (v) {
				    	  case 10: 
				    		  return "1:1";
					      case 225: 
					    	  return "1:22.5 II";
					      case 320: 
					    	  return "1:32 I";
					      case 435: 
					    	  return "1:43.5 0 UK";
					      case 450: 
					    	  return "1:45 0";
					      case 480: 
					    	  return "1:48 0 US";
					      case 640: 
					    	  return "1:64 S";
					      case 760: 
					    	  return "1:76 00";
					      case 870: 
					    	  return "1:87 H0";
					      case 1040: 
					    	  return "1:104";
					      case 1200: 
					    	  return "1:120 TT";
					      case 1600: 
					    	  return "1:160 N";
					      case 2200: 
					    	  return "1:220 Z";
				    	  }
			    	  }
		    	  
		    	  return "";
		      }
		      // Text is never parsed back: any input yields 0.
		      @Override
		      public Integer fromString(String name) {
		    	  return 0;
		      }
		    });
		
		languagechoicebox.setStyle("-jfx-default-thumb: #8f8f8f;");
		// Language code 0 shows the bundle's German text and 1 its English text; anything else
		// shows empty.
		languagechoicebox.setConverter(new StringConverter<Integer>() {
		      @Override
		      public String toString(Integer v) {
		    	  if (v != null) {
			    	  
			    	  switch (v) {
				    	  case 0: 
				    		  return ResourceBundleUtil.getString("GermanKey");
					      case 1: 
					    	  return ResourceBundleUtil.getString("EnglishKey");
				      }
			    	  }
		    	  
		    	  return "";
		      }
		      @Override
		      public Integer fromString(String name) {
		    	  return 0;
		      }
		    });
		
	}
	 
	 public void setObject(UConRailspeed device) {
		 	this.device = device;
		 	
		 	scalechoicebox.setValue((Integer) device.getScale());
			languagechoicebox.setValue((Integer) device.getLanguage());
			lengthcheckbox.setSelected(device.getLenActive());
			tolerancecheckbox.setSelected(device.getTolActive());
			// Hidden from view, yet its selection is still sent along when apply is pressed.
			tolerancecheckbox.setVisible(false); 
			
			
			// Control values are read at click time, so whatever the user picked last is what goes
			// to the device.
			settingsapplybutton.setOnAction(e -> {
				
				device.sendUConRailspeedSettings(scalechoicebox.getValue(), languagechoicebox.getValue(), lengthcheckbox.isSelected(), tolerancecheckbox.isSelected());
				
			});
			
			
			// Live bindings are made only when the new interface mode is off; otherwise these
			// labels and images keep their FXML state.
			if (!device.getLoDiRektor().getRootLayoutController().isNewInterfaceModeProperty()) {
				
				// Example: a speed of 12.34 shows as "12.3 km/h", and a length of 250 shows as
				// "250 mm".
				speedlabel.textProperty().bind(device.speedProperty().asString("%4.1f km/h"));
				lengthlabel.textProperty().bind(device.lengthProperty().asString("%d mm"));
				differencelabel.textProperty().bind(device.lengthToleranceProperty().asString());
				
				// Direction 1 gives left-to-right images and a right-pointing arrow; any other
				// value mirrors the images and turns the arrows to point left.
				lokleft.nodeOrientationProperty().bind(Bindings.when(device.directionProperty().isEqualTo(1)).then(NodeOrientation.LEFT_TO_RIGHT).otherwise(NodeOrientation.RIGHT_TO_LEFT));
				lokright.nodeOrientationProperty().bind(Bindings.when(device.directionProperty().isEqualTo(1)).then(NodeOrientation.LEFT_TO_RIGHT).otherwise(NodeOrientation.RIGHT_TO_LEFT));
				
				arrowleft.textProperty().bind(Bindings.when(device.directionProperty().isEqualTo(1)).then("\u25B8").otherwise("\u25C2"));
				arrowright.textProperty().bind(Bindings.when(device.directionProperty().isEqualTo(1)).then("\u25B8").otherwise("\u25C2"));
				
				// Each locomotive image is visible only while its sensor property is true.
				lokleft.visibleProperty().bind(device.senserLeftProperty());
				lokright.visibleProperty().bind(device.senserRightProperty());
				
				// Each reading stays hidden until the device marks it valid.
				speedlabel.visibleProperty().bind(device.validSpeedProperty());
			    lengthlabel.visibleProperty().bind(device.validLengthProperty());
			    differencelabel.visibleProperty().bind(device.validToleranceProperty());
			    
			}
	}
}
