/*
 * Loads JavaFX images and small icon views from the classpath or from files, and resizes image
 * files on disk with AWT. Every getImage overload goes through the three-argument form. That form
 * turns a relative name into a path under /org/openjfx/gfx/ and falls back to a 16 px or 32 px
 * placeholder image when the resource is not found.
 */
package org.openjfx.programmerfx.util;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import javax.imageio.ImageIO;

import org.openjfx.programmerfx.MainWindow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageUtils {
	private static final Logger log = LoggerFactory.getLogger(ImageUtils.class);
	
	private static final String[] supportedFormats = new String[] {"JPEG", "JPG", "PNG", "BMP", "WEBMP", "GIF"};
	
	public static Image getImage(final String path)
	{
		return getImage(path, false, 0);
	}
	
	/**
	 * The placeholder fields are set during class initialization by calling getImage itself. They
	 * are given in source order, iconsmall before iconbig.
	 */
	private static Image iconsmall = getImage("icons8-kein-bild-16px.png", true);
	
	public static Image getImage(final String path, final boolean size)
	{
		return getImage(path, size, 0);
	}
	
	private static Image iconbig = getImage("icons8-kein-bild-32px.png");
	
	public static Image getImage(final String path, final int size)
	{
		return getImage(path, false, size);
	}
	
	public static Image getImage(String path, final boolean small, final int size)
	{
		
		if (!path.startsWith("/")) {
			// Only relative names get the gfx folder prefix. Paths starting with "/" are used as
			// absolute classpath paths.
			path = "/org/openjfx/gfx/" + path;
		}
		

		final URL url = MainWindow.class.getResource(path);
		if (url == null)
		{
			log.warn(String.format("Resource (%s) not found ...", path));
			// small selects the 16 px placeholder. Otherwise the 32 px one is returned, which also
			// covers every call that passes a size.
			if (small) {
				return iconsmall;
			} else {
				return iconbig;
			}
		}
		// A size of 0 loads the image at its natural size. Any other size fits it within size by
		// size, keeping the ratio and smoothing.
		if (size == 0) {
			return new Image(MainWindow.class.getResourceAsStream(path));
		} else {
			return new Image(MainWindow.class.getResourceAsStream(path), size, size, true, true);
		}
	}

	public static Image setImage(final String path)
	{
		return getImage(path);
	}	
	
	public static ImageView setIcon(String path) {
		// The path is used as given and resolved relative to ImageUtils, without the gfx prefix
		// that getImage adds. The view is then fitted to 16 by 16.
		InputStream is = ImageUtils.class.getResourceAsStream(path);
		ImageView iv = new ImageView(new Image(is));
		
		iv.setFitWidth(16);
		iv.setFitHeight(16);
		
		return iv;
	}
	
	public static ImageView setIcon(URL url) throws FileNotFoundException, URISyntaxException {
		File file = null;
		InputStream is = null;
		// new File(URI) accepts only file URIs. A URL that is not a file throws
		// IllegalArgumentException, and a directory or missing file throws FileNotFoundException.
		file = new File(url.toURI());
		
		if (file.isFile()) {
			is = new FileInputStream(file);
		} else {
			throw new FileNotFoundException(file.getPath());
		}
		ImageView iv;
		try {
			iv = new ImageView(new Image(is));
		} finally {
			try {
				// The stream is closed even when building the image fails. A failure to close is
				// only logged.
				is.close();
			} catch (IOException e) {
				log.warn(String.format("Could not close (%s) ...", file.getPath()));
			}
		}
		
		iv.setFitWidth(16);
		iv.setFitHeight(16);
		
		return iv;
	}
	
	
	public static void resize(String inputImagePath,String outputImagePath, int scaledWidth, int scaledHeight){
	    // reads input image
	    File inputFile = new File(inputImagePath);
	    BufferedImage inputImage = null;
		try {
			inputImage = ImageIO.read(inputFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (inputImage == null) {
			// ImageIO.read returns null when no reader supports the format, and a read error
			// leaves the image null too. Both cases end here.
			throw new IllegalArgumentException(String.format("Input file (%s) could not be read ...", inputFile.getAbsolutePath()));
		}
	  
	    // extract output format from file name.
	    String formatName = outputImagePath.substring(outputImagePath.lastIndexOf(".") + 1);
	  
	    // decide image type. Set it to 2 if output format is PNG
	    int type = formatName.equals("png") ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
	  
	    // creates output image
	    BufferedImage outputImage = new BufferedImage(scaledWidth,
	            scaledHeight, type);
	  
	    // scales the input image to the output image
	    Graphics2D g2d = outputImage.createGraphics();
	    // The image is stretched to exactly scaledWidth by scaledHeight, without keeping the
	    // aspect ratio.
	    g2d.drawImage(inputImage, 0, 0, scaledWidth, scaledHeight, null);
	    g2d.dispose();
	  
	    // writes to output file
	    try {
	    	File file = new File(outputImagePath).getParentFile();
	    	if (file != null) {
	    		file.mkdirs();
	    	}
	    	// write returns false when no writer handles the format. That result is only logged at
	    	// debug level.
	    	Boolean ret = ImageIO.write(outputImage, formatName, new File(outputImagePath));
	    	log.debug(String.format("Input file is (%s), output file (%s) status is (%s) ...", inputFile.getAbsolutePath(), outputImagePath, ((ret) ? "true" : "false")));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
