package org.openjfx.programmerfx.util;

import java.util.Enumeration;
import java.util.ResourceBundle;

public class ResourceBundleUtil{
	
	private static Enumeration<String> enumeration = null; 
	private static ResourceBundle bundle;
	private static String errorMessage;
	
	/**
	 * Must run before any getString. The bundle must contain "noResourceBundle", or getString here
	 * throws MissingResourceException.
	 */
	public static void Initialize(ResourceBundle rb){
		bundle = rb;
		enumeration = rb.getKeys();
		errorMessage = bundle.getString("noResourceBundle");
	}

	public static ResourceBundle getBundle(){
		return bundle;
	}
	
	public static String getString(String key){
		return getString(key, true);
	}
	
	public static String getString(String key, Boolean withErrorMessage){
		String result = null;
		if (withErrorMessage)
			result = String.format(errorMessage, key);
		try{
			result = bundle.getString(key);
		}catch(Exception e){
			// The enumeration is taken afresh for each search. If no key starts with key,
			// lookups return the error text, or null. A match returns the value of the key that
			// starts with key.
			enumeration = bundle.getKeys();
			while(enumeration.hasMoreElements()){
				String eString = enumeration.nextElement().toString();
				if (eString.startsWith(key)){
					result = bundle.getString(eString);
					break;
				}
			}
		}

		return result;
	}
	


}
