/*
 * Drives registration and favourites synchronisation through the sync screen, which is opened from
 * the settings. It checks the server's answers in two places: the result texts on screen and the
 * values stored in the "SETTINGS" preferences. Each test seeds those preferences, then openSync
 * restarts Main so that it reads them. Network loss is simulated by clearing the active network on
 * the Robolectric connectivity shadow.
 */
package info.telsavo.TravelInterpreter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.widget.CheckBox;
import android.widget.TextView;

import info.telsavo.TravelInterpreter.classes.Fav;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SyncTest extends AppTestBase {
    /**
     * JUnit 4 creates a new instance for each test method, so every test gets its own address; an
     * address the server already knows would be refused with reg_error_email.
     */
    private final String login = "user" + System.nanoTime() + "@example.test";

    /**
     * Reads through the application rather than main, so it also works before Main exists, as in
     * wrongPasswordAndMissingNetworkAreShown.
     */
    private SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
    }

    /** Starts Main with these favourites and opens the sync screen from the settings. */
    private void openSync(String favorites) throws Exception {
        // commit writes synchronously, so the value is stored before Main is started below.
        settings().edit().putString("favorites", favorites).commit();
        // Tears down a Main left by an earlier openSync in the same test;
        // favouritesUploadJoinAndDownload opens the screen three times.
        if (controller != null)
            controller.pause().stop().destroy();
        withIllustrations();
        startMain();
        shadowOf(main).clickMenuItem(R.id.menu_default_lang);
        idle();
        find("FragmentSettings", R.id.layoutSync).performClick();
        idle();
    }

    /**
     * Selects the radio button whose id is mode, presses btnSync and returns textSyncRes once it
     * is non-empty and btnSync is enabled. If the text is already non-empty the wait ends at once,
     * so it must be empty before the click.
     */
    private String sync(int mode) throws Exception {
        find("FragmentSync", mode).performClick();
        find("FragmentSync", R.id.btnSync).performClick();
        TextView result = (TextView) find("FragmentSync", R.id.textSyncRes);
        waitFor(() -> result.getText().length() > 0 && find("FragmentSync", R.id.btnSync).isEnabled());
        return result.getText().toString();
    }

    private void setText(String tag, int id, String text) {
        ((TextView) find(tag, id)).setText(text);
    }

    /**
     * Fills the form with this test's login and the given first name, ticks checkCondition,
     * submits, then returns textRegRes once btnReg is enabled.
     */
    private String register(String firstName) throws Exception {
        setText("FragmentReg", R.id.editFirstName, firstName);
        setText("FragmentReg", R.id.editLastName, "Tester");
        setText("FragmentReg", R.id.editLogin, login);
        // characters that a URL reserves must reach the server as typed
        setText("FragmentReg", R.id.editPasswd, "se&cret+1");
        ((CheckBox) find("FragmentReg", R.id.checkCondition)).setChecked(true);
        find("FragmentReg", R.id.btnReg).performClick();
        waitFor(() -> find("FragmentReg", R.id.btnReg).isEnabled());
        return ((TextView) find("FragmentReg", R.id.textRegRes)).getText().toString();
    }

    @Test
    public void registrationChecksFormSavesLoginAndRefusesTakenEmail() throws Exception {
        openSync("");
        find("FragmentSync", R.id.textRegHint).performClick();
        idle();
        assertEquals(main.getString(R.string.reg), title());
        assertFalse(find("FragmentReg", R.id.btnReg).isEnabled());

        // A two-letter first name leaves sync_login unset, while "Anna" below gets it saved.
        register("An");
        assertNull(settings().getString("sync_login", null));

        register("Anna");
        assertEquals(login, settings().getString("sync_login", null));
        // On success a dialog tagged "dialog" shows reg_confirm, and its neutral button leads back
        // to FragmentSync.
        DialogFragment confirm = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals(main.getString(R.string.reg_confirm), shadowOf((AlertDialog) confirm.getDialog()).getMessage());
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertNotNull(fragment("FragmentSync"));

        find("FragmentSync", R.id.textRegHint).performClick();
        idle();
        // Registering the same login again is refused with reg_error_email naming that login.
        assertEquals(String.format(main.getString(R.string.reg_error_email), login), register("Anna"));

        ConnectivityManager manager = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the click sets dialog_conn_fail at once; the assertion follows
        // without any wait.
        shadowOf(manager).setActiveNetworkInfo(null);
        find("FragmentReg", R.id.btnReg).performClick();
        assertEquals(main.getString(R.string.dialog_conn_fail), ((TextView) find("FragmentReg", R.id.textRegRes)).getText().toString());
    }

    @Test
    public void registrationWithServerDownIsAnError() throws Exception {
        openSync("");
        find("FragmentSync", R.id.textRegHint).performClick();
        idle();
        stopServer();
        try {
            assertEquals(main.getString(R.string.reg_error), register("Anna"));
        } finally {
            // Restarts the server even when the assertion fails, so later tests still reach it.
            startServer();
        }
        assertNull(settings().getString("sync_login", null));
    }

    @Test
    public void favouritesUploadJoinAndDownload() throws Exception {
        openSync("1.1.1;1.2.1");
        find("FragmentSync", R.id.textRegHint).performClick();
        idle();
        register("Anna");
        main.onBackPressed();
        idle();
        assertEquals(login, ((TextView) find("FragmentSync", R.id.editLogin)).getText().toString());
        // radio1 sends the local "1.1.1;1.2.1" to the server; the next step shows it was stored
        // there.
        assertEquals(main.getString(R.string.sync_done), sync(R.id.radio1));

        openSync("2.2.2");
        // radio3 joins the server's list with the local "2.2.2", giving the server's entries first
        // and then the local one.
        assertEquals(main.getString(R.string.sync_done), sync(R.id.radio3));
        assertEquals("1.1.1;1.2.1;2.2.2", settings().getString("favorites", null));

        openSync("");
        // radio2 replaces the empty local list with the server's list, which holds all three
        // codes, so the join also sent the merged list back.
        assertEquals(main.getString(R.string.sync_done), sync(R.id.radio2));
        assertEquals("1.1.1;1.2.1;2.2.2", Fav.getFavoritesAsString());
        // Fav gives the same list ';'-separated and as quoted, comma-separated codes.
        assertEquals("'1.1.1','1.2.1','2.2.2'", Fav.getFavorites());
    }

    @Test
    public void wrongPasswordAndMissingNetworkAreShown() throws Exception {
        settings().edit().putString("sync_login", login).putString("sync_passwd", "wrong").commit();
        openSync("1.1.1");
        assertEquals(main.getString(R.string.auth_error), sync(R.id.radio2));
        // The auth_error answer to radio2 leaves the local favourites untouched.
        assertEquals("1.1.1", settings().getString("favorites", null));

        ConnectivityManager manager = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        ((TextView) find("FragmentSync", R.id.textSyncRes)).setText("");
        find("FragmentSync", R.id.btnSync).performClick();
        assertEquals(main.getString(R.string.dialog_conn_fail), ((TextView) find("FragmentSync", R.id.textSyncRes)).getText().toString());
    }
}
