/*
 * Shows the user's favourite phrases, meaning the codes from Fav.getFavorites(), read from the
 * language database and kept only when they have an image; tapping a phrase's picture plays its
 * decrypted sound. setup runs from onActivityCreated, after onCreateView has bound the list and
 * empty-text views. It sends the title to the host's OnActionListener first, then loads objectList
 * and shows either the list or textEmpty. Row clicks send the chosen phrase code with a fav flag
 * to the host. allowShowLearnIcon reads objectList, so it depends on setup having run.
 */
package info.telsavo.TravelInterpreter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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

public class FragmentPhrasesFav extends Fragment implements IConstants {
  public static final String TAG = "FragmentPhrasesFav";
  // Container Activity must implement this interface
  public interface OnActionListener {
    public void OnAction(Bundle data);
  }
  private OnActionListener actionListener = null;
  private ListView objectListView;
  private ArrayList<Phrase> objectList;
  private Lang lang;
  private String locale;
  private TextView textEmpty;

  /**
   * Sends action 5 like the category list does, plus fav true.
   */
  private AdapterView.OnItemClickListener objectClick = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      Bundle data = new Bundle();
      data.putInt("action", 5);
      data.putString("locale", getArguments().getString("locale"));
      data.putString("code", objectList.get(position).code);
      data.putBoolean("fav", true);
      actionListener.OnAction(data);
    }
  };

  /**
   * The title is sent before any database work, so it reaches the host even if the databases fail
   * to open.
   */
  private void setup() {
    // set title
    Bundle data = new Bundle();
    data.putInt("action", 0);
    data.putString("title", getString(R.string.favorites));
    actionListener.OnAction(data);

    locale = getArguments().getString("locale");
    int previewImageSize = TravelInterpreter.getInstance().getPreviewSize();
    lang = new Lang(getActivity(), locale, TravelInterpreter.getInstance().getPath());
    objectList = new ArrayList<Phrase>();
    // open images database
    SQLiteDatabase dbImages = DatabaseHelper.getReadableDatabase(TravelInterpreter.getInstance().getImagesDatabase());
    //open language database
    SQLiteDatabase dbl = DatabaseHelper.getReadableDatabase(lang.dbName);
    if (null != dbl && null != dbImages) {
      // if has transcription
      String sql;
      // Without transcription, an empty string stands in the fourth column, so the cursor is read
      // the same way in both cases.
      if (!Util.hasTranscription(getActivity(), locale)) {
        // The favourites text goes directly inside IN (...), so the query has no bound arguments
        // and rawQuery below passes null.
        sql = "SELECT code, source, text, '' AS transcription FROM PHRASES WHERE code IN (" + Fav.getFavorites() + ")";
      } else {
        // attach transcription to base
        dbl.execSQL("ATTACH DATABASE '/data/data/" + getActivity().getPackageName() + "/databases/database.xmf' as dbTs");
        // prepare query
        String language = getString(R.string.locale).equals("ru") ? "ts_ru" : "ts";
        language = String.format("dbTs.%s", language);
        sql = "SELECT t1.code, t1.source, t1.text, " + String.format("t2.%s", locale) +
          " AS transcription FROM PHRASES t1 LEFT JOIN " + language + " AS t2 " +
          "ON t1.code = t2.code WHERE t1.code IN (" + Fav.getFavorites() + ")";
      }
      Cursor cur = dbl.rawQuery(sql, null);
      // An empty result leaves the cursor after the last row, so the loop is skipped.
      cur.moveToFirst();
      while (!cur.isAfterLast()) {
        if (Util.phraseHasImage(dbImages, cur.getString(0))) {
          // Columns are 0 code, 1 source, 2 text and 3 transcription; Arabic text passes through
          // Util.arabicString.
          String phrase = locale.equals("ar") ? Util.arabicString(cur.getString(2)) : cur.getString(2);
          objectList.add(new Phrase(dbImages, cur.getString(0), cur.getString(1), phrase, cur.getString(3), previewImageSize));
        }
        cur.moveToNext();
      }
      cur.close();
    }
    // close databases
    if (null != dbl) {
      dbl.close();
    }
    if (null != dbImages) {
      dbImages.close();
    }
    // With no favourites, none that have images, or a database that would not open, textEmpty is
    // shown, the list is hidden and its adapter is cleared.
    if (objectList.size() > 0) {
      textEmpty.setVisibility(View.GONE);
      objectListView.setVisibility(View.VISIBLE);
      // fill listview
      DataAdapter adapter = new DataAdapter();
      objectListView.setAdapter(adapter);
    } else {
      textEmpty.setVisibility(View.VISIBLE);
      objectListView.setVisibility(View.GONE);
      objectListView.setAdapter(null);
    }
  }

  /**
   * Returns true only when at least one phrase loaded; objectList is created in setup, so call
   * this after onActivityCreated.
   */
  public boolean allowShowLearnIcon() {
    return objectList.size() > 0;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
    setup();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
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
    View view = inflater.inflate(R.layout.phrases_fav, container, false);
    textEmpty = (TextView) view.findViewById(R.id.textEmpty);
    objectListView = (ListView)view.findViewById(R.id.objectsListView);
    objectListView.setOnItemClickListener(objectClick);
    return view;
  }

  static class ViewHolder {
    int id;
    ImageView picture;
    TextView text1;
    TextView text2;
  }

  class DataAdapter extends ArrayAdapter<Phrase> {
    DataAdapter() {
      super(getActivity(), R.layout.item_phrase, objectList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      View listItem = convertView;
      if (null == listItem) {
        // A new row inflates and caches its views in a ViewHolder tag, while a recycled row reuses
        // that holder. Here only a phrase locale of "ar" right-aligns the second text.
        listItem = getActivity().getLayoutInflater().inflate(R.layout.item_phrase, parent, false);
        holder = new ViewHolder();
        holder.text1 = (TextView)listItem.findViewById(R.id.text1);
        holder.text2 = (TextView)listItem.findViewById(R.id.text2);
        holder.picture = (ImageView)listItem.findViewById(R.id.picture);
        if (locale.compareTo("ar") == 0) {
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
      // The phrase code on the picture tells playClickListener which sound to fetch.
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
   * Reads the SOUNDS blob for the code, decrypts it with the app key, writes it to the cache file
   * and plays it. It returns without playing if the database is unavailable, the code has no row,
   * or the write fails.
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
          mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
          mediaPlayer.setOnCompletionListener(
            new MediaPlayer.OnCompletionListener() {
              @Override
              public void onCompletion(MediaPlayer mediaPlayer) {
                // The player is released when playback finishes, or in the catch when an error is
                // thrown before start.
                mediaPlayer.release();
              }
            });
          mediaPlayer.start();
        } catch (IllegalStateException | IOException e) {
          mediaPlayer.release();
        }
      }
    };
    // Posts to the Handler of the calling thread, the UI thread for a click, so playback starts
    // after onClick returns.
    Handler h = new Handler();
    h.post(r);
  }
}
