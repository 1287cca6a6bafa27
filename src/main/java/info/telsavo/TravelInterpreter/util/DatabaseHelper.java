package info.telsavo.TravelInterpreter.util;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;

/**
 * Opens the downloaded SQLite files by name: language packs under path, the illustrations file
 * (name ending in ".obb") under obbPath. Nothing is ever created: a missing or unreadable file
 * gives null.
 */
public class DatabaseHelper {
    private static String path;
    private static String obbPath;

    public static void setPath(String path, String obbPath) {
        DatabaseHelper.path = path;
        DatabaseHelper.obbPath = obbPath;
    }

    public static SQLiteDatabase getReadableDatabase(String name) {
        return open(name, SQLiteDatabase.OPEN_READONLY);
    }

    public static SQLiteDatabase getWritableDatabase(String name) {
        return open(name, SQLiteDatabase.OPEN_READWRITE);
    }

    private static SQLiteDatabase open(String name, int flags) {
        if (name == null || name.length() == 0)
            return null;

        File file = new File((name.endsWith(".obb") ? obbPath : path) + name);
        if (!file.isFile())
            return null;

        try {
            return SQLiteDatabase.openDatabase(file.getPath(), null, flags | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (SQLiteException e) {
            return null;
        }
    }
}
