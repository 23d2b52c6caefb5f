/*
 * Creates a SQLite file with one central, points the program's database at it and enters a new lok
 * through that central's settings form. After the apply button fires on the FX thread, the test
 * reads the lok back by address and central. It also checks the list table, the central's lok
 * count and that the form has left the pane.
 */
package org.openjfx.programmerfx.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openjfx.devices.database.CentralsListObject;
import org.openjfx.devices.database.LoksListObject;
import org.openjfx.devices.director.LoDiCon;
import org.openjfx.programmerfx.models.CentralsModel;
import org.openjfx.programmerfx.models.LoksModel;
import org.openjfx.programmerfx.util.DBUtil;

/**
 * A new lok entered in the pane is stored in the central's database and shown in the lok list.
 * The LoDi-Con is made for 127.0.0.1 only.
 */
class LoksSettingsControllerTest {

    @BeforeAll
    static void startToolkit() {
        FxmlTestSupport.startToolkit();
    }

    @Test
    void savesANewLokOfTheCentral(@TempDir Path dir) throws Exception {
        File db = dir.resolve("lok.db").toFile();
        // The connection closes before the program opens the same file through DBUtil.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE centrals(ID INTEGER PRIMARY KEY, NAME TEXT, SSID TEXT, IP TEXT, PORT INTEGER, PROTOCOL INTEGER, TACHOMETER INTEGER, ACTIVE INTEGER)");
            s.execute("CREATE TABLE loks(ID INTEGER PRIMARY KEY, CENTRAL_ID INTEGER, NAME TEXT, ADDRESS INTEGER, DECODER TEXT, TACHOMETER INTEGER, MAXIMUM REAL, "
                    + "PICTURE TEXT, LOKTYPE INTEGER, THROTTLE_MODE INTEGER, DRIVE_MODE INTEGER, FKEYS BLOB, SLAVES BLOB, CVS BLOB, UID INTEGER)");
            // Central ID 1 is the one that searchCentral and searchLokbyCentral look up below.
            s.execute("INSERT INTO centrals VALUES (1, 'Rektor', 'home', '192.168.0.50', 11092, 1, 0, 1)");
        }
        // From here on the models' queries read and write this temp file.
        DBUtil.setDatabasePath(db.getPath());
        InetAddress local = InetAddress.getLoopbackAddress();
        LoDiCon con = new LoDiCon("LoDi-Con", local, local, null, null);
        // The con's MAC address names a JSON file in the working directory, and it is deleted in
        // the finally block so a run leaves none behind.
        File dblog = new File(String.format("./lok_%s.json", con.getMacAddress()));
        try {
            CentralsModel central = CentralsModel.searchCentral("1");
            LoksListObject loks = new LoksListObject("loks", central, new CentralsListObject("centrals", con));
            TableView<LoksModel> table = new TableView<>();
            BorderPane pane = new BorderPane();
            // The anonymous subclass gives the settings controller a bare table and pane instead
            // of a loaded list view, so the test can see what it puts into them.
            LoksListController list = new LoksListController() {
                @Override
                public TableView<LoksModel> getLokstable() {
                    return table;
                }

                @Override
                public BorderPane getBorderPane() {
                    return pane;
                }
            };
            FXMLLoader loader = FxmlTestSupport.load("LoksSettings.fxml");

            FxmlTestSupport.onFx(() -> {
                // The form sits at the pane's bottom, so the final assertNull shows that applying
                // it removes it from there.
                pane.setBottom(loader.getRoot());
                LoksSettingsController settings = loader.getController();
                settings.setObject(loks, central, null, con, list);
                ((TextField) loader.getNamespace().get("name")).setText("BR 218");
                ((TextField) loader.getNamespace().get("address")).setText("218");
                ((TextField) loader.getNamespace().get("decoder")).setText("LoDi");
                ((TextField) loader.getNamespace().get("maximum")).setText("140");
                ((Button) loader.getNamespace().get("applybutton")).fire();
                return null;
            });

            LoksModel lok = LoksModel.searchLokbyCentral("218", "1");
            assertNotNull(lok);
            assertEquals("BR 218", lok.getName());
            assertEquals("LoDi", lok.getDecoder());
            // No type was entered, so 1 is the value the form stores by default.
            assertEquals(1, lok.getLoktype());
            assertEquals(140.0, lok.getMaximum());
            assertEquals(1, table.getItems().size());
            // The central's lok count rises to one with the saved lok.
            assertEquals(1, central.getLoks());
            assertNull(pane.getBottom());
        } finally {
            con.stop();
            dblog.delete();
        }
    }
}
