/*
 * Checks rules below the screens: a partial download is resumed, and favourites are rebuilt from
 * packs when preferences hold none. Decryption yields null on missing or empty input, themes are
 * empty without the illustrations database, and search shows at most fifty results. Most tests put
 * files in the app's files or OBB dir before starting the activity, so the rule runs at start.
 */
package info.telsavo.TravelInterpreter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.TextView;

import info.telsavo.TravelInterpreter.classes.Fav;
import info.telsavo.TravelInterpreter.util.Crypto;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class RulesTest extends AppTestBase {

    @Test
    public void partialDownloadResumesFromTmpFile() throws Exception {
        byte[] pack = Files.readAllBytes(new File(CONTENT, "de.1").toPath());
        File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
        // A 5000-byte .tmp file holding the start of the real pack stands in for an interrupted
        // download; the start must complete it to the full length.
        Files.write(new File(filesDir, "de.1.tmp").toPath(), Arrays.copyOf(pack, 5000));
        startWith("German");
        byte[] installed = Files.readAllBytes(new File(filesDir, "de.1").toPath());
        // the install fills the source column, so compare the page count and the untouched header
        assertEquals(pack.length, installed.length);
        // The first 16 bytes of an SQLite file are its header string, which row updates leave
        // unchanged.
        assertArrayEquals(Arrays.copyOf(pack, 16), Arrays.copyOf(installed, 16));
        ListView phrases = open("German", 0, 0);
        assertEquals(3, phrases.getAdapter().getCount());
    }

    @Test
    public void favouritesAreRebuiltFromInstalledPacksWhenNoneAreSaved() throws Exception {
        startWith("German");
        SQLiteDatabase pack = SQLiteDatabase.openDatabase(new File(main.getFilesDir(), "de.1").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        ContentValues fav = new ContentValues();
        fav.put("fav", 1);
        // Marks 2.2.1 and 1.1.3 as favourites only inside the pack and removes the saved list,
        // then ends the activity so the next start must rebuild it.
        pack.update("PHRASES", fav, "code IN ('2.2.1', '1.1.3')", null);
        pack.close();
        main.getSharedPreferences("SETTINGS", 0).edit().remove("favorites").commit();
        controller.pause().stop().destroy();

        startMain();
        // Fav returns the codes quoted and joined by commas, while preferences store them joined
        // by semicolons, both in the order 1.1.3 then 2.2.1.
        assertEquals("'1.1.3','2.2.1'", Fav.getFavorites());
        assertEquals("1.1.3;2.2.1", main.getSharedPreferences("SETTINGS", 0).getString("favorites", null));
    }

    @Test
    public void soundThatCannotBeDecryptedIsNull() {
        // A null second argument, a null first argument and an empty first argument each give null
        // rather than throwing.
        assertNull(Crypto.decrypt("V6s(wz", null));
        assertNull(Crypto.decrypt(null, new byte[]{1, 2, 3}));
        assertNull(Crypto.decrypt("", new byte[]{1, 2, 3}));
    }

    @Test
    public void themesOfAPackWithoutIllustrationsAreEmpty() throws Exception {
        startWith("German");
        // Deleting the OBB illustrations file after install leaves the German themes list empty.
        new File(main.getObbDir(), OBB).delete();
        assertEquals(0, open("German").getAdapter().getCount());
    }

    @Test
    public void searchShowsAtMostFiftyResults() throws Exception {
        // a pack and illustrations with 60 phrases that match
        File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
        withIllustrations();
        File obb = new File(RuntimeEnvironment.getApplication().getObbDir(), OBB);
        SQLiteDatabase images = SQLiteDatabase.openDatabase(obb.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        Cursor picture = images.rawQuery("SELECT image1 FROM IMAGES WHERE code = '1'", null);
        picture.moveToFirst();
        byte[] png = picture.getBlob(0);
        picture.close();
        // Copying the pack into the files dir before start makes it count as installed with no
        // download.
        Files.copy(new File(CONTENT, "de.1").toPath(), new File(filesDir, "de.1").toPath());
        SQLiteDatabase pack = SQLiteDatabase.openDatabase(new File(filesDir, "de.1").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Adds codes 1.1.11 to 1.1.70, each with the source "Hat n" and an image row that copies
        // theme 1's picture, so all 60 match the search "hat".
        for (int i = 1; i <= 60; i++) {
            ContentValues phrase = new ContentValues();
            phrase.put("code", "1.1." + (10 + i));
            phrase.put("nesting", 3);
            phrase.put("source", "Hat " + i);
            phrase.put("text", "Hut " + i);
            pack.insert("PHRASES", null, phrase);
            ContentValues image = new ContentValues();
            image.put("code", "1.1." + (10 + i));
            image.put("image1", png);
            images.insert("IMAGES", null, image);
        }
        pack.close();
        images.close();

        startMain();
        open("German");
        clickRow((ListView) find("FragmentThemes", R.id.objectsListView), 0);
        ((TextView) find("FragmentGroups", R.id.search)).setText("hat");
        idle();
        ListView results = (ListView) find("FragmentSearch", R.id.objectListView);
        waitFor(() -> results.getAdapter() != null);
        // the cut list ends with a footer that says so
        assertEquals(1, results.getFooterViewsCount());
        // Sixty matches are cut to fifty rows plus the footer, and pages opened from a result
        // count only the fifty shown.
        assertEquals(50 + 1, results.getAdapter().getCount());

        clickRow(results, 0);
        waitFor(() -> title().endsWith("of 50"));
    }
}
