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
			// The shared enumeration is consumed by each search and never reset. Once it is
			// exhausted, lookups return the error text, or null. A match returns the key that
			// starts with key, not its value.
			while(enumeration.hasMoreElements()){
				String eString = enumeration.nextElement().toString();
				if (eString.startsWith(key)){
					result = eString;
					break;
				}
			}
		}

		return result;
	}
	


}
