/*
 * Shows a swipeable set of phrases in one language, each page holding two texts and a picture, and
 * plays a decrypted sound clip for the selected page. setup, called from onActivityCreated, fills
 * objectsList once from the language database, either by code prefix, by search text or from
 * favorites, and keeps only phrases that have an image. setAdapterTask then attaches
 * ContentPagerAdapter and moves to the page whose code matches the argument. Page changes update
 * the favorite icon, send a title to the host through OnActionListener and play the sound. The
 * MediaPlayer exists only between onResume and onPause, and playSound must run inside that window.
 */
package info.telsavo.TravelInterpreter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import info.telsavo.TravelInterpreter.classes.Fav;
import info.telsavo.TravelInterpreter.classes.Lang;
import info.telsavo.TravelInterpreter.classes.Phrase;
import info.telsavo.TravelInterpreter.util.Crypto;
import info.telsavo.TravelInterpreter.util.DatabaseHelper;
import info.telsavo.TravelInterpreter.util.IConstants;
import info.telsavo.TravelInterpreter.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class FragmentPhraseView extends Fragment implements IConstants {

    public static final String TAG = "FragmentPhraseView";

    /**
     * Receives Bundles from this fragment; updateTitle sends one with action 0 and a "title"
     * string on every page change and after the adapter is set.
     */
    public interface OnActionListener {
        void OnAction(Bundle data);
    }

    /**
     * Set in onAttach; updateTitle calls it without a null check, so the host must stay attached
     * while pages change.
     */
    private OnActionListener actionListener;

    /**
     * locale and code come from the arguments, but playSound overwrites code with the code of the
     * page it plays, so getData reports the last played phrase. key decrypts the sound blobs.
     */
    private String locale, code, key;
    /**
     * picSize is passed to Phrase.getImage for every page; lastPhraseNum is the page index whose
     * sound already sits in sound.dat, and -1 means none.
     */
    private int picSize, lastPhraseNum;
    private Lang lang;
    /**
     * Stays null until the first setup; because the instance is retained, a later
     * onActivityCreated finds it filled and skips the database queries.
     */
    private ArrayList<Phrase> objectsList;

    private ViewPager mPager;
    private ImageButton btnFav;
    private MediaPlayer mediaPlayer;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast below needs an Activity host, so any other Context is rejected here.
        if (!(context instanceof Activity))
            throw new RuntimeException("Fragment not implemented in context");

        Activity activity = (Activity) context;

        try {
            // The host activity must implement OnActionListener, or attaching fails.
            actionListener = (OnActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Parent must implement On...SelectedListener");
        }

        // Keeping the instance across activity recreation lets objectsList and the other fields
        // survive a rotation, so setup only rebuilds the adapter for the new pager.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Volume keys then adjust the music stream, the same stream the MediaPlayer is set to in
        // onResume.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        picSize = TravelInterpreter.getInstance().getPicSize();
        // Favorites are loaded before setup so Fav.isFavorite and Fav.getFavorites reflect stored
        // state when rows are read.
        Fav.fillFavorites(getActivity());

        // Runs after onCreateView, so mPager and btnFav already exist when setAdapterTask uses
        // them.
        setup();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.phrase_view, container, false);

        mPager = v.findViewById(R.id.pager);
        mPager.addOnPageChangeListener(pageChange);

        ImageButton btnPrev = v.findViewById(R.id.btnPrev);
        btnPrev.setOnTouchListener(Util.btnTouchListener);
        // btnClick dispatches on the view's tag, so each button's tag must be one of "prev",
        // "next", "fav" or "play".
        btnPrev.setOnClickListener(btnClick);

        ImageButton btnNext = v.findViewById(R.id.btnNext);
        btnNext.setOnTouchListener(Util.btnTouchListener);
        btnNext.setOnClickListener(btnClick);

        btnFav = v.findViewById(R.id.btnFav);
        btnFav.setOnTouchListener(Util.btnTouchListener);
        btnFav.setOnClickListener(btnClick);

        ImageButton btnPlay = v.findViewById(R.id.btnPlay);
        btnPlay.setOnTouchListener(Util.btnTouchListener);
        btnPlay.setOnClickListener(btnClick);

        return v;
    }

    private ViewPager.OnPageChangeListener pageChange = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {}

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        // Fires only when the selected index changes, including swipes and the prev/next buttons;
        // it reads objectsList by position, so it relies on the adapter's pages matching the list.
        @Override
        public void onPageSelected(int position) {
            // Change favorite button drawable
            btnFav.setImageResource(objectsList.get(position).isFavorite ?
                    R.drawable.ic_fav : R.drawable.ic_fav_off);

            updateTitle();
            playSound();
        }
    };

    private View.OnClickListener btnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getTag().toString()) {
                case "prev":
                    // ViewPager clamps the index, so on page 0 the value -1 becomes 0 and nothing
                    // changes; "next" on the last page behaves the same way.
                    mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
                    break;
                case "next":
                    mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
                    break;
                case "fav":
                    // A list that found no phrase has no page to act on.
                    if (objectsList.isEmpty()) break;
                    // The flag on the Phrase is flipped along with the icon so that onPageSelected
                    // shows the right icon when the user returns to this page.
                    if (objectsList.get(mPager.getCurrentItem()).isFavorite) {
                        btnFav.setImageResource(R.drawable.ic_fav_off);
                        objectsList.get(mPager.getCurrentItem()).isFavorite = false;
                    } else {
                        btnFav.setImageResource(R.drawable.ic_fav);
                        objectsList.get(mPager.getCurrentItem()).isFavorite = true;
                    }

                    // Only the code is passed, so the stored state is updated from the code alone
                    // after the local flag has been flipped.
                    Fav.setFavorite(getActivity(),
                            objectsList.get(mPager.getCurrentItem()).code);
                    break;
                case "play":
                    playSound();
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // A fresh player is made on each resume because onPause releases the old one; resetting
        // lastPhraseNum to -1 forces the next playSound to extract the clip again.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        lastPhraseNum = -1;
    }

    @Override
    public void onPause() {
        super.onPause();
        // stop is only valid while playing; release frees the player, and playSound must not run
        // until onResume creates a new one.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        mediaPlayer.release();
        mediaPlayer = null;
    }

    /**
     * The background step returns at once; all the work is in onPostExecute, which runs on the
     * main thread after setup queues the task.
     */
    private class setAdapterTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            int currentPage = 0;

            // обеспечиваем перелистывание на необходимую страницу
            for(int i = 0; i < objectsList.size(); i++)
                if(objectsList.get(i).code.equals(code)) {
                    currentPage = i;
                    break;
                }

            mPager.setAdapter(new ContentPagerAdapter());
            // setCurrentItem to a page other than the pager's current one fires onPageSelected,
            // which plays the sound; a new adapter starts at 0, so page 0 fires no event and its
            // sound is played directly.
            mPager.setCurrentItem(currentPage, false);

            final int current = currentPage;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Проверяем фразу на нахождение в избранном
                    // Устанавливаем иконку в интерфейсе
                    if (!objectsList.isEmpty())
                        btnFav.setImageResource(objectsList.get(current).isFavorite ?
                                R.drawable.ic_fav : R.drawable.ic_fav_off);

                    // The title is sent even for an empty list, giving "1 of 0" with the
                    // R.string.of text.
                    updateTitle();
                }
            });

            if(currentPage == 0) playSound();
        }
    }

    private void setup() {
        // Only the first setup queries the databases; a retained instance reuses its list.
        if(objectsList == null) {
            objectsList = new ArrayList<>();

            // Читаем данные из bundle
            locale = getArguments().getString("locale");
            code = getArguments().getString("code");
            boolean favOnly = getArguments().getBoolean("fav");
            String searchCode = getArguments().getString("searchCode");
            String search = getArguments().getString("search");

            // Инициализируем параметры
            key = TravelInterpreter.getInstance().getKey();
            lang = new Lang(getActivity(), locale, TravelInterpreter.getInstance().getPath());

            // Обрезаем код активной фразы
            String codePrefix;
            // Keeps the code up to and including its last dot, so "3.12.7" becomes "3.12." and
            // LIKE "3.12.%" matches its siblings; a code with no dot gives an empty prefix and so
            // matches every code. With no searchCode, code must be non-null.
            if(searchCode != null) codePrefix = searchCode.substring(0, searchCode.lastIndexOf(".") + 1);
            else codePrefix = code.substring(0, code.lastIndexOf(".") + 1);

            // Открываем соединение с базой фраз и проверяем на доступность
            SQLiteDatabase iDatabase = DatabaseHelper.getReadableDatabase(
                    TravelInterpreter.getInstance().getImagesDatabase());
            SQLiteDatabase ldb = DatabaseHelper.getReadableDatabase(lang.dbName);

            // If either database cannot be opened, the list stays empty and the adapter shows zero
            // pages.
            if(iDatabase != null && ldb != null) {
                if(search != null) {
                    // Both the query and each row's texts are lower-cased with the default locale,
                    // so the match ignores case.
                    String query = search.toLowerCase(Locale.getDefault());
                    StringBuilder sb = new StringBuilder();

                    // Выполняем запрос
                    Cursor c = ldb.rawQuery("SELECT _id, source, text, code FROM PHRASES WHERE " +
                            "nesting = 3 AND code LIKE ?", new String[]{codePrefix + "%"});
                    int limit = 0;

                    // Проходимся по всем найденным фразам и ищем совпадения с заданным паттерном
                    for(c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                        if(c.getString(1).toLowerCase(Locale.getDefault()).contains(query)
                                || c.getString(2).toLowerCase(Locale.getDefault()).contains(query)) {

                            if(!Util.phraseHasImage(iDatabase, c.getString(3))) continue;
                            sb.append(c.getString(0)).append(", ");
                            limit++;

                            if(limit == 50) break;
                        }
                    }

                    c.close();

                    // Removes the trailing separator, so "4, 9, 17, " becomes "4, 9, 17" for the
                    // IN list.
                    String phrasesList = sb.toString().replaceAll(", $", "");
                    String sql;

                    // Without transcription the column is an empty string; otherwise a second
                    // database is attached and LEFT JOINed, so phrases it lacks get a null
                    // transcription.
                    if(!Util.hasTranscription(getActivity(), locale)) {
                        sql = "SELECT code, source, text, '' AS transcription "
                                + "FROM PHRASES WHERE _id IN (" + phrasesList + ")";
                    } else {
                        ldb.execSQL("ATTACH DATABASE '/data/data/" + getActivity().getPackageName()
                                + "/databases/database.xmf' as dbTs");

                        // The table depends on the app's own locale string ("ru" picks ts_ru, any
                        // other picks ts), while the column is named after the phrase locale.
                        String table = String.format("dbTs.%s", getString(R.string.locale)
                                .equals("ru") ? "ts_ru" : "ts");

                        String field = String.format("t2.%s", locale);

                        sql = "SELECT t1.code, t1.source, t1.text, " + field + " AS transcription "
                                + "FROM PHRASES t1 LEFT JOIN " + table + " AS t2 ON t1.code = t2.code "
                                + "WHERE t1._id IN (" + phrasesList + ")";
                    }

                    c = ldb.rawQuery(sql, null);

                    for(c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                        String text;
                        // Arabic text goes through Util.arabicString before it is stored.
                        if(locale.equals("ar")) text = Util.arabicString(c.getString(2));
                        else text = c.getString(2);

                        objectsList.add(new Phrase(
                                c.getString(0),
                                c.getString(1),
                                text,
                                c.getString(3),
                                Fav.isFavorite(c.getString(0))));
                    }

                    c.close();
                } else {
                    String sql;
                    String[] args;
                    if(!Util.hasTranscription(getActivity(), locale)) {
                        // favOnly lists the stored favorites with no nesting or prefix filter; the
                        // IN list comes from Fav.getFavorites.
                        if(!favOnly) {
                            sql = "SELECT code, source, text, '' AS transcription "
                                    + "FROM PHRASES WHERE nesting = 3 AND code LIKE ?";
                            args = new String[]{codePrefix + "%"};
                        } else {
                            sql = "SELECT code, source, text, '' AS transcription FROM PHRASES "
                                    + "WHERE code IN (" + Fav.getFavorites() + ")";
                            args = null;
                        }
                    } else {
                        ldb.execSQL("ATTACH DATABASE '/data/data/" + getActivity().getPackageName()
                                + "/databases/database.xmf' as dbTs");

                        String table = String.format("dbTs.%s", getString(R.string.locale)
                                .equals("ru") ? "ts_ru" : "ts");

                        String field = String.format("t2.%s", locale);

                        if(!favOnly) {
                            sql = "SELECT t1.code, t1.source, t1.text, " + field +
                                    " AS transcription, t1.fav FROM PHRASES t1 LEFT JOIN " + table +
                                    " AS t2 ON t1.code = t2.code WHERE t1.nesting = 3 " +
                                    "AND t1.code LIKE ?";
                            args = new String[]{codePrefix + "%"};
                        } else {
                            sql = "SELECT t1.code, t1.source, t1.text, " + field +
                                    " AS transcription, t1.fav FROM PHRASES t1 LEFT JOIN " + table +
                                    " AS t2 ON t1.code = t2.code WHERE t1.code IN (" +
                                    Fav.getFavorites() + ")";
                            args = null;
                        }
                    }

                    Cursor c = ldb.rawQuery(sql, args);

                    for(c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                        // Unlike the search branch, the image check happens per row here, since
                        // the query itself cannot filter on the other database.
                        if(Util.phraseHasImage(iDatabase, c.getString(0))) {
                            String text;
                            if(locale.compareTo("ar") == 0) text = Util.arabicString(c.getString(2));
                            else text = c.getString(2);

                            objectsList.add(new Phrase(
                                    c.getString(0),
                                    c.getString(1),
                                    text,
                                    c.getString(3),
                                    Fav.isFavorite(c.getString(0))));
                        }
                    }

                    c.close();
                }

                // Закрываем БД
                ldb.close();
                iDatabase.close();
            }
        }

        new setAdapterTask().execute();
    }

    /**
     * Does nothing for an empty list; otherwise it loads the current page's clip into the cache
     * file if needed and plays it.
     */
    private void playSound() {
        if (objectsList.isEmpty()) return;
        boolean showMessage = false;
        code = objectsList.get(mPager.getCurrentItem()).code;

        // One cache file is shared by all pages and overwritten whenever a different page is
        // played.
        File f = new File(getActivity().getCacheDir() + "/sound.dat");

        // Pressing play twice on page 4 extracts on the first press and sets lastPhraseNum to 4,
        // so the second press goes straight to playback.
        if (lastPhraseNum != mPager.getCurrentItem()) {
            SQLiteDatabase db = DatabaseHelper.getReadableDatabase(lang.dbName);
            byte[] sound = null;

            if (db != null) {
                Cursor c = db.rawQuery(
                        "SELECT sound FROM SOUNDS WHERE code = ?",
                        new String[]{objectsList.get(mPager.getCurrentItem()).code});

                // The blob is decrypted with key; a phrase with no SOUNDS row ends the call
                // silently with no toast.
                if (c.moveToFirst())
                    sound = Crypto.decrypt(key, c.getBlob(0));
                else showMessage = true;

                c.close();
                db.close();

                if(showMessage) return;

                try (FileOutputStream fos = new FileOutputStream(f)) {
                    fos.write(sound);
                } catch (IOException e) {
                    // Sound file could not be written, skip playback
                    showMessage = true;
                }
            } else showMessage = true;

            // Only a page whose sound is now in the file counts as extracted.
            if (!showMessage) lastPhraseNum = mPager.getCurrentItem();
        }

        if(showMessage) return;

        try (FileInputStream fis = new FileInputStream(f)) {
            // reset returns the player to its idle state so it can take a new data source after an
            // earlier playback.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(fis.getFD());
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            // Any failure to open, prepare or start the clip only shows a short error toast.
            Toast.makeText(getContext(), R.string.dialog_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * For page index 2 of 10 the title is "3", the R.string.of text and "10"; getString throws
     * IllegalStateException when the fragment is not attached, and "-" is sent instead.
     */
    private void updateTitle() {
        Bundle extras = new Bundle();
        extras.putInt("action", 0);

        try {
            extras.putString("title", (mPager.getCurrentItem() + 1) + " " + getString(R.string.of)
                    + " " + objectsList.size());
        } catch (IllegalStateException e) {
            extras.putString("title", "-");
        }

        actionListener.OnAction(extras);
    }

    /**
     * Expects at least one page; it returns the code of the page now shown, which may differ from
     * code until that page's sound is played.
     */
    public String getCode() {
        return objectsList.get(mPager.getCurrentItem()).code;
    }

    public Bundle getData() {
        Bundle bundle = new Bundle();
        bundle.putString("locale", locale);
        bundle.putString("code", code);
        return bundle;
    }

    /**
     * en_US and en_GB collapse to "EN", so locale "en_gb" gives "EN" and "fr" gives "FR"; the
     * first string pairs the app-locale label with phrase, the second pairs the phrase-locale
     * label with text.
     */
    public String[] getImageText() {
        String source;
        String loc = locale.toUpperCase();
        String dev = getString(R.string.locale).toUpperCase();

        if(loc.equals("EN_US") || loc.equals("EN_GB")) source = "EN";
        else source = loc;

        String destination;
        if(dev.equals("EN_US") || dev.equals("EN_GB")) destination = "EN";
        else destination = dev;

        return new String[]{String.format(Locale.getDefault(), "%s: %s", destination,
                objectsList.get(mPager.getCurrentItem()).phrase),
                String.format(Locale.getDefault(), "%s: %s", source,
                        objectsList.get(mPager.getCurrentItem()).text)};
    }

    /**
     * Builds each page from the list on demand; every page opens the images database for its
     * picture and closes it again.
     */
    private class ContentPagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(View container, int position) {
            LayoutInflater layoutInflater = getActivity().getLayoutInflater();
            View view = layoutInflater.inflate(R.layout.item_phrase_page, null);

            TextView text1 = view.findViewById(R.id.text1);
            TextView text2 = view.findViewById(R.id.text2);
            ImageView picture = view.findViewById(R.id.picture);

            text1.setTypeface(TravelInterpreter.getInstance().getFont());
            text2.setTypeface(TravelInterpreter.getInstance().getFont());

            text1.setText(objectsList.get(position).phrase);
            text2.setText(objectsList.get(position).text);

            // Устанавливаем иллюстрацию
            SQLiteDatabase iDatabase = DatabaseHelper.getReadableDatabase(
                    TravelInterpreter.getInstance().getImagesDatabase());

            if(iDatabase != null) {
                picture.setImageBitmap(objectsList.get(position).getImage(iDatabase, picSize));
                iDatabase.close();
            }

            // The page is inserted at index 0 of the pager; a failure to add it is swallowed and
            // the view is still returned.
            try {
                ((ViewPager) container).addView(view,0);
            } catch (Exception e) {
                // errors while adding the page are ignored
            }

            return view;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page object returned by instantiateItem is the view itself, so identity
            // comparison is enough.
            return view == object;
        }

        @Override
        public int getCount() {
            // The count follows objectsList, which is not changed after setup; toggling favorites
            // changes flags, not the page count.
            return objectsList.size();
        }
    }

}
