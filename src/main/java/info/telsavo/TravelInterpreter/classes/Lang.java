/*
 * Describes one downloadable phrase language: its locale, display name, size, version, database
 * file name and download url, plus state flags. It is built either from the user database or from
 * values already read, and sorts installed languages ahead of the rest.
 */
package info.telsavo.TravelInterpreter.classes;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import info.telsavo.TravelInterpreter.R;
import info.telsavo.TravelInterpreter.util.UserDatabaseHelper;

import java.io.File;

public class Lang implements Comparable<Lang>
{
    public String locale;
    public String lang;
    public int size;
    public int version;
    public String url;
    public boolean exists;
    public boolean isLoading;
    public boolean isInstalling;
    public int downloadedPercent;
    public String dbName;
    public Bitmap flag;

    private BitmapDrawable flagDrawable;

    /**
     * Reads one language by locale, with its name in the UI locale; if no row matches, every field
     * keeps its default, including a null locale and name.
     */
    public Lang(Context context, String locale, String path) {
        UserDatabaseHelper dbHelper = new UserDatabaseHelper(context);
        Cursor cursor;
        SQLiteDatabase userDB;

        userDB = dbHelper.getReadableDatabase();
        cursor = userDB.rawQuery("SELECT t1.locale, t2.text, t1.size, t1.version FROM LANGUAGES t1 JOIN LOCALES t2" +
                                 " ON t1.locale = t2.lang WHERE t1.locale = ? AND t2.locale = ?", new String[]{locale, context.getString(R.string.locale)});
        if (cursor.moveToFirst()) {
            this.locale = cursor.getString(0);
            this.lang = cursor.getString(1);
            this.size = cursor.getInt(2);
            this.version = cursor.getInt(3);
            // The file name is locale + "." + version, so "de" at version 3 gives "de.3", appended
            // to R.string.url and checked under path.
            this.dbName = this.locale + "." + this.version;
            this.url = context.getString(R.string.url) + this.dbName;

            File target = new File(path + this.locale + "." + this.version);
            this.exists = target.exists();
        }
        cursor.close();

        userDB.close();
    }

    public Lang(String locale, String langName, byte[] flag, int size, int version, boolean isInstalled, String url, int flagSize) {
        this.locale = locale;
        this.lang = langName;
        this.size = size;
        this.version = version;
        this.exists = isInstalled;
        this.dbName = locale + "." + version;
        this.url = url;

        if (flag == null)
            this.flag = null;
        else {
            this.flag = BitmapFactory.decodeByteArray(flag, 0, flag.length);
            // Both sides become flagSize, so a non-square flag is stretched rather than
            // letterboxed.
            this.flag = Bitmap.createScaledBitmap(this.flag, flagSize, flagSize, true);
        }
    }

    /**
     * Creates the drawable on the first call and reuses it after that, so the Resources passed
     * first are the ones kept.
     */
    public BitmapDrawable getFlag(Resources res) {
        if (flagDrawable == null)
            flagDrawable = new BitmapDrawable(res, flag);

        return flagDrawable;
    }

    /**
     * Installed languages come first; within each group, names are ordered by String.compareTo,
     * which is case-sensitive.
     */
    public int compareTo(Lang other) {
        if (this.exists && !other.exists)
            return -1;
        else if (other.exists && !this.exists)
            return 1;
        else
            return this.lang.compareTo(other.lang);
    }
}
