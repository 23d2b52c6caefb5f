/*
 * Checks a remote repository for a newer application config and, when one is found, downloads its
 * resources into the cache, backs up the current install and swaps the new files in. checkUpdates
 * fetches the config through getUpdateFile and stops if there is none or if the code runs from a
 * classes directory. Otherwise it clears the cache and hands off to getRawObject, which queues the
 * download on a background Task. The Task's success handler then makes the backup, moves files
 * from the cache to the home directory, replaces the running JAR and offers a restart. The static
 * container and the outstring field carry state from the fetch and the download into that handler,
 * so they must be set before it runs.
 */
package org.openjfx.programmerfx.handler;

import by.dalbera.http.download.handler.PostHandlerImpl;
import by.dalbera.http.download.service.FileCacheService;
import by.dalbera.http.download.service.GsonService;
import by.dalbera.http.upload.download.downloader.DownloaderContainer;
import by.dalbera.util.DesktopUtil;
import by.dalbera.util.OSInfo;
import by.dalbera.util.model.InternetServerMap;
import by.dalbera.util.model.download.Repo;
import by.dalbera.utils.service.FileMapperService;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.prefs.Preferences;

import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

import lombok.NonNull;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.controller.RootLayoutController;
import org.openjfx.programmerfx.models.ConfigApp;
import org.openjfx.programmerfx.util.FileUtil;
import org.openjfx.programmerfx.util.ImageUtils;
import org.openjfx.programmerfx.util.MessageWindow;
import org.slf4j.Logger;

import static org.openjfx.programmerfx.util.DirUtil.mkdir;
import static org.openjfx.programmerfx.util.Reference.APP_VERSION_FILE;
import static org.openjfx.programmerfx.util.Reference.DIR_BACKUP;
import static org.openjfx.programmerfx.util.Reference.DIR_CACHE;
import static org.openjfx.programmerfx.util.Reference.DIR_CONFIG;
import static org.openjfx.programmerfx.util.Reference.DIR_HOME;
import static org.openjfx.programmerfx.util.ResourceBundleUtil.getString;
import static org.slf4j.LoggerFactory.getLogger;

public class UpdateCore {
    private static final Logger log = getLogger(UpdateCore.class);
    /**
     * Set inside the download task and read by its success handler to find which resources were
     * fetched; each update run replaces it.
     */
    private static DownloaderContainer container;

    /**
     * Pretty printing makes the config written to ProgrammerFX.json indented.
     */
    private static final Gson gson = new GsonBuilder()
            .setPrettyPrinting()
            .create();
    /**
     * JSON of the config fetched in checkUpdates; it is written to ProgrammerFX.json in the home
     * directory only after all new files are in place.
     */
    private String outstring = null;

    @NonNull
    private RootLayoutController root;

    @NonNull
    private GsonService gsonService;

    @NonNull
    private FileCacheService fileCacheService;

    @NonNull
    private FileMapperService fileMapperService;

    @NonNull
    private InternetServerMap domainAvailability;

    public void checkUpdates(String osType) throws IOException {

        ConfigApp ua = getUpdateFile();
        outstring = gson.toJson(ua);

        // With no config (no internet) or no file repository there is nothing to update.
        if (ua == null || ua.getAppFileRepo() == null)
            return;

        // Location of the running code, URL-decoded so that, for example, %20 in the path becomes
        // a space before the path is used as a file.
        File jarFile = new File(URLDecoder
                .decode(MainWindow.class.getProtectionDomain().getCodeSource().getLocation().getPath(), StandardCharsets.UTF_8));

        //Don't perform update when running from a classes directory (development build)
        if (jarFile.toString().endsWith("classes")) {
            return;
        }

        // The restart command is built from the JAR path and the current working directory; only
        // non-Linux systems hand it to the restart window.
        ProcessBuilder pb = DesktopUtil.preparedRestart(jarFile.getAbsolutePath(), Paths.get("").toAbsolutePath().toFile(), null, null, null);

        // The cache is emptied first so the download fills a fresh directory.
        cleanCache();
        getRawObject(pb, jarFile, ua, false);
    }

    /**
     * Returns null without network access; otherwise it loads the config named after the current
     * mode from the repositories of the config already loaded, e.g. a mode whose text is DEV asks
     * for ProgrammerFX.json.dev.
     */
    public ConfigApp getUpdateFile() throws IOException {
        if (domainAvailability.hasInternet()) {
            return gsonService
                    .getObjectWithoutSaving(
                            root.getConfigApp().getAppFileRepo().getRepositories(),
                            "ProgrammerFX.json." + root.getConfigMode().toString().toLowerCase(),
                            ConfigApp.class);
        }
        return null;
    }

