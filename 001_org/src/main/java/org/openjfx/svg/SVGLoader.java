/*
 * Reads an SVG file into JavaFX shapes. load() finds and parses the document, takes the canvas
 * size from the viewBox or from width/height into an SVGContent, and then walks the element tree.
 * For each element, create() merges the inherited values, the element's presentation attributes
 * and then its style declarations, with later values winning. It then builds the matching node and
 * applies paint, opacity, visibility and transforms in attribute order. Elements with an id are
 * recorded in the shared content map so they can be looked up later. Groups pass only the
 * inheritable subset down to their children, and all numbers are pulled out with one regex.
 */
package org.openjfx.svg;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.FillRule;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.Shape;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.transform.Affine;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Scale;
import javafx.scene.transform.Translate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Reads an SVG document into JavaFX shapes: g, path, rect, circle, ellipse, line, polyline,
 * polygon and text, with fill, stroke, stroke-width, opacity and transform, given as attributes
 * or in style. Other elements (defs, metadata, gradients …) are skipped.
 */
public class SVGLoader {
    private static final Logger log = LoggerFactory.getLogger(SVGLoader.class);

    /**
     * Each match is one transform: group 1 is the name and group 2 its argument list. For example,
     * "translate(10,20) scale(2)" gives two matches.
     */
    private static final Pattern TRANSFORM = Pattern.compile("(\\w+)\\s*\\(([^)]*)\\)");
    /**
     * Matches forms such as "-1.5e3", ".5" and "3.". Commas and spaces are simply skipped by
     * find(), and "10-5" yields 10 and −5.
     */
    private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d*\\.\\d+|\\d+\\.?)([eE][-+]?\\d+)?");
    /**
     * opacity and display are read for an element but left out of INHERITED. They act only on the
     * node that carries them, which for a group also covers its children.
     */
    private static final String[] PRESENTATION = {"fill", "fill-opacity", "fill-rule", "stroke", "stroke-opacity", "stroke-width", "font-size", "opacity", "display"};
    /** The presentation attributes that pass from a group to its children. */
    private static final String[] INHERITED = {"fill", "fill-opacity", "fill-rule", "stroke", "stroke-opacity", "stroke-width", "font-size"};

    /**
     * Loads a classpath resource ("/org/openjfx/gfx/..."), a URL string ("file:...", "jar:...")
     * or a file path. A document that cannot be read throws an IllegalArgumentException.
     */
    public static SVGContent load(String urlOrPath) {
        try {
            // Tried first as a classpath resource; a name without a leading "/" resolves relative
            // to this class's package.
            URL url = SVGLoader.class.getResource(urlOrPath);
            if (url == null) {
                // The scheme pattern needs at least two characters before the colon. A Windows
                // path like "C:\a.svg" therefore falls through to File, while "file:" and "jar:"
                // are treated as URLs.
                url = urlOrPath.matches("[a-zA-Z][a-zA-Z0-9+.-]+:.*") ? new URL(urlOrPath) : new File(urlOrPath).toURI().toURL();
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness lets getLocalName() return "path" for a prefixed element such as
            // "svg:path".
            factory.setNamespaceAware(true);
            // a DOCTYPE must not make the parser fetch the DTD from the net
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Element root;
            try (InputStream in = url.openStream()) {
                root = factory.newDocumentBuilder().parse(in).getDocumentElement();
            }

            SVGContent content = new SVGContent();
            // A viewBox of "0 0 100 50" gives width 100 and height 50. Without four numbers, width
            // and height are used with units stripped, so "200px" gives 200, and a missing value
            // gives 0.
            double[] viewBox = numbers(root.getAttribute("viewBox"));
            if (viewBox.length == 4) {
                content.width = viewBox[2];
                content.height = viewBox[3];
            } else {
                content.width = length(root.getAttribute("width"), 0);
                content.height = length(root.getAttribute("height"), 0);
            }
            if (content.width > 0 && content.height > 0) {
                // invisible canvas, so the layout bounds are those of the document
                Rectangle frame = new Rectangle(viewBox.length == 4 ? viewBox[0] : 0, viewBox.length == 4 ? viewBox[1] : 0, content.width, content.height);
                // a shape without any paint would have empty bounds
                frame.setFill(Color.TRANSPARENT);
                // The frame ignores the mouse, so clicks reach the shapes behind or inside it.
                frame.setMouseTransparent(true);
                content.canvas.getChildren().add(frame);
            }
            // Only the root's children are walked, starting from an empty map. Presentation
            // attributes set on the svg element itself are therefore not applied.
            addChildren(root, content.canvas, new HashMap<>(), content);
            return content;
        } catch (Exception e) {
            log.warn("Unable to load SVG ({}). Exception is ({}).", urlOrPath, e.getMessage());
            // Any failure here, whether in parsing or in building a shape, is logged and then
            // rethrown with the original exception as its cause.
            throw new IllegalArgumentException("Unable to load SVG " + urlOrPath, e);
        }
    }

    private static void addChildren(Element parent, Group group, Map<String, String> inherited, SVGContent content) {
        // Text, comment and other non-element nodes between elements are skipped.
        for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Node node = create((Element) n, inherited, content);
                // Unsupported elements return null, so their whole subtree, such as the content of
                // defs, is left out.
                if (node != null) {
                    group.getChildren().add(node);
                }
            }
        }
    }

    private static Node create(Element e, Map<String, String> inherited, SVGContent content) {
        // A copy, so an element's own values never leak into its siblings through the shared
        // parent map.
        Map<String, String> attr = new HashMap<>(inherited);
        for (String name : PRESENTATION) {
            if (e.hasAttribute(name)) {
                attr.put(name, e.getAttribute(name).trim());
            }
        }
        // Style is applied after the attributes and so overrides them. A missing style gives "",
        // which has no colon, and a declaration starting with ":" is ignored.
        for (String decl : e.getAttribute("style").split(";")) {
            int colon = decl.indexOf(':');
            if (colon > 0) {
                attr.put(decl.substring(0, colon).trim(), decl.substring(colon + 1).trim());
            }
        }

        Node node;
        // Falls back to the qualified name when the parser gives no local name.
        String name = e.getLocalName() != null ? e.getLocalName() : e.getNodeName();
        switch (name) {
        case "g":
            Group group = new Group();
            // Built from the merged map, so a group's style values flow down as well as its
            // attributes.
            Map<String, String> pass = new HashMap<>();
            for (String key : INHERITED) {
                if (attr.containsKey(key)) {
                    pass.put(key, attr.get(key));
                }
            }
            addChildren(e, group, pass, content);
            node = group;
            break;
        case "path":
            SVGPath path = new SVGPath();
            path.setContent(e.getAttribute("d"));
            if ("evenodd".equals(attr.get("fill-rule"))) {
                path.setFillRule(FillRule.EVEN_ODD);
            }
            node = path;
            break;
        case "rect":
            Rectangle rect = new Rectangle(num(e, "x"), num(e, "y"), num(e, "width"), num(e, "height"));
            // ry defaults to rx when absent.
            double rx = num(e, "rx"), ry = e.hasAttribute("ry") ? num(e, "ry") : rx;
            // JavaFX arc sizes are diameters. If one radius is zero the other is used, so rx="5"
            // alone gives 10×10 corners.
            rect.setArcWidth(2 * (rx > 0 ? rx : ry));
            rect.setArcHeight(2 * (ry > 0 ? ry : rx));
            node = rect;
            break;
        case "circle":
            node = new Circle(num(e, "cx"), num(e, "cy"), num(e, "r"));
            break;
        case "ellipse":
            node = new Ellipse(num(e, "cx"), num(e, "cy"), num(e, "rx"), num(e, "ry"));
            break;
        case "line":
            node = new Line(num(e, "x1"), num(e, "y1"), num(e, "x2"), num(e, "y2"));
            break;
        case "polyline":
            node = new Polyline(numbers(e.getAttribute("points")));
            break;
        case "polygon":
            node = new Polygon(numbers(e.getAttribute("points")));
            break;
        case "text":
            // getTextContent() also collects the text of nested elements such as tspan, trimmed as
            // a whole.
            Text text = new Text(num(e, "x"), num(e, "y"), e.getTextContent().trim());
            // Uses the leading number, so "12px" gives 12. Without a font-size, 16 is used.
            text.setFont(Font.font(length(attr.get("font-size"), 16)));
            node = text;
            break;
        default:
            return null;
        }

        if (node instanceof Shape) {
            Shape shape = (Shape) node;
            // The defaults, a black fill and no stroke, apply when neither the element nor an
            // ancestor group sets them.
            shape.setFill(paint(attr.getOrDefault("fill", "black"), attr.get("fill-opacity")));
            shape.setStroke(paint(attr.getOrDefault("stroke", "none"), attr.get("stroke-opacity")));
            shape.setStrokeWidth(length(attr.get("stroke-width"), 1));
        }
        // Parsed like a length, so "0.5" gives 0.5 and a missing value gives full opacity.
        node.setOpacity(length(attr.get("opacity"), 1));
        node.setVisible(!"none".equals(attr.get("display")));

        // Transforms are added to the node's list in the order they appear in the attribute. A
        // supported transform with an empty argument list ends the whole load with
        // IllegalArgumentException.
        Matcher m = TRANSFORM.matcher(e.getAttribute("transform"));
        while (m.find()) {
            double[] v = numbers(m.group(2));
            switch (m.group(1)) {
            case "translate":
                // A missing y translation is 0, and a missing y scale repeats x.
                node.getTransforms().add(new Translate(v[0], v.length > 1 ? v[1] : 0));
                break;
            case "scale":
                node.getTransforms().add(new Scale(v[0], v.length > 1 ? v[1] : v[0]));
                break;
            case "rotate":
                // With three numbers the rotation turns around the point (v[1], v[2]); otherwise
                // it turns around the origin.
                node.getTransforms().add(v.length > 2 ? new Rotate(v[0], v[1], v[2]) : new Rotate(v[0]));
                break;
            case "matrix":
                // SVG matrix(a b c d e f) maps to mxx=a, mxy=c, tx=e, myx=b, myy=d, ty=f. For
                // example, matrix(1 0 0 1 5 7) is a translation by (5, 7).
                node.getTransforms().add(new Affine(v[0], v[2], v[4], v[1], v[3], v[5]));
                break;
            default:
                log.debug("SVG transform ({}) is not supported.", m.group(1));
            }
        }

        String id = e.getAttribute("id");
        if (!id.isEmpty()) {
            // With a duplicate id both nodes get it, but the map keeps the later one.
            node.setId(id);
            content.nodes.put(id, node);
        }
        return node;
    }

    /** "none" gives no paint; a value that is no colour (e.g. a gradient url) gives black. */
    private static Color paint(String value, String opacity) {
        if (value.equals("none")) {
            // null means no paint, so the shape has no fill or no stroke.
            return null;
        }
        Color color;
        try {
            // Colour names and hex values parse; anything Color.web rejects, such as "url(#g)",
            // ends up as black.
            color = Color.web(value);
        } catch (IllegalArgumentException ex) {
            color = Color.BLACK;
        }
        // The extra opacity multiplies the colour's own alpha. For example, alpha 0.5 with
        // fill-opacity 0.5 gives 0.25.
        return opacity == null ? color : Color.color(color.getRed(), color.getGreen(), color.getBlue(), color.getOpacity() * length(opacity, 1));
    }

    private static double num(Element e, String name) {
        return length(e.getAttribute(name), 0);
    }

    /** The leading number of a length like "12.5px"; def when there is none. */
    private static double length(String value, double def) {
        // A null value, such as an absent map entry, returns def without parsing.
        double[] v = value == null ? new double[0] : numbers(value);
        return v.length > 0 ? v[0] : def;
    }

    private static double[] numbers(String value) {
        // An empty string, as returned for a missing attribute, yields an empty array.
        Matcher m = NUMBER.matcher(value);
        List<Double> list = new ArrayList<>();
        while (m.find()) {
            list.add(Double.parseDouble(m.group()));
        }
        return list.stream().mapToDouble(Double::doubleValue).toArray();
    }
}
