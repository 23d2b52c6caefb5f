/*
 * Builds one Apache HTTP client on the first call and hands that same instance to every later
 * caller. The synchronized getter keeps two first callers from each building a client.
 */
package by.dalbera.http.download.config;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * The one HTTP client the program shares; system proxy settings apply.
 */
public class HttpClientConfig {

    private static CloseableHttpClient client;

    public static synchronized CloseableHttpClient getInstanceHttpClient() {
        if (client == null) {
            // Connecting gives up after 10 s, and a socket that stays silent gives up after 30 s.
            client = HttpClients.custom()
                    .useSystemProperties()
                    .setDefaultRequestConfig(RequestConfig.custom()
                            .setConnectTimeout(10 * 1000)
                            .setSocketTimeout(30 * 1000)
                            .build())
                    .build();
        }
        return client;
    }
}
