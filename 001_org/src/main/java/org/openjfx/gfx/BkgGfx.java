package org.openjfx.gfx;

import javafx.scene.image.Image;
import javafx.scene.shape.Rectangle;

import org.openjfx.programmerfx.util.ImageUtils;

public class BkgGfx implements BackgroundGfx{
    
    private Image image;
    private String path;
    
    /**
     * @brief define the path to the picture, and load it later
     * @param path 
     */
    public BkgGfx(final String path) {
        this.path = path;
        this.image = null;
    }    
    /**
     * @brief load the background image on first use and return it
     * @param width
     * @param height
     * @return image
     */
    @Override
    public Image getImage(final int width, final int height) {        
        // Loaded on the first call and cached; every later call returns the same Image whatever
        // width and height are passed.
        if (this.image == null) {
            this.image = ImageUtils.getImage(this.path);
        }
        
        calcBounds(this.image, new Rectangle(0, 0, width, height));
        
        return this.image;
    }

    /**
     * @brief private helper function to scale the image bounds to the height of dest
     * @param image
     * @param dest
     * @return dest
     */
    private Rectangle calcBounds(final Image image, final Rectangle dest) {
        final Rectangle result = new Rectangle(image.getWidth(), image.getHeight()); 
        double width = result.getWidth();
        double height = result.getHeight();

        // Scales to the target height and keeps the aspect ratio, e.g. a 400x200 image at height
        // 100 gives width 400 * 100 / 200 = 200.
        width = width * dest.getHeight() / height;
        height = dest.getHeight();
        dest.setX(dest.getX() + (dest.getWidth() - width) / 2);
        dest.setWidth(width);

        return dest;
    }
}
