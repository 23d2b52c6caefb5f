package by.dalbera.util;

import by.dalbera.util.model.InternetServer;
import by.dalbera.util.model.InternetServerMap;

import java.io.File;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DesktopUtil {
    private static final Logger log = LoggerFactory.getLogger(DesktopUtil.class);

    /**
     * rwxr-xr-x, given to downloaded executables.
     */
    public static final Set<PosixFilePermission> PERMISSIONS = PosixFilePermissions.fromString("rwxr-xr-x");

    private static final int TEST_TIMEOUT = 3 * 1000;

    /**
     * Prepares (does not start) the command that runs the jar again in workDir:
     * javaPath (default: java of the running JVM) [jvmArgs] -jar jarPath [appArgs].
     */
    public static ProcessBuilder preparedRestart(String jarPath, File workDir, String javaPath, List<String> jvmArgs, List<String> appArgs) {
        List<String> command = new ArrayList<>();
        command.add(javaPath != null ? javaPath : Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        if (jvmArgs != null)
            command.addAll(jvmArgs);
        command.add("-jar");
        command.add(jarPath);
        if (appArgs != null)
            command.addAll(appArgs);
        return new ProcessBuilder(command).directory(workDir).inheritIO();
    }

    /**
     * Sends a HEAD request to every URL. A server counts as available when it answers with a
     * status below 500; the response time is recorded in milliseconds.
     */
    public static InternetServerMap testServers(List<String> urls, CloseableHttpClient client) {
        InternetServerMap servers = new InternetServerMap();
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(TEST_TIMEOUT)
                .setSocketTimeout(TEST_TIMEOUT)
                .setConnectionRequestTimeout(TEST_TIMEOUT)
                .build();
        for (String url : urls) {
            long start = System.currentTimeMillis();
            boolean available = false;
            HttpHead head = new HttpHead(url);
            head.setConfig(config);
            try (CloseableHttpResponse response = client.execute(head)) {
                available = response.getStatusLine().getStatusCode() < 500;
            } catch (Exception e) {
                log.info("Server ({}) not reachable. Exception is ({}).", url, e.getMessage());
            }
            servers.put(url, new InternetServer(available, System.currentTimeMillis() - start));
        }
        log.info("Servers tested: {}", servers);
        return servers;
    }
}
