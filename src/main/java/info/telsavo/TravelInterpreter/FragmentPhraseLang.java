/*
 * Shows one phrase, chosen by the "code" argument, in the fragment's locale, and lists other
 * installed languages in which its sound can be played. setup reads the phrase text from the
 * locale's database. It then builds objectList from the user database, keeping only languages
 * whose database file exists on disk. A tap on a row calls playSound, which decrypts that
 * language's sound for the same code into a cache file and plays it. The MediaPlayer is created in
 * onResume and released in onPause. lastLocale lets repeated taps on the same language replay the
 * cached file without reading the database again.
 */
package info.telsavo.TravelInterpreter;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import info.telsavo.TravelInterpreter.classes.Lang;
import info.telsavo.TravelInterpreter.util.Crypto;
import info.telsavo.TravelInterpreter.util.DatabaseHelper;
import info.telsavo.TravelInterpreter.util.IConstants;
import info.telsavo.TravelInterpreter.util.UserDatabaseHelper;
import info.telsavo.TravelInterpreter.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class FragmentPhraseLang extends Fragment implements IConstants {
	public static final String TAG = "FragmentPhraseLang";

	private OnActionListener actionListener;

	/**
	 * Locale and phrase code both come from the fragment arguments in onActivityCreated.
	 */
	private String locale;
	private String code;

	/**
	 * Exists only between onResume and onPause; it is set to null after release.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * Locale whose sound is in the cache file; the empty string means none is cached, so the first
	 * tap always loads.
	 */
	private String lastLocale = "";

	private TextView text;
	private TextView hint;

	/**
	 * Built by setup; the adapter and the click listener both index it by row position.
	 */
	private ArrayList<Lang> objectList;
	private ListView objectListView;

	public interface OnActionListener {
		public void OnAction(Bundle bundle);
	}

	/**
	 * Holds the row's text view so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		int id;
		TextView text;
	}

	class LangAdapter extends ArrayAdapter<Lang> {
		LangAdapter() {
			// The adapter is backed by objectList, so it is created only after setup has filled
			// the list.
			super(getActivity(), R.layout.item_lang_phrase, objectList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;

			if (convertView == null) {
				LayoutInflater inflater = getActivity().getLayoutInflater();
				convertView = inflater.inflate(R.layout.item_lang_phrase, parent, false);

				viewHolder = new ViewHolder();

				viewHolder.text = (TextView) convertView.findViewById(R.id.text);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			final Lang item = objectList.get(position);

			viewHolder.id = position;
			viewHolder.text.setText(item.lang);
			viewHolder.text.setCompoundDrawablesWithIntrinsicBounds(item.getFlag(getResources()), null, null, null);

			return convertView;
		}
	}

	private OnItemClickListener objectClick = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Lang item = objectList.get(position);

			playSound(item);
		}
	};

	private void playSound(Lang lang) {
		boolean isLoaded = true;

		// One cache file is shared by all languages; each new load overwrites it.
		File temp = new File(getActivity().getCacheDir() + "/sound.dat");

		// Example: tapping French twice loads from the database once, and the second tap replays
		// the file.
		if (!lastLocale.equals(lang.locale)) {
			SQLiteDatabase database = DatabaseHelper.getReadableDatabase(lang.dbName);

			// Each language database stores the sound under the same phrase code.
			Cursor cursor = database.rawQuery("SELECT sound FROM SOUNDS WHERE code = ?", new String[] { code });

			if (cursor.moveToFirst()) {
				// A null result from decrypt is treated like a missing sound.
				byte[] sound = Crypto.decrypt(TravelInterpreter.getInstance().getKey(), cursor.getBlob(0));

				if (sound != null) {
					try (FileOutputStream fileOutputStream = new FileOutputStream(temp)) {
						fileOutputStream.write(sound);
					} catch (IOException e) {
						isLoaded = false;
					}
				} else {
					isLoaded = false;
				}
			} else {
				isLoaded = false;
			}
			cursor.close();

			database.close();

			// Only a sound that is now in the cached file is replayed from it; after a failed load
			// the next tap on any language loads again.
			lastLocale = isLoaded ? lang.locale : "";
		}

		// Playback errors are swallowed, so a failed tap plays nothing.
		if (isLoaded) {
			try (FileInputStream fileInputStream = new FileInputStream(temp)) {
				// reset returns the player to idle, so setDataSource is accepted after an earlier
				// playback.
				mediaPlayer.reset();
				mediaPlayer.setDataSource(fileInputStream.getFD());
				mediaPlayer.prepare();
				mediaPlayer.start();
			} catch (IOException e) {}
		}
	}

	private void setup() {
		// A Lang is built for the fragment's own locale only to get its database name.
		Lang lang = new Lang(getActivity(), locale, TravelInterpreter.getInstance().getPath());

		SQLiteDatabase database = DatabaseHelper.getReadableDatabase(lang.dbName);

		// If the database cannot be opened, the phrase text stays empty but the list is still
		// built.
		if (database != null) {
			Cursor cursor = database.rawQuery("SELECT source FROM PHRASES WHERE nesting = 3 AND code = ?", new String[] { getArguments().getString("code") });

			if (cursor.moveToFirst()) {
				String phrase = null;

				// Arabic text goes through Util.arabicString before it is shown.
				if (locale.compareTo("ar") == 0)
					phrase = Util.arabicString(cursor.getString(0));
				else
					phrase = cursor.getString(0);

				text.setText(phrase);
			}

			cursor.close();

			database.close();
		}

		objectList = new ArrayList<Lang>();

		SQLiteDatabase userDatabase = new UserDatabaseHelper(getActivity()).getReadableDatabase();

		String appLocale = getString(R.string.locale);

		// A regional app locale such as "en_US" is cut to "en".
		if (appLocale.contains("_"))
			appLocale = appLocale.substring(0, 2);

		int flagSize = TravelInterpreter.getInstance().getFlagSize();

		String path = TravelInterpreter.getInstance().getPath();

		// Excludes languages whose locale starts with the app language or the fragment locale, and
		// takes their display names from the LOCALES rows for the app language.
		Cursor cursor = userDatabase.rawQuery("SELECT DISTINCT t1.locale, t2.text, t1.flag, t1.size, t1.version " + " FROM LANGUAGES t1 JOIN LOCALES t2 ON t1.locale = t2.lang" + " WHERE t1.locale NOT LIKE ? AND t1.locale NOT LIKE ? AND t2.locale LIKE ?", new String[] { appLocale + "%", locale + "%", appLocale + "%" });

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			// The database file is path plus locale plus "." plus version, for example "fr.3";
			// rows without that file are skipped.
			String dbName = path + cursor.getString(0) + "." + cursor.getInt(4);

			File file = new File(dbName);

			if (file.exists()) {
				objectList.add(new Lang(cursor.getString(0), cursor.getString(1), cursor.getBlob(2), cursor.getInt(3), cursor.getInt(4), file.exists(), null, flagSize));
			}

			cursor.moveToNext();
		}

		cursor.close();

		userDatabase.close();

		// With no languages left, a hint replaces the list and the phrase text is hidden.
		if (objectList.size() == 0) {
			hint.setText(R.string.language_list_empty);

			text.setVisibility(View.GONE);
		} else {
			objectListView.setAdapter(new LangAdapter());
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		locale = getArguments().getString("locale");
		code = getArguments().getString("code");

		// Volume keys control the music stream, the same stream the player uses.
		getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

		Bundle bundle = new Bundle();
		bundle.putInt("action", 0);
		bundle.putString("title", getString(R.string.languages));
		actionListener.OnAction(bundle);

		// setup needs both the arguments and the views from onCreateView.
		setup();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			actionListener = (OnActionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Parent must implement On...SelectedListener");
		}

		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.phrase_lang, container, false);

		text = (TextView) v.findViewById(R.id.text);

		hint = (TextView) v.findViewById(R.id.hint);

		objectListView = (ListView) v.findViewById(R.id.objectListView);
		objectListView.setOnItemClickListener(objectClick);

		return v;
	}

	@Override
	public void onPause() {
		super.onPause();

		// The player is stopped only if it is playing, then released; onResume creates a new one.
		if (mediaPlayer.isPlaying())
			mediaPlayer.stop();

		mediaPlayer.release();
		mediaPlayer = null;
	}

	@Override
	public void onResume() {
		super.onResume();

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	}
}
