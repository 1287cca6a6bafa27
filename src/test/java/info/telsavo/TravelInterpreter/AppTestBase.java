package info.telsavo.TravelInterpreter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import info.telsavo.TravelInterpreter.classes.Lang;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts Main the way the launcher does, against the content-server stand-in from stubs/, which
 * runs as a child process on the test class path.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final int PORT = 18765;
    static final File CONTENT = new File("target/stub-content");
    static final String OBB = "main.1.info.telsavo.TravelInterpreter.obb";
    private static Process server;

    protected ActivityController<Main> controller;
    protected Main main;

    static boolean serverUp() {
        try (Socket socket = new Socket("127.0.0.1", PORT)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static void startServer() throws Exception {
        if (serverUp())
            return;
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
                "-cp", classPath, "info.telsavo.stub.ContentServer", CONTENT.getPath()).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue("stand-in did not start: " + line, "ready".equals(line));
    }

    static void stopServer() throws Exception {
        server.destroy();
        server.waitFor();
        server = null;
    }

    /** Players the app creates; every data source counts as a 100 ms sound. */
    protected final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void resetApp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        startServer();
        Field instance = TravelInterpreter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ShadowEnvironment.addExternalDir("sdcard");
        File[] left = RuntimeEnvironment.getApplication().getObbDir().listFiles();
        for (File file : left == null ? new File[0] : left)
            file.delete();
    }

    /** Puts the illustrations file where a finished download leaves it. */
    protected void withIllustrations() throws Exception {
        File obbDir = RuntimeEnvironment.getApplication().getObbDir();
        obbDir.mkdirs();
        Files.copy(new File(CONTENT, OBB).toPath(), new File(obbDir, OBB).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    protected Main startMain() {
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        idle();
        return main;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Background work of AsyncTasks that holdBackgroundWork keeps back. */
    protected final List<Runnable> held = new ArrayList<>();

    /** From now on, background work waits until runHeld runs it. */
    protected void holdBackgroundWork() {
        ShadowPausedAsyncTask.overrideExecutor(held::add);
    }

    /** Runs the held background work, and what it starts, until none is left. */
    protected void runHeld() {
        while (!held.isEmpty()) {
            held.remove(0).run();
            idle();
        }
    }

    /** Runs the main looper until the background work has shown its result. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            Thread.sleep(20);
            idle();
        }
    }

    protected Fragment fragment(String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** A view of the fragment registered under tag. */
    protected View find(String tag, int id) {
        return fragment(tag).getView().findViewById(id);
    }

    protected String title() {
        return ((android.widget.TextView) main.getActionBar().getCustomView().findViewById(R.id.title)).getText().toString();
    }

    protected ListView langList(String tag) {
        return (ListView) find(tag, R.id.langListView);
    }

    /** Row of the language with that name in a language list, -1 when it is not listed. */
    protected int row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof Lang && ((Lang) list.getAdapter().getItem(i)).lang.equals(name))
                return i;
        return -1;
    }

    /** Taps the load (or cancel) button of the language's row, and returns that language. */
    protected Lang clickLoad(ListView list, String name) {
        list.getAdapter().getView(row(list, name), null, list).findViewById(R.id.btnLoad).performClick();
        return (Lang) list.getAdapter().getItem(row(list, name));
    }

    /** Downloads the language from the main language list, and waits until it is installed. */
    protected void install(String name) throws Exception {
        Lang lang = clickLoad(langList("FragmentLangAll"), name);
        waitFor(() -> lang.exists && !lang.isInstalling);
        // the list is sorted again once the install task reports back
        Thread.sleep(200);
        idle();
    }

    /** Starts Main with the illustrations present and installs the packs named. */
    protected void startWith(String... names) throws Exception {
        withIllustrations();
        startMain();
        for (String name : names)
            install(name);
    }

    /** Asserts that a player was started, and returns the decrypted sound that it was given. */
    protected byte[] played() throws Exception {
        idle();
        boolean started = false;
        for (ShadowMediaPlayer player : players)
            started |= player.getState() == ShadowMediaPlayer.State.STARTED;
        assertTrue("no sound started", started);
        byte[] sound = Files.readAllBytes(new File(main.getCacheDir(), "sound.dat").toPath());
        assertEquals("RIFF", new String(sound, 0, 4, "US-ASCII"));
        new File(main.getCacheDir(), "sound.dat").delete();
        return sound;
    }

    /** Opens an installed language from the language list, then a theme, a group, as a user taps. */
    protected ListView open(String language, int... rows) {
        clickRow(langList("FragmentLangAll"), row(langList("FragmentLangAll"), language));
        String[] screens = {"FragmentThemes", "FragmentGroups", "FragmentPrases"};
        ListView list = (ListView) find(screens[0], R.id.objectsListView);
        for (int i = 0; i < rows.length; i++) {
            clickRow(list, rows[i]);
            list = (ListView) find(screens[i + 1], R.id.objectsListView);
        }
        return list;
    }

    /** The options menu as Main builds it for the screen on top. */
    protected Menu menu() {
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        return menu;
    }

    /** Clicks row n of a list as a user's tap does. */
    protected static void clickRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }
}
