/*
 * Edits the command node selected in a table, within a side panel of a border pane. setObject must
 * run first, because it sets the node, device, table and pane that every other method reads. It
 * fills the command combo with the device's node IDs, and it sets up a delay spinner in 20 ms
 * steps. Picking another command copies that device node's data into the selected node and redraws
 * the aspect list. Apply writes the name, aspect and delay to the node and refreshes the table,
 * while Cancel clears the pane's right region.
 */
package org.openjfx.programmerfx.controller;

import com.jfoenix.controls.JFXComboBox;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Group;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableView;
import javafx.scene.control.TextFormatter;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.util.StringConverter;

import org.openjfx.devices.LC.CommandNode;
import org.openjfx.devices.LC.LoDiWS28Interface;
import org.openjfx.gfx.CommandGfxFactory;
import org.openjfx.svg.SVGContent;
import org.openjfx.svg.SVGLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LCNodeSettingsSelectedDetails  implements Initializable {
    private final static Logger log = LoggerFactory.getLogger( LCNodeSettingsSelectedDetails.class);

    private CommandNode node;
    private BorderPane borderPane;
    private ObservableList<Integer> aspects = FXCollections.observableArrayList();
    private LoDiWS28Interface dev;
    private TableView<CommandNode> commandTable = null;
    private String newName;
    
    @FXML
    private CheckBox userandomdelay;
    @FXML
    private Spinner<Integer> nodedelayspinner;
    @FXML
    private JFXComboBox<Integer> nodeaspect;
    @FXML
    private JFXComboBox<Integer> nodecmd;

    @Override
    public void initialize( URL url, ResourceBundle rb) {
    }

    /**
     * The raw table is cast to CommandNode, so the selection must be a CommandNode and not null,
     * or the later node calls fail.
     */
    public void setObject( TableView commandtable, LoDiWS28Interface dev, BorderPane borderPane) {
        this.node = (CommandNode)commandtable.getSelectionModel().getSelectedItem();
        this.dev = dev;
        this.commandTable = commandtable;
        this.borderPane = borderPane;
        
        nodecmd.setConverter( cmdConverter());

        for( Integer i: dev.getNodeIDs()) {
            nodecmd.getItems().add( i);
            // Preselects the entry that equals the node's current index. This happens before the
            // listener below exists, so it does not trigger copyNode.
            if( i == node.getNodeIdx()) {
                nodecmd.getSelectionModel().select(i);
            }
        }

        nodecmd.getSelectionModel().selectedItemProperty().addListener( (options, oldValue, newValue) -> {
            copyNode( newValue);
            updateDisplay();
        });
        newName = node.getName();
        nodedelayspinner.disableProperty().bind(userandomdelay.selectedProperty());
        // A group delay of 255 marks random delay; the binding above disables the spinner while
        // this box is checked.
        userandomdelay.setSelected( node.getGroupDelay() == 255);
        
        // The range stops at 254 because 255 is set through the checkbox. Each step is 20 ms, so
        // the value 5 shows as "100 ms".
        SpinnerValueFactory<Integer> valueFactory = new SpinnerValueFactory.IntegerSpinnerValueFactory( 0, 254);
        valueFactory.setConverter( new StringConverter<Integer>() {
            @Override
            public String toString(Integer value) {
                return String.format( "%d ms", value * 20);
            }

            @Override
            public Integer fromString(String string) {
                // Reads only the leading digits and divides by 20 with integer division. "130 ms"
                // gives 6, and text without leading digits gives 1.
                String valuewithoutunits = new String();
                for( int i=0; i<string.length(); i++) {
                    if( string.charAt(i) >= '0' && string.charAt(i) <= '9')
                        valuewithoutunits += string.charAt(i);
                    else
                        break;
                }
                if( valuewithoutunits.isEmpty())
                    return 1;
                else
                    return Integer.valueOf( valuewithoutunits)/20;
            }
        });
        TextFormatter formatter = new TextFormatter<>( valueFactory.getConverter(), valueFactory.getValue());
        formatter = new TextFormatter<>( valueFactory.getConverter(), valueFactory.getValue());
        nodedelayspinner.setValueFactory( valueFactory);
        nodedelayspinner.setEditable( true);
        nodedelayspinner.getEditor().setTextFormatter( formatter);
        // Binds the editor's formatter value both ways to the factory value, so committed text
        // changes the spinner value.
        valueFactory.valueProperty().bindBidirectional( formatter.valueProperty());
        nodedelayspinner.getEditor().disableProperty().bind( userandomdelay.selectedProperty());
        updateDisplay();
    }
    
    /**
     * Rebuilds the aspect choices as 0 to aspects-1 of the current command, so 3 aspects give 0,
     * 1, 2. It then selects the node's state by index and shows its group delay.
     */
    private void updateDisplay() {
        aspects.clear();
        for( int i=0; i<node.getCmd().getAspects(); i++) aspects.add( i);
        nodeaspect.setItems( aspects);
        nodeaspect.setButtonCell( new AspectCell());
        nodeaspect.setCellFactory( listView -> new AspectCell());
        nodeaspect.getSelectionModel().select( node.getState());
                
        nodedelayspinner.disableProperty().bind(userandomdelay.selectedProperty());
        nodedelayspinner.getValueFactory().setValue( node.getGroupDelay());
    }

    /**
     * Overwrites the selected node's command, address, index, aspects, outputs and position at
     * once. Only the name waits for Apply, held in newName.
     */
    private void copyNode( Integer idx) {
        CommandNode n = dev.getNode(idx);
        node.setCmd( n.getCmd());
        node.setAddr( n.getAddr());
        node.setIdx( n.getNodeIdx());
        node.setAspects( n.getAspects());
        node.setNumOuts( n.getNumOuts());
        node.setOutPos( n.getOutPos());
        newName = n.getName();
    }

    /**
     * Labels each ID with the device node's display name; the reverse conversion always returns
     * null.
     */
    private StringConverter cmdConverter() {
        return new StringConverter<Integer>() {
            @Override
            public String toString(Integer v) {
                if( v == null) return "";
                return dev.getNode( v).getDisplayName();
            }
            @Override
            public Integer fromString(String string) { return null; }
        };
    }    

    /**
     * Commits the name from the last command choice, the selected aspect index as state, and the
     * delay, where a checked box stores 255.
     */
    public void onApplyButtonPressed(ActionEvent event) {
        node.setName( newName);
        node.setState( nodeaspect.getSelectionModel().getSelectedIndex());
        
        if( userandomdelay.selectedProperty().getValue()) {
            node.setGroupDelay( 255);
        } else {
            node.setGroupDelay( nodedelayspinner.getValueFactory().getValue());
        }
        // The table does not see these setter changes by itself, so a refresh redraws the rows.
        commandTable.refresh();
    }

    /**
     * Only removes the panel; any data copyNode already put into the node stays.
     */
    public void onCancelButtonPressed(ActionEvent event) {
        borderPane.setRight( null);
    }

    /**
     * Shows each aspect number with a 32x32 SVG chosen by the command's handler number, the aspect
     * and the device.
     */
    public class AspectCell extends ListCell<Integer> {
        private ImageView imageView = new ImageView();
        @Override
        protected void updateItem(Integer item, boolean empty) {
            super.updateItem(item, empty);
            // Cells are reused, so empty or null items must clear text, graphic and image.
            if( item == null || empty) {
                imageView.setImage( null);
                setText(null);
                setGraphic(null);
            } else {
                setText( Integer.toString(item));
                try {
                    SVGContent content = SVGLoader.load( CommandGfxFactory.getCommandGfxName( node.getCmd().getHandlerNr(), item, dev));
                    content.setMouseTransparent(true);
                    content.scaleTo(32, 32);
                    Group group = new Group();
                    group.getChildren().add( content);
                    setGraphic(group);
                } catch( Exception ex) {
                    setGraphic(null);
                    log.error( String.format( "Unable to load image. Exception is (%s).", ex.getMessage()));
                }
            }
        }
    }

}
