/*
 * Holds application-wide constants: window and layout defaults, relative directory and file paths,
 * resource names, an inline button style, icon images, FTP defaults, LoDi command codes and
 * decoder field keys. Every member is static final and set during class initialisation. The first
 * use of any constant therefore also loads all icon images through ImageUtils.
 */
package org.openjfx.programmerfx.util;

import java.io.File;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

import javafx.scene.image.Image;

/*************************************************************************************************
 * 
 * 				Global default definitions. 
 * 				
 *
 *
 */
public class Reference {

	// time format
	public final static DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm:ss");

	public final static String WINDOW_POSITION_X = "Window_Position_X";
	public final static String WINDOW_POSITION_Y = "Window_Position_Y";
	public final static String WINDOW_WIDTH  = "Window_Width";
	public final static String WINDOW_HEIGHT = "Window_Height";
	public final static String DIVIDER_POSITION_X = "Divider_Position_X";

	public final static String DEFAULT_JAVAFX_LOCATION = "javafx-sdk-";
	public final static double DEFAULT_X = 10;
	public final static double DEFAULT_Y = 10;
	public final static double DEFAULT_WIDTH = 800;
	public final static double DEFAULT_HEIGHT = 600;
	public final static double DEFAULT_DEVICE_IMAGE_WIDTH = 250;
	public final static double DEFAULT_DEVICE_IMAGE_HEIGHT = 250;
	/**
	 * GridPane row heights: minimum 20, preferred and maximum both 35, so such a row can shrink
	 * below its preferred size but not grow past it.
	 */
	public final static double DEFAULT_GRIDPANE_ROW_MINHEIGHT = 20;
	public final static double DEFAULT_GRIDPANE_ROW_MAXHEIGHT = 35;
	public final static double DEFAULT_GRIDPANE_ROW_PREFHEIGHT = 35;

	// directory definitions
	public final static String DIR_HOME = System.getProperty("user.dir");
	/**
	 * Only DIR_CACHE ends with a separator; the others need one added before a file name, as
	 * NMRA_FILE below does with DIR_CONFIG. All are relative, so they resolve against the process
	 * working directory.
	 */
	public final static String DIR_CACHE = "." + File.separator + "cache" + File.separator;
	public final static String DIR_FILES = "." + File.separator + "files"; 
	public final static String DIR_ARCHIV = "." + File.separator + "archiv"; 
	public final static String DIR_CONFIG = "." + File.separator + "config"; 
	public final static String DIR_UPDATES = "." + File.separator + "updates"; 
	public final static String DIR_BACKUP = "." + File.separator + "backup";
	public final static String DIR_LOGS = "." + File.separator + "logs";
	
	/**
	 * Arrays.asList gives fixed-size lists: elements can be replaced, but add or remove throws
	 * UnsupportedOperationException. DIR_CACHE appears in both lists.
	 */
	public final static List<String> VALIDATE_DIRS = Arrays.asList(DIR_CACHE, DIR_FILES, DIR_CONFIG, DIR_BACKUP);
	public final static List<String> CLEANUP_DIRS = Arrays.asList(DIR_CACHE, DIR_LOGS);

	/**************************
	 *
	 * application and file definitions
	 * 
	 */
	public final static String APP_ARTIFACTID = "ProgrammerFX";
	/**
	 * This matches the literal base name that SidebarControl passes to ResourceBundle.getBundle,
	 * so changing one means changing both.
	 */
	public final static String APP_BUNDLE_BASENAME = "org.openjfx.translation.Translation";
	/**
	 * With APP_ARTIFACTID these become "./ProgrammerFX.json" and "./ProgrammerFX.jar" where the
	 * separator is "/".
	 */
	public final static String APP_VERSION_FILE = "." + File.separator + APP_ARTIFACTID + ".json";
	public final static String APP_JAR_FILE = "." + File.separator + APP_ARTIFACTID + ".jar";
	// list valid application files (exept update file)
	public final static List<String> APP_FILE_LIST = Arrays.asList(APP_JAR_FILE, APP_VERSION_FILE);
	
