/*
 * Keeps a static, in-memory copy of the favorite phrase codes, backed by the "favorites" entry of
 * the "SETTINGS" preferences, which holds them as one semicolon-separated string. The codes are
 * kept twice: as a list for membership checks and as a quoted, comma-joined string. fillFavorites,
 * isUpdated (when the entry exists), loadFavorites or update must run before isFavorite,
 * joinFavorites or setFavorite, which use the list directly. Each mutating method rebuilds both
 * caches and commits the joined list back synchronously.
 */
package info.telsavo.TravelInterpreter.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import info.telsavo.TravelInterpreter.R;
import info.telsavo.TravelInterpreter.TravelInterpreter;
import info.telsavo.TravelInterpreter.util.DatabaseHelper;
import info.telsavo.TravelInterpreter.util.UserDatabaseHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class Fav
{
    private static String codeString;
    private static ArrayList<String> codeList;
    private static final String TAG = "Fav";

    public static void fillFavorites(Context context) {
        SharedPreferences sp = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);

        // Splitting on ";" turns a stored "A;B" into [A, B], kept in stored order.
        codeList = new ArrayList<String>(Arrays.asList(sp.getString("favorites", "").split(";")));
        // Each separator becomes "','" and the whole is wrapped in quotes, so "A;B" yields
        // 'A','B'.
        codeString = "'" + sp.getString("favorites", "").replaceAll(";", "','") + "'";
    }

    public static String getFavorites() {
        return codeString;
    }


    /**
     * Null until the list has been loaded once; otherwise the codes are rejoined with ";" in list
     * order.
     */
    public static String getFavoritesAsString() {
        if (codeList != null)
            return TextUtils.join(";", codeList);
        else
            return null;
    }


    public static boolean isFavorite(String code) {
        if (codeList.contains(code))
            return true;
        else
            return false;
    }


    /**
     * Reports whether favorites have ever been stored, and when they have, reloads both caches
     * from preferences as a side effect.
     */
    public static boolean isUpdated(Context context) {
        SharedPreferences sp = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);

        if (sp.contains("favorites")) {
            fillFavorites(context);
            return true;
        }
        else
            return false;
    }


    /**
     * Merges a semicolon-separated set into the current one; codes already present are skipped, so
     * duplicates never build up.
     */
    public static void joinFavorites(Context context, String newfavorites) {
        for (String favorite : newfavorites.split(";")) {
            if (!codeList.contains(favorite))
                codeList.add(favorite);
        }
        // Sorting moves an empty code, if any, to index 0, where the next check drops one such
        // entry.
        Collections.sort(codeList);
        if (codeList.get(0).length() == 0)
            codeList.remove(0);

        codeString = "'" + TextUtils.join("','", codeList) + "'";
        SharedPreferences sp = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("favorites", TextUtils.join(";", codeList));
        editor.commit();
    }


    /**
     * Replaces the favorites wholesale. The quoted string is built from the argument as given, so
     * it keeps the caller's order, while the list is sorted; the raw argument is what gets stored.
     */
    public static void loadFavorites(Context context, String newfavorites) {
        codeList = new ArrayList<String>(Arrays.asList(newfavorites.split(";")));
        codeString = "'" + newfavorites.replaceAll(";", "','") + "'";
        Collections.sort(codeList);

        SharedPreferences sp = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("favorites", newfavorites);
        editor.commit();
    }


    /**
     * Toggles one code: a present code is removed and an absent one added, then the list is
     * re-sorted and saved.
     */
    public static void setFavorite(Context context, String code) {
        if (codeList.contains(code))
            codeList.remove(code);
        else
            codeList.add(code);
        Collections.sort(codeList);
        // The size check lets the list become empty when its last code is toggled off.
        if (codeList.size() > 0 && codeList.get(0).length() == 0)
            codeList.remove(0);

        codeString = "'" + TextUtils.join("','", codeList) + "'";
        String newfavorites = TextUtils.join(";", codeList);
        SharedPreferences sp = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("favorites", newfavorites);
        editor.commit();
    }


    /**
     * Rebuilds favorites from the installed phrase databases: each code with fav = 1 in any of
     * them becomes a favorite, and the result replaces what was stored.
     */
    public static void update(Context context) {
        SQLiteDatabase userDB;
        UserDatabaseHelper userDBHelper;
        Cursor cursor;
        String lang;
        ArrayList<String> dbList = new ArrayList<String>();
        String path = TravelInterpreter.getInstance().getPath();

        //добавляем все установленные файлы
        userDBHelper = new UserDatabaseHelper(context);
        userDB = userDBHelper.getReadableDatabase();

        // A regional locale is cut to its language, so "pt_BR" becomes "pt" and the filters match
        // "pt%".
        lang = context.getString(R.string.locale);
        if (lang.contains("_"))
            lang = lang.substring(0, 2);

        // Lists languages other than the UI language; only locale (column 0) and version (column
        // 4) are read below.
        cursor = userDB.rawQuery("SELECT DISTINCT t1.locale, t2.text, t1.flag, t1.size, t1.version  FROM LANGUAGES t1 JOIN LOCALES t2" +
                                 " ON t1.locale = t2.lang WHERE t1.locale NOT LIKE ? AND t2.locale LIKE ?", new String[] {lang + "%", lang + "%"});

        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            // A language counts as installed only when the file path + locale + "." + version
            // exists, e.g. "de.3".
            if ((new File(path + cursor.getString(0) + "." + cursor.getInt(4))).exists())
                dbList.add(cursor.getString(0) + "." + cursor.getInt(4));
        }
        cursor.close();
        userDB.close();

        ArrayList<String> codes = new ArrayList<>();
        for (String db: dbList) {
            SQLiteDatabase localDB = DatabaseHelper.getReadableDatabase(db);

            if (localDB != null) {
                try {
                    // A database whose query throws SQLiteException adds no codes, and the loop
                    // goes on with the next file.
                    cursor = localDB.rawQuery("SELECT code FROM PHRASES WHERE fav = 1", null);
                    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                        if (!codes.contains(cursor.getString(0)))
                            codes.add(cursor.getString(0));
                    }
                    cursor.close();
                }
                catch (SQLiteException ex) {
                    //ignore it
                }
            }

            if (localDB != null)
                localDB.close();
        }

        // Sorted like the other paths, then committed and reloaded through fillFavorites so both
        // caches match preferences.
        Collections.sort(codes);
        String newfavorites = TextUtils.join(";", codes);
        SharedPreferences sp = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("favorites", newfavorites);
        editor.commit();
        fillFavorites(context);
    }

}