    /**
     * <p>
     * Using {@link Task} that prepare application for updating,
     * </p>
     *
     * @param ua - {@link ConfigApp} with update task
     * @param pb - process builder for restart
     * @throws IOException - if IO error
     */
    private void getRawObject(ProcessBuilder pb, File jarFile, ConfigApp ua, boolean cache) throws IOException {

        // Runs off the JavaFX thread and returns false instead of throwing, so the success handler
        // can tell a failed download by its value.
        Task<Boolean> task = new Task<>() {
            @Override
            protected Boolean call() throws Exception {
                try {
                    Repo fileRepo = ua.getAppFileRepo();
                    // This list has one element, so the loop registers exactly one container, the
                    // same one the success handler reads back.
                    List<Repo> list = Lists.newArrayList(fileRepo);
                    container = new DownloaderContainer();
                    PostHandlerImpl postHandler = new PostHandlerImpl();

                    for (Repo repo : list) {
                        container.containerAllSize(repo);
                        container.filterNotExistResoursesAndSetRepo(repo, DIR_CACHE);
                        container.setDestinationRepositories(DIR_CACHE);
                        container.setHandlers(List.of(postHandler));
                        root.getDownLoader().addContainer(container);
                    }
                    root.getDownLoader().startDownload(true);
                } catch (Exception e) {
                    log.warn(String.format("Unknown error in file cache service task. Exception is (%s).", e.getMessage()));
                    // Progress is set to full on both paths so the status bar does not stay partly
                    // filled.
                    root.getStatusBar().setProgress(100);
                    return false;
                }
                root.getStatusBar().setProgress(100);
                return true;
            }
        };

        // Runs on the JavaFX application thread after call returns; a false result skips the whole
        // install.
        task.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
            @Override
            public void handle(WorkerStateEvent t) {
                if (!Boolean.TRUE.equals(task.getValue())) {
                    return;
                }
                try {
                    log.info("File cache service task has been completed ...");
                    log.info("Create backup of version ({}) ...", root.getConfigApp().getVersion());
                    // One backup folder per current version, e.g. version 1.2 gives
                    // DIR_BACKUP/ProgrammerFX/1.2/, with a trailing separator so that names can be
                    // appended.
                    String path = DIR_BACKUP + File.separator + "ProgrammerFX" + File.separator + root.getConfigApp().getVersion() + File.separator;

                    mkdir(path);
                    mkdir(path + DIR_CONFIG);

                    // The backup follows the current config's resource list: binary entries get a
                    // copy of the running JAR and the others are copied from the home directory,
                    // each target checked by resolveInside.
                    root.getConfigApp().getAppFileRepo().getResources().forEach(m -> {
                        if (m.isBinary()) {
                            try (InputStream inputStream = new FileInputStream(jarFile);
                                 OutputStream outputStream = new FileOutputStream(resolveInside(path, m.getPath()))) {
                                IOUtils.copy(inputStream, outputStream);
                            } catch (Exception e) {
                                // Wrapped because the lambda cannot throw checked exceptions; the
                                // outer catch reports it.
                                throw new RuntimeException(e);
                            }
                        } else {
                            FileUtil.copyFile(resolveInside(DIR_HOME, m.getPath()), resolveInside(path, m.getPath()));
                        }
                    });

                    FileUtil.copyFile(APP_VERSION_FILE, path + APP_VERSION_FILE);

                    log.info("Copy new files ...");
                    // Resolves every cache and home path first and discards the results, so a
                    // resource path leading outside either folder throws before any file is moved.
                    container.getRepo().getResources().forEach(m -> {
                        resolveInside(DIR_CACHE, m.getPath());
                        resolveInside(DIR_HOME, m.getPath());
                    });
                    //Replace the running JAR and move other downloaded files from the cache to the home directory
                    container.getRepo().getResources().forEach(m -> {
                        if (m.isBinary()) {
                            try {
                                // The downloaded binary overwrites the JAR that is currently
                                // running.
                                Files.copy(Paths.get(resolveInside(DIR_CACHE, m.getPath())), jarFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        } else if (!FileUtil.renameFile(resolveInside(DIR_CACHE, m.getPath()), resolveInside(DIR_HOME, m.getPath()))) {
                            // A failed rename aborts the loop; files moved before it stay moved,
                            // and the outer catch shows the error.
                            throw new IllegalStateException(String.format("Unable to move file (%s) into place.", m.getPath()));
                        }
                    });
                    root.getStatusBar().setProgress(100);

                    // Written last, so the stored config changes only after every resource has
                    // been moved.
                    try (OutputStreamWriter out =
                                 new OutputStreamWriter(new FileOutputStream(Paths.get(DIR_HOME + File.separator + "ProgrammerFX.json").toFile()), StandardCharsets.UTF_8)) {
                        out.write(outstring);
                    }
                    // Asks the next start to show the readme.
                    Preferences.userRoot().node("LoDi_Programmer").putBoolean("showReadmeOnStart", true);

                    // On Linux the restart window gets no process builder; elsewhere it gets the
                    // pb built in checkUpdates.
                    if (OSInfo.getOSType() == OSInfo.OSType.LINUX) {
                        root.getStatusBar().setUpdateStatus(getString("statusbar.restart"));
                        new MessageWindow().showRestartWindow(
                                getString("dialog.update.restart.title"),
                                getString("NewVersionReadyStatusText"),
                                null);
                    } else {
                        // Show successfully update
                        root.getStatusBar().setUpdateStatus(getString("dialog.update.restart.now.text"));
                        new MessageWindow().showRestartWindow(
                                getString("dialog.update.restart.title"),
                                getString("dialog.update.restart.now.text"),
                                pb);
                    }
                } catch (Exception e) {
                    log.error("Unable to complete cache service task. Exception is ({}).", e.getMessage());
                    // The backup made above stays for the restore window.
                    new MessageWindow().showException(getString("ErrorText"), getString("ExceptionText"), getString("ExceptionInfoText"), e);
                }
            }
        });

        log.info("Start file cache service reading task ...");
        // A plain thread runs the task; the handler above fires once the task completes.
        new Thread(task).start();
    }

