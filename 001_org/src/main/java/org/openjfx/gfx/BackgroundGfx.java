package org.openjfx.gfx;

import javafx.scene.image.Image;

/**
 * @brief Interface to provide a dynamic background image
 */
public interface BackgroundGfx {
    
    /**
     * @brief draw background on a node to image, that might be resized to fit dimension width height
     *        after that the the method will return the resize image
     * @param width The width of the background
     * @param height The height of the background
     * @return The background image
     */
    Image getImage(final int width, final int height);
}
