/*
 * Tests the favourites list reached from the options menu and the learn mode offered from it.
 * Phrases are marked with the heart button on their page. markFavourite then backs out to the
 * themes, so the menu is clicked from there. The tests check the list, the learn page and the fav
 * column in the pack database.
 */
package info.telsavo.TravelInterpreter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;

public class FavouritesTest extends AppTestBase {

    /** Marks phrase row n of theme 1, group 1 as favourite on its page, then goes back to the themes. */
    private void markFavourite(int row) throws Exception {
        clickRow(open("German", 0, 0), row);
        waitFor(() -> title().endsWith("of 3"));
        find("FragmentPhraseView", R.id.btnFav).performClick();
        for (int i = 0; i < 3; i++)
            main.onBackPressed();
        idle();
    }

    @Test
    public void favouritesListOpensInPagesAndLearnIconFollowsList() throws Exception {
        startWith("German");
        open("German");
        // With nothing marked, the favourites screen shows its empty text and offers no Learn
        // item; two back presses return to the themes before a phrase is marked.
        assertNotNull(menu().findItem(R.id.menu_fav));
        shadowOf(main).clickMenuItem(R.id.menu_fav);
        idle();
        assertEquals(View.VISIBLE, find("FragmentPhrasesFav", R.id.textEmpty).getVisibility());
        assertNull(menu().findItem(R.id.menu_learn));
        main.onBackPressed();
        main.onBackPressed();
        idle();

        // Row 2 of the first group is Auf Wiedersehen; once it is marked, the favourites list has
        // that one row and the Learn item appears.
        markFavourite(2);
        shadowOf(main).clickMenuItem(R.id.menu_fav);
        idle();
        assertEquals(main.getString(R.string.favorites), title());
        assertNotNull(menu().findItem(R.id.menu_learn));
        ListView list = (ListView) find("FragmentPhrasesFav", R.id.objectsListView);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Auf Wiedersehen", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text2)).getText().toString());

        clickRow(list, 0);
        waitFor(() -> "1 of 1".equals(title()));
    }

    @Test
    public void learnHidesTranslationUntilHintAndWritesFavouriteToPack() throws Exception {
        startWith("German");
        // Marking row 0, Hallo, gives learn mode one phrase whose translation starts INVISIBLE and
        // turns VISIBLE only after Hint.
        markFavourite(0);
        shadowOf(main).clickMenuItem(R.id.menu_fav);
        idle();
        shadowOf(main).clickMenuItem(R.id.menu_learn);
        waitFor(() -> fragment("FragmentPhraseLearn") != null && find("FragmentPhraseLearn", R.id.text2) != null);
        assertEquals(main.getString(R.string.learn), title());
        View page = find("FragmentPhraseLearn", R.id.text2);
        assertEquals("Hallo", ((TextView) page).getText().toString());
        assertEquals(View.INVISIBLE, page.getVisibility());
        find("FragmentPhraseLearn", R.id.btnHint).performClick();
        assertEquals(View.VISIBLE, page.getVisibility());

        find("FragmentPhraseLearn", R.id.btnPlay).performClick();
        played();

        // The phrase is already a favourite, so the first press clears the mark and the second
        // sets it again; the row for 1.1.1 in de.1 must end with fav = 1, which shows the latest
        // toggle is written to the pack.
        find("FragmentPhraseLearn", R.id.btnFav).performClick();
        find("FragmentPhraseLearn", R.id.btnFav).performClick();
        SQLiteDatabase pack = SQLiteDatabase.openDatabase(new File(main.getFilesDir(), "de.1").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = pack.rawQuery("SELECT fav FROM PHRASES WHERE code = '1.1.1'", null);
        cursor.moveToFirst();
        assertEquals(1, cursor.getInt(0));
        cursor.close();
        pack.close();
    }
}
