/*
 * Recreates the main activity, as a configuration change would, and checks what survives. On a
 * tablet the same themes fragment is kept, and the right pane, menu, up arrow and title are
 * rebuilt. On a phone, a download started before rotation, run by the loader the application
 * object holds, goes on.
 */
package info.telsavo.TravelInterpreter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import info.telsavo.TravelInterpreter.classes.DataLoader;
import info.telsavo.TravelInterpreter.classes.Lang;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;

public class RotationTest extends AppTestBase {

    private void rotate() {
        // recreate() yields a new activity object, so main is read from the controller again
        // before the helpers use it.
        controller.recreate();
        main = controller.get();
        idle();
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void tabletKeepsScreenAndRebuildsPaneAndMenu() throws Exception {
        startWith("German");
        // Opening German from the installed pane shows its themes; after rotation the same
        // fragment object is found, so it is kept rather than built again.
        clickRow(langList("FragmentLangAllRight"), 0);
        Fragment themes = fragment("FragmentThemes");
        assertNotNull(themes);

        rotate();
        assertSame(themes, fragment("FragmentThemes"));
        assertEquals(View.GONE, main.findViewById(R.id.fragmentContainerRight).getVisibility());
        assertNotNull(menu().findItem(R.id.menu_fav));
        assertTrue((main.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals("German", title());
        assertEquals(2, ((ListView) find("FragmentThemes", R.id.objectsListView)).getAdapter().getCount());
    }

    @Test
    public void downloadGoesOnAcrossRotation() throws Exception {
        withIllustrations();
        startMain();
        DataLoader loader = TravelInterpreter.getInstance().getDataLoader();
        // Background work is held so the download is still running when the rotation happens.
        holdBackgroundWork();
        clickLoad(langList("FragmentLangAll"), "German");

        rotate();
        // The loader belongs to the application object, so the new activity sees the same
        // instance.
        assertSame(loader, TravelInterpreter.getInstance().getDataLoader());
        // the row still shows the running download, so a tap cancels it instead of loading again
        ListView list = langList("FragmentLangAll");
        View row = list.getAdapter().getView(row(list, "German"), null, list);
        assertEquals(main.getString(R.string.dialog_cancel), ((TextView) row.findViewById(R.id.btnLoad)).getText().toString());
        runHeld();
        // the retained list reads its rows again, and installs the pack when the loader finishes
        waitFor(() -> ((Lang) langList("FragmentLangAll").getAdapter().getItem(row(langList("FragmentLangAll"), "German"))).exists);
        assertTrue(new File(main.getFilesDir(), "de.1").isFile());
    }
}