	/**
	 * Extensions are listed without a leading dot.
	 */
	public final static List<String> LODI_CON_FILE_EXTENTIONS = Arrays.asList("db", "json");
	
	public final static String OFFLINE_UPDATE_CONFIG = "." + File.separator + "update.json";
	
	/**
	 * Built from DIR_CONFIG plus a separator, e.g. "./config/nmra_Manufacturer_ID_Codes.json"
	 * where the separator is "/".
	 */
	public final static String NMRA_FILE = DIR_CONFIG + File.separator +"nmra_Manufacturer_ID_Codes.json";
	/**
	 * This points at the working directory, not DIR_CONFIG. The PatternFileUtil field default uses
	 * ./config/Pattern.json instead, though its constructor replaces that default.
	 */
	public final static String PATTERN_FILE = "." + File.separator +"Pattern.json";
	public final static String UPDATE_FILE = "." + File.separator + "LoDi-Update.zip";
	/**
	 * A String.format pattern with two %d slots: String.format(DEFAULT_LOCO_TEMPLATE_FILE, 1, 2)
	 * gives "./config/template_decoder_1_2.json" where the separator is "/".
	 */
	public final static String DEFAULT_LOCO_TEMPLATE_FILE = DIR_CONFIG + File.separator + "template_decoder_%d_%d.json";

	// thumbnail properties
	public final static double THUMBNAIL_WIDTH = 190;
	public final static double THUMBNAIL_HEIGHT = 48;
	
	/************************************
	 * 
	 * product and node definitions
	 * 
	 */
	public final static String PRODUCT_NAME = "LoDi-ProgrammerFX";
	public final static String NODE_NAME = "LoDi_Programmer";
	public final static String NODE_ICON = "LoDi-ProgrammerFX.png";
	public final static String ICON_PATH = "/org/openjfx/gfx/";
	
	// bits of an integer byte
	public final static int NO_OF_BITS = 8;
	
	/**************
	 * 
	 * buttons definitions
	 * 
	 */
	public final static String windowsButtonStyle="-fx-background-color: #707070, "
			+ "\tlinear-gradient(#fcfcfc, #f3f3f3),"
			+ "\tlinear-gradient(#f2f2f2 0%, #ebebeb 49%, #dddddd 50%, #cfcfcf 100%);"
			+ "-fx-background-insets: 0,1,2;"
			+ "-fx-background-radius: 3,2,1;"
			+ "-fx-padding: 3 15 3 15;"
			+ "-fx-text-fill: black;"
			+ "-fx-font-size: 12px;";

