/*
 * Shows a list of phrases whose codes sit under the category code passed in the fragment
 * arguments, keeping only phrases that have an image in the images database, and plays a phrase's
 * decrypted sound when its picture is tapped. In onAttach the host activity is cast to
 * OnActionListener, and each outward event goes to it as a Bundle keyed by "action": action 0
 * carries the title after loading, action 5 a clicked phrase, and action 6 a search string once
 * the box holds two or more characters. onCreateView binds the list and search box before
 * onActivityCreated runs setup, which fills objectList and attaches the DataAdapter, so setup
 * relies on those views already existing. Both databases are opened for each use and closed again,
 * in setup and in playSound.
 */
package info.telsavo.TravelInterpreter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.media.AudioManager;
import android.media.MediaPlayer;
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

public class FragmentPhrases extends Fragment implements IConstants {
  public static final String TAG = "FragmentPrases";
  // Container Activity must implement this interface
  public interface OnActionListener {
    public void OnAction(Bundle data);
  }

  /**
   * Set in onAttach; every OnAction call in this class goes through it.
   */
  private OnActionListener actionListener = null;
  private ListView objectListView;
  /**
   * Rebuilt by each setup call; it is the DataAdapter's backing list and objectClick indexes it by
   * row position, so a list position maps straight to its phrase.
   */
  private ArrayList<Phrase> objectList;
  private EditText search;
  private Lang lang;
  /**
   * locale comes from the arguments and names the phrase language, while appLocale comes from
   * R.string.locale; getView checks both when choosing text alignment.
   */
  private String locale, appLocale;

