package by.dalbera;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.dalbera.http.download.config.HttpClientConfig;
import by.dalbera.http.download.handler.PostHandlerImpl;
import by.dalbera.http.download.impl.DownloaderImpl;
import by.dalbera.http.download.impl.FileCacheServiceImpl;
import by.dalbera.http.download.impl.GsonServiceImpl;
import by.dalbera.http.download.impl.HttpServiceImpl;
import by.dalbera.http.upload.download.downloader.DownloaderContainer;
import by.dalbera.http.upload.download.downloader.DownloaderStatus;
import by.dalbera.http.upload.download.downloader.DownloaderStatusEnum;
import by.dalbera.util.DesktopUtil;
import by.dalbera.util.model.InternetServerMap;
import by.dalbera.util.model.download.Metadata;
import by.dalbera.util.model.download.Repo;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.http.impl.client.CloseableHttpClient;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The update services against an HTTP server on 127.0.0.1 (GET with "Range: bytes=N-" support). */
class UpdateServicesTest {

    /**
     * 2.5 * 1024 * 1024 is exactly 2,621,440, so the cast loses nothing. The array is static,
     * shared by the files map, and filled with 7s before each test.
     */
    private static final byte[] JAR = new byte[(int) (2.5 * 1024 * 1024)];

    private final CloseableHttpClient client = HttpClientConfig.getInstanceHttpClient();

    /**
     * Keys carry the leading slash because getRequestURI().getPath() returns it. Any other path
     * gets null and so a 404.
     */
    private final Map<String, byte[]> files = Map.of(
            "/ProgrammerFX.json.stable", "{\"version\":\"2.1\",\"repositories\":[\"x\"]}".getBytes(StandardCharsets.UTF_8),
            "/files/app.jar", JAR,
            "/files/tool.sh", "#!/bin/sh\n".getBytes(StandardCharsets.UTF_8));

    private HttpServer server;

    private String url;

    @TempDir
    Path dir;

