/*
 * Shows the details of an FTP connection in a small window and closes it when its button is
 * pressed. The caller hands in the connection with setConnection; initialize then defers filling
 * the fields with Platform.runLater, so a connection set right after FXML loading is read on the
 * next pulse. If a field fails to fill, an exception dialog is shown, and if the system type
 * cannot be read, its grid row is dropped.
 */
package org.openjfx.programmerfx.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import org.openjfx.programmerfx.ftp.FTPConnection;
import org.openjfx.programmerfx.util.MessageWindow;
import org.openjfx.programmerfx.util.ResourceBundleUtil;

public class InfoWindowController implements Initializable {

	 @FXML
	 private TextField ipAddressText,hostText,portText,connectionModeText, systemTypeText;
	 @FXML
	 private GridPane pane; 
	 private FTPConnection connection;
	 private ResourceBundle bundle;
	 private String PATTERN="^((0|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)\\.){3}(0|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)$";
	   
    public FTPConnection getConnection() {
		return connection;
	}
	public void setConnection(FTPConnection connection) {
		this.connection = connection;
	}
	
	@Override
    public void initialize(URL url, ResourceBundle rb) {
		
		Platform.runLater(new Runnable() {
			
		     public void run() {
    		  
    		   try {
	    	      //remote ip
	    		  	if (connection != null ) {
				 // An address host fills both the IP and host fields; a name fills only the host
				 // field.
				 if (connection.getConnection().getPassiveHost().matches(PATTERN) )
				 { 	ipAddressText.setText(connection.getConnection().getPassiveHost());
			       	hostText.setText(connection.getConnection().getPassiveHost()); }
				 else
				 	hostText.setText(connection.getConnection().getPassiveHost());
				 
				 // A known local address replaces whatever the IP field got from the host above.
				 if (connection.getConnection().getPassiveLocalIPAddress() != null)
				 {
			       ipAddressText.setText(connection.getConnection().getPassiveLocalIPAddress().getHostAddress());
				 }
				 
			       
			       // port
			       portText.setText(Integer.toString(connection.getConnection().getPassivePort()));
			       
			       // system type; its row is removed when it cannot be read
			    
			       try {
					systemTypeText.setText(
					    connection.getConnection().getSystemType());
			       } catch(Exception e) {
			    	   // Removes every node in grid row 5, both the label and its text field, so
			    	   // no empty row is left.
			    	   pane.getChildren().removeIf(node -> GridPane.getRowIndex(node) == 5);
			       }
			       
			               
			       // modes 0 and 1 are active, 2 and 3 are passive
			       switch(connection.getConnection().getDataConnectionMode()) {
			       
			       case 0:
			    	    connectionModeText.setText(ResourceBundleUtil.getString("FTPactive"));
			    	   
			    	   break;
			    	   
			       case 1:
			    	   connectionModeText.setText(ResourceBundleUtil.getString("FTPactive"));
			           break;
			           
			       case 2:
			    	   connectionModeText.setText(ResourceBundleUtil.getString("FTPpassive"));
			              break;
			              
			       case 3:
			    	   connectionModeText.setText(ResourceBundleUtil.getString("FTPpassive"));
			              break;
			              
			               
			       }
    		   }
			      
		  } catch (Exception ex)
			
			{   
			    new MessageWindow().showException(ResourceBundleUtil.getString("ErrorText"),
	    				ResourceBundleUtil.getString("ExceptionText"), ResourceBundleUtil.getString("ExceptionInfoText"),ex );
			}
		}
	
	});
}

/**
 * Closes whichever window holds the pressed node, found through the event source's scene.
 */
public void onApplyButtonPressed(ActionEvent event) {
	Node source = (Node) event.getSource();
	Stage stage = (Stage) source.getScene().getWindow();
	stage.close();
}
}
