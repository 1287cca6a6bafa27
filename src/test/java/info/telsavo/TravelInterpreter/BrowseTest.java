/*
 * Drives the main activity through browsing installed packs: the themes list leads to groups, a
 * group leads to its phrase list, and a phrase row opens swipeable pages titled "n of total". Each
 * test starts from installed packs, then walks the screens by clicking rows and buttons. It reads
 * the result from fragment views, the action bar title and the sound handed to the media players.
 * Other tests cover the action-bar button that shows a phrase in other installed languages, and
 * search typed on the groups screen, including a tap on an old result while a newer search runs.
 */
package info.telsavo.TravelInterpreter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.Arrays;

public class BrowseTest extends AppTestBase {

    /**
     * Reads the text of the TextView with the given id inside a list row; the cast fails if that
     * id names a view of another type.
     */
    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void installedLanguageOpensThemesGroupsAndPhrases() throws Exception {
        startWith("German");
        // The German pack has two themes; the first, Greetings, carries an icon as its left
        // compound drawable, which is index 0 of getCompoundDrawables.
        ListView themes = open("German");
        assertEquals("German", title());
        assertEquals(2, themes.getAdapter().getCount());
        TextView theme = (TextView) themes.getAdapter().getView(0, null, themes);
        assertEquals("Greetings", theme.getText().toString());
        assertNotNull(theme.getCompoundDrawables()[0]);

        // Row 1 is the second theme, Food, and the action bar title follows the tapped theme.
        clickRow(themes, 1);
        ListView groups = (ListView) find("FragmentGroups", R.id.objectsListView);
        assertEquals("Food", title());
        assertEquals("At the restaurant", ((TextView) groups.getAdapter().getView(0, null, groups)).getText().toString());

        // The second group, Drinks, has three phrases; each row shows the source text in text1,
        // the translation in text2 and a picture.
        clickRow(groups, 1);
        ListView phrases = (ListView) find("FragmentPrases", R.id.objectsListView);
        assertEquals("Drinks", title());
        assertEquals(3, phrases.getAdapter().getCount());
        View row = phrases.getAdapter().getView(0, null, phrases);
        assertEquals("Water", text(row, R.id.text1));
        assertEquals("Wasser", text(row, R.id.text2));
        assertNotNull(((ImageView) row.findViewById(R.id.picture)).getDrawable());
    }

