/*
 * Holds one phrase with its text, code, favorite flag and an optional square picture, while
 * getImage loads a second picture on demand. The first constructor reads the square picture from
 * the IMAGES table; the second takes a favorite flag instead and loads no picture.
 */
package info.telsavo.TravelInterpreter.classes;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

public class Phrase
{
    public String phrase;
    public String text;
    public String code;
    public Bitmap picture;
    public boolean isVisible;
    public boolean isFavorite;
    public byte[] sound;

    public Phrase(SQLiteDatabase db, String code, String phrase, String text, String translit, int imageSize) {
        this.phrase = phrase;
        this.text = text;
        this.code = code;

        // The transliteration goes on a new line in brackets with CR and LF removed: text "Hello"
        // and translit "pri-vet\r\n" give "Hello\n[pri-vet]".
        if (translit != null && translit.length() > 0)
            this.text += "\n[" + translit.replaceAll("(\\r|\\n)", "") + "]";

        // Without a code or a database, picture stays null, as it does when no image1 is stored.
        if (code != null && db != null) {
            Cursor cursor;

            cursor = db.rawQuery("SELECT image1 FROM IMAGES WHERE code = ?", new String[]{code});
            if (cursor.moveToFirst()) {
                byte[] image = cursor.getBlob(0);

                if (image != null) {
                    this.picture = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(this.picture);
                    Bitmap decoded = BitmapFactory.decodeByteArray(image, 0, image.length);

                    // The longer side becomes imageSize and the other is centered on a transparent
                    // square: 100x50 at imageSize 48 becomes 48x24, drawn at y = 12.
                    if (decoded.getWidth() > decoded.getHeight()) {
                        Bitmap scaled = Bitmap.createScaledBitmap(decoded, imageSize, (int) (((float) imageSize / decoded.getWidth()) * decoded.getHeight()), true);
                        canvas.drawBitmap(scaled, 0, (imageSize - scaled.getHeight()) / 2, null);
                    }
                    else {
                        Bitmap scaled = Bitmap.createScaledBitmap(decoded, (int) (((float) imageSize / decoded.getHeight()) * decoded.getWidth()), imageSize, true);
                        canvas.drawBitmap(scaled, (imageSize - scaled.getWidth()) / 2, 0, null);
                    }
                }
            }
            cursor.close();
        }
    }

    public Phrase(String code, String phrase, String text, String translit, boolean isFavorite) {
        this.phrase = phrase;
        this.code = code;
        this.text = text;

        if (translit != null && translit.length() > 0)
            this.text += "\n[" + translit.replaceAll("(\\r|\\n)", "") + "]";

        this.isFavorite = isFavorite;
    }

    /**
     * Reads image2 and scales it so its longer side equals pictWidth, keeping the aspect ratio:
     * 300x600 with pictWidth 150 becomes 75x150. Returns null when there is no row or blob.
     */
    public Bitmap getImage(SQLiteDatabase db, int pictWidth) {
        Cursor cursor;
        Bitmap result = null;

        cursor = db.rawQuery("SELECT image2 FROM IMAGES WHERE code = ?", new String[]{code});
        if (cursor.moveToFirst()) {
            if (cursor.getBlob(0) != null) {
                try {
                    // Any Throwable is swallowed: if decoding yields null, the result stays null,
                    // and if scaling throws, the unscaled decode is returned.
                    result = BitmapFactory.decodeByteArray(cursor.getBlob(0), 0, cursor.getBlob(0).length);
                    if (result.getWidth() > result.getHeight())
                        result = Bitmap.createScaledBitmap(result, pictWidth, (int)(((float) pictWidth / result.getWidth()) * result.getHeight()), true);
                    else
                        result = Bitmap.createScaledBitmap(result, (int)(((float) pictWidth / result.getHeight()) * result.getWidth()), pictWidth, true);
                }
                catch (Throwable ignore)
                {
                }
            }
        }
        cursor.close();
        return result;
    }
}
