/*
 * Checks that a Japanese phrase's row shows the transcription that matches the interface language:
 * "[konnichiwa]" by default, and "[коннитива]" after user_locale is set to "ru" and Main is
 * restarted.
 */
package info.telsavo.TravelInterpreter;

import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class TranscriptionTest extends AppTestBase {

    /** The phrase texts of the first group, in list order. */
    private List<String> phrases(String language) {
        // Rows are built through the adapter's getView, so rows that are not laid out on screen
        // are read as well.
        ListView phrases = open(language, 0, 0);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < phrases.getAdapter().getCount(); i++)
            texts.add(((TextView) phrases.getAdapter().getView(i, null, phrases).findViewById(R.id.text2)).getText().toString());
        return texts;
    }

    @Test
    public void transcriptionShownFromTsOrTsRuByInterfaceLanguage() throws Exception {
        startWith("Japanese");
        // the queries ATTACH the user database at its path on a device
        File device = new File("/data/data/" + main.getPackageName() + "/databases/database.xmf");
        device.getParentFile().mkdirs();
        // REPLACE_EXISTING keeps Files.copy from throwing when a copy is already at that path.
        Files.copy(main.getDatabasePath("database.xmf").toPath(), device.toPath(), StandardCopyOption.REPLACE_EXISTING);

        // Each row's text is the phrase, a line break, and the transcription in brackets.
        int hello = phrases("Japanese").indexOf("こんにちは\n[konnichiwa]");
        clickRow((ListView) find("FragmentPrases", R.id.objectsListView), hello);
        waitFor(() -> title().endsWith("of 3"));
        ViewGroup pager = (ViewGroup) find("FragmentPhraseView", R.id.pager);
        List<String> pages = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++)
            pages.add(((TextView) pager.getChildAt(i).findViewById(R.id.text2)).getText().toString());
        assertTrue(pages.contains("こんにちは\n[konnichiwa]"));

        controller.pause().stop().destroy();
        // The package name followed by "_preferences" is the file that Android's default shared
        // preferences use.
        main.getSharedPreferences(main.getPackageName() + "_preferences", 0).edit().putString("user_locale", "ru").commit();
        startMain();
        // The wait ends once the language list shows Russian names, meaning the new locale has
        // taken effect.
        waitFor(() -> ((info.telsavo.TravelInterpreter.classes.Lang) langList("FragmentLangAll").getAdapter().getItem(0)).lang.equals("Японский"));
        Thread.sleep(300);
        idle();
        assertTrue(phrases("Японский").contains("こんにちは\n[коннитива]"));
    }
}
