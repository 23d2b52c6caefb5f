/*
 * Wraps one pattern of a LoDiWS28Interface device and turns it into a display name, per-output
 * colors and a small icon. The constructor looks up the pattern by handler number, which gives the
 * handler name and the output color codes. It also decodes the option bits and asks
 * CommandGfxFactory for the names of the foreground and background graphics. getName fills name
 * from the pattern the first time it is called, then prefers a localized text for the key
 * name+"Handler". loadImage must run before getGfx; until it succeeds, getGfx shows a fixed
 * fallback image.
 */
package org.openjfx.devices.LC.CommandHandler;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;

import org.openjfx.devices.LC.LoDiWS28Interface;
import org.openjfx.gfx.CommandGfxFactory;
import org.openjfx.programmerfx.models.PatternModel;
import org.openjfx.programmerfx.util.ImageUtils;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.openjfx.svg.SVGContent;
import org.openjfx.svg.SVGLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandHandler {
   private static final Logger log = LoggerFactory.getLogger(CommandHandler.class);
   /**
    * Name of the background graphic, set once in the constructor and returned by getBkgImage.
    */
   private final StringProperty bkgGfx = new SimpleStringProperty("");
   private final LoDiWS28Interface dev;
   /******* PUBLIC Properties **********/

   public StringProperty name = new SimpleStringProperty("");
   public StringProperty handlerName = new SimpleStringProperty(null);
   public StringProperty gfx = new SimpleStringProperty("");
   /**
    * Stays null until loadImage succeeds, and then points at group.
    */
   public ObjectProperty<Node> gfxProperty = new SimpleObjectProperty<>(null);
   /* END OF Public handler Properties */

   private int handlerNr = 0;
   private int aspects = 0;
   private int numOuts = 0;
   private int type = 0;

   private Boolean delay = false;
   private Boolean brightness = false;
   private String[] colors;
   private String logMsg;
   private String newName;
   private PatternModel p;
   /**
    * A single container that is reused, so getIcon always returns the same Node while loadImage
    * swaps its children.
    */
   private Group group = new Group();

   public CommandHandler(LoDiWS28Interface dev, int handlerNr, int aspects, int numOuts, int type, int options) {
      // With a handler number of 0 or less the pattern lookup is skipped, so p, colors and
      // handlerName stay null.
      if (handlerNr > 0) {
         this.p = dev.getPattern(handlerNr);
         if (p != null) {
            this.handlerName.setValue(p.getName());
            this.colors = p.getColors();
         }
      }

      this.dev = dev;
      this.handlerNr = handlerNr;
      this.aspects = aspects;
      this.numOuts = numOuts;
      this.type = type;
      // Bit 0 of options turns on delay and bit 1 turns on brightness; for example options 3 sets
      // both, and 2 sets only brightness.
      delay = (options & 1) > 0;
      brightness = (options & 2) > 0;
      gfx.setValue(CommandGfxFactory.getCommandGfxName(handlerNr, -1, dev));
      bkgGfx.setValue(CommandGfxFactory.getBackgroundGfxName(handlerNr, dev));
   }

   public Node getIcon() {
      return group;
   }


   public int getAspects() {
      return this.aspects;
   }

   public int getHandlerNr() {
      return this.handlerNr;
   }


   public void setHandlerNr(int handlerNr) {
      this.handlerNr = handlerNr;
   }
 public int getNumOuts() {
      return this.numOuts;
   }

   public int getType() {
      return this.type;
   }

   public void setType(int type) {
      this.type = type;
   }

   public boolean getDelay() {
      return this.delay;
   }


   public boolean getBrightness() {
      return this.brightness;
   }


   public LoDiWS28Interface getDevice() {
      return this.dev;
   }


   public String getName() {
      // The empty check makes the pattern lookup run only once. Any later call with a non-empty
      // name goes straight to the bundle lookup.
      if (name.get().isEmpty()) {
         if (handlerNr <= 0 || p == null) {
            name.setValue("");
            colors = null;
            return name.getValue();
         }
         name.setValue(handlerName.getValue());
         log.debug(String.format("HandleNr (%d)", handlerNr));
         int colorcnt = 0;
         // If the pattern has no colors, this returns "" although name is already filled. The next
         // call then skips this block and returns the bundle text or the name.
         if (p.getColors() == null)
            return "";
         colors = p.getColors();
         colorcnt = colors.length;
      }
      newName = name.getValue() + "Handler";
      log.debug(String.format("NewName (%s)", newName));
      // For example, name "Blink" looks up the key "BlinkHandler" and falls back to "Blink" if the
      // bundle lacks it.
      if (ResourceBundleUtil.getBundle().containsKey(newName))
         return ResourceBundleUtil.getString(newName);
      else
         return name.getValue();
   }

   public Color getColor(int state, int out, int level) {
      String color = "";
      if (colors == null)
         color = "ws";
      else {
         // An output index beyond the pattern's color list falls back to "ws", like a missing
         // list.
         if (out < colors.length)
            color = colors[out];
         else
            color = "ws";

      }
      int r = 0, g = 0, b = 0;
      int factor;
      // Maps level 0..240 linearly onto 0..127. For example, level 120 gives 120*127/240 = 63, so
      // a lit channel is 191.
      if (level <= 0)
         factor = 0;
      else if (level >= 240)
         factor = 127;
      else
         factor = level * 127 / 240;
      if (factor > 127) factor = 127;
      if(name.getValue().startsWith("Neon")){
      }
      // "rt" lights only red, "gn" only green, "ge" red and green, and "bl" only blue. "ws" and
      // any unknown code light all three. Unlit channels stay 0, and lit ones range from 128 to
      // 255.
      switch (color) {
         case "rt":
            r = 128 + factor;
            break;
         case "gn":
            g = 128 + factor;
            break;
         case "ge":
            r = g = 128 + factor;
            break;
         case "bl":
            b = 128 + factor;
            break;
         case "ws":
            r = g = b = 128 + factor;
            break;
         default:
            r = g = b = 128 + factor;
            break;
      }
      return Color.rgb(r, g, b);
   }

   public Color getColor(int out, int level) {
      String color = "";
      if (colors == null)
         color = "ws";
      else {
         if (out < colors.length)
            color = colors[out];
         else
            color = "ws";

      }
      int r = 0, g = 0, b = 0;
      int factor;
      // Unlike the three-argument variant, only levels 101..159 vary linearly. For example, level
      // 130 gives 30*127/60 = 63, which is 191; any level at or below 100 gives the base 128.
      if (level <= 100)
         factor = 0;
      else if (level >= 160)
         factor = 127;
      else
         factor = (level - 100) * 127 / 60;
      switch (color) {
         case "rt":
            r = 128 + factor;
            break;
         case "gn":
            g = 128 + factor;
            break;
         case "ge":
            r = g = 128 + factor;
            break;
         case "bl":
            b = 128 + factor;
            break;
         case "ws":
            r = g = b = 128 + factor;
            break;
         default:
            r = g = b = 128 + factor;
            break;
      }
      return Color.rgb(r, g, b);
   }

   public void loadImage() {
      String Url = gfx.getValue();
      // A graphic name without a leading slash is resolved under /org/openjfx/gfx/.
      if (!Url.startsWith("/")) Url = "/org/openjfx/gfx/" + Url;
      logMsg = String.format("Url (%s)", Url);
      try {
         SVGContent content = SVGLoader.load(Url);
         content.scaleTo(30.0, 30.0);
         // Mouse transparency lets clicks on the icon reach the node that contains it.
         content.setMouseTransparent(true);
         group.getChildren().clear();
         group.getChildren().add(content);
         gfxProperty.setValue(group);
         logMsg = logMsg + " - Ok";
         log.debug(logMsg);
      } catch (Exception e) {
         logMsg = logMsg + " - ERROR";
         log.warn(logMsg);
      }
   }

   public String getBkgImage() {
      return bkgGfx.getValue();
   }

   public ImageView getGfx() {
      ImageView view = null;
      try {
         // If loadImage never succeeded, gfxProperty is null and this throws, so the fallback
         // image is used instead.
         view = new ImageView(gfxProperty.getValue().snapshot(null, null));
      } catch (Exception e) {
         view = new ImageView(ImageUtils.getImage("SCNodes/Fragezeichen.svg"));
      }
      return view;
   }

}
