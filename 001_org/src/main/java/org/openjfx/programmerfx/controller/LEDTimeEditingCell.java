/*
 * Table cell that shows and edits a time stored as an integer count of 2-second steps, formatted
 * as HH:MM:SS with hours = value/1800, minutes = (value%1800)/30 and seconds = (value%30)*2, so
 * 1830 shows as 01:01:00. startEdit swaps the text for an LEDTimeSpinner built from the current
 * value. Pressing Enter commits the spinner's value after clamping it against the rows above and
 * below. cancelEdit and updateItem restore the text form.
 */
package org.openjfx.programmerfx.controller;

import java.time.LocalTime;

import javafx.application.Platform;
import javafx.scene.control.TableCell;
import javafx.scene.input.KeyCode;

public class LEDTimeEditingCell<LEDPoint, Integer> extends TableCell<LEDPoint, Integer> {

	private LEDTimeSpinner timeSpinner;

	LEDTimeEditingCell() {
	}

	@Override
	public void startEdit() {
		if (!isEmpty()) {
			super.startEdit();
			createtimeSpinner(getItem());
			setOnKeyPressed(event -> {
				if (event.getCode() == KeyCode.ENTER) {
					Platform.runLater(() -> {
						// On Enter the new time is kept between the neighbouring rows' values; a
						// last row is capped at 43200, i.e. 24 h.
						int oldValue = (int) getItem();
						int newValue = timeSpinner.getTime();
						int current = getIndex();
						int len = getTableView().getItems().size()-1;
						int i0, i1, minValue, maxValue = 0;
						if (current > 0) {
							i0 = current-1;
						} else {
							i0 = 0;
						}
						if (current < len) {
							i1 = current+1;
						} else {
							i1 = len;
						}
						minValue = current > 0 ? (int) this.getTableColumn().getCellData(i0) : 0;
						if (current == len) {
							maxValue = 43200;
						} else {
							maxValue = (int) this.getTableColumn().getCellData(i1);
						}

						// A value below the previous row's value is replaced by that value plus
						// 300 steps (10 minutes), and one above the next row's value by that value
						// minus 300; e.g. with neighbours 600 and 1800, an entry of 500 becomes
						// 900. The second test sees the result of the first.
						if (newValue < minValue ) newValue = minValue + 300;
						if (newValue > maxValue ) newValue = maxValue - 300;
						Integer i = (Integer) (new java.lang.Integer(newValue));
						
						setStyle("-fx-alignment: CENTER;");
						setGraphic(null);
						super.commitEdit(i);

					});
				}
			});

			setText(null);
			setGraphic(timeSpinner);
		}
	}

	@Override
	public void cancelEdit() {
		super.cancelEdit();

		Integer item = getItem();
		setText(String.format("%02d:%02d:%02d", ((int)item) / 1800,(((int)item) % 1800) / 30, (((int)item) % 30) * 2 ));

		setStyle("-fx-alignment: CENTER;");
		setGraphic(null);

	}

	@Override
	public void updateItem(Integer item, boolean empty) {
		super.updateItem(item, empty);

		if (item == null || empty) {
			setText(null);
			setStyle("");
			setGraphic(null);
		} else {
			if (isEditing()) {
				if (timeSpinner != null) {
				}
				setText(null);
				setGraphic(timeSpinner);
			} else {
				setText(String.format("%02d:%02d:%02d", ((int)item) / 1800,(((int)item) % 1800) / 30, (((int)item) % 30) * 2 ));
				setStyle("-fx-alignment: CENTER;");
				setGraphic(null);
			}
		}

	}

	private void createtimeSpinner(Integer item) {
		timeSpinner = new LEDTimeSpinner(LocalTime.parse(String.format("%02d:%02d:%02d", ((int)item) / 1800,(((int)item) % 1800) / 30, (((int)item) % 30) * 2 )) );
	}

}
