package by.dalbera.util.model;

/**
 * Unlike Runnable, run may throw checked exceptions, which callers must handle.
 */
@FunctionalInterface
public interface SafeRunnable {

    void run() throws Exception;
}
