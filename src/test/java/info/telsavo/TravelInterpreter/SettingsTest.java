/*
 * Covers the info screen's links, the sync entry in settings, which depends on the interface
 * locale, and picking an interface language that applies after a restart. Links are checked
 * through the intents the activity starts. Restarts destroy the controller and build a new
 * activity, either from the restart intent or from a plain start.
 */
package info.telsavo.TravelInterpreter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class SettingsTest extends AppTestBase {

    @Test
    public void infoOpensSiteEmailAndPrivacy() throws Exception {
        withIllustrations();
        startMain();
        shadowOf(main).clickMenuItem(R.id.menu_info);
        idle();
        assertEquals(main.getString(R.string.info), title());

        find("FragmentInfo", R.id.layoutSite).performClick();
        assertEquals(main.getString(R.string.about_url), shadowOf(main).getNextStartedActivity().getDataString());
        find("FragmentInfo", R.id.layoutEmail).performClick();
        // E-mail goes through a chooser that wraps a mailto intent addressed to the about_email
        // string.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", email.getData().getScheme());
        assertEquals(main.getString(R.string.about_email), email.getData().getSchemeSpecificPart());
        find("FragmentInfo", R.id.layoutPrivacy).performClick();
        assertEquals(main.getString(R.string.about_url_privacy), shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void settingsShowSyncForEnglish() throws Exception {
        withIllustrations();
        startMain();
        shadowOf(main).clickMenuItem(R.id.menu_default_lang);
        idle();
        // Under the default English locale the sync row is visible, and tapping it opens
        // FragmentSync.
        assertEquals(View.VISIBLE, find("FragmentSettings", R.id.layoutSync).getVisibility());
        find("FragmentSettings", R.id.layoutSync).performClick();
        idle();
        assertNotNull(fragment("FragmentSync"));
    }

    @Test
    @Config(qualifiers = "fr")
    public void settingsHideSyncForOtherLanguages() throws Exception {
        withIllustrations();
        startMain();
        shadowOf(main).clickMenuItem(R.id.menu_default_lang);
        idle();
        assertEquals(View.GONE, find("FragmentSettings", R.id.layoutSync).getVisibility());
    }

    @Test
    public void pickedInterfaceLanguageAppliesAfterRestartAndResetReturns() throws Exception {
        withIllustrations();
        startMain();
        shadowOf(main).clickMenuItem(R.id.menu_default_lang);
        idle();
        find("FragmentSettings", R.id.layoutLang).performClick();
        idle();
        assertEquals(main.getString(R.string.default_lang), title());
        // The fourth language button is picked and confirmed; the app then starts an intent with
        // the extra restart = true, which the test passes to a new activity.
        find("FragmentLangSelect", R.id.btnLang4).performClick();
        find("FragmentLangSelect", R.id.btnSelect).performClick();
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(true, restart.getBooleanExtra("restart", false));

        controller.destroy();
        controller = Robolectric.buildActivity(Main.class, restart).setup();
        main = controller.get();
        idle();
        // After the restart, the locale string resource reads "de" and the language list title is
        // the German "Sprachen".
        assertEquals("de", main.getString(R.string.locale));
        assertEquals("Sprachen", title());

        // a fresh start applies the saved choice again
        controller.pause().stop().destroy();
        // Setting the configuration back to US English before a plain start shows that the saved
        // choice is applied again from storage, not kept from the old configuration.
        main.getResources().getConfiguration().setLocale(java.util.Locale.US);
        main.getResources().updateConfiguration(main.getResources().getConfiguration(), null);
        startMain();
        assertEquals("de", main.getString(R.string.locale));

        shadowOf(main).clickMenuItem(R.id.menu_default_lang);
        idle();
        find("FragmentSettings", R.id.layoutLang).performClick();
        idle();
        // Reset clears the choice, so the next start falls back to the device locale, en_US, and
        // the English title.
        find("FragmentLangSelect", R.id.btnReset).performClick();
        controller.destroy();
        startMain();
        assertEquals("en_US", main.getString(R.string.locale));
        assertEquals("Languages", title());
    }
}
