package info.telsavo.TravelInterpreter.classes;

import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Named group with a square thumbnail built from its image1 blob. picture stays null when there is
 * no row or the blob is null.
 */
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
                // Fits the image into an imageSize square, keeping the aspect ratio, and centres
                // it on a transparent canvas. For example, 200x100 at imageSize 100 becomes 100x50
                // drawn at y = 25.
                Bitmap original = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(original);
                Bitmap temp = BitmapFactory.decodeByteArray(image, 0, image.length);

                if (temp.getWidth() > temp.getHeight()) {
                    Bitmap temp2 = Bitmap.createScaledBitmap(temp, imageSize, (int) (((float) imageSize / temp.getWidth()) * temp.getHeight()), true);
                    canvas.drawBitmap(temp2, 0, (imageSize - temp2.getHeight()) / 2, null);
                }
                else {
                    Bitmap temp2 = Bitmap.createScaledBitmap(temp, (int) (((float) imageSize / temp.getHeight()) * temp.getWidth()), imageSize, true);
                    canvas.drawBitmap(temp2, (imageSize - temp2.getWidth()) / 2, 0, null);
                }
                picture = new BitmapDrawable(res, original);
            }
        }
        cursor.close();

    }
}
