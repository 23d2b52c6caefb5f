/*
 * Holds one screenshot's width, height, rgb565 value, raw byte data and name exactly as passed to
 * the constructor; the byte array is stored, not copied.
 */
package org.openjfx.programmerfx.util;

/********************************************************************
 * 
 * screenshot data holder
 *
 */
public class Screenshot{
	private int width;
	private int height;
	private int rgb565;
	private byte[] data;
	private String name;
	
	public Screenshot(int width, int height, int rgb565, byte[] data, String name){
		this.width = width;
		this.height = height;
		this.rgb565 = rgb565;
		this.data = data;
		this.name = name;
	}
}
