/*
 * Decides at startup whether the illustrations file still has to be fetched, and runs that fetch
 * through the shared DataLoader. onActivityCreated either calls openLanguages at once or calls
 * load, which queues one task whose name, path and URL are all built from obbName. The fragment
 * listens to the loader only between onResume and onPause. While it listens, OnAction updates the
 * progress bar, handles the finish event whose URL matches the one load built, or shows the retry
 * button when the chain ends with no illustrations file recorded.
 */
package info.telsavo.TravelInterpreter;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import info.telsavo.TravelInterpreter.classes.DataLoader;
import info.telsavo.TravelInterpreter.classes.Fav;
import info.telsavo.TravelInterpreter.util.IConstants;
import info.telsavo.TravelInterpreter.util.Util;

import java.io.File;
import java.util.Locale;

/**
 * Start screen. Fills the favourites cache, fetches the illustrations file when none is present,
 * then opens the language list with action 1.
 */
public class FragmentStart extends Fragment implements IConstants, DataLoader.OnActionListener {
    public static final String TAG = "FragmentStart";

    // Container Activity must implement this interface
    public interface OnActionListener {
        public void OnAction(Bundle params);
    }

    private OnActionListener actionListener;
    private TextView infoText;
    private View layoutLoad;
    private ProgressBar progressBar;
    private TextView progressText;
    private View btnLoad;
    /**
     * Set by load and kept across activity recreation by setRetainInstance. OnAction compares
     * finish URLs against it, and onActivityCreated skips its startup steps once it is set.
     */
    private String obbName;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the host does not implement OnActionListener, this throws with its own message;
            // openLanguages reports only through this listener.
            actionListener = (OnActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Parent must implement On...SelectedListener");
        }

        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.start, container, false);
        infoText = (TextView) v.findViewById(R.id.infoText);
        layoutLoad = v.findViewById(R.id.layoutLoad);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        progressText = (TextView) v.findViewById(R.id.progressText);
        btnLoad = v.findViewById(R.id.btnLoad);
        btnLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load();
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Once load has run, a later call for a recreated activity must not queue the download a
        // second time or open the language list early.
        if (obbName != null)
            return;

        if (!Fav.isUpdated(getActivity()))
            Fav.update(getActivity());

        // An empty name from getImagesDatabase means no illustrations file has been recorded yet.
        if (TravelInterpreter.getInstance().getImagesDatabase().length() == 0)
            load();
        else
            openLanguages();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so loader callbacks never update this fragment's views
        // while it is paused.
        TravelInterpreter.getInstance().getDataLoader().addCallback(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        TravelInterpreter.getInstance().getDataLoader().removeCallback(this);
    }

    /**
     * Queues the first version's illustrations file, or reports that there is no network.
     */
    private void load() {
        if (!Util.checkNetwork(getActivity())) {
            showFailure(R.string.dialog_conn_fail_first);
            return;
        }

        // Index 0 of both arrays is used; with version 1 the name is main.1.<package>.obb.
        // Locale.ENGLISH keeps %d in ASCII digits whatever the device language.
        int version = getResources().getIntArray(R.array.version)[0];
        int size = getResources().getIntArray(R.array.version_size)[0];
        obbName = String.format(Locale.ENGLISH, "main.%d.%s.obb", version, getActivity().getPackageName());

        infoText.setText(R.string.dialog_load);
        layoutLoad.setVisibility(View.VISIBLE);
        btnLoad.setVisibility(View.GONE);

        // The URL is url_graphics followed by obbName, and OnAction rebuilds the same string to
        // recognise this task's finish event.
        TravelInterpreter.getInstance().getDataLoader().addTask(obbName, getObbPath(), getString(R.string.url_graphics) + obbName, size);
    }

    private String getObbPath() {
        return getActivity().getObbDir().getPath() + "/" + obbName;
    }

    /**
     * Hides the progress layout and shows the button again; clicking it calls load to retry.
     */
    private void showFailure(int message) {
        infoText.setText(message);
        layoutLoad.setVisibility(View.GONE);
        btnLoad.setVisibility(View.VISIBLE);
    }

    private void openLanguages() {
        Bundle params = new Bundle();
        params.putInt("action", 1);
        actionListener.OnAction(params);
    }

    @Override
    public void OnAction(Bundle data) {
        String url = data.getString("finish");

        if (url != null) {
            // Finish events for any other URL are ignored. For this one, the file at getObbPath
            // with a ".done" suffix is renamed to the plain path before the name is recorded and
            // the language list opened.
            if (url.equals(getString(R.string.url_graphics) + obbName)) {
                new File(getObbPath() + ".done").renameTo(new File(getObbPath()));
                TravelInterpreter.getInstance().setImagesDatabase(obbName);
                openLanguages();
            }
        } else if (data.getBoolean("finishAll")) {
            // The chain also ends after a success: only a missing file is a failure.
            if (TravelInterpreter.getInstance().getImagesDatabase().length() == 0)
                showFailure(R.string.dialog_load_fail);
        } else {
            // An event with neither "finish" nor "finishAll" counts as progress, and the bar
            // leaves indeterminate mode at the first one. A "percent" of 42 shows on the bar and
            // as "42%".
            progressBar.setIndeterminate(false);
            progressBar.setProgress(data.getInt("percent"));
            progressText.setText(data.getInt("percent") + "%");
        }
    }
}
