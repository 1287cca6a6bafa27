/*
 * Loads the image1 picture for a group code and turns it into a square drawable of side imageSize,
 * letterboxed on a transparent ARGB bitmap. picture stays null when there is no IMAGES row for the
 * code or its blob is null.
 */
package info.telsavo.TravelInterpreter.classes;

import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class Group
{
    public Drawable picture;
    public String code;
    public String group;

    public Group(SQLiteDatabase db, Resources res, String code, String group, int imageSize) {
        Cursor cursor;
        this.group = group;
        this.code = code;
        picture = null;

        cursor = db.rawQuery("SELECT image1 FROM IMAGES WHERE code = ?", new String[]{code});
        if (cursor.moveToFirst()) {
            byte[] image = cursor.getBlob(0);

            if (image != null) {
                Bitmap square = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(square);
                Bitmap decoded = BitmapFactory.decodeByteArray(image, 0, image.length);

                // The longer side is scaled to imageSize and the shorter one centered: a 200x100
                // image with imageSize 64 becomes 64x32, drawn at y = (64 - 32) / 2 = 16.
                if (decoded.getWidth() > decoded.getHeight()) {
                    Bitmap scaled = Bitmap.createScaledBitmap(decoded, imageSize, (int) (((float) imageSize / decoded.getWidth()) * decoded.getHeight()), true);
                    canvas.drawBitmap(scaled, 0, (imageSize - scaled.getHeight()) / 2, null);
                }
                else {
                    // Square and tall images take this branch; a square source fills the canvas
                    // exactly.
                    Bitmap scaled = Bitmap.createScaledBitmap(decoded, (int) (((float) imageSize / decoded.getHeight()) * decoded.getWidth()), imageSize, true);
                    canvas.drawBitmap(scaled, (imageSize - scaled.getWidth()) / 2, 0, null);
                }
                picture = new BitmapDrawable(res, square);
            }
        }
        cursor.close();

    }
}
