/*
 * Shows a picture file from the local ./loks folder, named by the cell's string value, or a
 * no-camera placeholder with an explanatory tooltip. The branches separate a null value, a missing
 * file, an empty name, an image without size and a load error. Each non-empty case sets both
 * graphic and tooltip, and empty rows clear both.
 */
package org.openjfx.devices.director;

import java.io.File;
import java.io.FileInputStream;

import javafx.geometry.Insets;
import javafx.scene.control.TableCell;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.openjfx.programmerfx.models.LoksModel;
import org.openjfx.programmerfx.util.ImageUtils;
import org.openjfx.programmerfx.util.ResourceBundleUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoDiConLoksListImageCell extends TableCell<LoksModel, String> {

	private static final Logger log = LoggerFactory.getLogger(LoDiConLoksListImageCell.class);

	/**
	 * Loaded once per cell instance and reused for every placeholder this cell shows.
	 */
	private final Image noImg = ImageUtils.getImage("icons8-keine-kamera-32px.png");

	private ImageView imageView;


	@Override
	protected void updateItem(String item, boolean empty) {
		super.updateItem(item, empty);
		TableCell<?, ?> cell = new TableCell<>();

		if ((item != null) && (!empty)) {
			// The path is relative to the process working directory; for an empty item it becomes
			// "./loks/", which names the folder itself and can therefore exist.
			File file = new File(String.format("./loks/%s", item));
			if (file.exists()) {
				// This check separates that empty-name case, which gets the noImageDefinedText
				// tooltip, from a real file name.
				if (item.length() > 0) {
					// try-with-resources closes the stream once the Image constructor has read it,
					// and any I/O or decoding exception lands in the catch below.
					try (FileInputStream in = new FileInputStream(String.format("./loks/%s", item))) {
						Image image = new Image(in);
						imageView = new ImageView(image);
						imageView.setPreserveRatio(true);
						imageView.setSmooth(true);
						Double width = image.getWidth();
						Double height = image.getHeight();
						// An image that reports 0 x 0 is treated as unusable and replaced by the
						// placeholder, with a warning logged.
						if ((width.doubleValue() == 0) && (height.doubleValue() == 0)) {
							imageView = new ImageView(noImg);
							imageView.setPreserveRatio(true);
							imageView.setSmooth(true);
							setGraphic(imageView);
							setPadding(new Insets(5, 5, 5, 5));
							setTooltip(new Tooltip(String.format(ResourceBundleUtil.getString("noImageFoundText"), item)));
							log.warn(String.format("File (%s) exists but with empty size (0 x 0) ...", item));
						} else {
							setGraphic(imageView);
							setPadding(new Insets(5, 5, 5, 5));
							// The format receives the file name, then width and height truncated
							// to int, e.g. a 640.0 x 480.0 picture passes 640 and 480.
							setTooltip(new Tooltip(String.format(ResourceBundleUtil.getString("PictureTooltipText"), item, width
									.intValue(), height.intValue())));
						}
					} catch (Exception e) {
						log.error(String.format("While get thumnail for image (%s), an error occurred: (%s)", item, e
								.getMessage()));
						imageView = new ImageView(noImg);
						setGraphic(imageView);
						setTooltip(new Tooltip(String.format(ResourceBundleUtil.getString("noImageFoundText"), item)));
					}
				} else {
					imageView = new ImageView(noImg);
					imageView.setPreserveRatio(true);
					imageView.setSmooth(true);
					setGraphic(imageView);
					setPadding(new Insets(5, 5, 5, 5));
					setTooltip(new Tooltip(String.format(ResourceBundleUtil.getString("noImageDefinedText"), item)));
				}
			} else {
				imageView = new ImageView(noImg);
				imageView.setPreserveRatio(true);
				imageView.setSmooth(true);
				setGraphic(imageView);
				setPadding(new Insets(5, 5, 5, 5));
				if (item.length() > 0) {
					setTooltip(new Tooltip(String.format(ResourceBundleUtil.getString("noImageFoundText"), item)));
				} else {
					setTooltip(new Tooltip(String.format(ResourceBundleUtil.getString("noImageDefinedText"), item)));
				}
			}
		} else {
			if (!empty) {
				imageView = new ImageView(noImg);
				imageView.setPreserveRatio(true);
				imageView.setSmooth(true);
				setGraphic(imageView);
				setPadding(new Insets(5, 5, 5, 5));
				// There is no file name here, so the text is used without formatting arguments.
				setTooltip(new Tooltip(ResourceBundleUtil.getString("noImageDefinedText")));
			} else {
				// Clearing both graphic and tooltip keeps a reused cell from showing the previous
				// row's picture.
				setGraphic(null);
				setTooltip(null);
			}
		}
	}
}
