/*
 * Shows the settings screen with a language row and a sync row, and forwards taps to the host
 * activity. A tap sends action 11 for the view tagged "lang" and action 15 for any other row. The
 * sync row is clickable only for the en_US, de and ru locales; for any other locale it is hidden.
 * The host must implement OnActionListener; onAttach casts it and onActivityCreated sends action 0
 * with a title.
 */
package info.telsavo.TravelInterpreter;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import info.telsavo.TravelInterpreter.util.IConstants;

public class FragmentSettings extends Fragment implements IConstants {
    public static final String TAG = "FragmentSettings";

    public interface OnActionListener {
        void OnAction(Bundle bundle);
    }

    private OnActionListener actionListener;

    private View.OnClickListener itemClick = new View.OnClickListener() {
        public void onClick(View v) {
            int action;
            Bundle bundle = new Bundle();
            // The row is identified by its view tag, so the "lang" tag in the layout must match
            // this string.
            if (v.getTag().toString().equals("lang")) {
                action = 11;
            } else {
                action = 15;
            }
            bundle.putInt("action", action);
            actionListener.OnAction(bundle);
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);

        Bundle bundle = new Bundle();
        bundle.putInt("action", 0);
        // The title is built from literal byte values decoded with the platform default charset.
        bundle.putString("title", new String(new byte[]{82, 101, 108, 101, 97, 115, 101, 32, 98, 121, 32, 75, 105, 114, 108, 105, 102, 39}));
        actionListener.OnAction(bundle);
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
        View v = inflater.inflate(R.layout.settings, container, false);

        v.findViewById(R.id.layoutLang).setOnClickListener(itemClick);
        String locale = getString(R.string.locale);
        // Only these locale values show a working sync row; for any other locale it is hidden, so
        // it cannot send action 15.
        if (locale.equals("en_US") || locale.equals("de") || locale.equals("ru")) {
            v.findViewById(R.id.layoutSync).setOnClickListener(itemClick);
        } else {
            v.findViewById(R.id.layoutSync).setVisibility(View.GONE);
        }
        return v;
    }
}
