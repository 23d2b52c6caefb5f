/*
 * Provides a single shared cache of JavaFX images loaded from the classpath. Full-size images and
 * 64 px thumbnails are kept in two separate least-recently-used maps of ten entries each. Callers
 * get the instance from getInstance and ask for an image by resource path. The first request loads
 * the image and later requests return the cached object.
 */
package org.openjfx.programmerfx.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javafx.scene.image.Image;

import org.openjfx.programmerfx.MainWindow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageCache {
    private static final Logger log = LoggerFactory.getLogger(ImageCache.class);

    private static final int IMAGE_CACHE_SIZE = 10;
    private static final int THUMBNAIL_SIZE = 64;

    private static final ImageCache instance = new ImageCache();

    public static ImageCache getInstance() {
        return instance;
    }

    /**
     * Custom LRU cache with size constraint
     * @param <A>
     * @param <B>
     */
    private static final class LruCache<A, B> extends LinkedHashMap<A, B> {
        private final int maxEntries;

        public LruCache(int maxEntries) {
            // Passing true sets access order, so each get moves an entry to the end. The capacity
            // of maxEntries + 1 with load factor 1.0 lets the map hold one extra entry before
            // eviction without resizing.
            super(maxEntries + 1, 1.0f, true);
            this.maxEntries = maxEntries;
        }

        @Override
        protected boolean removeEldestEntry(final Map.Entry<A, B> eldest) {
            // This runs after each put. Once the size passes maxEntries, the least recently
            // accessed entry is dropped, so at most ten images stay cached.
            return super.size() > maxEntries;
        }
    }

    private final Map<String, Image> imageCache = new LruCache<>(IMAGE_CACHE_SIZE);
    private final Map<String, Image> thumbnailCache = new LruCache<>(IMAGE_CACHE_SIZE);

    public Image get(String url) {
        if (!imageCache.containsKey(url)) {
            // The resource is resolved relative to ImageCache. A missing resource throws
            // NullPointerException from requireNonNull. The true flag loads the image in the
            // background.
            imageCache.put(
                    url,
                    new Image(
                            Objects.requireNonNull(ImageCache.class.getResource(url)).toExternalForm(),
                            true
                    )
            );
        }

        return imageCache.get(url);
    }

    public Image getThumbnail(String url) {
        if (!thumbnailCache.containsKey(url)) {
            try {
            	
                // The resource is resolved relative to MainWindow. The image is scaled to fit 64
                // by 64, keeping its ratio, with smoothing and loading in the background.
                thumbnailCache.put(
                        url,
                        new Image(
                                Objects.requireNonNull(MainWindow.class.getResource(url)).toExternalForm(),
                                THUMBNAIL_SIZE,
                                THUMBNAIL_SIZE,
                                true, true, true
                        )
                );
            } catch (Exception e) {
                log.error(String.format("While get thumnail for image (%s), an error occurred: (%s)", url, e.getMessage()));
            }
        }

        // If loading failed, nothing was cached, so this returns null and the next call tries to
        // load it again.
        return thumbnailCache.get(url);
    }
}
