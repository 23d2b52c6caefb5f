package org.openjfx.svg;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.transform.Scale;

/**
 * The shapes of one SVG document. Elements with an id can be looked up, so a view can colour
 * them. The shapes sit in an inner group, so a scale shows in the layout bounds of this node.
 */
public class SVGContent extends Group {

    final Map<String, Node> nodes = new HashMap<>();
    final Group canvas = new Group();
    /** Canvas size from the viewBox or width/height of the document; 0 when it has none. */
    double width;
    double height;

    SVGContent() {
        getChildren().add(canvas);
    }

    /**
     * Scales the canvas (or, without one, the drawn shapes) to exactly w × h.
     */
    public void scaleTo(double w, double h) {
        canvas.getTransforms().clear();
        double cw = width > 0 ? width : canvas.getLayoutBounds().getWidth();
        double ch = height > 0 ? height : canvas.getLayoutBounds().getHeight();
        if (cw > 0 && ch > 0) {
            canvas.getTransforms().add(new Scale(w / cw, h / ch));
        }
    }

    public boolean nodeExists(String id) {
        return nodes.containsKey(id);
    }

    public Node getNode(String id) {
        return nodes.get(id);
    }
}