	/**************
	 * 
	 * icon definitions
	 * 
	 */
	public final static Image DCC_ICON=ImageUtils.getImage("DCC.png", true);
	/**
	 * Each icon is loaded once when Reference is initialised, and the same Image object is shared
	 * by every user. If ImageUtils.getImage throws here, Reference fails to initialise, and every
	 * later access to the class fails as well.
	 */
	public final static Image LODI_SC_OP4WDDC_ICON=ImageUtils.getImage("SCOp_4-WD-DC.png", true);
	public final static Image LODI_SC_OP4WDAC_ICON=ImageUtils.getImage("SCOp_4-WD-AC.png", true);
	public final static Image LODI_SC_OP4SCLED_ICON=ImageUtils.getImage("SCOp_4-SC-LED.png", true);
	public final static Image LODI_SC_OP16SDFL_ICON=ImageUtils.getImage("SCOp_16-SD-FL.png", true);
	public final static Image LODI_SC_OP32SDFL150_ICON=ImageUtils.getImage("SCOp_32-SD-FL150.png", true);
	public final static Image LODI_SC_BUS_SWITCH_ICON=ImageUtils.getImage("SCBusSwitch.png", true);
	public final static Image LODI_SC_BUS_LIGHT_ICON=ImageUtils.getImage("SCBusLight.png", true);
	public final static Image LODI_SHIFT_ICON=ImageUtils.getImage("LoDiShift.png", true);
	public final static Image LODI_CARIR8_ICON=ImageUtils.getImage("CarIR8.png", true);
	public final static Image LODI_S88_MODULE8_ICON=ImageUtils.getImage("S88_8.png", true);
	public final static Image LODI_S88_MODULE16_ICON=ImageUtils.getImage("S88_16.png", true);
	public final static Image LODI_GBM8_ICON=ImageUtils.getImage("GBM8.png", true);
	public final static Image LODI_GBM8P_ICON=ImageUtils.getImage("GBM8P.png", true);
	public final static Image LODI_RM16_ICON=ImageUtils.getImage("RM16.png", true);
	public final static Image LODI_S88_ICON=ImageUtils.getImage("LoDiS88.png", true);
	public final static Image LODI_WS28_ICON=ImageUtils.getImage("LoDiWS28.png", true);
	public final static Image LODI_DMX_ICON=ImageUtils.getImage("LoDiDMX.png", true);
	public final static Image LODI_REKTOR_ICON=ImageUtils.getImage("LoDiRektor.png", true);
	public final static Image LODI_TRAINSPEED_ICON=ImageUtils.getImage("LoDiTrainspeed.png", true);
	public final static Image LODI_BOOSTER_ICON=ImageUtils.getImage("LoDiBooster.png", true);

	public final static Image UCON_BOOSTER_ICON=ImageUtils.getImage("uConBooster.png", true);
	public final static Image UCON_ICON=ImageUtils.getImage("uCon.png", true);
	public final static Image UCON_CDE_ICON=ImageUtils.getImage("uConCDE.png", true);
	public final static Image UCON_RAILSPEED_ICON=ImageUtils.getImage("uConRailspeed.png", true);

	/**************************************
	 * 
	 * FTP process definition
	 * 
	 */

	public static final Integer FTP_DEFAULT_PORT = 21;
	public static final String FTP_DEFAULT_LOGIN = "ftp-user";
	public static final String FTP_DEFAULT_PASS = "<FTP_PASSWORD>";

	/**************************************
	 * 
	 * LoDi Library definition
	 * 
	 */

	public static final Integer LODI_CMD_BOOSTER_TRACK_PROT_CONFIG = 151;
	/**
	 * These are boxed Integer values above 127, outside the range Integer.valueOf caches. Compare
	 * them with equals or after unboxing, since == against another Integer object holding the same
	 * number can be false.
	 */
	public static final Integer LODI_CMD_TRAINSPEED_EVENT			= 157;
	public static final Integer LODI_CMD_LOCO_CV				= 197;
	public static final Integer LODI_CMD_ACCESSORY_CV			= 198;
	public static final Integer LODI_CMD_PROG_TRACK_CV			= 200;
	public static final Integer LODI_CMD_LOCO_INFO				= 201;
	public static final Integer LODI_CMD_LOCO_ID				= 204;

	/**************************************
	 * 
	 * Mobile Decoder definitions
	 * 
	 */

	public static final int GET				= 0;
	/**
	 * GET and PUT share the values 0 and 1 with READ and WRITE below, so the two kinds cannot be
	 * told apart by value alone.
	 */
	public static final int PUT				= 1;
	/**
	 * The key strings differ in case style, for example "Address" and "baseAddress", so each must
	 * be used exactly as written.
	 */
	public static final String ITEM 		= "Lok";
	public static final String ADDR	= "Address";	
	public static final String BASE_ADDR	= "baseAddress";	
	public static final String NAME 		= "Name";
	public static final String PROT 		= "Protocol";
	public static final String SPEED_STEPS 	= "speedSteps";	
	public static final String MFX_SID		= "mfxSID";	
	public static final String MFX_UID		= "mfxUID";	
	public static final String CVS			= "CVs";
	
	public static final int READ			= 0;
	public static final int WRITE			= 1;
	public static final int SCAN			= 2;
}
