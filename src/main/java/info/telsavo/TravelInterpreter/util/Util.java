/*
 * Static helpers shared by the screens: a press-feedback touch listener, a network check, size and
 * right-to-left text formatting, and two lookups, one in a resource list and one in the images
 * table of an already open database.
 */
package info.telsavo.TravelInterpreter.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;

import info.telsavo.TravelInterpreter.R;

import java.util.Arrays;
import java.util.Locale;

public class Util {

    /**
     * Dims a button while it is pressed. It returns false, so the click still goes through.
     */
    public static final View.OnTouchListener btnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                v.setAlpha(0.5f);
            else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                v.setAlpha(1f);
            return false;
        }
    };

    public static boolean checkNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * A size in bytes as "N KB" below one megabyte, else as "N.N MB".
     */
    public static String convertSize(Context context, int size) {
        if (size < 1024 * 1024)
            return String.format(Locale.getDefault(), context.getString(R.string.size_kb), (size + 1023) / 1024);
        return String.format(Locale.getDefault(), context.getString(R.string.size_mb), size / (1024f * 1024f));
    }

    /**
     * Embeds Arabic text right-to-left, so it reads correctly inside left-to-right layouts.
     */
    public static String arabicString(String text) {
        return text == null ? null : "\u202B" + text + "\u202C";
    }

    public static boolean hasTranscription(Context context, String locale) {
        // The locale must equal an entry of the transcriptions array exactly.
        return Arrays.asList(context.getResources().getStringArray(R.array.transcriptions)).contains(locale);
    }

    public static boolean phraseHasImage(SQLiteDatabase db, String code) {
        // Matches the code exactly, with no prefix pattern; the cursor is closed before the result
        // is returned.
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM IMAGES WHERE code = ? AND image1 IS NOT NULL", new String[]{code});
        boolean result = cursor.moveToFirst() && cursor.getInt(0) > 0;
        cursor.close();
        return result;
    }
}
