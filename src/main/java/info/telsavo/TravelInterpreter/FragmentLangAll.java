/*
 * Lists translation languages from the local user database and lets the user download, set up and
 * delete each language's phrase database. The filter argument picks which rows appear: 0 shows
 * every language, 1 shows those whose database file is missing, and any other value shows those
 * whose file exists. An app-wide DataLoader performs downloads and reports progress and finished
 * URLs back through OnAction. A finished download (a ".done" file) is renamed and filled by
 * AsyncLangSetup. Whenever the UI locale differs from the one last stored, every installed
 * database is filled again with source texts in the new locale.
 */
package info.telsavo.TravelInterpreter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import info.telsavo.TravelInterpreter.classes.DataLoader;
import info.telsavo.TravelInterpreter.classes.Lang;
import info.telsavo.TravelInterpreter.util.DatabaseHelper;
import info.telsavo.TravelInterpreter.util.IConstants;
import info.telsavo.TravelInterpreter.util.UserDatabaseHelper;
import info.telsavo.TravelInterpreter.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The hosting activity must implement OnActionListener. The fragment registers itself as a
 * DataLoader callback so that download events reach OnAction.
 */
public class FragmentLangAll extends Fragment implements IConstants,
		DataLoader.OnActionListener {

	/**
	 * Fragment tag of the list that shows the result of a deletion confirmed in a filter-0 list,
	 * and that is rebuilt after a deletion in the other list.
	 */
	public static final String TAG = "FragmentLangAll";

	/**
	 * Fragment tag of the second list. A delete confirmed from a non-zero filter runs on this
	 * fragment, and a filter-1 list rebuilds it after an install.
	 */
	public static final String TAG_RIGHT = "FragmentLangAllRight";

	private ListView langListView;
	private ArrayList<Lang> langList;

	/**
	 * When true, langFix skips the ".done" check and refills an existing database. OnAction sets
	 * it to false before each single install, and the value is read when the background task runs.
	 */
	private boolean isFixAll;

	/**
	 * path is a prefix joined directly to file names. locale is the two-letter UI locale used in
	 * the query and in the right-to-left check. defaultLocale is the locale whose texts were last
	 * written into the installed databases.
	 */
	private String path, locale, defaultLocale;

	/**
	 * 0 = all languages, 1 = not yet downloaded, any other value = downloaded. It is read from the
	 * fragment arguments.
	 */
	private int filter;

	/**
	 * Dialog ids travel in the AlertDialogFragment arguments, and onCreateDialog chooses its
	 * dialog by them.
	 */
	private static final int DIALOG_FIRST = 1;
	private static final int DIALOG_CONN_FAIL = 2;
	private static final int DIALOG_DELETE = 3;
	private static final int DIALOG_SD_FREESPACE_FAIL = 4;

	private OnActionListener actionListener;

	private UserDatabaseHelper localDbHelper;

	/**
	 * Set by a long click and read by deleteLang once the delete dialog is confirmed.
	 */
	private Lang selectedLang;

	public interface OnActionListener {
		public void OnAction(Bundle data);
	}

	/**
	 * Throws if the activity does not implement OnActionListener. setRetainInstance keeps langList
	 * and the per-language loading flags across configuration changes.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			actionListener = (OnActionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(
					"Parent must implement On...SelectedListener");
		}
		localDbHelper = new UserDatabaseHelper(activity);
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.lang_all, container, false);

		langListView = (ListView) v.findViewById(R.id.langListView);
		langListView.setOnItemClickListener(langClick);
		langListView.setOnItemLongClickListener(langLongClick);

		Bundle bundle = getArguments();
		// Throws a NullPointerException if the fragment was created without arguments.
		filter = bundle.getInt("filter");

		if (filter == 1 || filter == 2) {
			TextView caption = (TextView) v.findViewById(R.id.caption);
			caption.setText(filter == 1 ? R.string.lang_available
					: R.string.lang_installed);
		}

		View footer = getActivity().getLayoutInflater().inflate(
				R.layout.item_lang_footer, null);

		// On tablets only the installed list gets the footer. langClick treats the position just
		// past the last language as the footer, so the footer must stay the only extra row.
		if (TravelInterpreter.getInstance().isTablet()) {
			if (filter == 2) {
				langListView.addFooterView(footer);
			}
		} else {
			langListView.addFooterView(footer);
		}

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		path = TravelInterpreter.getInstance().getPath();

		SharedPreferences prefs = getActivity().getSharedPreferences(
				getActivity().getPackageName() + "_preferences", Context.MODE_PRIVATE);
		// The delete hint is shown only once: the flag is stored right after the dialog is
		// requested.
		if (prefs.getBoolean("dialog_delete_lang", false) == false) {
			showAlertDialog(DIALOG_FIRST);

			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("dialog_delete_lang", true);
			editor.apply();
		}

		// Action 0 asks the host to show the given title.
		Bundle data = new Bundle();
		data.putInt("action", 0);
		data.putString("title", getString(R.string.languages));
		actionListener.OnAction(data);

		SharedPreferences sharedPref = getActivity().getSharedPreferences(
				"SETTINGS", Context.MODE_PRIVATE);
		defaultLocale = sharedPref.getString("locale", null);

		// On first start, the current locale is recorded so that setup does not refill every
		// database.
		if (defaultLocale == null) {
			saveDefaultLocale();
		}

		// A retained instance keeps its old list, which langSetup copies to preserve running
		// downloads.
		if (langList == null) {
			langList = new ArrayList<Lang>();
		}

		setup();
	}

	@Override
	public void onResume() {
		super.onResume();
		// DataLoader events reach this fragment only between onResume and onPause.
		if (TravelInterpreter.getInstance().getDataLoader() != null) {
			TravelInterpreter.getInstance().getDataLoader().addCallback(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (TravelInterpreter.getInstance().getDataLoader() != null) {
			TravelInterpreter.getInstance().getDataLoader()
					.removeCallback(this);
		}
	}

	/**
	 * If the fragment manager throws IllegalStateException, the dialog is silently not shown.
	 */
	private void showAlertDialog(int id) {
		DialogFragment alertFragment = AlertDialogFragment.newInstance(id, 0);
		alertFragment.setCancelable(false);
		try {
			alertFragment.show(getFragmentManager(), "dialog");
		} catch (IllegalStateException e) {
			return;
		}
	}

	private void showAlertDialog(int id, int param) {
		DialogFragment alertFragment = AlertDialogFragment.newInstance(id,
				param);
		alertFragment.setCancelable(false);
		alertFragment.show(getFragmentManager(), "dialog");
	}

	/**
	 * A static nested class, so the framework can recreate it from its arguments. The filter
	 * argument carries the calling list's filter to DIALOG_DELETE.
	 */
	public static class AlertDialogFragment extends DialogFragment {
		public static AlertDialogFragment newInstance(int id, int filter) {
			AlertDialogFragment frag = new AlertDialogFragment();
			Bundle args = new Bundle();
			args.putInt("id", id);
			args.putInt("filter", filter);
			frag.setArguments(args);
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			int id = getArguments().getInt("id");
			final int filter = getArguments().getInt("filter");

			if (id == DIALOG_SD_FREESPACE_FAIL) {
				return new AlertDialog.Builder(getActivity())
						.setTitle(R.string.dialog_error)
						.setMessage(R.string.dialog_sd_freespace_fail)
						.setNeutralButton(R.string.dialog_close, null).create();

			} else if (id == DIALOG_CONN_FAIL) {
				return new AlertDialog.Builder(getActivity())
						.setTitle(R.string.dialog_error)
						.setMessage(R.string.dialog_conn_fail)
						.setNeutralButton(R.string.dialog_close, null).create();

			} else if (id == DIALOG_FIRST) {
				return new AlertDialog.Builder(getActivity())
						.setTitle(R.string.dialog_hint)
						.setMessage(R.string.dialog_lang_delete)
						.setNeutralButton(R.string.dialog_close, null).create();

			} else if (id == DIALOG_DELETE) {
				return new AlertDialog.Builder(getActivity())
						.setTitle(R.string.menu_delete)
						.setMessage(R.string.dialog_delete)
						.setPositiveButton(R.string.dialog_continue,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// A non-zero filter means the deletion runs on the
										// fragment tagged TAG_RIGHT, and then the TAG list is rebuilt
										// so both views show the change.
										if (filter == 0) {
											((FragmentLangAll) getFragmentManager()
													.findFragmentByTag(TAG))
													.deleteLang();
										} else {
											((FragmentLangAll) getFragmentManager()
													.findFragmentByTag(TAG_RIGHT))
													.deleteLang();

											((FragmentLangAll) getFragmentManager()
													.findFragmentByTag(TAG))
													.langSetup();
										}
									}
								})
						.setNegativeButton(R.string.dialog_cancel, null)
						.create();
			}

			// An unknown id yields no dialog.
			return null;
		}
	}

	/**
	 * Handles two kinds of bundle. One has "finish" holding a completed download URL; the matching
	 * language switches to installing and is set up in the background. The other has "percent" and
	 * "name", which update the matching language's progress and redraw only its row if that row is
	 * visible.
	 */
	@Override
	public void OnAction(Bundle data) {
		String url = data.getString("finish");
		// Finish events are ignored while the activity is finishing.
		if (url != null && !getActivity().isFinishing()) {
			for (final Lang lang : langList) {
				if (lang.url != null && lang.url.equals(url)) {
					lang.exists = false;
					lang.isLoading = false;
					lang.isInstalling = true;

					// A single install must find its ".done" file, so the all-languages mode is
					// turned off first.
					isFixAll = false;
					new AsyncLangSetup().execute(lang);

					break;
				}
			}
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					langListView.invalidateViews();
				}
			});
		} else {
			final int percent = data.getInt("percent");
			final String name = data.getString("name");

			// Counts the rows before the language whose dbName equals name. For example, a match
			// at the third item gives 2. With no match the count ends at the list size.
			int positionFound = 0;

			if (langList != null) {
				for (Lang lang : langList) {
					if (lang.dbName.equals(name)) {
						// The first progress event of a download puts the row into the loading
						// state.
						if (lang.isLoading == false)
							lang.isLoading = true;

						lang.downloadedPercent = percent;
						break;
					}
					positionFound++;
				}

				if (langListView.getAdapter() != null) {
					final int positionFirst = langListView
							.getFirstVisiblePosition();
					final int positionLast = langListView
							.getLastVisiblePosition();

					// Only a row between the first and last visible positions is redrawn. With
					// positionFirst 1 and positionFound 2, child 1 is rebound.
					for (int i = positionFirst; i <= positionLast; i++) {
						if (positionFound == i) {
							try {
								final int position = i;
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Passing the existing child as convertView rebinds
										// progress text and bar into the same row view.
										View tv = langListView
												.getAdapter()
												.getView(
														position,
														langListView
																.getChildAt(position
																		- positionFirst),
														langListView);
										tv.invalidate();
									}
								});
								break;
							} catch (NullPointerException exc) {
								return;
							}
						}
					}

				}
			}

		}

	}

	/**
	 * Runs langFix for each given language off the UI thread, then sorts and refreshes the list
	 * according to the filter. For filters other than 0 and 1, only the sort happens afterwards.
	 */
	private class AsyncLangSetup extends AsyncTask<Lang, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Lang... lang) {
			for (int i = 0; i < lang.length; i++) {
				langFix(lang[i]);
			}

			// With no languages (nothing installed), the stored locale stays unchanged, so the
			// next setup checks again.
			if (lang.length > 0) {
				saveDefaultLocale();
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Collections.sort(langList);

			if (filter == 0) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						langListView.invalidateViews();
					}
				});
			} else if (filter == 1) {
				// In the available list a newly installed language must drop out, so the list is
				// rebuilt and the installed list (TAG_RIGHT) is refreshed too.
				langSetup();

				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						langListView.invalidateViews();
					}
				});

				((FragmentLangAll) getActivity().getSupportFragmentManager()
						.findFragmentByTag(TAG_RIGHT)).langSetup();
			}
		}
	}

	/**
	 * defaultLocale is non-null here because onActivityCreated saves it first. A changed locale
	 * refills every installed database. Otherwise only downloads that finished while no setup ran
	 * (their ".done" file remains) are set up.
	 */
	private void setup() {
		langSetup();

		if (defaultLocale.equals(getString(R.string.locale)) == false) {
			langFixAll();
		} else {
			for (Lang lang : langList) {
				if (new File(path + lang.dbName + ".done").exists()) {
					new AsyncLangSetup().execute(lang);
				}
			}
		}
	}

	/**
	 * Rebuilds langList from the database and the files on disk, then installs a fresh adapter.
	 * The old list is copied first so that in-progress entries can be carried over.
	 */
	private void langSetup() {
		ArrayList<Lang> oldList = new ArrayList<Lang>(langList);
		langList.clear();

		SQLiteDatabase dbAll = localDbHelper.getReadableDatabase();

		locale = getString(R.string.locale);
		// A region suffix is cut, for example "pt_BR" becomes "pt".
		if (locale.contains("_")) {
			locale = locale.substring(0, 2);
		}

		Lang lang;
		Cursor cursor;
		int size = TravelInterpreter.getInstance().getFlagSize();

		// Columns: 0 language code, 1 its name, 2 flag image, 3 download size, 4 version.
		// Languages whose code starts with the UI locale are excluded. Names come from LOCALES
		// rows whose locale starts with it, so with "de" the list shows the other languages named
		// in German.
		cursor = dbAll
				.rawQuery(
						"SELECT DISTINCT t1.locale, t2.text, t1.flag, t1.size, t1.version "
								+ " FROM LANGUAGES t1 JOIN LOCALES t2 "
								+ "ON t1.locale = t2.lang "
								+ "WHERE t1.locale NOT LIKE ? AND t2.locale LIKE ?",
						new String[] { locale + "%", locale + "%" });

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			// The installed file is named code.version, for example "fr" and 3 give path + "fr.3".
			// The download URL appends the same name to the url string resource.
			File db = new File(path + cursor.getString(0) + "."
					+ cursor.getInt(4));

			String url = getString(R.string.url) + cursor.getString(0) + "."
					+ cursor.getString(4);

			if (filter == 0) {
				lang = new Lang(cursor.getString(0),
						cursor.getString(1), cursor.getBlob(2),
						cursor.getInt(3), cursor.getInt(4),
						db.exists(), url, size);

				langList.add(lang);
			} else if (filter == 1) {
				if (!db.exists()) {
					lang = new Lang(cursor.getString(0),
							cursor.getString(1),
							cursor.getBlob(2),
							cursor.getInt(3), cursor.getInt(4),
							db.exists(), url, size);

					langList.add(lang);
				}
			} else {
				if (db.exists()) {
					lang = new Lang(cursor.getString(0),
							cursor.getString(1),
							cursor.getBlob(2),
							cursor.getInt(3), cursor.getInt(4),
							db.exists(), url, size);

					langList.add(lang);
				}
			}

			cursor.moveToNext();
		}
		cursor.close();
		dbAll.close();

		// A language that is still downloading or installing keeps its Lang, so the rebuilt list
		// shows that state and the running work updates the row.
		for (Lang old : oldList) {
			for (int i = 0; i < langList.size(); i++) {
				if ((old.isLoading || old.isInstalling) && langList.get(i).dbName.equals(old.dbName))
					langList.set(i, old);
			}
		}

		Collections.sort(langList);

		langListView.setAdapter(new LangAdapter());
	}

	/**
	 * Collects the installed entries whose locale field is non-null: the first loop sizes the
	 * array and the second fills it. They are then refilled in one task, with isFixAll set so that
	 * no ".done" file is needed.
	 */
	private void langFixAll() {
		int count = 0;

		for (int i = 0; i < langList.size(); i++) {
			if (langList.get(i).exists && langList.get(i).locale != null) {
				count++;
			}
		}

		Lang list[] = new Lang[count];
		count = 0;

		for (int i = 0; i < langList.size(); i++) {
			if (langList.get(i).exists && langList.get(i).locale != null) {
				list[count] = langList.get(i);
				count++;
			}
		}

		isFixAll = true;
		new AsyncLangSetup().execute(list);
	}

	/**
	 * Outside the all-languages mode, this proceeds only if the ".done" file exists, renaming it
	 * to the final name first. It then copies each PHRASES text from the UI locale column of the
	 * user database into the "source" column of rows with the same code, inside one transaction.
	 * On failure it deletes the database and journal and reports the error. The loading and
	 * installing flags are cleared on every path.
	 */
	private void langFix(Lang lang) {
		if (!isFixAll) {
			File db = new File(path + lang.dbName + ".done");
			if (!db.exists()) {
				return;
			} else {
				db.renameTo(new File(path + lang.dbName));
			}
		}

		SQLiteDatabase pairedDb = DatabaseHelper.getWritableDatabase(lang.dbName);

		if (pairedDb != null) {
			try {
				// Fill the source column with the phrase texts of the current locale
				pairedDb.beginTransaction();

				SQLiteDatabase dbAll = localDbHelper.getReadableDatabase();
				// The column name is the locale string resource itself, so PHRASES must have a
				// column with that name.
				Cursor cursor = dbAll.rawQuery("SELECT code, "
						+ getString(R.string.locale) + " FROM PHRASES", null);

				ContentValues values = new ContentValues();
				cursor.moveToFirst();

				while (!cursor.isAfterLast()) {
					values.clear();
					values.put("source", cursor.getString(1));

					pairedDb.update("PHRASES", values, "code = ?",
							new String[] { cursor.getString(0) });

					cursor.moveToNext();
				}
				cursor.close();
				dbAll.close();

				// Marking the transaction successful before endTransaction commits all the updates
				// at once.
				pairedDb.setTransactionSuccessful();
				pairedDb.endTransaction();

				pairedDb.close();
				lang.exists = true;
			} catch (Exception e) {
				if (pairedDb.inTransaction())
					pairedDb.endTransaction();
				pairedDb.close();

				// A partially filled database is removed so that the language shows as not
				// downloaded.
				File db = new File(path + lang.dbName);
				db.delete();

				db = new File(path + lang.dbName + "-journal");
				if (db.exists()) {
					db.delete();
				}

				// The toast is posted to the UI thread because this runs in doInBackground.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getActivity(), R.string.dialog_load_fail,
								Toast.LENGTH_SHORT).show();
					}
				});

				lang.exists = false;
			}
		}

		lang.isInstalling = false;
		lang.isLoading = false;
	}

	/**
	 * The button's tag holds its row position. A loading row cancels its DataLoader task by URL.
	 * Any other row checks the network and queues a download of size bytes from the URL to path +
	 * dbName.
	 */
	private View.OnClickListener btnClick = new View.OnClickListener() {
		@SuppressLint("NewApi")
		@Override
		public void onClick(View v) {
			int position = Integer.parseInt(v.getTag().toString());

			if (langList.get(position).isLoading) {
				langList.get(position).isLoading = false;

				if (TravelInterpreter.getInstance().getDataLoader() != null) {
					TravelInterpreter.getInstance().getDataLoader()
							.removeTask(langList.get(position).url);
				}

				langListView.invalidateViews();
			} else {
				if (!Util.checkNetwork(getActivity())) {
					showAlertDialog(DIALOG_CONN_FAIL);
					return;
				}

				Lang lang = langList.get(position);
				lang.isLoading = true;

				if (TravelInterpreter.getInstance().getDataLoader() != null) {
					TravelInterpreter.getInstance().getDataLoader()
							.addTask(langList.get(position).dbName,
									path + langList.get(position).dbName,
									langList.get(position).url,
									langList.get(position).size);
				}
				langListView.invalidateViews();
			}
		}
	};

	private AdapterView.OnItemClickListener langClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The footer row opens the info site
			if (position == langList.size()) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(getString(R.string.info_site_url)));
				startActivity(browserIntent);
			} else {
				if (langList.get(position).exists) {

					Bundle data = new Bundle();
					// Action 2 passes the chosen installed language's locale to the host.
					data.putInt("action", 2);
					data.putString("locale", langList.get(position).locale);
					actionListener.OnAction(data);
				}
			}
		}
	};

	private AdapterView.OnItemLongClickListener langLongClick = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The footer and languages without a file are not handled, and returning false leaves
			// the event unconsumed.
			if (position < langList.size() && langList.get(position).exists) {
				selectedLang = langList.get(position);
				showAlertDialog(DIALOG_DELETE, filter);

				return true;
			} else {
				return false;
			}
		}
	};

	/**
	 * Deletes the selected database and its journal, then rebuilds the list so the row drops out
	 * or shows the download button.
	 */
	private void deleteLang() {
		File db = new File(path + selectedLang.dbName);
		db.delete();

		db = new File(path + selectedLang.dbName + "-journal");
		if (db.exists()) {
			db.delete();
		}
		langSetup();
	}

	/**
	 * Stores the current locale under SETTINGS "locale", which setup compares against to decide
	 * whether to refill all databases.
	 */
	private void saveDefaultLocale() {
		defaultLocale = getString(R.string.locale);

		SharedPreferences sharedPref = getActivity().getSharedPreferences(
				"SETTINGS", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("locale", defaultLocale);
		editor.apply();
	}

	/**
	 * The adapter is backed by langList itself, so changing langList and invalidating the views
	 * updates rows without a new adapter.
	 */
	class LangAdapter extends ArrayAdapter<Lang> {
		LangAdapter() {
			super(getActivity(), R.layout.item_lang, langList);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			View v;
			// A fresh row inflates views and caches them in a ViewHolder. A recycled row reuses
			// the holder from its tag.
			if (convertView == null) {
				v = getActivity().getLayoutInflater().inflate(
						R.layout.item_lang, parent, false);
				holder = new ViewHolder();

				holder.text1 = (TextView) v.findViewById(R.id.text1);
				holder.text2 = (TextView) v.findViewById(R.id.text2);
				holder.picture = (ImageView) v.findViewById(R.id.picture);
				holder.arrow = (ImageView) v.findViewById(R.id.arrow);
				holder.btnLoad = (TextView) v.findViewById(R.id.btnLoad);
				holder.layoutProgress = v.findViewById(R.id.layoutProgress);
				holder.progressBar = (ProgressBar) v
						.findViewById(R.id.progressBar);
				holder.progressText = (TextView) v
						.findViewById(R.id.progressText);

				v.setTag(holder);
			} else
				v = convertView;

			if (holder == null)
				holder = (ViewHolder) v.getTag();

			Lang lang = langList.get(position);

			holder.id = position;
			holder.text1.setText(lang.lang);

			holder.picture.setImageBitmap(lang.flag);

			holder.btnLoad.setOnTouchListener(Util.btnTouchListener);
			holder.btnLoad.setOnClickListener(btnClick);
			holder.btnLoad.setTag(position);
			// Only the installing state disables the button, and a reused row may carry that.
			holder.btnLoad.setEnabled(true);

			// Four states: installed shows the arrow; loading shows progress and cancel;
			// installing shows a full bar and a disabled button; otherwise the size and the load
			// button appear.
			if (lang.exists) {
				holder.text2.setVisibility(View.GONE);
				holder.btnLoad.setVisibility(View.GONE);
				holder.layoutProgress.setVisibility(View.GONE);
				holder.arrow.setVisibility(View.VISIBLE);
			} else {
				if (lang.isLoading) {
					holder.text2.setVisibility(View.GONE);
					holder.layoutProgress.setVisibility(View.VISIBLE);
					holder.btnLoad.setVisibility(View.VISIBLE);
					holder.btnLoad.setText(R.string.dialog_cancel);
					holder.progressBar.setProgress(lang.downloadedPercent);
					holder.progressText.setText(lang.downloadedPercent + "%");
				} else {
					if (lang.isInstalling) {
						holder.text2.setVisibility(View.GONE);
						holder.layoutProgress.setVisibility(View.VISIBLE);
						holder.btnLoad.setVisibility(View.VISIBLE);
						holder.btnLoad.setText(R.string.dialog_cancel);
						holder.btnLoad.setEnabled(false);
						holder.progressBar.setProgress(100);
						holder.progressText.setText(R.string.language_setup);
					} else {
						holder.text2.setVisibility(View.VISIBLE);
						holder.text2.setText(Util.convertSize(getActivity(),
								lang.size));

						// Right-to-left locales
						if (locale.equals("ar") || locale.equals("he")) {
							holder.text2.setGravity(Gravity.RIGHT);
						}
						holder.layoutProgress.setVisibility(View.GONE);
						holder.btnLoad.setVisibility(View.VISIBLE);
						holder.btnLoad.setText(R.string.btn_load);
						holder.arrow.setVisibility(View.GONE);
					}
				}

			}
			return v;
		}
	}

	/**
	 * Caches one row's views, so getView does not search the view tree again for a recycled row.
	 */
	static class ViewHolder {
		int id;

		TextView text1;
		TextView text2;
		ImageView picture;
		ImageView arrow;
		TextView btnLoad;

		View layoutProgress;
		ProgressBar progressBar;
		TextView progressText;
	}

}
