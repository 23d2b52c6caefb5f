/*
 * Represents one command handler of a ShiftCommander device. It holds the handler's number and its
 * aspect, output and type counts, gets a display name and per-output color codes from the device,
 * turns an output's color and a level into an RGB color, and loads an SVG icon. getName fetches
 * and caches the raw name and colors on first use, and getColor calls it while the name is still
 * empty, so colors is filled lazily. loadImage must succeed before getGfx can return the real
 * icon; otherwise getGfx falls back to a placeholder image.
 */
package org.openjfx.devices.SC.CommandHandler;

import java.util.StringTokenizer;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;

import org.openjfx.devices.SC.ShiftCommander;
import org.openjfx.gfx.CommandGfxFactory;
import org.openjfx.programmerfx.util.ImageUtils;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.openjfx.svg.SVGContent;
import org.openjfx.svg.SVGLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandHandler {

    private static final Logger log = LoggerFactory.getLogger(CommandHandler.class);
    
    
    public  StringProperty name         = new SimpleStringProperty("");
    private final StringProperty bkgGfx = new SimpleStringProperty("");
    public  StringProperty gfx          = new SimpleStringProperty("");
    public ObjectProperty<Node> gfxProperty = new SimpleObjectProperty<>(null);

    private final ShiftCommander data;
    /**
     * The same group is returned by getIcon and filled by loadImage, so callers holding it see the
     * icon once it loads.
     */
    Group group = new Group();

    private int handlerNr   = 0;
    private int aspects     = 0;
    private int numOuts     = 0;
    private int type        = 0;

    /**
     * Null until getName parses a device reply; afterwards it holds one entry per color token,
     * possibly none.
     */
    private String[] colors;

    private String logMsg;
    private String newName;

    public  CommandHandler(ShiftCommander data, int handlerNr, int aspects, int numOuts, int type) {
        this.data = data;
        this.handlerNr  = handlerNr;
        this.aspects    = aspects;
        this.numOuts    = numOuts;
        this.type       = type;

        // Icon and background names are chosen once here from the handler number; loadImage later
        // turns gfx into a resource path.
        gfx.setValue(CommandGfxFactory.getCommandGfxName(handlerNr, -1, null));
        bkgGfx.setValue(CommandGfxFactory.getBackgroundGfxName(handlerNr, null));
    }

    public Node getIcon()           { return group; }
    public int getAspects()         { return aspects; }
    public int getHandlerNr()       { return handlerNr; }
    public int getNumOuts()         { return numOuts; }
    public int getType()            { return type; }
    public ShiftCommander getDevice()   { return data;  }

    public String getName() {
        // The device is queried only while the name is empty; StringTokenizer skips empty tokens,
        // so a parsed first token is non-empty and the name stays cached.
        if(name.get().isEmpty()) {
            // Handler 0 never queries the device and returns an empty name before any translation
            // lookup.
            if(handlerNr == 0) {
                name.setValue("");
                colors = null;
                return name.getValue();
            }
            log.debug(String.format("HandleNr (%d)", handlerNr));
            // The reply is split on '|': the first token is the raw name and the rest are color
            // codes by output, e.g. "A|rt|gn" gives name "A" and colors {"rt","gn"}.
            StringTokenizer tok = new StringTokenizer(data.recvCommandName(handlerNr), "|");
            int colorcnt = 0;
            if(tok.countTokens() == 0)
                return "";
            if(tok.countTokens() > 1)
                colorcnt = tok.countTokens() - 1;
            
            colors = new String[colorcnt];
            name.setValue(tok.nextToken());
            int i = 0;
            while(tok.hasMoreTokens()) {
                colors[i++] = tok.nextToken();
            }
        }
        // Jetzt den Handlername übersetzen;
        newName = String.format("SCHandlerNr%03d", handlerNr);
        if(ResourceBundleUtil.getBundle().containsKey(newName)) {
            String str = ResourceBundleUtil.getString(newName);
            log.debug(String.format("HandlerNr %03d - NewName is (%s)", handlerNr, str));
            return str;
        }
        newName = name.getValue() + "Handler";
        log.debug(String.format("HandlerNr: %03d - NewName is (%s) ...", handlerNr, newName));
        if(ResourceBundleUtil.getBundle().containsKey(newName)) {
            return ResourceBundleUtil.getString(newName);
        }
        return name.getValue();
    }

    public Color getColor(int out, int level) {
        String color = "";
        if(name.getValue().isEmpty())
            getName();
        if(name.getValue().isEmpty())
            color = "ws";
        else {
            // Outputs past the parsed color list fall back to "ws".
            if(out < colors.length)
                color = colors[out];
            else 
                color = "ws";
        }
        int r = 0;
        int g = 0;
        int b = 0;
        int factor;
        // Lower levels give brighter channels: level 100 or less gives 127, 160 or more gives 0,
        // and level 130 gives 30*127/60 = 63 by integer division.
        if(level <= 100)
            factor = 127;
        else if(level >= 160)
            factor = 0;
        else factor = (160 - level) * 127 / 60;
        // Only the channels of the color code are lit (128 to 255) and the rest stay 0; "rt" at
        // level 130 gives rgb(191,0,0), and "ws" or any unknown code lights all three.
        switch (color) {
            case "rt":
                r = 128 + factor;
                break;
            case "gn":
                g = 128 + factor;
                break;
            case "ge" :
                r = g = 128 + factor;
                break;
            case "bl" :
                b = 128 + factor;
                break;
            case "ws" :
                b = g = r = 128 + factor;
                break;
            default:
                b = g = r = 128 + factor;
                break;    
        }
        return Color.rgb(r, g, b);
    }

    public void loadImage() {
        String Url = gfx.getValue(); 
        // Names without a leading slash are treated as relative to the gfx resource folder.
        if(!Url.startsWith("/"))
            Url = "/org/openjfx/gfx/" + Url;

        logMsg = String.format("Url (%s)", Url);
        try {
            SVGContent content = SVGLoader.load(Url);
            content.scaleTo(30.0, 30.0);
            // Each call adds another child to the same group, and a load failure only logs a
            // warning and leaves gfxProperty unchanged.
            group.getChildren().add(content);
            gfxProperty.setValue(group);
            logMsg += " - Ok";
            log.debug(logMsg);
        } catch(Exception e) {
            logMsg += " - ERROR";
            log.warn(logMsg);
        }
    }

    public String getBkgImage() {
        return bkgGfx.getValue();
    }
    public ImageView getGfx() {
        ImageView view = null;
        try {
            // If loadImage never set gfxProperty, the null value makes this throw and the
            // question-mark image is used instead.
            view = new ImageView(gfxProperty.getValue().snapshot(null, null));
        } catch(Exception e) {
            view = new ImageView(ImageUtils.getImage("SCNodes/Fragezeichen.svg"));
        }
        return view;
    }

}
