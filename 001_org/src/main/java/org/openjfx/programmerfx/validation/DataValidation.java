/*
 * Validates the text of JavaFX input controls and shows the outcome in the UI. Most checks build a
 * regular expression and pass it to textPattern, which requires the whole text to match and can
 * cap its length. textPattern then writes the message to a Label, or to an error-styled Tooltip
 * when there is no label, and toggles the control's "error" CSS pseudo-class. The remaining
 * methods (range, node address, empty field, forbidden value, name uniqueness, baud rate) apply
 * their own test but report through the same label, tooltip and pseudo-class steps. Each returns
 * true when the input is acceptable, except textFieldIsNull, which returns true when the field is
 * empty.
 */
package org.openjfx.programmerfx.validation;

import java.time.temporal.ValueRange;

import javafx.collections.transformation.FilteredList;
import javafx.css.PseudoClass;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;

import org.openjfx.devices.LC.CommandNode;
import org.openjfx.programmerfx.models.LoksModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataValidation {
	private static final Logger log = LoggerFactory.getLogger(DataValidation.class);



	/**
	 * Length limits for the maxLength parameter; a maxLength of 0 or less switches the length
	 * check off.
	 */
	public final static int MAX_LENGTH_32 = 32;
	public final static int MAX_LENGTH_16 = 16;
	public final static int MAX_LENGTH_8 = 8;
	
	
	public static boolean textPattern(Spinner inputSpinnerField, Label inputLabel, String validationText, String patterString,
			int maxLength) {

		boolean isPattern = true;
		String validationString = null;
		Tooltip tp = new Tooltip();
		
		// matches needs the whole text to fit the pattern. Because && binds tighter than ||, the
		// length test applies only when maxLength > 0: with maxLength 8, "abcdefghi" fails even if
		// the pattern matches.
		if (!inputSpinnerField.getEditor().getText().matches(patterString)
				|| inputSpinnerField.getEditor().getLength() > maxLength && maxLength > 0) {
			isPattern = false;
			validationString = validationText;
		}

		try {
			// With no label, a tooltip is installed only on failure, and a tooltip from an earlier
			// failure stays after the text becomes valid. With a label, a valid result sets the
			// text to null and so clears it.
			if (inputLabel == null) {
				if(validationString != null) {
					tp.getStyleClass().add("tooltip-error");
					tp.setText(validationString);
					inputSpinnerField.setTooltip(tp);
				}
			} else {
				inputLabel.setText(validationString);
			}
		} catch (Exception e) {
			log.error("Unable to create error text ({}). Exception is ({}).", validationText, e.getMessage());
		}

		// Stylesheets can style :error; passing !isPattern also removes that state once the input
		// is valid.
		inputSpinnerField.pseudoClassStateChanged(PseudoClass.getPseudoClass("error"), !isPattern);
		return isPattern;
	}

	public static boolean textPattern(TextField inputTextField, Label inputLabel, String validationText, String patterString,
			int maxLength) {

		boolean isPattern = true;
		String validationString = null;
		Tooltip tp = new Tooltip();

		// Same rules as the Spinner overload, applied to the TextField's own text instead of a
		// spinner's editor.
		if (!inputTextField.getText().matches(patterString)
				|| inputTextField.getLength() > maxLength && maxLength > 0) {
			isPattern = false;
			validationString = validationText;
		}

		try {
			if (inputLabel == null) {
				if(validationString != null) {
					tp.getStyleClass().add("tooltip-error");
					tp.setText(validationString);
					inputTextField.setTooltip(tp);
				}
			} else {
				inputLabel.setText(validationString);
			}
		} catch (Exception e) {
			log.error("Unable to create error text ({}). Exception is ({}).", validationText, e.getMessage());
		}
		
		inputTextField.pseudoClassStateChanged(PseudoClass.getPseudoClass("error"), !isPattern);
		return isPattern;
	}

	public static boolean dataLength(TextField inputTextField, Label inputLabel, String validationText, String requiredLength,
			int maxLength) {
		// requiredLength is inserted into the quantifier as written, so "4" needs exactly four
		// word characters ("ab12" passes, "ab1" fails), while "2,4" allows two to four.
		String PATTERN = "\\b\\w{" + requiredLength + "}";
		return textPattern(inputTextField, inputLabel, validationText, PATTERN, maxLength);
	}

	/**
	 * Method Name : textAlphabet - Purpose : It will allow strings only from a to z
	 */
	public static boolean textAlphabet(TextField inputTextField, Label inputLabel, String validationText, int maxLength) {
		// The space inside the brackets lets spaces through along with letters of both cases;
		// empty text fails because of the +.
		String PATTERN = "[a-z A-Z]+";
		return textPattern(inputTextField, inputLabel, validationText, PATTERN, maxLength);
	}

	/**
	 * pattern is any word from a to z, 0 to 9 and the special chars - and _. Only
	 * within limited length
	 */
	public static boolean textAlphanumeric(TextField inputTextField, Label inputLabel, String validationText, int maxLength) {
		String PATTERN = "^[a-zA-Z0-9_-]+$";
		return textPattern(inputTextField, inputLabel, validationText, PATTERN, maxLength);
	}

	/**
	 * pattern is any word from a to z, 0 to 9, the special chars - , _ ( ) and
	 * blank. Only within limited length
	 */
	public static boolean textAlphanumericWithBlankAndComma(TextField inputTextField, Label inputLabel, String validationText,
			int maxLength) {
		// With maxLength -1, empty text is accepted and the method returns before any label,
		// tooltip or pseudo-class update, so an earlier error state is left in place. Any other
		// text is then checked with no length limit.
		if (maxLength == -1 && inputTextField.getLength() == 0) {
			return true;
		}
		// Inside the brackets, "( )" lists the three characters (, space and ), not a group.
		String PATTERN = "^[,( )a-zA-Z0-9_-]+$";
		return textPattern(inputTextField, inputLabel, validationText, PATTERN, maxLength);
	}

	/**
	 * pattern is any word from a to z, 0 to 9, the special chars - _ ( ) and
	 * blank. Only within limited length
	 */
	public static boolean textAlphanumericWithBlank(TextField inputTextField, Label inputLabel, String validationText,
			int maxLength) {
		if (maxLength == -1 && inputTextField.getLength() == 0) {
			return true;
		}
		String PATTERN = "^[( )a-zA-Z0-9_-]+$";
		return textPattern(inputTextField, inputLabel, validationText, PATTERN, maxLength);
	}

	/**
	 * pattern is any word from a to z, 0 to 9, the special chars - _ ( ) and
	 * blank. Only within limited length
	 */
	public static boolean textAlphanumericWithBlank(TextField inputTextField, Label inputLabel, String validationText,
			int maxLength, boolean isEmptyAllowed) {
		// Here emptiness is governed by isEmptyAllowed, so maxLength stays free to cap the length.
		if (isEmptyAllowed && inputTextField.getLength() == 0) {
			return true;
		}
		String PATTERN = "^[( )a-zA-Z0-9_-]+$";
		return textPattern(inputTextField, inputLabel, validationText, PATTERN, maxLength);
	}

	/**
	 * pattern is any word from a to z, 0 to 9, the special chars - _ ( ) . * and
	 * blank. Only within limited length
	 */
	public static boolean textAlphanumericWithBlankAndStar(TextField inputTextField, Label inputLabel, String validationText,
			int maxLength, boolean isEmptyAllowed) {
		if (isEmptyAllowed && inputTextField.getLength() == 0) {
			return true;
		}
		// Inside the brackets, . and * are literal characters, not wildcards.
		String PATTERN = "^[.*( )a-zA-Z0-9_-]+$";
		return textPattern(inputTextField, inputLabel, validationText, PATTERN, maxLength);
	}

	/**
	 * pattern is any digit from 0 to 9. Only within limited length
	 */
	public static boolean textNumeric(TextField inputTextField, Label inputLabel, String validationText, int maxLength) {
		String PATTERN = "[0-9]+";
		return textPattern(inputTextField, inputLabel, validationText, PATTERN, maxLength);
	}

	/**
	 * pattern is any digit of following list
	 * 0-9, 10-99, 100-199, 200-249, 250-255
	 */
	public static boolean textNumericByte(TextField inputTextField, Label inputLabel, String validationText) {
		// The whole-match alternatives cover 0 to 255 with no leading zeros: "7" and "255" pass,
		// while "007" and "256" fail. A maxLength of 0 disables the length check.
		String PATTERN = "([0-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])";
		return textPattern(inputTextField, inputLabel, validationText, PATTERN, 0);
	}

	/**
	 * pattern is any digit of following list
	 * 1-9, 10-99, 100-999, 1000
	 */
	public static boolean textNumeric1000(TextField inputTextField, Label inputLabel, String validationText) {
		// Accepts 1 to 1000: "0", "01" and "1001" fail.
		String PATTERN = "([1-9]|[1-9][0-9]|[1-9][0-9][0-9]|1000)";
		return textPattern(inputTextField, inputLabel, validationText, PATTERN, 0);
	}	
	
	/**
	 * pattern is a decimal number with an optional dot. Only within limited length
	 */
	public static boolean textDouble(TextField inputTextField, Label inputLabel, String validationText, int maxLength) {
		// At most one dot, with digits on both sides: "3.14" and "3" pass, while "3." and ".5"
		// fail.
		String PATTERN = "^[0-9]+(\\.[0-9]+){0,1}$";
		return textPattern(inputTextField, inputLabel, validationText, PATTERN, maxLength);
	}

	/**
	 * pattern is a TCP/UDP port number.
	 */
	public static boolean textPortNumber(TextField inputTextField, Label inputLabel, String validationText) {
		// The empty group () matches nothing and does not change the result. The alternatives span
		// 1-9999, 10000-59999, 60000-64999, 65000-65499, 65500-65529 and 65530-65535, so "0" and
		// "65536" fail.
		String PATTERN = "^()([1-9][0-9]{0,3}|[1-5][0-9]{4}|6[0-4][0-9]{3}|65[0-4][0-9]{2}|655[0-2][0-9]|6553[0-5])$";
		return textPattern(inputTextField, inputLabel, validationText, PATTERN, 0);
	}

	/**
	 * pattern is for email address as a String.
	 */
	public static boolean emailFormat(TextField inputTextField, Label inputLabel, String validationText) {
		String PATTERN = "[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}";
		return textPattern(inputTextField, inputLabel, validationText, PATTERN, 0);
	}

	/**
	 * pattern is a DCC address from 1 to 10239.
	 */
	public static boolean spinnerDccAddress(Spinner inputSpinner, Label inputLabel, String validationText) {
		// The alternatives cover 1-9, 10-9999, 10000-10199 and 10200-10239; the Spinner is checked
		// through the text of its editor.
		String PATTERN = "^()([1-9]|[1-9][0-9]{1,3}|10[01][0-9]{2}|102[0-3][0-9])$";
		return textPattern(inputSpinner, inputLabel, validationText, PATTERN, 0);
	}
	
	/**
	 * pattern is a DCC address from 1 to 10239.
	 */
	public static boolean textDccAddress(TextField inputTextField, Label inputLabel, String validationText) {
		String PATTERN = "^()([1-9]|[1-9][0-9]{1,3}|10[01][0-9]{2}|102[0-3][0-9])$";
		return textPattern(inputTextField, inputLabel, validationText, PATTERN, 0);
	}

	public static boolean textNumericRange(Control inputTextField, Label inputLabel, String validationText, Integer from,
			Integer to) {
		boolean isValid = true;
		String validationString = null;
		// Only a control whose class is exactly TextField (subclasses are excluded), or whose
		// class name contains FakeFocusTextField, is checked. Any other control returns true with
		// no UI change.
		if (inputTextField.getClass() == TextField.class
				|| inputTextField.getClass().getName().contains("FakeFocusTextField")) {
			try {
				// Bounds are inclusive: with from 1 and to 10, "10" passes and "11" fails.
				// Non-numeric or empty text throws NumberFormatException and counts as invalid.
				Integer value = Integer.parseInt(((TextField) inputTextField).getText());
				if (value < from || value > to) {
					isValid = false;
					validationString = validationText;
				}
			} catch (NumberFormatException e) {
				isValid = false;
				validationString = validationText;
			}

			try {
				// Without a label, the tooltip is set to validationText whether or not the value
				// is valid.
				if (inputLabel == null) {
					inputTextField.setTooltip(new Tooltip(validationText));
				} else {
					inputLabel.setText(validationString);
				}
			} catch (Exception e) {
				log.error("Unable to create error text ({}). Exception is ({}).", validationText, e.getMessage());
			}
			inputTextField.pseudoClassStateChanged(PseudoClass.getPseudoClass("error"), !isValid);
		}
		return isValid;
	}
	
	/**
	 * Validate that a node address is a byte value not used by any other node.
	 */
	public static boolean nodeAddr(TextField inputTextField, Label inputLabel, String validationText, Integer nodeIdx, FilteredList<CommandNode> nodes) {
		boolean isAddr = true;
		String validationString = null;

		
		// The address must first be a byte value 0-255 written without leading zeros, which also
		// guarantees that the parseInt below gets digits.
		if(!inputTextField.getText().matches("([0-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])")) {
			isAddr = false;
			validationString = validationText;
		}

		if(isAddr) {
			for (CommandNode node:nodes) {
				// The node being edited is skipped by its index, so keeping its own address is not
				// a clash. For example, editing node 2 with the text "5" fails if any other node
				// has address 5.
				if(node.getNodeIdx() == nodeIdx)
					continue;

				if(node.getAddr() == Integer.parseInt(inputTextField.getText())) {
					isAddr = false;
					validationString = validationText;
					break;
				}
			}
		}
				
		// On success the tooltip is replaced by one with null text, or the label is cleared.
		if (inputLabel == null) {
			inputTextField.setTooltip(new Tooltip(validationString));
		} else {
			inputLabel.setText(validationString);
		}

		inputTextField.pseudoClassStateChanged(PseudoClass.getPseudoClass("error"), !isAddr);
		return isAddr;
	}


	/**
	 * Method Name : textFieldIsNull - Purpose : Either the text field is empty or not.
	 */
	public static boolean textFieldIsNull(TextField inputTextField, Label inputLabel, String validationText) {
		boolean isNull = false;
		String validationString = null;
			
		// The result is inverted compared with the other checks: true means the field is empty and
		// in error.
		if(inputTextField.getText().isEmpty()) {
			isNull = true;
			validationString = validationText;
		}
			
		if (inputLabel == null) {
			inputTextField.setTooltip(new Tooltip(validationString));
		} else {
			inputLabel.setText(validationString);
		}
		
		// These lines only print diagnostics to standard output and do not affect the result.
		String isEmpty = Boolean.toString(inputTextField.getText().isEmpty());
		String nil = Boolean.toString(inputTextField.getText() == null);
		System.out.println("Label Should be Set to: " + validationText);
		System.out.println("Input TextField: " + inputTextField.getText());
		System.out.println("Null: " + nil + " isEmpty: " + isEmpty);
		inputTextField.pseudoClassStateChanged(PseudoClass.getPseudoClass("error"), isNull);
		return isNull;
	}
	
	
	/**
	 * Method Name : uidFormat - Purpose : UID as 0x followed by 8 hex digits.
	 */
	public static boolean uidFormat(TextField inputTextField, Label inputLabel, String validationText) {
		// Requires a lowercase 0x followed by exactly eight hex digits of either case:
		// "0x1A2B3C4d" passes, while "0X1A2B3C4D" and "0x1234567" fail.
		String PATTERN = "^0x[0-9A-Fa-f]{8}$";
		return textPattern(inputTextField, inputLabel, validationText, PATTERN, 0);
	}
	

	
	/**
	 * Method Name : ipAddressFormat - Purpose : IPv4 address in dotted notation.
	 */
	public static boolean ipAddressFormat(TextField inputTextField, Label inputLabel, String validationText) {
		String PATTERN = "^((0|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)\\.){3}(0|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)$";
		return textPattern(inputTextField, inputLabel, validationText, PATTERN, 0);
	}
	

	
	/**
	 * Method Name : macAddressFormat - Purpose : MAC address with : or - separators.
	 */
	public static boolean macAddressFormat(TextField inputTextField, Label inputLabel, String validationText) {
		// Each separator is chosen independently, so mixed forms such as "AA:BB-CC:DD:EE:FF" also
		// pass.
		String PATTERN = "^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$";
		return textPattern(inputTextField, inputLabel, validationText, PATTERN, 0);
	}
	

	/**
	 * Method Name : invalidValue - Purpose : Does not allow a pattern, as many types are valid. 
	 * 								But not the one given.
	 */
	public static boolean invalidValue(TextField inputTextField, Label inputLabel, String validationText, String value) {
		boolean isValid = true;
		String validationString = null;
		Tooltip tp = new Tooltip();
		// Fails on empty text or on text equal to value. The comparison uses equals, so case and
		// spaces count.
		if (inputTextField.getText().isEmpty() || inputTextField.getText().equals(value)) {
			isValid = false;
			validationString = validationText;
		}
		
		try {
			// The tooltip is replaced on every call. With no label, a valid field therefore gets a
			// tooltip with no text, and only a failure adds the error style class and message.
			inputTextField.setTooltip(tp);
			if (inputLabel == null) {
				if(validationString != null) {
					tp.getStyleClass().add("tooltip-error");
					tp.setText(validationString);
				}
			}else {
				inputLabel.setText(validationString);

			}
		} catch (Exception e) {
			log.error("Unable to create error text ({}). Exception is ({}).", validationText, e.getMessage());
		}
		inputTextField.pseudoClassStateChanged(PseudoClass.getPseudoClass("error"), !isValid);
		return isValid;
	}

	/**
	 * Method Name : lokAlreadyExists - Purpose : Should return false if it finds another Lok with the given name
	 */
	public static boolean lokAlreadyExists(TextField inputTextField, Label inputLabel, String validationText, LoksModel loksModel) {
		boolean isValid = true;
		String validationString = null;
		Tooltip tp = new Tooltip();

		// The lookup runs on every call, even for empty text, and receives the central id
		// converted to a string.
		LoksModel rs = LoksModel.searchLokbyCentral(inputTextField.getText(), String.valueOf(loksModel.getCentralId()));

		// Fails on empty text, or when the lookup finds an entry whose address differs from
		// loksModel's. An entry with the same address is taken to be the one being edited, so
		// keeping its current name passes.
		if (inputTextField.getText().isEmpty()) {
			isValid = false;
			validationString = validationText;
		} else if(rs != null && (loksModel.getAddress() != rs.getAddress())) {
			isValid = false;
			validationString = validationText;
		} 

		try {
			if (inputLabel == null) {
				if(validationString != null) {
					tp.getStyleClass().add("tooltip-error");
					tp.setText(validationString);
					inputTextField.setTooltip(tp);
				}
			} else {
				inputLabel.setText(validationString);
			}
		} catch (Exception e) {
			log.error("Unable to create error text ({}). Exception is ({}).", validationText, e.getMessage());
		}

		inputTextField.pseudoClassStateChanged(PseudoClass.getPseudoClass("error"), !isValid);
		return isValid;
	}
	
	/**
	 * Baudrate must be between 9500 and 11000 Bit per Second.
	 *
	 */
	public static boolean baudrateFormat(TextField inputTextField, Label inputLabel, String validationText) {

		String patterString = "[0-9]+";
		boolean isPattern = true;
		String validationString = null;
		Tooltip tp = new Tooltip();

		
		
		// Range is 9500..11000 inclusive; a digit string beyond int range fails as well.
		try {
			// For example, 9600 passes, while 9499, 11001 and empty text fail.
			if (!inputTextField.getText().matches(patterString)
					|| inputTextField.getText().matches(patterString) && !ValueRange.of(9500, 11000).isValidIntValue(Integer.valueOf(inputTextField.getText()))
					) {
				isPattern = false;
				validationString = validationText;
			}
		} catch (NumberFormatException e) {
			isPattern = false;
			validationString = validationText;
		}

		try {
			if (inputLabel == null) {
				if(validationString != null) {
					tp.getStyleClass().add("tooltip-error");
					tp.setText(validationString);
					inputTextField.setTooltip(tp);
				}
			} else {
				inputLabel.setText(validationString);
			}
		} catch (Exception e) {
			log.error("Unable to create error text ({}). Exception is ({}).", validationText, e.getMessage());
		}
		
		inputTextField.pseudoClassStateChanged(PseudoClass.getPseudoClass("error"), !isPattern);
		return isPattern;
	}
}
