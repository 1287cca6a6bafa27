/*
 * Shows a swipeable deck of phrase cards for one language, each with its phrase, a text revealed
 * by the hint button, and a picture, and lets the user play the phrase's sound and toggle its
 * favorite flag. setup, called from onActivityCreated, fills objectsList once, and the pager
 * adapter, the page-change listener and the button handler all index it by the pager's current
 * position. Favorite changes are written back to the language database. Sound bytes are decrypted
 * into one cache file that is reused while the same page stays current, and the MediaPlayer exists
 * only between onResume and onPause.
 */
package info.telsavo.TravelInterpreter;

import android.app.Activity;
import android.content.ContentValues;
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

public class FragmentPhraseLearn extends Fragment implements IConstants {

	public static final String TAG = "FragmentPhraseLearn";

	private OnActionListener		actionListener;

	/**
	 * Starts as the phrase to open first; playSound overwrites it with the current page's code, so
	 * getData and a rerun of setup return to the last played phrase.
	 */
	private String					code;
	private String					locale;
	private Lang					lang;

	private ArrayList<Phrase>		objectsList;

	private int						picSize;

	private MediaPlayer				mediaPlayer;
	/**
	 * Pager position whose sound is in the cache file; -1 means the file must be reloaded before
	 * playing.
	 */
	private int						lastPhraseNum;

	/**
	 * Set by setPrimaryItem, so the hint handler reaches the visible page's views without
	 * rebuilding it.
	 */
	private View					mCurrentView;

	private ViewPager				mPager;

	private ImageButton				btnHint;
	private ImageButton				btnFav;
	private ImageButton				btnPrev;
	private ImageButton				btnNext;

	public interface OnActionListener {
		public void OnAction(Bundle action);
	}

