package org.openjfx.programmerfx.formgenerator;

/**
 * Layout codes are plain ints 1 to 3; no constant uses 0.
 */
public class FFGLayout {
  /**
   * Single column layout.
   */
  public static final int SINGLE_COLUMN = 1;

  /**
   * Multiple columns layout.
   */
  public static final int MULTIPLE_COLUMNS = 2;

  /**
   * Multiple columns. Form fields might 'stretch' over multiple columns 
   * (that is, they occupy the whole row, except for the labels).
   */
  public static final int MULTIPLE_FULLWIDTHROWS_COLUMNS = 3;
}
