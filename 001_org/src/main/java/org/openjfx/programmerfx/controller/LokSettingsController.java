/*
 * Edits one locomotive record (DccItem) of a DCC device in a dialog. setObject loads the item into
 * the fields and selects its protocol and speed steps. Changing the protocol rebuilds the
 * speed-step choices and shows the UID controls only for MFX. On apply, the name, UID and address
 * are validated, and the address must also be unused by another item with the same protocol. The
 * item is then updated in place, every record of the device's loco table is written back, and the
 * table is refreshed on the FX thread.
 */
package org.openjfx.programmerfx.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.util.StringConverter;

import org.openjfx.devices.UCon.DCC;
import org.openjfx.programmerfx.enums.ProtocolName;
import org.openjfx.programmerfx.enums.SpeedSteps;
import org.openjfx.programmerfx.models.DccItem;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.openjfx.programmerfx.validation.DataValidation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LokSettingsController implements Initializable {
	private static final Logger log = LoggerFactory.getLogger(LokSettingsController.class);
	
	@FXML
	private TextField name;
	@FXML
	private TextField addr;
	@FXML
	private JFXComboBox<ProtocolName> decoder;
	@FXML
	private Label uidlabel;
	@FXML
	private TextField uid;
	@FXML
	private JFXComboBox<SpeedSteps> speedsteps;
	@FXML
	private JFXButton applybutton;
	
	/**
	 * Device whose controller supplies all items for the duplicate-address check and the loco
	 * table that is written and refreshed.
	 */
	private DCC device;
	/**
	 * Item being edited; applyButtonPressed changes it in place, and the duplicate check skips it
	 * by reference.
	 */
	private DccItem dccItem;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		
		name.setOnKeyReleased( 
			event -> DataValidation.textAlphanumericWithBlank( name, null, ResourceBundleUtil.getString( "NameErrorText" ), 16 )
		);
		uid.setOnKeyReleased( 
			event -> DataValidation.uidFormat( uid, null, ResourceBundleUtil.getString( "UIDErrorText" ) )
		);
		// Apply is wired through onAction rather than a mouse handler, so keyboard activation of
		// the button also runs the validation.
		applybutton.setOnAction( event -> applyButtonPressed() );
		// Every protocol change rebuilds the speed-step list and sets its default, so a step count
		// chosen before switching is replaced.
		decoder.valueProperty().addListener((item, oldValue, newValue) -> {
			setSpeedsteps(newValue);
        });
		
		// Converter for display only: fromString returns null, so typed text is never mapped to a
		// protocol.
		decoder.setConverter(new StringConverter<ProtocolName>() {
			@Override
			public String toString( ProtocolName v ) {
				if ( v != null ) {
					return v.name();
				} else {
					return "";
				}
			}
			
			@Override
			public ProtocolName fromString( String name ) {
				return null;
			}
		});
		
		// Each SpeedSteps entry is listed by its getValue number rather than by its enum name.
		speedsteps.setConverter(new StringConverter<SpeedSteps>() {
			@Override
			public String toString( SpeedSteps v ) {
				if ( v != null ) {
					return String.valueOf(v.getValue());
				} else {
					return "";
				}
			}
			
			@Override
			public SpeedSteps fromString( String name ) {
				return null;
			}
		});
	}
	
	/**
	 * Must run after initialize; the address key handler is attached only here, because
	 * checkDccInput needs device and dccItem to be set.
	 */
	public void setObject( DCC device, DccItem dccItem ) {
		this.device = device;
		this.dccItem = dccItem;
		
		name.setText( this.dccItem.getName() );
		addr.setText( String.valueOf( this.dccItem.getAddr() ) );
		
		// Selecting the matching protocol fills the speed-step list through the listener and the
		// direct setSpeedsteps call, before the stored step count is chosen below.
		for ( ProtocolName dec : ProtocolName.values() ) {
			if ( dec.getId() == this.dccItem.getProtocol() ) {
				decoder.getSelectionModel().select( dec );
				setSpeedsteps( dec );
				
			} 
		}
		
		decoder.setItems( FXCollections.observableArrayList( ProtocolName.values() ) );
		
		// The UID is shown as eight hex digits, for example 255 becomes "0x000000FF", so it reads
		// back through Long.decode.
		if ( decoder.getSelectionModel().getSelectedItem() == ProtocolName.MFX ) {
			uid.setText( String.format( "0x%1$08X", this.dccItem.getUid() ) );
		} else {
			uid.setText( "" );			
		}
		
		// Runs after the protocol's list has been built, so the stored step count replaces the
		// default that setSpeedsteps chose; if no SpeedSteps has the stored value, that default
		// stays.
		for ( SpeedSteps steps : SpeedSteps.values() ) {
			if ( steps.getValue() == this.dccItem.getSpeedSteps() ) {
				speedsteps.getSelectionModel().select( steps );
				
				break;
			}
		}
		
		addr.setOnKeyReleased( event -> checkDccInput( addr ) );
	}
	
	/**
	 * The UID controls are hidden first so that only MFX makes them visible; any other protocol,
	 * including null, leaves the list empty.
	 */
	private void setSpeedsteps( ProtocolName newValue ) {
		uidlabel.setVisible( false );
		uid.setVisible( false );
		speedsteps.getItems().clear();
		
		if ( newValue == ProtocolName.Motorola ) {
			speedsteps.getItems().add( SpeedSteps.steps14 );
			speedsteps.getItems().add( SpeedSteps.steps27 );
			speedsteps.getItems().add( SpeedSteps.steps28 );
			speedsteps.setValue( SpeedSteps.steps27 );
        } else
        	if ( newValue == ProtocolName.DCC ) {
        		speedsteps.getItems().add( SpeedSteps.steps14 );
        		speedsteps.getItems().add( SpeedSteps.steps28 );
        		speedsteps.getItems().add( SpeedSteps.steps126 );
        		speedsteps.getItems().add( SpeedSteps.steps128 );
        		speedsteps.setValue( SpeedSteps.steps28 );
        	} else
        		if ( newValue == ProtocolName.MFX ) {
        			speedsteps.getItems().add( SpeedSteps.steps126 );
        			speedsteps.setValue( SpeedSteps.steps126 );
        			uidlabel.setVisible( true );
        			uid.setVisible( true );
        		}
	}
	
	private Boolean checkDccInput( TextField w ) {
		// The range check accepts 1 to 10239, so 0 or 10240 fails; apply stays disabled until both
		// the range check and the duplicate check pass.
		Boolean booleanDccAddress = DataValidation.textNumericRange((TextField) addr, null, String.format( ResourceBundleUtil.getString( "DccInvalidAddrErrorText" ) ), 1, 10239);
		applybutton.setDisable( true );
		
		// range check, then reject an address already used by another loco with the same protocol
		if ( booleanDccAddress ) {
			for( DccItem dccItem : device.getController().getDccItems() ) {
				// This item itself is never reported as taking the address.
				if ( dccItem.getAddr() == Integer.valueOf( addr.getText() ) && dccItem != this.dccItem && dccItem.getProtocol() == decoder.getSelectionModel().getSelectedItem().getId() ) {
					w.pseudoClassStateChanged( PseudoClass.getPseudoClass( "error" ), true );
					w.setTooltip( new Tooltip( ResourceBundleUtil.getString( "DccAddrExistErrorText" ) ) );
					
					return false;
				}
			}
			
			applybutton.setDisable( false );
			w.pseudoClassStateChanged( PseudoClass.getPseudoClass( "error" ), false );
		} else {
			return false;
		}
		
		return true;
	}
	
	/**
	 * All results are computed first so that every bad field is marked; the UID result counts only
	 * when MFX is selected, because the field is hidden otherwise.
	 */
	private void applyButtonPressed() {
		
		boolean nameBoolean = DataValidation.textAlphanumericWithBlank( name, null, ResourceBundleUtil.getString( "NameErrorText" ), 16 );
		boolean uidBoolean = DataValidation.uidFormat( uid, null, ResourceBundleUtil.getString( "UIDErrorText" ) );
		boolean addrBoolean = checkDccInput( addr );
		
		if ( nameBoolean && addrBoolean && ((decoder.getSelectionModel().getSelectedItem() == ProtocolName.MFX && uidBoolean) || decoder.getSelectionModel().getSelectedItem() != ProtocolName.MFX) ) {
			// The protocol's numeric id is stored, not the enum itself.
			for ( ProtocolName protocol : ProtocolName.values() ) {
				if ( protocol == decoder.getSelectionModel().getSelectedItem() ) {
					dccItem.setProtocol( protocol.getId() );
					
					break;
				}
			}
			
			if ( decoder.getSelectionModel().getSelectedItem() == ProtocolName.MFX ) {
				// Long.decode accepts the hex form written into the field.
				dccItem.setUid( Long.decode( uid.getText() ).intValue() );
			} else {
				// Protocols other than MFX store UID 0 whatever text the hidden field holds.
				dccItem.setUid( 0 );
			}
			
			dccItem.setName( name.getText() );
			dccItem.setAddr( Integer.valueOf( addr.getText() ) );
			// A speed-step entry must be selected; setSpeedsteps sets a default for each of MFX,
			// DCC and Motorola.
			dccItem.setSpeedSteps( speedsteps.getSelectionModel().getSelectedItem().getValue() );
			
			// Every item in the loco table is written, not just this one; the edited item is saved
			// together with the rest.
			device.writeDccRecords( device.getController().getLoktable().getItems() );
			
			// The refresh is queued on the FX application thread so the table redraws with the
			// changed item values.
			Platform.runLater(() -> {
				log.info("Refreshing loklist ...");
				
				device.getController().getLoktable().refresh();
			});
		}
	}

}