	/**
	 * The hint and favorite buttons sit outside the pages, so after each swipe their icons are
	 * reset from the newly selected phrase's flags.
	 */
	private ViewPager.OnPageChangeListener pageChange = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			btnFav.setImageResource(objectsList.get(position).isFavorite ? R.drawable.ic_fav : R.drawable.ic_fav_off);
			btnHint.setImageResource(objectsList.get(position).isVisible ? R.drawable.ic_hint : R.drawable.ic_hint_off);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	private View.OnClickListener btnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Buttons are told apart by their tag strings, not their ids.
			String tag = v.getTag().toString();
			if (tag.equals("next")) {
				// ViewPager clamps the target index, so next on the last page or prev on the first
				// leaves the page unchanged.
				mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
			} else if (tag.equals("prev")) {
				mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
			} else if (tag.equals("play")) {
				playSound();
			} else if (tag.equals("hint")) {
				btnHint.setImageResource(R.drawable.ic_hint);
				// The flag is stored on the Phrase so that a page the adapter destroys and
				// rebuilds still shows the revealed text.
				objectsList.get(mPager.getCurrentItem()).isVisible = true;
				mCurrentView.findViewById(R.id.text2).setVisibility(View.VISIBLE);
			} else if (tag.equals("fav")) {
				// The flag flips in memory first and is then saved as 1 or 0 in the fav column of
				// the row with this code; if the database cannot be opened, the change stays only
				// in memory.
				if (objectsList.get(mPager.getCurrentItem()).isFavorite) {
					btnFav.setImageResource(R.drawable.ic_fav_off);
					objectsList.get(mPager.getCurrentItem()).isFavorite = false;
				} else {
					btnFav.setImageResource(R.drawable.ic_fav);
					objectsList.get(mPager.getCurrentItem()).isFavorite = true;
				}
				SQLiteDatabase dataBase = DatabaseHelper.getWritableDatabase(lang.dbName);
				if (dataBase != null) {
					ContentValues value = new ContentValues();
					value.put("fav", objectsList.get(mPager.getCurrentItem()).isFavorite ? 1 : 0);
					dataBase.update("phrases", value, "code = ?", new String[] { objectsList.get(mPager.getCurrentItem()).code });
					dataBase.close();
				}
			}
		}
	};

	private class ContentPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return objectsList.size();
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			// The pager calls this with the object returned by instantiateItem, which is the page
			// view itself.
			mCurrentView = (View) object;
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			// Inflated without a parent because the page is attached to the pager below with
			// addView.
			View view = getActivity().getLayoutInflater().inflate(R.layout.item_phrase_page, null);
			TextView text1 = (TextView) view.findViewById(R.id.text1);
			TextView text2 = (TextView) view.findViewById(R.id.text2);
			ImageView image = (ImageView) view.findViewById(R.id.picture);
			text1.setTypeface(TravelInterpreter.getInstance().getFont());
			text2.setTypeface(TravelInterpreter.getInstance().getFont());

			text1.setText(objectsList.get(position).phrase);
			text2.setText(objectsList.get(position).text);
			text2.setVisibility(objectsList.get(position).isVisible ? View.VISIBLE : View.INVISIBLE);

			// Pictures come from a separate images database, opened and closed for each page; if
			// it cannot be opened, the image view keeps its layout default.
			SQLiteDatabase dataBase = DatabaseHelper.getReadableDatabase(TravelInterpreter.getInstance().getImagesDatabase());
			if (dataBase != null) {
				image.setImageBitmap(objectsList.get(position).getImage(dataBase, picSize));
				dataBase.close();
			}
			((ViewPager) collection).addView(view, 0);
			return view;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Identity comparison is enough because each page's key object is its own view.
			return view == object;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {
		}
	}

	private void playSound() {
		// Remembers the current phrase so getData reports it.
		code = objectsList.get(mPager.getCurrentItem()).code;

		// One file is shared by all phrases and overwritten whenever a different page's sound is
		// loaded.
		File file = new File(getActivity().getCacheDir() + "/sound.dat");

		boolean error = false;
		// Example: pressing play twice on page 3 queries and writes the sound the first time and
		// sets lastPhraseNum to 3; the second press skips the database and replays the file.
		if (lastPhraseNum != mPager.getCurrentItem()) {
			SQLiteDatabase dataBase = DatabaseHelper.getReadableDatabase(lang.dbName);
			if (dataBase != null) {
				Cursor c = dataBase.rawQuery("SELECT sound FROM SOUNDS WHERE code = ?", new String[] { objectsList.get(mPager.getCurrentItem()).code });

				byte[] data = null;
				if (c.moveToFirst()) {
					data = Crypto.decrypt(TravelInterpreter.getInstance().getKey(), c.getBlob(0));
				} else {
					error = true;
				}
				c.close();
				dataBase.close();

				// no sound for this phrase: keep lastPhraseNum so the lookup is retried next time
				if (error) {
					return;
				}
				try (FileOutputStream out = new FileOutputStream(file)) {
					out.write(data);
				} catch (IOException e) {
					error = true;
				}
			}
			// a failed write leaves the file without this page's sound, so it is loaded again
			if (!error)
				lastPhraseNum = mPager.getCurrentItem();
		}
		if (!error) {
			try (FileInputStream in = new FileInputStream(file)) {
				// reset returns the player to its idle state so a new source can be set whether or
				// not it is already playing; prepare runs synchronously before start.
				mediaPlayer.reset();
				mediaPlayer.setDataSource(in.getFD());
				mediaPlayer.prepare();
				mediaPlayer.start();
			} catch (IOException e) {
				// do nothing
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The host must implement OnActionListener because setup reports the title through it.
			actionListener = (OnActionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Parent must implement On...SelectedListener");
		}
		// Retaining the instance keeps objectsList and the other fields across activity
		// recreation, so setup skips the database read when the view is rebuilt.
		setRetainInstance(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// A fresh player is made on every resume, and lastPhraseNum is reset to -1 so the first
		// play after resuming reloads the sound from the database.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		lastPhraseNum = -1;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The player is stopped only if it is playing, then released and nulled so that onResume
		// creates a new one.
		if (mediaPlayer.isPlaying())
			mediaPlayer.stop();
		mediaPlayer.release();
		mediaPlayer = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Every button shares btnClick and the common touch listener; only the play button is not
		// kept in a field.
		View v = inflater.inflate(R.layout.phrase_learn, container, false);

		mPager = (ViewPager) v.findViewById(R.id.pager);
		mPager.setOnPageChangeListener(pageChange);

		btnPrev = (ImageButton) v.findViewById(R.id.btnPrev);
		btnPrev.setOnTouchListener(Util.btnTouchListener);
		btnPrev.setOnClickListener(btnClick);
		
		btnNext = (ImageButton) v.findViewById(R.id.btnNext);
		btnNext.setOnTouchListener(Util.btnTouchListener);
		btnNext.setOnClickListener(btnClick);

		btnHint = (ImageButton) v.findViewById(R.id.btnHint);
		btnHint.setOnTouchListener(Util.btnTouchListener);
		btnHint.setOnClickListener(btnClick);

		btnFav = (ImageButton) v.findViewById(R.id.btnFav);
		btnFav.setOnTouchListener(Util.btnTouchListener);
		btnFav.setOnClickListener(btnClick);

		ImageButton btnPlay = (ImageButton) v.findViewById(R.id.btnPlay);
		btnPlay.setOnTouchListener(Util.btnTouchListener);
		btnPlay.setOnClickListener(btnClick);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Hardware volume keys now control the music stream, which is the stream the player uses.
		getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		picSize = TravelInterpreter.getInstance().getPicSize();
		setup();
	}

	private void setup() {
		Bundle action = new Bundle();
		// Each run of setup, including after recreation, sends the host action 0 with the learn
		// title.
		action.putInt("action", 0);
		action.putString("title", getString(R.string.learn));
		actionListener.OnAction(action);

		// The list is built only once per retained instance, and locale and code are read from the
		// fragment's arguments at that point.
		if (objectsList == null) {
			locale = getArguments().getString("locale");
			code = getArguments().getString("code");
			lang = new Lang(getActivity(), locale, TravelInterpreter.getInstance().getPath());

			objectsList = new ArrayList<Phrase>();

			SQLiteDatabase dataBase = DatabaseHelper.getReadableDatabase(lang.dbName);
			if (dataBase != null) {
				// Rows are limited to the codes in Fav.getFavorites, placed inside IN(...). For
				// locale "ar" the text column is passed through Util.arabicString, and each
				// favorite flag comes from Fav.isFavorite rather than from column 4.
				Cursor c = dataBase.rawQuery("SELECT code, source, text, transcription, fav FROM PHRASES WHERE code IN (" + Fav.getFavorites() + ")", null);
				// On an empty result, isAfterLast is already true, so the loop is skipped and the
				// list stays empty.
				c.moveToFirst();
				while (!c.isAfterLast()) {
					String s = (locale.compareTo("ar") == 0)?Util.arabicString(c.getString(2)):c.getString(2);
					Phrase item = new Phrase(c.getString(0), c.getString(1), s, c.getString(3), Fav.isFavorite(c.getString(0)));
					objectsList.add(item);
					c.moveToNext();
				}
				c.close();
				dataBase.close();
			}
		}
		
		// With an empty list no adapter is set, which also keeps onPostExecute from indexing into
		// an empty list.
		if (objectsList.size() > 0) {
			new setAdapterTask().execute();
		}
	}
	
	/**
	 * doInBackground does no work; the task only defers setting the adapter to onPostExecute,
	 * which runs later on the UI thread.
	 */
	private class setAdapterTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// The starting page is the phrase whose code matches, or page 0 if none does; for
			// example, codes [a, b, c] with code "b" give n = 1.
			int n = 0;

			for (int i = 0; i < objectsList.size(); i++) {
				if (objectsList.get(i).code.equals(code)) {
					n = i;
					break;
				}
			}
			
			// The favorite icon is set here because the initial page may not raise onPageSelected;
			// setCurrentItem jumps without animation.
			btnFav.setImageResource(objectsList.get(n).isFavorite ? R.drawable.ic_fav : R.drawable.ic_fav_off);
			mPager.setAdapter(new ContentPagerAdapter());
			mPager.setCurrentItem(n, false);
		}
	}

	/**
	 * Returns the same locale and code keys that setup reads from the arguments.
	 */
	public Bundle getData() {
		Bundle arg = new Bundle();
		arg.putString("locale", locale);
		arg.putString("code", code);
		return arg;
	}
}
