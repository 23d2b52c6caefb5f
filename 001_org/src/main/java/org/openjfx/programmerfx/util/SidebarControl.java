/*
 * Builds a sidebar of navigation buttons from a TreeObject's routes and puts the matching FXML
 * view in the centre of a BorderPane when a button is clicked. init must run first to supply the
 * button box and the target pane. setObject then adds one button per route and shows the first
 * route. Selection is kept both as the btnNavSelected style class on a button and as the selected
 * flag on each SidebarModel, and selected() updates both.
 */
package org.openjfx.programmerfx.util;

import java.util.Locale;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.openjfx.devices.TreeObject;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.models.SidebarModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*************************************************************************
 * 
 * manage SidebarModel content
 * 
 */
public class SidebarControl {


	private final static Logger	log = LoggerFactory.getLogger(SidebarControl.class);
	private TreeObject device;
	private BorderPane ground; 
	private VBox navBar;
	
	public void init(VBox navBar, BorderPane ground){
		this.navBar = navBar;
		this.ground = ground;
	}
	

	
	public void setObject(TreeObject device){
		this.device = device;
		// add menu items from sidebar model
		device.routes().forEach(item -> {
			SidebarModel route = ((SidebarModel)item);

			Button button = new Button(route.getName());
			// The button id is the route id as text; selected() finds the button again by this
			// string.
			button.setId(String.valueOf(route.getId()));
			button.getStyleClass().add("btn");
			button.getStyleClass().add("btnNav");
			button.setPrefSize(200, 25);
			button.setTooltip(new Tooltip(route.getName()));

			StackPane stack = new StackPane();
			stack.setPrefSize(40,30);
			stack.setPadding(new Insets(0,0,0,0));
			stack.getChildren().add(new ImageView(ImageUtils.getImage(route.getIcon(), true, 32)));
			
			button.setGraphic(stack);
			
			button.setOnAction(e -> {
				selected(route.getId());
				changeView(route, ground);
			});

			// Buttons are appended and never cleared here. A second setObject call therefore adds
			// a second set, and selected() then matches the first button with that id.
			navBar.getChildren().add(button);

		});
		
		// pass first menu item and set view (by default)
		SidebarModel firstRoute = ((SidebarModel)device.routes().get(0));
		// Throws if the device has no routes, since get(0) needs at least one.
		selected(firstRoute.getId());
		changeView(firstRoute, ground);
		
	}
	
	public VBox getNavBar() {
		return navBar;
	}
	
	private void selected(SidebarModel.bar id){
    	Node selectedNode = navBar.getChildren().filtered(p -> ((Button)p).getId().equals(String.valueOf(id))).get(0);
    	navBar.getChildren().forEach(p -> p.getStyleClass().remove("btnNavSelected"));
    	// Every route is updated, set to true only where its id is the same as the chosen one, so
    	// earlier selections are cleared.
    	device.routes().forEach(p -> ((SidebarModel)p).setSelected((((SidebarModel)p).getId() == id)));
    	selectedNode.getStyleClass().add("btnNavSelected");
	}

	    private void changeView( SidebarModel sidebarModel, BorderPane ground) {
	        try {
				// retrieve default language 
				Locale locale = Locale.getDefault();

				FXMLLoader loader = new FXMLLoader();
				loader.setResources(ResourceBundle.getBundle("org.openjfx.translation.Translation", locale));	
            	// The FXML path is resolved through MainWindow's class: a leading slash makes it
            	// absolute on the classpath, otherwise it is relative to MainWindow's package.
            	loader.setLocation(MainWindow.class.getResource(sidebarModel.getFxml()));
            	AnchorPane root = (AnchorPane)loader.load();
            	
            	// Runs after load() and before the view is placed, so the loader passed on already
            	// holds the loaded view.
            	device.changeView(sidebarModel, loader);
            	
	            // set padding to zero
    	        root.setPadding(new Insets( 0,0,0,0));

            	// set loaded view as center node of the ground pane
	            ground.setCenter(root);
				
	        } catch (Exception ex) {
	            // On failure the previous centre node stays in place, while the button highlight
	            // has already moved to the new route.
	            log.error(String.format("Unable to load Resource (%s). Exception is (%s).", sidebarModel.getFxml(), ex.getMessage()));
	            ex.printStackTrace();
	        }
	    }

}
