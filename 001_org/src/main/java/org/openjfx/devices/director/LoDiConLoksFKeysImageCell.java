/*
 * Turns a numeric function-key icon code held in a table cell into a small image. getFkeysGfx maps
 * the code to a file name under a resolution-specific LoDi-Con icon folder. getFKeysGfxName adds
 * the graphics package root to that name and checks that the resource is packaged, falling back to
 * the generic Funktion icon if it is not. updateItem parses the cell string, asks for the 24x24
 * variant and installs an ImageView as the cell graphic. Both lookup methods are static and keep
 * no state, so they can be used without a cell; the only per-cell state is the last ImageView
 * built.
 */
package org.openjfx.devices.director;

import java.net.URL;

import javafx.scene.control.TableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.openjfx.programmerfx.MainWindow;
import org.openjfx.programmerfx.models.FKeysModel;
import org.openjfx.programmerfx.util.ImageUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoDiConLoksFKeysImageCell extends TableCell<FKeysModel, String> {

	/**
	 * Shared by all cells; records missing-resource warnings and image load errors.
	 */
	private static final Logger log = LoggerFactory.getLogger(LoDiConLoksFKeysImageCell.class);

	/**
	 * Rebuilt on every non-empty update and set as the cell graphic; a view is not reused for the
	 * next item.
	 */
	private ImageView imageView;


	/**
	 * Returns an absolute classpath path for the icon, e.g. icon 13 with "24x24" gives
	 * "/org/openjfx/gfx/LoDi-Con/Icons_24x24/Glocke.png" when that resource exists. The icon is
	 * unboxed by the switch in getFkeysGfx, so a null icon throws NullPointerException.
	 */
	public static String getFKeysGfxName(Integer icon, String resolution) {
		String name = "/org/openjfx/gfx/" + getFkeysGfx(icon, resolution);
		boolean not_found = true;
		// The leading slash makes getResource resolve from the classpath root rather than relative
		// to MainWindow's package; a null URL means no such resource is packaged.
		URL res = MainWindow.class.getResource(name);
		if (res != null) {
			not_found = false;
		}
		if (not_found) {
			// Fall back to the generic function icon when the resource is missing
			log.warn(String.format("Resource (%s) not found ...", name));
			// The fallback path is built directly and is not checked, so Funktion.png must exist
			// for every resolution that callers pass.
			return "/org/openjfx/gfx/LoDi-Con/Icons_" + resolution + "/Funktion.png";
		} else {
			return name;
		}
	}


	/**
	 * Returns a path relative to /org/openjfx/gfx/, with resolution spliced verbatim into the
	 * folder name Icons_<resolution>. Codes without a case, such as 2 to 6, 17, 32 or anything
	 * above 96, yield Funktion.png, the same file as code 44.
	 */
	public static String getFkeysGfx(Integer icon, String resolution) {
		String returnValue = "";
		// Switching on the boxed Integer unboxes it, so icon must not be null.
		switch (icon) {
			case 1:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Lamp.png";
				break;
			case 7:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Rangiergang.png";
				break;
			case 8:
				returnValue = "LoDi-Con/Icons_" + resolution + "/ABV.png";
				break;
			case 9:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Kupplung.png";
				break;
			case 10:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Dampf.png";
				break;
			case 11:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Pantograf.png";
				break;
			case 12:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Fernlicht.png";
				break;
			case 13:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Glocke.png";
				break;
			case 14:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Horn.png";
				break;
			case 15:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Whistle short.png";
				break;
			case 16:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Türgeräusch.png";
				break;
			case 19:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Führerstandbeleuchtung.png";
				break;
			case 20:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Zugzielanzeige.png";
				break;
			case 21:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Bremsenqietschen.png";
				break;
			case 22:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Kranarm heben senken.png";
				break;
			case 23:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Kranhaken heben senken.png";
				break;
			case 24:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Triebwerksbeleuchtung.png";
				break;
			case 25:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Kran drehen.png";
				break;
			case 26:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Zylinder Dampf.png";
				break;
			case 27:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Betriebsfunk.png";
				break;
			case 28:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Kuppeln.png";
				break;
			case 29:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Schienenstoss.png";
				break;
			case 30:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Schaltstufe hoch.png";
				break;
			case 31:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Schaltstufe runter.png";
				break;
			case 33:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Pufferstoß.png";
				break;
			// Codes 34 and 64 both map to Turnout_Sound.png.
			case 34:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Turnout_Sound.png";
				break;
			case 35:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Auslassventil.png";
				break;
			case 37:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Luftpumpe.png";
				break;
			case 38:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Wasserpumpe.png";
				break;
			case 39:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Sanden.png";
				break;
			case 40:
				returnValue = "LoDi-Con/Icons_" + resolution + "/AblassVentil.png";
				break;
			case 41:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Bremsen anlegen.png";
				break;
			case 42:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Rangierbeleuchtung.png";
				break;
			case 43:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Fahrpultbeleuchtung.png";
				break;
			case 44:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Funktion.png";
				break;
			case 45:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Whistle long.png";
				break;
			case 47:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Feuerbüchse.png";
				break;
			case 48:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Injektor.png";
				break;
			case 50:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Lichthinten.png";
				break;
			case 51:
				returnValue = "LoDi-Con/Icons_" + resolution + "/MuteFade.png";
				break;
			case 52:
				returnValue = "LoDi-Con/Icons_" + resolution + "/partyLicht.png";
				break;
			case 53:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Außenlicht.png";
				break;
			case 54:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Rücklicht.png";
				break;
			case 55:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Deckenlicht.png";
				break;
			case 56:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Tischlicht1.png";
				break;
			case 57:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Tischlicht2.png";
				break;
			case 58:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Tischlicht3.png";
				break;
			case 59:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Lienienschild.png";
				break;
			case 60:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Warnlicht.png";
				break;
			case 61:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Blinklicht.png";
				break;
			case 62:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Stufenlicht.png";
				break;
			case 63:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Erweiterungstaste.png";
				break;
			case 64:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Turnout_Sound.png";
				break;
			case 65:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Ölbrenner.png";
				break;
			case 66:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Stoker.png";
				break;
			case 67:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Dynamic_Brake.png";
				break;
			case 68:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Kompressor.png";
				break;
			case 69:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Hand_Brake.png";
				break;
			case 70:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Ditch_light.png";
				break;
			case 71:
				returnValue = "LoDi-Con/Icons_" + resolution + "/mars_light.png";
				break;
			case 72:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Hilfsdiesel.png";
				break;
			case 73:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Doppler.png";
				break;
			case 74:
				returnValue = "LoDi-Con/Icons_" + resolution + "/heating.png";
				break;
			case 75:
				returnValue = "LoDi-Con/Icons_" + resolution + "/generator.png";
				break;
			case 76:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Sifa.png";
				break;
			case 77:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Heavy_Load.png";
				break;
			case 78:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Coast_Operation.png";
				break;
			case 79:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Fernlicht_hinten.png";
				break;
			case 80:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Fernlicht_vorn.png";
				break;
			case 81:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Cablight_rear.png";
				break;
			case 82:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Cablight_front.png";
				break;
			case 83:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Pantograf_hinten.png";
				break;
			case 84:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Pantograf_vorn.png";
				break;
			case 85:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Autocoupler_rear.png";
				break;
			case 86:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Autocoupler_front.png";
				break;
			case 87:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Kran links.png";
				break;
			case 88:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Kran rechts.png";
				break;
			case 89:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Kran auf.png";
				break;
			case 90:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Kran ab.png";
				break;
			case 91:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Kran lr.png";
				break;
			case 92:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Doppelhorn.png";
				break;
			case 93:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Kran Magnet.png";
				break;
			case 94:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Tanken.png";
				break;
			case 95:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Engine_sound.png";
				break;
			case 96:
				returnValue = "LoDi-Con/Icons_" + resolution + "/other.png";
				break;
			// Unknown codes, including negative values, fall back to the generic function icon;
			// getFKeysGfxName still checks whether that file exists.
			default:
				returnValue = "LoDi-Con/Icons_" + resolution + "/Funktion.png";
				break;
		}
		return returnValue;
	}


	/**
	 * Called by the table when the cell is reused for another row or its value changes; item is
	 * the icon code as decimal text.
	 */
	@Override
	protected void updateItem(String item, boolean empty) {
		// super.updateItem must run first so the cell's item and empty state are current before
		// the graphic is chosen.
		super.updateItem(item, empty);
		TableCell<?, ?> cell = new TableCell<>();
		// A null item on a non-empty row keeps code 0, which has no case and therefore shows the
		// Funktion icon.
		Integer icon = 0;
		if (item != null) {
			// item must be decimal integer text; Integer.valueOf throws NumberFormatException
			// otherwise, and this call sits before the try block, so that exception is not caught
			// here.
			icon = Integer.valueOf(item);
		}
		if ((icon != null) && (!empty)) {
			// This cell requests only the 24x24 icon set.
			String iconurl = getFKeysGfxName(icon, "24x24");
			try {
				Image image = ImageUtils.getImage(iconurl);
				imageView = new ImageView(image);
				// Aspect ratio and smoothing only matter if the view is scaled; no fit size is set
				// here, so the image shows at its own size.
				imageView.setPreserveRatio(true);
				imageView.setSmooth(true);
				setGraphic(imageView);
				Double width = image.getWidth();
				Double height = image.getHeight();
			} catch (Exception e) {
				// The message uses the raw item text rather than the resolved path, so it shows
				// which icon code failed.
				log.error(String.format("While get thumnail for image (%s), an error occurred: (%s)", item, e
						.getMessage()));
			}
		} else {
			// Empty rows drop the graphic so a reused cell does not keep the icon of the row it
			// showed before.
			setGraphic(null);
		}
	}
}
