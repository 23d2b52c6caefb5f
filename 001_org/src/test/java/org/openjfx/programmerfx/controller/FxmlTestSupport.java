package org.openjfx.programmerfx.controller;

import java.util.Collections;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;

import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.util.ResourceBundleUtil;

/**
 * For view tests: starts JavaFX, runs code on its thread and loads views with a bundle that
 * answers every key with the key itself, so the tests do not depend on the texts.
 */
public final class FxmlTestSupport {

    public static final ResourceBundle KEYS = new ResourceBundle() {
        @Override
        protected Object handleGetObject(String key) {
            return key.equals("noResourceBundle") ? "%s" : key;
        }

        @Override
        public boolean containsKey(String key) {
            return true;
        }

        @Override
        public Enumeration<String> getKeys() {
            return Collections.emptyEnumeration();
        }
    };

    private FxmlTestSupport() {
    }

    public static void startToolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException e) {
            // already started
        }
        ResourceBundleUtil.Initialize(KEYS);
    }

    /**
     * Runs the code on the FX thread after everything queued before it.
     */
    public static <T> T onFx(Callable<T> code) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(code.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(20, TimeUnit.SECONDS);
    }

    /**
     * Loads /org/openjfx/programmerfx/NAME on the FX thread.
     */
    public static FXMLLoader load(String name) throws Exception {
        return onFx(() -> {
            FXMLLoader loader = new FXMLLoader(MainWindow.class.getResource(name), KEYS);
            loader.load();
            return loader;
        });
    }
}
