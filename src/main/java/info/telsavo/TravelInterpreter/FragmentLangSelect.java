/*
 * Lets the user pick one of twenty language image buttons, save that choice as "user_locale" in
 * the app's default shared preferences, and apply it to the resources configuration. Tapping a
 * language button only highlights it and remembers its tag in locale. The Select button saves and
 * applies that locale. The Reset button removes it and applies the language part of
 * "default_locale" instead. The host activity, bound in onAttach, gets a bundle with action 0 and
 * a title when the fragment starts, and action 12 after Select or Reset. onCreateView must fill
 * buttons before onActivityCreated highlights the stored choice.
 */
package info.telsavo.TravelInterpreter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import info.telsavo.TravelInterpreter.util.IConstants;
import info.telsavo.TravelInterpreter.util.Util;

import java.util.ArrayList;
import java.util.Locale;

public class FragmentLangSelect extends Fragment implements IConstants {
	public static final String TAG = "FragmentLangSelect";

	/**
	 * Set from the host activity in onAttach; every handler and onActivityCreated call it.
	 */
	private OnActionListener actionListener;

	private TextView btnSelect;
	private TextView btnReset;

	/**
	 * Filled in onCreateView with btnLang1 to btnLang20, in that order.
	 */
	private ArrayList<ImageButton> buttons;

	/**
	 * Tag string of the chosen button, or null until the user taps a language or a stored
	 * "user_locale" is read.
	 */
	private String locale;

	public interface OnActionListener {
		public void OnAction(Bundle bundle);
	}

	private OnClickListener btnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clearing every highlight first means only the tapped button stays highlighted.
			for (ImageButton b : buttons) {
				b.setBackgroundColor(Color.TRANSPARENT);
			}
			ImageButton button = (ImageButton) v;
			button.setBackgroundColor(0xFF33B5E5);

			// The button's tag carries the locale code; nothing is saved until Select is pressed.
			locale = v.getTag().toString();
		}
	};

	private OnClickListener selectClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// With no language chosen, Select saves nothing and sends no action.
			if (locale == null) {
				return;
			}

			// This file name in private mode is the one the default shared preferences use.
			SharedPreferences preferences = getActivity()
					.getSharedPreferences(
							getActivity().getPackageName() + "_preferences", Context.MODE_PRIVATE);
			Editor editor = preferences.edit();
			editor.putString("user_locale", locale);
			// commit writes synchronously, so the value is stored before the host handles the
			// action.
			editor.commit();

			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			Configuration configuration = getResources().getConfiguration();
			// The tag is used directly as the Locale language code.
			configuration.locale = new Locale(locale);
			getResources().updateConfiguration(configuration, displayMetrics);

			Bundle bundle = new Bundle();
			bundle.putInt("action", 12);
			actionListener.OnAction(bundle);
		}
	};

	private OnClickListener resetClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			SharedPreferences preferences = getActivity()
					.getSharedPreferences(
							getActivity().getPackageName() + "_preferences", Context.MODE_PRIVATE);
			Editor editor = preferences.edit();
			editor.remove("user_locale");
			editor.commit();

			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			// Resetting removes only the stored user choice; the fallback locale comes from
			// "default_locale".
			Configuration configuration = getResources().getConfiguration();
			// Falls back to the language of the locale recorded on first start, or to "en" if
			// none was ever stored. A regional locale such as "en_US" gives "en".
			configuration.locale = new Locale(preferences.getString(
					"default_locale", "en").split("_")[0]);
			getResources().updateConfiguration(configuration, displayMetrics);

			Bundle bundle = new Bundle();
			bundle.putInt("action", 12);
			actionListener.OnAction(bundle);
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle bundle = new Bundle();
		bundle.putInt("action", 0);
		bundle.putString("title", getString(R.string.default_lang));
		actionListener.OnAction(bundle);

		SharedPreferences preferences = getActivity()
				.getSharedPreferences(
						getActivity().getPackageName() + "_preferences", Context.MODE_PRIVATE);

		// The locale is stored only when absent, so it keeps the value read on first start even
		// after later configuration changes alter what getString returns.
		if (preferences.getString("default_locale", null) == null) {
			Editor editor = preferences.edit();
			editor.putString("default_locale", getString(R.string.locale));
			editor.commit();
		}

		// A stored choice such as "de" highlights the button whose tag equals "de".
		locale = preferences.getString("user_locale", null);

		if (locale != null) {
			for (ImageButton b : buttons) {
				if (b.getTag().toString().equals(locale)) {
					b.setBackgroundColor(0xFF33B5E5);
					// Only the first button with a matching tag is highlighted.
					break;
				}
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The host activity must implement OnActionListener, or attaching fails with a
			// ClassCastException.
			actionListener = (OnActionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(
					"Parent must implement On...SelectedListener");
		}

		// The retained instance keeps fields such as locale across configuration changes, while
		// onCreateView rebuilds the views.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.lang_select, container, false);

		btnSelect = (TextView) v.findViewById(R.id.btnSelect);
		btnSelect.setOnTouchListener(Util.btnTouchListener);
		btnSelect.setOnClickListener(selectClick);

		btnReset = (TextView) v.findViewById(R.id.btnReset);
		btnReset.setOnTouchListener(Util.btnTouchListener);
		btnReset.setOnClickListener(resetClick);

		buttons = new ArrayList<ImageButton>();

		// Button ids are found by name, btnLang1 through btnLang20, so the layout must define all
		// twenty.
		for (int i = 1; i <= 20; i++) {
			ImageButton button = (ImageButton) v.findViewById(getResources()
					.getIdentifier("btnLang" + i, "id",
							getActivity().getPackageName()));
			button.setOnTouchListener(Util.btnTouchListener);
			button.setOnClickListener(btnClick);
			buttons.add(button);
		}

		return v;
	}
}
