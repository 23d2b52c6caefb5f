/*
 * Displays a text status in a table cell, except that the exact value "icons8-ok-16px.png" is
 * replaced by that icon; long text wraps and empty rows are cleared.
 */
package org.openjfx.devices.director;

import javafx.scene.control.TableCell;
import javafx.scene.image.ImageView;

import org.openjfx.programmerfx.models.LoksModel;
import org.openjfx.programmerfx.util.ImageUtils;

public class LoDiConRestoreLoksListActionCell extends TableCell<LoksModel, String> {

	@Override
	protected void updateItem(String item, boolean empty) {
		super.updateItem(item, empty);
		TableCell<?, ?> cell = new TableCell<>();
		setWrapText(true);

		if ((item != null) && (!empty)) {
			// Matching is exact and case-sensitive; any other string is shown as plain text.
			if (item.equals("icons8-ok-16px.png")) {
				ImageView imageView = new ImageView(ImageUtils.getImage("icons8-ok-16px.png", true));
				setGraphic(imageView);
				setText("");
			} else {
				setGraphic(null);
				setText(item);
			}

		} else {
			setGraphic(null);
			setText(null);
		}
	}
}
