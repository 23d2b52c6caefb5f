package org.openjfx.programmerfx.util;

/**
 * Static members here hide, not override, those of DBUtil.
 */
public class DBUtilFile extends DBUtil {
    private static String DATABASE_PATH;

    public static void setDatabasePath(String path) {
        DATABASE_PATH = path;
    }

}
