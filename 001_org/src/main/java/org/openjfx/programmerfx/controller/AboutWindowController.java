/*
 * Builds the About dialog in code instead of in the FXML layout. initialize wires the close button
 * and a listener on the start-version property. setObject then stores the root controller and the
 * version strings and calls createHead and createBottom in that order. The two builders share one
 * GridPane and the currentRows counter, so each new row goes beneath the one before it. createHead
 * clears rootPane and resets the counter, and createBottom finally attaches the grid to rootPane.
 * setObject must follow FXML injection, because both builders read rootPane and the root
 * controller.
 */
package org.openjfx.programmerfx.controller;

import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.RowConstraints;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.stage.Stage;

import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.models.ConfigApp;
import org.openjfx.programmerfx.util.ImageUtils;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FXML Controller class
 */
public class AboutWindowController implements Initializable {

    private final static Logger log = LoggerFactory.getLogger(AboutWindowController.class);

    @FXML
    private AnchorPane rootPane;

    /**
     * Created anew by each createHead call and filled by createBottom; it is the only child
     * rootPane keeps.
     */
    private GridPane gridpane;
    private final Label versionInfo = new Label();
    private final Label startVersionInfo = new Label();
    private final Hyperlink readme = new Hyperlink();
    private final Label aboutText1 = new Label();
    private final Label aboutText2 = new Label();
    private final JFXButton closebutton = new JFXButton();
    private HBox buttonhbox;
    private RootLayoutController root;
    private String currentVersionInfo = null;
    /**
     * Bound to startVersionInfo through the listener in initialize, so a later set of this
     * property rewrites the label.
     */
    private final StringProperty currentStartVersionInfo = new SimpleStringProperty();
    private Button betabutton = null;
    private Button newuibutton = null;
    /**
     * Index of the next free grid row; each addRow call uses it and then increments it, so rows
     * stack in the order they are added.
     */
    private int currentRows = 0;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
	// The close button is built in code rather than injected, so its handler has to be attached
	// here and not in the FXML.
	closebutton.setOnAction((ActionEvent event) -> {
	    exitButtonOnAction(event);
	});
	// Writes each new value into the label as it is, without the StartVersionText format that
	// setObject applies.
	currentStartVersionInfo.addListener((d, o, n) -> {
	    if (o != n) {
		startVersionInfo.setText(n);
	    }
	});

    }

    /*
     * Helperfunctions
     */
    public void setObject(RootLayoutController root, String currentVersionInfo, String currentStartVersionInfo) {
	this.root = root;
	this.currentVersionInfo = currentVersionInfo;
	this.currentStartVersionInfo.set(currentStartVersionInfo);
	// VersionText is used as a format pattern whose placeholder receives the version string passed
	// in.
	versionInfo.setText(String.format(ResourceBundleUtil.getString("VersionText"), this.currentVersionInfo));
	this.toString();
	readme.setText(String.format("(%s)", ResourceBundleUtil.getString("NewsMenu")));
	readme.setOnAction(event -> root.actionShowReadme(event, "LoDi-ProgrammerFX"));
	// Runs after the property set above, so this formatted text replaces the raw value the
	// listener has just written into the label.
	startVersionInfo.setText(String.format(ResourceBundleUtil.getString("StartVersionText"), this.currentStartVersionInfo.get()));
	// createHead must run first because it creates the grid and resets currentRows, which
	// createBottom then appends to.
	createHead();
	createBottom();
    }

    @FXML
    private void exitButtonOnAction(ActionEvent event) {
	((Stage) ((JFXButton) event.getSource()).getScene().getWindow()).close();
    }

    private void createHead() {
	rootPane.getChildren().clear();
	gridpane = new GridPane();
	// Expert mode gives the grid 20 pixels more preferred height: 280 instead of 260.
	if (root.isExpertProperty()) {
	    gridpane.setPrefHeight(280);
	} else {
	    gridpane.setPrefHeight(260);
	}
	gridpane.setAlignment(Pos.TOP_CENTER);
	ColumnConstraints col1 = new ColumnConstraints();
	col1.setHalignment(HPos.CENTER);
	// The grid has a single centred column, so the node in every row is centred horizontally.
	gridpane.getColumnConstraints().addAll(col1);
	currentRows = 0;

	// The image is scaled to fit a 100 by 50 box with its aspect ratio kept; for example, a 200 by
	// 200 picture is shown at 50 by 50.
	ImageView image = new ImageView(ImageUtils.getImage("LoDi-ProgrammerFX.png"));
	image.setFitWidth(100);
	image.setFitHeight(50);
	image.setPreserveRatio(true);

	// Row constraints are added in the same order as the rows, so constraint n applies to row n.
	RowConstraints rowImage = new RowConstraints();
	rowImage.setMinHeight(10);
	rowImage.setPrefHeight(70);
	rowImage.setValignment(VPos.CENTER);
	gridpane.getRowConstraints().add(rowImage);
	gridpane.addRow(currentRows++, image);

	Label maintitle = new Label(ResourceBundleUtil.getString("MainTitle"));
	Font font = Font.font("System Bold", FontWeight.BOLD, FontPosture.REGULAR, 20.0);
	maintitle.setFont(font);
	RowConstraints rowMainTtile = new RowConstraints();
	rowMainTtile.setMinHeight(10);
	rowMainTtile.setPrefHeight(50);
	gridpane.getRowConstraints().add(rowMainTtile);
	gridpane.addRow(currentRows++, maintitle);

	RowConstraints rowVersionInfo = new RowConstraints();
	rowVersionInfo.setMinHeight(10);
	rowVersionInfo.setPrefHeight(30);
	gridpane.getRowConstraints().add(rowVersionInfo);
	// The version label, the readme link and the start-version label sit side by side in a single
	// grid cell.
	HBox vHbox = new HBox();
	vHbox.setAlignment(Pos.CENTER);
	vHbox.setSpacing(5);
	vHbox.getChildren().add(versionInfo);
	vHbox.getChildren().add(readme);
	vHbox.getChildren().add(startVersionInfo);
	gridpane.addRow(currentRows++, vHbox);

    }

    private void createBottom() {
	Separator line1 = new Separator();
	line1.setPrefHeight(3);
	// The grid's preferred width is never set here, so this passes the computed-size marker, and
	// the separator keeps its own computed width.
	line1.setPrefWidth(gridpane.getPrefWidth());
	RowConstraints rowLine1 = new RowConstraints();
	rowLine1.setMinHeight(10);
	rowLine1.setPrefHeight(10);
	gridpane.getRowConstraints().add(rowLine1);
	gridpane.addRow(currentRows++, line1);

	aboutText1.setText(ResourceBundleUtil.getString("AboutText1"));
	RowConstraints rowAboutText1 = new RowConstraints();
	rowAboutText1.setMinHeight(10);
	rowAboutText1.setPrefHeight(10);
	gridpane.getRowConstraints().add(rowAboutText1);
	gridpane.addRow(currentRows++, aboutText1);

	aboutText2.setText(ResourceBundleUtil.getString("AboutText2"));
	RowConstraints rowAboutText2 = new RowConstraints();
	rowAboutText2.setMinHeight(10);
	rowAboutText2.setPrefHeight(30);
	gridpane.getRowConstraints().add(rowAboutText2);
	gridpane.addRow(currentRows++, aboutText2);
	Separator line2 = new Separator();
	line2.setPrefHeight(3);
	line2.setPrefWidth(gridpane.getPrefWidth());
	RowConstraints rowLine2 = new RowConstraints();
	rowLine2.setMinHeight(10);
	rowLine2.setPrefHeight(30);
	gridpane.getRowConstraints().add(rowLine2);
	gridpane.addRow(currentRows++, line2);

	buttonhbox = new HBox();
	buttonhbox.setAlignment(Pos.CENTER);

	closebutton.setText(ResourceBundleUtil.getString("CloseButtonText"));
	// The stylesheet is resolved relative to MainWindow's class. If the resource is missing,
	// getResource returns null and this line throws a NullPointerException.
	closebutton.getStylesheets().add(MainWindow.class.getResource("button.css").toExternalForm());
	buttonhbox.getChildren().add(closebutton);

	RowConstraints rowCloseButton = new RowConstraints();
	rowCloseButton.setMinHeight(10);
	rowCloseButton.setPrefHeight(40);
	gridpane.getRowConstraints().add(rowCloseButton);
	gridpane.addRow(currentRows++, buttonhbox);

	// The grid becomes visible only when it is attached here, after every row has been added.
	rootPane.getChildren().add(gridpane);
    }

    /**
     * Returns at once when there is no beta button. BETA and TEST modes both show the disable
     * text, with BETA coloured light green and TEST yellow; any other mode shows the enable text
     * on white.
     */
    private void setBetaMode() {
	if (betabutton == null) {
	    return;
	}
	if (root.getConfigMode().equals(ConfigApp.Mode.BETA) || root.getConfigMode().equals(ConfigApp.Mode.TEST)) {
	    betabutton.setText(ResourceBundleUtil.getString("BetaDisableButtonText"));
	    betabutton.setStyle(root.getConfigMode().equals(ConfigApp.Mode.BETA) ? "-fx-background-color: lightgreen; -fx-background-radius: 15px; -fx-text-fill: black; "
		    + "-fx-effect: dropshadow(three-pass-box, rgba(0, 0, 0, 0.8), 10, 0, 0, 0);"
		    : "-fx-background-color: yellow; -fx-background-radius: 15px; -fx-text-fill: black; "
			    + "-fx-effect: dropshadow(three-pass-box, rgba(0, 0, 0, 0.8), 10, 0, 0, 0);");
	} else {
	    betabutton.setText(ResourceBundleUtil.getString("BetaEnableButtonText"));
	    betabutton.setStyle("-fx-background-color: white; -fx-background-radius: 15px; -fx-text-fill: black; "
		    + "-fx-effect: dropshadow(three-pass-box, rgba(0, 0, 0, 0.8), 10, 0, 0, 0);");
	}
    }

    /**
     * Returns at once when there is no button. When the root controller reports new-interface
     * mode, the button shows the disable text on light green; otherwise it shows the enable text
     * on white.
     */
    private void setNewInterfaceMode() {
	if (newuibutton == null) {
	    return;
	}
	if (root.isNewInterfaceModeProperty()) {
	    newuibutton.setText(ResourceBundleUtil.getString("NewInterfaceDisableButtonText"));
	    newuibutton.setStyle("-fx-background-color: lightgreen; -fx-background-radius: 15px; -fx-text-fill: black; "
		    + "-fx-effect: dropshadow(three-pass-box, rgba(0, 0, 0, 0.8), 10, 0, 0, 0);");
	} else {
	    newuibutton.setText(ResourceBundleUtil.getString("NewInterfaceEnableButtonText"));
	    newuibutton.setStyle("-fx-background-color: white; -fx-background-radius: 15px; -fx-text-fill: black; "
		    + "-fx-effect: dropshadow(three-pass-box, rgba(0, 0, 0, 0.8), 10, 0, 0, 0);");
	}
    }
}
