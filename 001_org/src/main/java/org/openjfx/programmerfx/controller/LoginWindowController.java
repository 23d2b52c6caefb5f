/*
 * Runs the FTP login dialog for a LoDiCon device. setObject must be called after FXML loading,
 * because it binds the explorer view and the device and fills in the fields. The connect and test
 * buttons both go through applyButtonPressed. That method validates all four fields, closes any
 * connection this controller opened earlier and opens a new FTPConnection. A test reports success
 * and disconnects again, while connect hands the connection to the device, flags the explorer as
 * connected and closes the dialog window.
 */
package org.openjfx.programmerfx.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.openjfx.devices.director.LoDiCon;
import org.openjfx.programmerfx.ftp.FTPConnection;
import org.openjfx.programmerfx.util.MessageWindow;
import org.openjfx.programmerfx.util.Reference;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.openjfx.programmerfx.validation.DataValidation;

public class LoginWindowController implements Initializable {
	
	/**
	 * Connection from the last attempt, kept so the next attempt can disconnect it first; after a
	 * test run it still refers to the disconnected session.
	 */
	private FTPConnection connection;
	private LoDiCon device;
	/**
	 * Explorer whose connection flag is updated; it is only set by setObject, so the buttons
	 * depend on setObject having run.
	 */
	private ExplorerWindowController view;
	
	@FXML
	private TextField ipTextField;
	@FXML
	private TextField portTextField;
	@FXML
	private TextField loginTextField;
	@FXML
	private PasswordField passwordField;
	
	@FXML
	public void onConnectButtonClick( MouseEvent event ) {
		applyButtonPressed( event, false );
	}
	
	@FXML
	public void onTestConnectionButtonClick( MouseEvent event ) {
		applyButtonPressed( event, true );
	}
	
	@FXML
	public void onClearAllFieldsButtonClick( MouseEvent event ) {
		ipTextField.setText( "" );
		portTextField.setText( "" );
		loginTextField.setText( "" );
		passwordField.setText( "" );
	}

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		// Each field is checked again on every key release with the same arguments
		// applyButtonPressed uses, so the live marking matches the final check.
		ipTextField.setOnKeyReleased( event -> DataValidation.ipAddressFormat( ipTextField, null, ResourceBundleUtil.getString( "IpAddressErrorText" ) ) );
		portTextField.setOnKeyReleased( event -> DataValidation.textPortNumber(portTextField, null, ResourceBundleUtil.getString("PortErrorText")) );
		loginTextField.setOnKeyReleased( event -> DataValidation.textAlphanumeric( loginTextField, null, ResourceBundleUtil.getString( "LoginNameErrorText" ), 0 ) );
		passwordField.setOnKeyReleased( event -> DataValidation.textAlphanumeric( passwordField, null, ResourceBundleUtil.getString( "PasswordErrorText" ), 0 ) );
	}
	
	/**
	 * Must run after initialize; fills the IP from the device, the port from
	 * Reference.FTP_DEFAULT_PORT and fixed login values.
	 */
	public void setObject( ExplorerWindowController view, LoDiCon device ) {
		this.device = device;
		this.view = view;
		ipTextField.setText( device.getIpAddress() );
		portTextField.setText( Integer.toString( Reference.FTP_DEFAULT_PORT ) );
		loginTextField.setText( "lokstore" );
		passwordField.setText( "digital" );
	}
	
	private void applyButtonPressed( MouseEvent event, boolean test ) {
		
		// All four validators run before the combined test, so every invalid field is marked at
		// once instead of stopping at the first.
		boolean ipBoolean = DataValidation.ipAddressFormat( ipTextField, null, ResourceBundleUtil.getString( "IpAddressErrorText" ) );
		boolean portBoolean = DataValidation.textPortNumber(portTextField, null, ResourceBundleUtil.getString("PortErrorText"));
		boolean loginBoolean = DataValidation.textAlphanumeric( loginTextField, null, ResourceBundleUtil.getString( "LoginNameErrorText" ), 0 );
		boolean pwBoolean = DataValidation.textAlphanumeric( passwordField, null, ResourceBundleUtil.getString( "PasswordErrorText" ), 0 );
		
		if ( ipBoolean && portBoolean && loginBoolean && pwBoolean ) {
			try {
				// Only a connection made by this controller is closed, and the explorer is flagged
				// disconnected before the new attempt, so a failed retry leaves it marked not
				// connected.
				if ( connection != null ) {
					connection.disconnect();
					view.setConnectionProperty( false );
				}
				
				// The port text has already passed textPortNumber before it is parsed; the expert
				// flag is read from the device's root controller.
				connection = new FTPConnection( ipTextField.getText() , Integer.valueOf( portTextField.getText() ), loginTextField.getText(), passwordField.getText(), this.device.getRootController().isExpertProperty() );
				
				if ( connection == null ) {
					view.setConnectionProperty( false );
					new MessageWindow().showInformation(
						ResourceBundleUtil.getString( "ConnectionText" ),
						ResourceBundleUtil.getString( "ConnectionFailureText" ),
						ResourceBundleUtil.getString( "NotConnectedText" ),
						Alert.AlertType.WARNING
					);
					ipTextField.setText( "" );
					portTextField.setText( "" );
					loginTextField.setText( "" );
					passwordField.setText( "" );
				} else {
					if ( test ) {
						new MessageWindow().showInformation(
							ResourceBundleUtil.getString( "ConnectionText" ),
							ResourceBundleUtil.getString( "ConnectionConnectedText" ),
							ResourceBundleUtil.getString( "ConnectedText" ),
							Alert.AlertType.INFORMATION
						);
						// A test only shows that the login works, so the session is closed and the
						// device is not given this connection.
						connection.disconnect();
					} else {
						device.setFTPConnection( connection );
						view.setConnectionProperty( true );
						
						// The dialog's stage is found from the clicked control, so this handler
						// must be fired by a Node inside that window.
						Node source = (Node)event.getSource(); 
						Stage stage = (Stage)source.getScene().getWindow();
						stage.close();
					}
				}
				
			} catch (Exception ex) {
				// Any exception from disconnecting or connecting lands here; unlike the null
				// branch, the entered field values are kept.
				new MessageWindow().showInformation(
					ResourceBundleUtil.getString( "ConnectionText" ),
					ResourceBundleUtil.getString( "ConnectionFailureText" ),
					ResourceBundleUtil.getString( "NotConnectedText" ),
					Alert.AlertType.WARNING
				);
			}
		}
		
	}

}
