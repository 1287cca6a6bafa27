/*
 * Searches phrases in one language database and lists the matches with their pictures. The first
 * onActivityCreated reads "locale", "code" and "search" from the arguments and starts a
 * SearchTask; after that, each change to the search text cancels any running task and starts a new
 * one. phraseSearch runs in the background and replaces objectList, and onPostExecute binds a new
 * DataAdapter to it, or shows the empty view. Tapping a row sends action 5 to the host with the
 * phrase code and the current search, and tapping a picture decrypts that phrase's sound and plays
 * it. The instance is retained, so a recreated view can rebind the existing results without
 * querying again.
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
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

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

public class FragmentSearch extends Fragment implements IConstants {
    public static final String TAG = "FragmentSearch";

    public interface OnActionListener {
        void OnAction(Bundle bundle);
    }

    private OnActionListener actionListener;

    private Lang lang;
    private ArrayList<Phrase> objectList;
    private ListView objectListView;
    private ProgressBar progress;
    private TextView searchEmpty;
    private EditText search;
    /**
     * Holds at most one task; searchWatcher cancels and replaces it.
     */
    private SearchTask searchTask;
    /**
     * Text of the last search; searchWatcher compares against it so that unchanged text does not
     * run a new query.
     */
    private String searchText;
    private String locale;
    /**
     * Code prefix that limits the search to one branch of phrases through the LIKE filter.
     */
    private String code;
    private View footerView;

    /**
     * Caches a row's views in its tag so that recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView text1;
        TextView text2;
        ImageView picture;
        int id;
    }

    class DataAdapter extends ArrayAdapter<Phrase> {
        DataAdapter() {
            // ArrayAdapter keeps the objectList reference it receives here, so each adapter shows
            // the list that existed when it was built.
            super(getActivity(), R.layout.item_phrase, objectList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_phrase, parent, false);
                holder = new ViewHolder();
                holder.text1 = (TextView) convertView.findViewById(R.id.text1);
                holder.text2 = (TextView) convertView.findViewById(R.id.text2);
                holder.picture = (ImageView) convertView.findViewById(R.id.picture);
                // For the "ar" locale the translated text is aligned to the end of the row.
                if (locale.compareTo("ar") == 0) {
                    holder.text2.setGravity(Gravity.END);
                }
                holder.text1.setTypeface(TravelInterpreter.getInstance().getFont());
                holder.text2.setTypeface(TravelInterpreter.getInstance().getFont());
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The adapter's own list: a running search replaces objectList before it is shown.
            Phrase object = getItem(position);
            holder.id = position;
            holder.text1.setText(object.phrase);
            holder.text2.setText(object.text);
            holder.picture.setImageBitmap(object.picture);
            // The phrase code is stored on the picture so playClickListener can find the matching
            // sound.
            holder.picture.setTag(object.code);
            holder.picture.setOnClickListener(playClickListener);
            return convertView;
        }
    }

    private AdapterView.OnItemClickListener objectClick = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> a, View v, int position, long id) {
            Bundle data = new Bundle();
            data.putInt("action", 5);
            data.putString("locale", getArguments().getString("locale"));
            // Passes the phrase's own code, the fragment's prefix code as "searchCode" and the
            // current text, so the host has what it needs to return to this search.
            data.putString("code", ((Phrase) a.getItemAtPosition(position)).code);
            data.putString("searchCode", code);
            data.putString("search", search.getText().toString());
            actionListener.OnAction(data);
        }
    };

    // hide keyboard on enter / next
    private TextView.OnEditorActionListener searchActionListener = new TextView.OnEditorActionListener() {
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Reacts to a hardware Enter key or the IME "next" action, and returns true only when
            // the keyboard was hidden; otherwise default handling continues.
            if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_NEXT) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
                    return true;
                }
            }
            return false;
        }
    };

    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only a real change starts a search; a running task is cancelled with interruption,
            // so its onPostExecute will not run and cannot overwrite the newer result.
            if (!searchText.equals(s.toString())) {
                if (searchTask != null) {
                    if (searchTask.getStatus() == AsyncTask.Status.RUNNING) {
                        searchTask.cancel(true);
                    }
                    searchTask = null;
                }
                searchTask = new SearchTask();
                searchTask.execute();
            }
        }
    };

    /**
     * Returns true when the results were cut at 50. The first query collects the ids of level-3
     * phrases under the code prefix whose source or text contains the query, ignoring case, and
     * which have an image. The second query loads those rows as Phrase objects. Text shorter than
     * 2 characters, or a database that fails to open, leaves an empty list.
     */
    private boolean phraseSearch() {
        searchText = search.getText().toString();
        // A fresh list on each call, so an adapter bound to the previous list keeps its old rows.
        objectList = new ArrayList<>();
        if (searchText.length() < 2) {
            return false;
        }
        boolean full_res = false;
        StringBuilder buffer = new StringBuilder();
        int previewSize = TravelInterpreter.getInstance().getPreviewSize();

        SQLiteDatabase db_img = DatabaseHelper.getReadableDatabase(TravelInterpreter.getInstance().getImagesDatabase());
        SQLiteDatabase db = DatabaseHelper.getReadableDatabase(lang.dbName);
        if (db != null && db_img != null) {
            int count = 0;
            // For example, code "0102" gives "0102%", which matches every code that starts with
            // 0102.
            String s_filter = code + "%";
            // phrase texts are compared in lower case
            String s_query = searchText.toLowerCase(Locale.getDefault());
            Cursor cursor = db.rawQuery("SELECT _id, source, text, code FROM PHRASES WHERE nesting = 3 AND code LIKE ?", new String[]{s_filter});
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                if ((cursor.getString(1).toLowerCase(Locale.getDefault()).contains(s_query) ||
                        cursor.getString(2).toLowerCase(Locale.getDefault()).contains(s_query)) &&
                        Util.phraseHasImage(db_img, cursor.getString(3))) {
                    buffer.append(cursor.getString(0)).append(", ");
                    // The 50th match stops the scan and marks the result as cut.
                    if (++count == 50) {
                        full_res = true;
                        break;
                    }
                }
            }
            cursor.close();
            // Removes the trailing separator, for example "12, 45, " becomes "12, 45".
            String phrasesList = buffer.toString().replaceAll(", $", "");
            // The list holds _id values read from the same table, which is why it is joined
            // straight into the IN clause.
            cursor = db.rawQuery("SELECT code, source, text, transcription FROM PHRASES WHERE _id IN (" + phrasesList + ")", null);
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                String text;
                if (locale.equals("ar")) {
                    // For Arabic, the translated text is passed through Util.arabicString before
                    // it is shown.
                    text = Util.arabicString(cursor.getString(2));
                } else {
                    text = cursor.getString(2);
                }
                objectList.add(new Phrase(db_img, cursor.getString(0),
                        cursor.getString(1), text, cursor.getString(3), previewSize));
            }
            cursor.close();
            db.close();
            db_img.close();
        }
        return full_res;
    }

    private class SearchTask extends AsyncTask<Void, Void, Boolean> {
        protected Boolean doInBackground(Void... params) {
            return phraseSearch();
        }

        protected void onPostExecute(Boolean full) {
            // The footer is removed first so that repeated searches never add it twice.
            objectListView.removeFooterView(footerView);
            if (objectList.size() > 0) {
                objectListView.setVisibility(View.VISIBLE);
                searchEmpty.setVisibility(View.GONE);
                // a search cut at 50 results says so below the list
                if (full)
                    objectListView.addFooterView(footerView, null, false);
                // A new adapter is needed because phraseSearch replaced objectList.
                objectListView.setAdapter(new DataAdapter());
            } else {
                objectListView.setVisibility(View.GONE);
                searchEmpty.setVisibility(View.VISIBLE);
            }
            progress.setVisibility(View.INVISIBLE);
        }
    }

    private View.OnClickListener playClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            String code_sound = (String) v.getTag();
            playSound(code_sound);
        }
    };

    /**
     * Reads the sound blob for the code, decrypts it with the application key, writes it to a
     * cache file and plays that file. If no row exists or the write fails, it returns without
     * feedback.
     */
    private void playSound(String code_sound) {
        SQLiteDatabase db = DatabaseHelper.getReadableDatabase(lang.dbName);
        if (db != null) {
            boolean fileError = false;
            byte[] data = null;
            // The same cache file is used for every playback and is overwritten each time.
            final File f = new File(getActivity().getCacheDir() + "/sound.dat");
            Cursor cursor = db.rawQuery("SELECT sound FROM SOUNDS WHERE code = ?", new String[]{code_sound});
            if (cursor.moveToFirst()) {
                data = Crypto.decrypt(TravelInterpreter.getInstance().getKey(), cursor.getBlob(0));
            } else {
                fileError = true;
            }
            cursor.close();
            db.close();
            if (fileError) {
                return;
            }
            try (FileOutputStream fos = new FileOutputStream(f)) {
                fos.write(data);
            } catch (IOException ex) {
                fileError = true;
            }
            if (fileError) {
                return;
            }
            // Called from a click, so the Handler belongs to the main thread, and playback starts
            // after the click has been handled.
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                public void run() {
                    MediaPlayer player = new MediaPlayer();
                    try (FileInputStream fileInputStream = new FileInputStream(f)) {
                        player.setDataSource(fileInputStream.getFD());
                        player.prepare();
                        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                // Each player releases itself when it finishes; on a setup error
                                // it is released in the catch.
                                mp.release();
                            }
                        });
                        player.start();
                    } catch (IllegalStateException | IOException ex) {
                        player.release();
                    }
                }
            };
            handler.post(runnable);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = new Bundle();
        bundle.putInt("action", 0);
        bundle.putString("title", getString(R.string.search_result));
        actionListener.OnAction(bundle);
        // objectList is still null on first creation; on a retained instance the earlier results
        // are rebound without a new query.
        if (objectList == null) {
            locale = getArguments().getString("locale");
            code = getArguments().getString("code");
            searchText = getArguments().getString("search");
            lang = new Lang(getActivity(), locale, TravelInterpreter.getInstance().getPath());
            // searchText already equals this text, so searchWatcher starts no task; the explicit
            // SearchTask below runs the first search.
            search.setText(searchText);
            search.requestFocus();

            searchTask = new SearchTask();
            searchTask.execute();
        } else {
            progress.setVisibility(View.INVISIBLE);
            objectListView.setAdapter(new DataAdapter());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity a;
        // Only an Activity context is accepted, and it must implement OnActionListener.
        if (context instanceof Activity) {
            a = (Activity) context;
            try {
                actionListener = (OnActionListener) a;
            } catch (ClassCastException e) {
                throw new ClassCastException("Parent must implement On...SelectedListener");
            }
            setRetainInstance(true);
        } else {
            throw new RuntimeException("Fragment not implemented in context");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.search, container, false);
        objectListView = (ListView) v.findViewById(R.id.objectListView);
        objectListView.setOnItemClickListener(objectClick);
        progress = (ProgressBar) v.findViewById(R.id.progress);
        searchEmpty = (TextView) v.findViewById(R.id.searchEmpty);
        search = (EditText) v.findViewById(R.id.search);
        search.setOnEditorActionListener(searchActionListener);
        search.addTextChangedListener(searchWatcher);
        // The list is passed as parent only for layout parameters; the footer is attached later by
        // SearchTask when results are cut.
        footerView = getActivity().getLayoutInflater().inflate(R.layout.item_search_footer, objectListView, false);
        return v;
    }
}
