package by.dalbera.util.model;

import java.util.HashMap;

/**
 * Result of a server test, keyed by the tested URL.
 */
public class InternetServerMap extends HashMap<String, InternetServer> {
    private static final long serialVersionUID = 1L;

    /**
     * True when at least one tested server answered.
     */
    public boolean hasInternet() {
        return values().stream().anyMatch(InternetServer::isAvailable);
    }

    /**
     * False only when a tested server whose URL starts the given URL did not answer; untested
     * servers count as available.
     */
    public boolean isAvailable(String url) {
        return entrySet().stream().noneMatch(e -> url.startsWith(e.getKey()) && !e.getValue().isAvailable());
    }
}
