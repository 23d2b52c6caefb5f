package org.openjfx.programmerfx.util;

/**
 * setDatabasePath hides that of DBUtil and hands the path on to it, so the inherited connect and
 * query methods use it.
 */
public class DBUtilFile extends DBUtil {
    public static void setDatabasePath(String path) {
        DBUtil.setDatabasePath(path);
    }

}