    /**
     * Builds the alert but does not show it; with restart false the alert has no buttons at all,
     * and with true it has only OK.
     */
    public Alert showUpdateProgress(String title, String header, String content, boolean restart) {

        final Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(content);

        alert.getButtonTypes().clear();
        if (restart) {
            alert.getButtonTypes().add(ButtonType.OK);
        }
        // The dialog's window is cast to Stage so the application icon can be set on it.
        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        stage.getIcons().add(ImageUtils.getImage("LoDi-ProgrammerFX.png", true));

        DialogPane dialog = alert.getDialogPane();
        dialog.getStylesheets().add(MainWindow.class.getResource("style.css").toExternalForm());
        alert.setGraphic(new ImageView(ImageUtils.getImage("icons8-ok-24px.png")));
        return alert;
    }

    /**
     * Joins relative onto base, normalizes both to absolute form and rejects any result outside
     * base. For example, base cache with ../app.jar normalizes to a sibling of cache and throws
     * IllegalArgumentException, while lib/a.jar yields the absolute cache path plus lib/a.jar.
     */
    private static String resolveInside(String base, String relative) {
        Path basePath = Paths.get(base).toAbsolutePath().normalize();
        Path target = Paths.get(base, relative).toAbsolutePath().normalize();
        if (!target.startsWith(basePath)) {
            throw new IllegalArgumentException(String.format("Resource path (%s) is outside of directory (%s).", relative, base));
        }
        return target.toString();
    }

    /**
     * Failures are only logged, so an update run goes on even if the cache could not be removed.
     */
    public void cleanCache() {
        try {
            FileUtils.deleteDirectory(Paths.get(DIR_CACHE).toFile());
        } catch (Exception e) {
            log.error("Cleaning cache failed. Exception is ({}).", e.getMessage());
        }
    }

    /**
     * Each dependency is checked for null before any field is assigned, and a NullPointerException
     * names the missing parameter.
     */
    public UpdateCore(@NonNull RootLayoutController root, @NonNull GsonService gsonService, @NonNull FileCacheService fileCacheService, @NonNull FileMapperService fileMapperService, @NonNull InternetServerMap domainAvailability) {
        if (root == null) {
            throw new NullPointerException("root is marked non-null but is null");
        }
        if (gsonService == null) {
            throw new NullPointerException("gsonService is marked non-null but is null");
        }
        if (fileCacheService == null) {
            throw new NullPointerException("fileCacheService is marked non-null but is null");
        }
        if (fileMapperService == null) {
            throw new NullPointerException("fileMapperService is marked non-null but is null");
        }
        if (domainAvailability == null) {
            throw new NullPointerException("domainAvailability is marked non-null but is null");
        }
        this.root = root;
        this.gsonService = gsonService;
        this.fileCacheService = fileCacheService;
        this.fileMapperService = fileMapperService;
        this.domainAvailability = domainAvailability;
    }
}
