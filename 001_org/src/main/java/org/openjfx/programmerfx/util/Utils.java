package org.openjfx.programmerfx.util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.scene.control.ProgressIndicator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Utils {
	private static final Logger log = LoggerFactory.getLogger(Utils.class);

	private Utils() {
	}

	/**
	 * An indeterminate progress indicator, size × size pixels, or the default size for null.
	 */
	public static ProgressIndicator newProcessIndicator(Integer size) {
		ProgressIndicator indicator = new ProgressIndicator();
		if (size != null) {
			indicator.setPrefSize(size, size);
			indicator.setMaxSize(size, size);
		}
		return indicator;
	}

	/**
	 * Build time of the class: the last-modified time of the jar or directory it was loaded from.
	 * Empty when that location cannot be read.
	 */
	public static String getTime(Class<?> cl) {
		try {
			File file = new File(cl.getProtectionDomain().getCodeSource().getLocation().toURI());
			return new SimpleDateFormat("dd/MM/yyyy - HH:mm:ss").format(new Date(file.lastModified()));
		} catch (Exception e) {
			log.warn(String.format("Unable to get build time of (%s). Exception is (%s).", cl.getName(), e.getMessage()));
			return "";
		}
	}
}