    @BeforeEach
    void startServer() throws Exception {
        // Non-zero content makes the 1000 zero bytes of the pre-written partial app.jar
        // distinguishable from downloaded bytes in the resume assertion.
        Arrays.fill(JAR, (byte) 7);
        // Port 0 lets the system pick a free port, which is read back into url below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Deleting every non-digit turns "bytes=1000-" into "1000", so from is 1000. Only the
            // open form bytes=N- yields a start offset this way.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            if (body == null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // The declared length is the remainder. For example, from 1000 of the jar sends
                // 2,621,440 - 1000 = 2,620,440 bytes with status 206.
                exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
                exchange.getResponseBody().write(body, from, body.length - from);
            }
            exchange.close();
        });
        server.start();
        // The trailing slash lets file names and sub-paths be appended directly.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    @Test
    void testServersMarksLiveAndDeadServers() throws Exception {
        // Binding and then closing the socket yields a local port with no listener, so requests to
        // it are refused.
        String dead;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            dead = "http://127.0.0.1:" + s.getLocalPort() + "/";
        }
        // The returned map is keyed by the URL strings passed in, which the lookups below rely on.
        InternetServerMap servers = DesktopUtil.testServers(List.of(url, dead), client);
        assertTrue(servers.get(url).isAvailable());
        assertFalse(servers.get(dead).isAvailable());
        assertTrue(servers.hasInternet());
        assertFalse(DesktopUtil.testServers(List.of(dead), client).hasInternet());
    }

    /** getObjectWithoutSaving is the update check (UpdateCore.getUpdateFile); getObjectByUrls goes through the cache. */
    @Test
    void jsonIsReadThroughTheCacheAndServedFromItWhenTheServerIsGone() throws Exception {
        Gson gson = new Gson();
        HttpServiceImpl http = new HttpServiceImpl(null, client, new InternetServerMap());
        GsonServiceImpl service = new GsonServiceImpl(gson,
                new FileCacheServiceImpl(http, gson, StandardCharsets.UTF_8, dir, 600_000, new InternetServerMap()), http, new InternetServerMap());

        // This first read has to reach the server, and the assertion that follows checks that the
        // cache kept a copy under the file name in dir.
        assertEquals(List.of("x"), service.getObjectByUrls(List.of(url), "ProgrammerFX.json.stable", Repo.class, true).getRepositories());
        assertTrue(Files.exists(dir.resolve("ProgrammerFX.json.stable")));
        // The first URL answers 404, so this passes only if the next URL in the list is tried.
        assertEquals(List.of("x"), service.getObjectWithoutSaving(List.of(url + "missing/", url), "ProgrammerFX.json.stable", Repo.class).getRepositories());
        server.stop(0);
        // The server is stopped, so this result can only come from the file cached at the first
        // read.
        assertEquals(List.of("x"), service.getObjectByUrls(List.of(url), "ProgrammerFX.json.stable", Repo.class, true).getRepositories());
        // Without a cache to fall back on, the refused connection surfaces as an IOException.
        assertThrows(IOException.class, () -> service.getObjectWithoutSaving(List.of(url), "ProgrammerFX.json.stable", Repo.class));
    }

    @Test
    void repoIsDownloadedWithStatusEventsAndResumed() throws Exception {
        String cache = dir.toString() + File.separator;
        Metadata jar = metadata("app.jar", JAR.length, false);
        Metadata tool = metadata("tool.sh", 10, true);
        Repo repo = new Repo();
        // The first repository has none of the files, so every resource has to be found under
        // files/.
        repo.setRepositories(List.of(url + "missing/", url + "files/"));
        repo.setResources(List.of(jar, tool));
        // The partial file makes the downloader resume at offset 1000. The server then sends only
        // the bytes from 1000 on, and the zeros stay in front.
        Files.write(dir.resolve("app.jar"), new byte[1000]); // an interrupted download, marked by its zeros

        List<DownloaderStatus> events = new ArrayList<>();
        EventBus bus = new EventBus();
        bus.register(new Object() {
            @Subscribe
            public void status(DownloaderStatus status) {
                events.add(status);
            }
        });
        // The calls of UpdateCore.getRawObject.
        DownloaderContainer container = new DownloaderContainer();
        container.containerAllSize(repo);
        container.filterNotExistResoursesAndSetRepo(repo, cache);
        container.setDestinationRepositories(cache);
        container.setHandlers(List.of(new PostHandlerImpl()));
        DownloaderImpl downloader = new DownloaderImpl(bus, client, null, new InternetServerMap(), false);
        downloader.addContainer(container);
        // The assertions below read the files and events right after this call, so the test
        // depends on the download having finished when it returns.
        downloader.startDownload(true);

        // The expected file is the jar with its first 1000 bytes zero: the old partial content
        // followed by the resumed remainder.
        byte[] resumed = JAR.clone();
        Arrays.fill(resumed, 0, 1000, (byte) 0);
        assertArrayEquals(resumed, Files.readAllBytes(dir.resolve("app.jar")));
        assertTrue(Files.isExecutable(dir.resolve("tool.sh")));
        DownloaderStatus last = events.get(events.size() - 1);
        assertEquals(DownloaderStatusEnum.DONE, last.getStatus());
        // Both totals are 2,621,440 + 10 = 2,621,450, so the resumed file counts at its full size.
        assertEquals(JAR.length + 10, last.getAllDownloadSize());
        assertEquals(JAR.length + 10, last.getDownloadSize());
        assertTrue(events.stream().filter(e -> e.getStatus() == DownloaderStatusEnum.WORK).count() >= 4); // start, 2 MiB marks, files

        // Complete files are not fetched again.
        container.filterNotExistResoursesAndSetRepo(repo, cache);
        assertTrue(container.getRepo().getResources().isEmpty());
    }

    /**
     * Path and relative URL are the same name, so each file is fetched from repository + name and
     * stored as name in the cache directory.
     */
    private static Metadata metadata(String name, long size, boolean executable) {
        Metadata m = new Metadata();
        m.setPath(name);
        m.setRelativeUrl(name);
        m.setSize(size);
        m.setExecutable(executable);
        return m;
    }
}
