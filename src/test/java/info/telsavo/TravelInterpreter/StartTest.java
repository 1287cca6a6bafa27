/*
 * Covers the first start. The illustrations database is fetched into the OBB dir before the
 * language list opens, or used at once if it is already there. A failed download or a missing
 * network is reported on the start screen, which offers a retry after a failure.
 */
package info.telsavo.TravelInterpreter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import info.telsavo.TravelInterpreter.classes.Fav;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class StartTest extends AppTestBase {

    private String startText() {
        return ((TextView) find("FragmentStart", R.id.infoText)).getText().toString();
    }

    @Test
    public void firstStartFetchesIllustrationsThenOpensLanguageList() throws Exception {
        startMain();
        // Favourites are loaded at start even when no pack is installed.
        assertNotNull(Fav.getFavorites());

        waitFor(() -> fragment("FragmentLangAll") != null);
        assertTrue(new File(main.getObbDir(), OBB).isFile());
        assertEquals(OBB, TravelInterpreter.getInstance().getImagesDatabase());
        assertEquals("Languages", title());
    }

    @Test
    public void startWithIllustrationsOpensLanguageListAtOnce() throws Exception {
        withIllustrations();
        startMain();
        assertNotNull(fragment("FragmentLangAll"));
        assertEquals(OBB, TravelInterpreter.getInstance().getImagesDatabase());
    }

    @Test
    public void failedDownloadIsReportedAndRetrySucceeds() throws Exception {
        // With the server stopped the download fails: the start screen shows the fail text and a
        // Load button, hides the progress layout and opens no language list. The finally block
        // restarts the server before the retry.
        stopServer();
        try {
            startMain();
            waitFor(() -> find("FragmentStart", R.id.btnLoad).getVisibility() == View.VISIBLE);
            assertEquals(main.getString(R.string.dialog_load_fail), startText());
            assertEquals(View.GONE, find("FragmentStart", R.id.layoutLoad).getVisibility());
            assertNull(fragment("FragmentLangAll"));
        } finally {
            startServer();
        }
        // Retry shows the progress layout and the loading text again, then opens the language list
        // once the file arrives.
        find("FragmentStart", R.id.btnLoad).performClick();
        assertEquals(View.VISIBLE, find("FragmentStart", R.id.layoutLoad).getVisibility());
        assertEquals(main.getString(R.string.dialog_load), startText());
        waitFor(() -> fragment("FragmentLangAll") != null);
    }

    @Test
    public void noNetworkOnFirstStartIsReported() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the start screen shows the first-start connection message and no
        // .tmp download file is created.
        shadowOf(manager).setActiveNetworkInfo(null);
        startMain();
        assertEquals(main.getString(R.string.dialog_conn_fail_first), startText());
        assertFalse(new File(main.getObbDir(), OBB + ".tmp").exists());
    }
}
