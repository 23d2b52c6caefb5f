package org.openjfx.gfx;

import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.shape.Rectangle;

import org.openjfx.devices.SC.CommandNode;

/**
 * @brief Interface to draw dynamic graphic defined by a CommandNode
 */
public interface CommandGfx {
    
    /**
     * @brief get the image for a CommandNode with the given dimension
     * @param cmd
     * @param width
     * @param height
     * @return image
     */
    Image getImage(final int width, final int height, final CommandNode cmd);
    
    /**
     * @brief plot image to a node at pos
     * @param node
     * @param pos
     * @param cmd
     */
    void plotImage(final Node node, final Rectangle pos, final CommandNode cmd);
}
