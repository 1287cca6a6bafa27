/*
 * Tests the language list: packs with download size and flag, the footer row that opens the info
 * site, downloads with cancel, failed downloads and installs, delete by long press, and the
 * two-pane tablet layout. Downloads start from a row's Load button. The tests follow them through
 * the Lang objects in the adapter, using exists, isLoading and isInstalling. They also check the
 * files in the app's files dir, where a pack such as de.1 has a .tmp file while partly loaded and
 * a .done file once loaded and waiting to be installed.
 */
package info.telsavo.TravelInterpreter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import info.telsavo.TravelInterpreter.classes.Lang;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class LangListTest extends AppTestBase {

    /**
     * Text of a view inside the row built for the given position, with no recycled view passed in.
     */
    private String rowText(ListView list, int row, int id) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void phoneListShowsEveryLanguageWithSizeHintAndFooter() throws Exception {
        withIllustrations();
        startMain();
        ListView list = langList("FragmentLangAll");
        // Three languages plus one footer row; Arabic comes first, shows its size as 32 KB and
        // shows Load because it is not installed.
        assertEquals(3 + 1, list.getAdapter().getCount());
        assertEquals("Arabic", rowText(list, 0, R.id.text1));
        assertEquals("32 KB", rowText(list, 0, R.id.text2));
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.btnLoad).getVisibility());
        assertNotNull(((Lang) list.getAdapter().getItem(0)).flag);

        // On start a hint dialog is shown under the fragment tag "dialog".
        DialogFragment hint = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        assertNotNull(hint);
        assertEquals(main.getString(R.string.dialog_hint), shadowOf((AlertDialog) hint.getDialog()).getTitle());

        // Row 3 is the footer; clicking it starts an ACTION_VIEW intent for the info site URL.
        clickRow(list, 3);
        Intent site = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(main.getString(R.string.info_site_url), site.getDataString());
    }

    @Test
    public void downloadInstallsPackWithSourceInInterfaceLanguage() throws Exception {
        startWith("German");
        ListView list = langList("FragmentLangAll");
        // Installed German is listed first and shows the arrow in place of the Load button.
        assertEquals("German", ((Lang) list.getAdapter().getItem(0)).lang);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.arrow).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.btnLoad).getVisibility());

        SQLiteDatabase pack = SQLiteDatabase.openDatabase(new File(main.getFilesDir(), "de.1").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // The installed pack keeps its translation, Hallo, and has its source column filled in the
        // interface language, Hello. After the install, no .done file is left.
        Cursor cursor = pack.rawQuery("SELECT source, text FROM PHRASES WHERE code = '1.1.1'", null);
        assertTrue(cursor.moveToFirst());
        assertEquals("Hello", cursor.getString(0));
        assertEquals("Hallo", cursor.getString(1));
        cursor.close();
        pack.close();
        assertFalse(new File(main.getFilesDir(), "de.1.done").exists());
    }

    @Test
    public void cancelledDownloadIsNotInstalled() throws Exception {
        withIllustrations();
        startMain();
        ListView list = langList("FragmentLangAll");
        // After Load is clicked for German and Japanese, Japanese's button reads Cancel, and a
        // second click on it cancels that download.
        Lang german = clickLoad(list, "German");
        Lang japanese = clickLoad(list, "Japanese");
        assertEquals(main.getString(R.string.dialog_cancel), rowText(list, row(list, "Japanese"), R.id.btnLoad));
        clickLoad(list, "Japanese");

        // Once German is installed, the pause and idle give a cancelled Japanese download time to
        // appear; neither ja.1 nor ja.1.tmp may exist.
        waitFor(() -> german.exists && !german.isInstalling);
        Thread.sleep(300);
        idle();
        assertFalse(japanese.exists || japanese.isLoading);
        assertFalse(new File(main.getFilesDir(), "ja.1").exists());
        assertFalse(new File(main.getFilesDir(), "ja.1.tmp").exists());
    }

    @Test
    public void failedDownloadLeavesTheQueueRunning() throws Exception {
        withIllustrations();
        startMain();
        // Renaming Arabic's pack in the served content makes its download fail; the finally block
        // renames it back even if the test fails.
        File pack = new File(CONTENT, "ar.1"), away = new File(CONTENT, "ar.1.away");
        assertTrue(pack.renameTo(away));
        try {
            clickLoad(langList("FragmentLangAll"), "Arabic");
            // German is asked for after the failing Arabic download and must still install.
            Lang german = clickLoad(langList("FragmentLangAll"), "German");
            waitFor(() -> german.exists && !german.isInstalling);
        } finally {
            away.renameTo(pack);
        }
    }

    @Test
    public void rowLeftByAnInstallOffersLoadToTheNextLanguage() throws Exception {
        withIllustrations();
        startMain();
        ListView list = langList("FragmentLangAll");
        // With background work held, only the first held task runs, which leaves German installing
        // with its Load button disabled.
        holdBackgroundWork();
        clickLoad(list, "German");
        held.remove(0).run();
        idle();
        View installing = list.getAdapter().getView(row(list, "German"), null, list);
        assertFalse(installing.findViewById(R.id.btnLoad).isEnabled());
        // the list reuses the row's view for another language
        View reused = list.getAdapter().getView(row(list, "Arabic"), installing, list);
        // Binding Arabic into German's view must enable the button again; a reused view keeps the
        // disabled state unless the adapter sets it on each bind.
        assertTrue(reused.findViewById(R.id.btnLoad).isEnabled());
        // Releases the remaining held work so no task is left pending.
        runHeld();
    }

    @Test
    public void failedInstallIsRemovedWithToast() throws Exception {
        // a finished download that is no pack: it has no PHRASES table to fill
        SQLiteDatabase broken = SQLiteDatabase.openOrCreateDatabase(new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "de.1.done"), null);
        broken.execSQL("CREATE TABLE OTHER (x)");
        broken.close();
        withIllustrations();
        startMain();
        // The .done file is installed at start; on failure a toast shows the load-fail text, de.1
        // and its SQLite journal file are removed, and German is not marked installed.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(R.string.dialog_load_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(main.getFilesDir(), "de.1").exists());
        assertFalse(new File(main.getFilesDir(), "de.1-journal").exists());
        assertFalse(((Lang) langList("FragmentLangAll").getAdapter().getItem(row(langList("FragmentLangAll"), "German"))).exists);
    }

    @Test
    public void longPressDeletesInstalledLanguage() throws Exception {
        startWith("German");
        ListView list = langList("FragmentLangAll");
        View row = list.getAdapter().getView(0, null, list);
        // The long-click handler returns true to consume the press and shows a confirm dialog
        // under the tag "dialog"; its positive button deletes de.1.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0));
        idle();
        AlertDialog confirm = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(main.getFilesDir(), "de.1").exists());
        assertFalse(((Lang) list.getAdapter().getItem(row(list, "German"))).exists);
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void tabletShowsAvailableLeftAndInstalledRight() throws Exception {
        withIllustrations();
        startMain();
        assertNotNull(fragment("FragmentLangAllRight"));
        assertEquals(main.getString(R.string.lang_available), ((TextView) find("FragmentLangAll", R.id.caption)).getText().toString());
        assertEquals(main.getString(R.string.lang_installed), ((TextView) find("FragmentLangAllRight", R.id.caption)).getText().toString());
        assertEquals(3, langList("FragmentLangAll").getAdapter().getCount());

        install("German");
        // After the install, German leaves the left list, so row() returns -1, and it becomes row
        // 0 on the right.
        assertEquals(-1, row(langList("FragmentLangAll"), "German"));
        assertEquals(0, row(langList("FragmentLangAllRight"), "German"));
    }
}