  /**
   * Sends action 5 with the argument locale and the code of the phrase at the clicked position.
   */
  private AdapterView.OnItemClickListener objectClick = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      Bundle data = new Bundle();
      data.putInt("action", 5);
      data.putString("locale", getArguments().getString("locale"));
      data.putString("code", objectList.get(position).code);
      actionListener.OnAction(data);
    }
  };

  private TextView.OnEditorActionListener searchActionListener = new TextView.OnEditorActionListener() {
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
      // Some IME actions arrive with a null event, so the event is checked before its key code. It
      // returns true only when the input manager was found and the keyboard hidden; otherwise
      // false leaves the action to default handling.
      if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
          actionId == EditorInfo.IME_ACTION_NEXT) {
        // hide keyboard
        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mgr != null) {
          mgr.hideSoftInputFromWindow(search.getWindowToken(), 0);
          return true;
        }
      }
      return false;
    }
  };

  private TextWatcher searchWatcher = new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
      // "a" does nothing, while "ab" sends action 6 with "ab" and the category code, then clears
      // the box. Clearing calls afterTextChanged again with length 0, which fails this check, so
      // it does not loop.
      if (search.getText().length() > 1) {
        Bundle data = new Bundle();
        data.putInt("action", 6);
        data.putString("locale", getArguments().getString("locale"));
        data.putString("code", getArguments().getString("code"));
        data.putString("search", search.getText().toString());
        actionListener.OnAction(data);
        search.setText("");
      }
    }
  };

  /**
   * Loads the phrases of the category into objectList, sends the category title to the host, and
   * installs the adapter.
   */
  private void setup() {
    Bundle data;
    locale = getArguments().getString("locale");
    appLocale = getString(R.string.locale);
    int previewImageSize = TravelInterpreter.getInstance().getPreviewSize();
    lang = new Lang(getActivity(), locale, TravelInterpreter.getInstance().getPath());
    objectList = new ArrayList<Phrase>();
    // open images database
    SQLiteDatabase db = DatabaseHelper.getReadableDatabase(TravelInterpreter.getInstance().getImagesDatabase());
    // open language database
    SQLiteDatabase dbl = DatabaseHelper.getReadableDatabase(lang.dbName);
    // If either database fails to open, no query runs and no title is sent, but the adapter is
    // still set on the empty list.
    if (null != db && null != dbl) {
      // if has transcription
      String sql;
      if (!Util.hasTranscription(getActivity(), locale)) {
        sql = "SELECT code, source, text, '' AS transcription FROM PHRASES WHERE nesting = 3 AND code LIKE ?";
      } else {
        // The plain query is assigned first, so if ATTACH throws, the catch leaves this query
        // without transcription in place.
        sql = "SELECT code, source, text, '' AS transcription FROM PHRASES WHERE nesting = 3 AND code LIKE ?";
        try {
          // attach transcription to base
          dbl.execSQL("ATTACH DATABASE '/data/data/" + getActivity().getPackageName() + "/databases/database.xmf' as dbTs");
          // prepare query
          String language = getString(R.string.locale).equals("ru") ? "ts_ru" : "ts";
          // The table becomes dbTs.ts_ru when the app locale is "ru" and dbTs.ts otherwise, and
          // the column is named by the phrase locale, so locale "de" reads t2.de. The left join
          // keeps phrases that have no transcription row, with a null transcription.
          language = String.format("dbTs.%s", language);
          sql = "SELECT t1.code, t1.source, t1.text, " + String.format("t2.%s", locale) +
            " AS transcription FROM PHRASES t1 LEFT JOIN " + language + " AS t2 " +
            "ON t1.code = t2.code WHERE t1.nesting = 3 AND t1.code LIKE ?";
        } catch (SQLiteException ex) {
        }
      }
      // populate list
      Cursor cur = dbl.rawQuery(sql, new String[] { getArguments().getString("code") + ".%" });
      // On an empty result, moveToFirst leaves the cursor after the last row, so the loop body
      // never runs.
      cur.moveToFirst();
      while (!cur.isAfterLast()) {
        if (Util.phraseHasImage(db, cur.getString(0))) {
          // Columns are 0 code, 1 source, 2 text and 3 transcription; for Arabic the text is
          // passed through Util.arabicString before the Phrase is built.
          String phrase = locale.equals("ar") ? Util.arabicString(cur.getString(2)) : cur.getString(2);
          objectList.add(new Phrase(db, cur.getString(0), cur.getString(1), phrase, cur.getString(3), previewImageSize));
        }
        cur.moveToNext();
      }
      cur.close();
      // set title
      cur = dbl.rawQuery("SELECT source FROM PHRASES WHERE code = ?", new String[] { getArguments().getString("code") });
      if (cur.moveToFirst()) {
        data = new Bundle();
        data.putInt("action", 0);
        data.putString("title", cur.getString(0));
        actionListener.OnAction(data);
      }
      cur.close();
    }
    //close databases, each on its own, as one may be open without the other
    if (null != dbl) {
      dbl.close();
    }
    if (null != db) {
      db.close();
    }
    // fill listview
    DataAdapter adapter = new DataAdapter();
    objectListView.setAdapter(adapter);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The volume keys then adjust the music stream, which is the stream playSound uses.
    getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
    setup();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The context must be an Activity that implements OnActionListener, otherwise attaching
    // throws. setRetainInstance keeps this instance and its fields across configuration changes.
    if (!(context instanceof Activity)) {
      throw new RuntimeException("Fragment not implemented in context");
    }
    Activity activity = (Activity) context;
    try {
      actionListener = (OnActionListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException("Parent must implement On...SelectedListener");
    }
    setRetainInstance(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.phrases, container, false);
    objectListView = (ListView)view.findViewById(R.id.objectsListView);
    objectListView.setOnItemClickListener(objectClick);
    search = (EditText) view.findViewById(R.id.search);
    search.setOnEditorActionListener(searchActionListener);
    search.addTextChangedListener(searchWatcher);
    return view;
  }

  static class ViewHolder {
    int id;
    ImageView picture;
    TextView text1;
    TextView text2;
  }

  /**
   * Wraps objectList directly, so the rows follow the list as setup built it.
   */
  class DataAdapter extends ArrayAdapter<Phrase> {
    DataAdapter() {
      super(getActivity(), R.layout.item_phrase, objectList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      View listItem = convertView;
      // A new row inflates its layout and caches its views, font and alignment in a ViewHolder
      // stored as the tag, and a recycled row reuses that holder. Alignment is set only at
      // creation, which holds because the locales do not change while the adapter exists.
      if (null == listItem) {
        listItem = getActivity().getLayoutInflater().inflate(R.layout.item_phrase, parent, false);
        holder = new ViewHolder();
        holder.text1 = (TextView)listItem.findViewById(R.id.text1);
        holder.text2 = (TextView)listItem.findViewById(R.id.text2);
        holder.picture = (ImageView)listItem.findViewById(R.id.picture);
        // Right-aligns the second text when either the phrase language or the app language is "ar"
        // or "he".
        if (locale.equals("ar") || locale.equals("he") || appLocale.equals("ar") || appLocale.equals("he")) {
          holder.text2.setGravity(Gravity.END);
        }
        holder.text1.setTypeface(TravelInterpreter.getInstance().getFont());
        holder.text2.setTypeface(TravelInterpreter.getInstance().getFont());
        listItem.setTag(holder);
      } else {
        holder = (ViewHolder)listItem.getTag();
      }
      Phrase phrase = objectList.get(position);
      holder.id = position;
      holder.text1.setText(phrase.phrase);
      holder.text2.setText(phrase.text);
      holder.picture.setImageBitmap(phrase.picture);
      // The picture's tag holds the phrase code, which is how the shared playClickListener knows
      // which sound to play.
      holder.picture.setTag(phrase.code);
      holder.picture.setOnClickListener(playClickListener);
      return listItem;
    }
  }

  private View.OnClickListener playClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      final String code = (String) v.getTag();
      playSound(code);
    }
  };

  /**
   * Reads the sound blob for the code from the SOUNDS table, decrypts it with the app key, writes
   * it to a cache file and plays that file. It returns quietly if the database will not open, no
   * row matches, or the file write fails.
   */
  private void playSound(String code) {
    byte[] sound = null;
    boolean failed = false;
    boolean failedOutFile = false;
    // open language database
    SQLiteDatabase dbl = DatabaseHelper.getReadableDatabase(lang.dbName);
    if (null == dbl) {
      return;
    }
    // get sound from database
    Cursor cur = dbl.rawQuery("SELECT sound FROM SOUNDS WHERE code = ?", new String[]{code});
    if (cur.moveToFirst()) {
      sound = Crypto.decrypt(TravelInterpreter.getInstance().getKey(), cur.getBlob(0));
    } else {
      failed = true;
    }
    cur.close();
    dbl.close();
    if (failed) {
      return;
    }
    // write cache file
    final File file = new File(getActivity().getCacheDir() + "/sound.dat");
    try (FileOutputStream fos = new FileOutputStream(file)) {
      fos.write(sound);
    } catch (IOException e) {
      failedOutFile = true;
    }
    if (failedOutFile) {
      return;
    }
    // try to play sound
    Runnable r = new Runnable() {
      @Override
      public void run() {
        MediaPlayer mediaPlayer = new MediaPlayer();
        try (FileInputStream fis = new FileInputStream(file)) {
          mediaPlayer.setDataSource(fis.getFD());
          mediaPlayer.prepare();
          // The completion listener releases the player once playback ends. A player that throws
          // before start is released in the catch.
          mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
          mediaPlayer.setOnCompletionListener(
            new MediaPlayer.OnCompletionListener() {
              @Override
              public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.release();
              }
            });
          mediaPlayer.start();
        } catch (IllegalStateException | IOException e) {
          mediaPlayer.release();
        }
      }
    };
    // The Handler is bound to the calling thread's looper, the UI thread for a click, so playback
    // setup runs there after onClick returns.
    Handler h = new Handler();
    h.post(r);
  }
}
