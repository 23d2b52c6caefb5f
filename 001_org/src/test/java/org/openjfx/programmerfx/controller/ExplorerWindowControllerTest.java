/*
 * Runs the explorer view against a local FTP server that the test starts in a temporary folder. It
 * sets an FTP connection on a device object and loads the view. It then checks the listing, a
 * download of the whole listing, an upload into the server root, and the empty view after
 * disconnecting. A second test shows that a wrong password makes the connection fail.
 */
package org.openjfx.programmerfx.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openjfx.devices.director.LoDiCon;
import org.openjfx.devices.explorer.ExplorerViewObject;
import org.openjfx.programmerfx.ftp.FTPConnection;

/**
 * The explorer lists, downloads and uploads files over the LoDi-Con's FTP connection, here to an
 * FTP server on 127.0.0.1. The LoDi-Con is made for 127.0.0.1 only.
 */
class ExplorerWindowControllerTest {

    @BeforeAll
    static void startToolkit() {
        FxmlTestSupport.startToolkit();
    }

    @Test
    @SuppressWarnings("unchecked")
    void browsesAndTransfersFiles(@TempDir Path serverHome, @TempDir Path localDir) throws Exception {
        // The server holds one tree, loks/Upload/br218.png, so the top listing is just "loks".
        Files.createDirectories(serverHome.resolve("loks/Upload"));
        Files.writeString(serverHome.resolve("loks/Upload/br218.png"), "image");
        Files.writeString(localDir.resolve("new.png"), "new image");
        // The server listens on a port the system chooses, which the connection reads from the
        // listener below.
        DefaultFtpServer server = FxmlTestSupport.ftpServer(serverHome);
        InetAddress local = InetAddress.getLoopbackAddress();
        // Status texts from the device are dropped by an empty status bar.
        LoDiCon con = new LoDiCon("LoDi-Con", local, local, new StatusBarController() {
            @Override
            public void setStatus(String statusText) {
            }
        }, null);
        try {
            // Port 0 was asked for, so the listener named "default" reports the actual port.
            con.setFTPConnection(new FTPConnection("127.0.0.1", server.getListener("default").getPort(), "lokstore", "secret", false));
            FXMLLoader loader = FxmlTestSupport.load("ExplorerWindow.fxml");
            ExplorerWindowController explorer = loader.getController();
            // The table comes from the FXML namespace by its fx:id.
            TableView<FTPFile> table = (TableView<FTPFile>) loader.getNamespace().get("filetable");

            explorer.setObject(new ExplorerViewObject("Explorer", con), con);
            // Names are sorted, so the check does not depend on the server's order.
            assertEquals(List.of("loks"), FxmlTestSupport.onFx(() -> names(table)));

            FxmlTestSupport.onFx(() -> {
                // Downloading the top listing copies the whole folder tree, as the br218.png check
                // shows.
                explorer.download(List.copyOf(table.getItems()), localDir.toFile());
                // The upload goes to the folder being shown, the server root.
                explorer.upload(List.of(localDir.resolve("new.png").toFile()));
                return null;
            });
            assertEquals("image", Files.readString(localDir.resolve("loks/Upload/br218.png")));
            assertEquals("new image", Files.readString(serverHome.resolve("new.png")));
            // The listing now includes the uploaded file.
            assertEquals(List.of("loks", "new.png"), FxmlTestSupport.onFx(() -> names(table)));

            // Without a connection, the path label is empty and the table has no rows.
            explorer.setConnectionProperty(false);
            assertEquals("", FxmlTestSupport.onFx(((Label) loader.getNamespace().get("pathlabel"))::getText));
            assertEquals(List.of(), FxmlTestSupport.onFx(() -> names(table)));
        } finally {
            // Disconnects first, then stops the device and last the server the connection used.
            con.getFTPConnection().disconnect();
            con.stop();
            server.stop();
        }
    }

    @Test
    void aWrongPasswordIsRefused(@TempDir Path serverHome) throws Exception {
        DefaultFtpServer server = FxmlTestSupport.ftpServer(serverHome);
        try {
            // Logging in as lokstore with a wrong password makes the constructor throw.
            assertThrows(Exception.class, () -> new FTPConnection("127.0.0.1", server.getListener("default").getPort(), "lokstore", "wrong", false));
        } finally {
            server.stop();
        }
    }

    /**
     * Returns the file names of the table in sorted order.
     */
    private static List<String> names(TableView<FTPFile> table) {
        return table.getItems().stream().map(FTPFile::getName).sorted().collect(Collectors.toList());
    }
}