    @Test
    public void phrasePagesTurnPlayAndToggleFavourite() throws Exception {
        startWith("German");
        // Tapping the second phrase of the first group starts the pager at index 1, and the title
        // counts from 1, so it reads "2 of 3".
        ListView phrases = open("German", 0, 0);
        clickRow(phrases, 1);
        waitFor(() -> "2 of 3".equals(title()));
        ViewPager pager = (ViewPager) find("FragmentPhraseView", R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        // The bytes played for page 2 are kept, so that after Next the test can check that page 3
        // played a different sound.
        byte[] first = played();

        find("FragmentPhraseView", R.id.btnNext).performClick();
        idle();
        assertEquals("3 of 3", title());
        assertFalse(Arrays.equals(first, played()));

        find("FragmentPhraseView", R.id.btnPrev).performClick();
        idle();
        assertEquals("2 of 3", title());

        // Page 2 of the first group of the first theme has code 1.1.2; the heart marks it in the
        // in-memory Fav set and also in the "favorites" string of the SETTINGS preferences.
        find("FragmentPhraseView", R.id.btnFav).performClick();
        assertTrue(info.telsavo.TravelInterpreter.classes.Fav.isFavorite("1.1.2"));
        assertTrue(main.getSharedPreferences("SETTINGS", 0).getString("favorites", "").contains("1.1.2"));
    }

    @Test
    public void tappingAPictureInThePhraseListPlaysIt() throws Exception {
        startWith("German");
        ListView phrases = open("German", 1, 0);
        // Only the picture view inside the row is clicked, not the row, and played() then reads
        // the sound that the tap started.
        phrases.getAdapter().getView(0, null, phrases).findViewById(R.id.picture).performClick();
        played();
    }

    @Test
    public void phraseInOtherInstalledLanguagesFromActionBar() throws Exception {
        // With German and Arabic installed, the action-bar language button stays GONE on the
        // phrase list and turns VISIBLE only once a phrase page is open.
        startWith("German", "Arabic");
        View button = main.getActionBar().getCustomView().findViewById(R.id.btnPhraseLang);
        ListView phrases = open("German", 0, 0);
        assertEquals(View.GONE, button.getVisibility());
        clickRow(phrases, 0);
        waitFor(() -> "1 of 3".equals(title()));
        assertEquals(View.VISIBLE, button.getVisibility());

        // Pressing the button hides it again and opens a Languages screen that shows the phrase's
        // source text, Hello. It lists the installed languages other than German, here only
        // Arabic, and tapping that row plays Arabic's sound for the phrase.
        button.performClick();
        idle();
        assertEquals(View.GONE, button.getVisibility());
        assertEquals("Languages", title());
        assertEquals("Hello", ((TextView) find("FragmentPhraseLang", R.id.text)).getText().toString());
        ListView languages = (ListView) find("FragmentPhraseLang", R.id.objectListView);
        assertEquals(1, languages.getAdapter().getCount());
        assertEquals("Arabic", ((TextView) languages.getAdapter().getView(0, null, languages)).getText().toString());
        clickRow(languages, 0);
        played();
    }

    @Test
    public void languageWithoutTheSoundPlaysNothingOnASecondTap() throws Exception {
        startWith("German", "Arabic");
        // Deletes the Arabic sound for code 1.1.1 straight from the ar.1 database, so the phrase
        // exists in Arabic without a sound.
        SQLiteDatabase pack = SQLiteDatabase.openDatabase(new File(main.getFilesDir(), "ar.1").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        pack.delete("SOUNDS", "code = '1.1.1'", null);
        pack.close();
        clickRow(open("German", 0, 0), 0);
        waitFor(() -> "1 of 3".equals(title()));
        main.getActionBar().getCustomView().findViewById(R.id.btnPhraseLang).performClick();
        idle();
        ListView languages = (ListView) find("FragmentPhraseLang", R.id.objectListView);
        // Arabic is tapped twice, so the check also covers a second try after the first tap found
        // no sound.
        clickRow(languages, 0);
        clickRow(languages, 0);
        // the German page's sound, still in the cache file, is not played for Arabic
        for (ShadowMediaPlayer player : players)
            assertNotEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    @Test
    public void resultTappedWhileANewSearchRunsOpensWithoutCrash() throws Exception {
        startWith("German");
        open("German");
        // Typing "ha" in the groups screen's search field switches to FragmentSearch, whose
        // results list is ready once its adapter is set.
        clickRow((ListView) find("FragmentThemes", R.id.objectsListView), 0);
        ((TextView) find("FragmentGroups", R.id.search)).setText("ha");
        idle();
        ListView results = (ListView) find("FragmentSearch", R.id.objectListView);
        waitFor(() -> results.getAdapter() != null);

        // the new search finds nothing, and its result is not shown yet when the row is tapped
        ((TextView) find("FragmentSearch", R.id.search)).setText("hax");
        // The pause lets the "hax" search start while the list still shows the "ha" results, so
        // the tap lands on a result the new search no longer has.
        Thread.sleep(300);
        clickRow(results, 0);
        // The pages open with no items, matching the empty new result, and Play and Fav pressed on
        // the empty pager must not throw.
        assertEquals(0, ((ViewPager) find("FragmentPhraseView", R.id.pager)).getAdapter().getCount());
        find("FragmentPhraseView", R.id.btnPlay).performClick();
        find("FragmentPhraseView", R.id.btnFav).performClick();
    }

    @Test
    public void searchFromGroupsOpensResultInPages() throws Exception {
        startWith("German");
        open("German");
        clickRow((ListView) find("FragmentThemes", R.id.objectsListView), 0);
        ((TextView) find("FragmentGroups", R.id.search)).setText("ha");
        idle();
        assertNotNull(fragment("FragmentSearch"));
        ListView results = (ListView) find("FragmentSearch", R.id.objectListView);
        waitFor(() -> results.getAdapter() != null);
        // Searching "ha" gives two results, with Hallo first; the pages opened from the second
        // result count the results, "2 of 2", not the phrases of its group.
        assertEquals(main.getString(R.string.search_result), title());
        assertEquals(2, results.getAdapter().getCount());
        assertEquals("Hallo", text(results.getAdapter().getView(0, null, results), R.id.text2));

        clickRow(results, 1);
        waitFor(() -> title().endsWith("of 2"));
        assertEquals("2 of 2", title());
    }
}
