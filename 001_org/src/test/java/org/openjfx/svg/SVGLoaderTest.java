/*
 * Loads small SVG drawings through SVGLoader and checks the SVGContent it returns. Shapes are
 * found by their id attributes, and colours come from a parent group or from a style attribute.
 * scaleTo fits the layout bounds to a given width and height. The drawing is read from a file URL
 * string, from a plain file path, and from a classpath resource.
 */
package org.openjfx.svg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openjfx.programmerfx.controller.FxmlTestSupport;

class SVGLoaderTest {

    @BeforeAll
    static void startToolkit() {
        FxmlTestSupport.startToolkit();
    }

    @Test
    void loadsShapesWithIdsAndScalesToTheBox(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("signal.svg");
        // The rect takes its red fill from the enclosing group. The path sets its stroke in its
        // style attribute and is shifted by a transform.
        Files.writeString(file, "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"100\" height=\"50\">"
                + "<g id=\"layer\" fill=\"#ff0000\"><rect id=\"A1\" width=\"40\" height=\"40\"/><circle id=\"A1_2\" cx=\"70\" cy=\"20\" r=\"10\"/></g>"
                + "<path id=\"P\" d=\"M0 0 L10 10\" style=\"fill:none;stroke:#00ff00\" transform=\"translate(5,5)\"/></svg>");

        // a URL string as well as a plain path
        SVGContent content = SVGLoader.load(file.toUri().toString());
        assertTrue(content.nodeExists("A1") && content.nodeExists("A1_2") && content.nodeExists("P"));
        assertFalse(content.nodeExists("A2"));
        // In JavaFX, #ff0000 equals Color.RED and #00ff00 equals Color.LIME.
        assertEquals(Color.RED, ((Rectangle) content.getNode("A1")).getFill());
        assertEquals(Color.LIME, ((SVGPath) content.getNode("P")).getStroke());

        content = SVGLoader.load(file.toString());
        // Width and height are both asserted, so the drawing is stretched to 200 by 25 rather than
        // keeping its aspect ratio.
        content.scaleTo(200, 25);
        assertEquals(200, content.getLayoutBounds().getWidth(), 1e-6);
        assertEquals(25, content.getLayoutBounds().getHeight(), 1e-6);
    }

    @Test
    void loadsThePlaceholderFromTheClasspath() {
        // Read from the classpath by its resource path rather than from a file.
        SVGContent content = SVGLoader.load("/org/openjfx/gfx/SCNodes/Fragezeichen.svg");
        content.scaleTo(30, 30);
        assertEquals(30, content.getLayoutBounds().getWidth(), 1e-6);
    }
}
