/*
 * Collects login, password and the chosen mode on the sync screen and runs one SyncTask per button
 * press. The click handler checks the network first. It then hands the task the two field texts
 * and the checked radio button's id as a string. doInBackground turns that id back into a mode,
 * posts to url_sync once or twice, and returns one of the three RESULT codes, which onPostExecute
 * turns into a message. The button stays disabled from onPreExecute until onPostExecute, so a
 * second press cannot start another sync while one is running.
 */
package info.telsavo.TravelInterpreter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import info.telsavo.TravelInterpreter.classes.Fav;
import info.telsavo.TravelInterpreter.util.IConstants;
import info.telsavo.TravelInterpreter.util.Util;

import org.json.JSONObject;

/**
 * Synchronises the favourites with the server: upload sends the local list, download replaces it
 * with the server's, join merges both and sends the result back.
 */
public class FragmentSync extends Fragment implements IConstants {
    public static final String TAG = "FragmentSync";
    /**
     * The three outcomes of SyncTask: done, a non-empty "error" from the server, or any exception
     * along the way.
     */
    private static final int RESULT_DONE = 0;
    private static final int RESULT_AUTH = 1;
    private static final int RESULT_ERROR = 2;

    public interface OnActionListener {
        void OnAction(Bundle bundle);
    }

    private OnActionListener actionListener;

    private EditText editLogin;
    private EditText editPasswd;
    private RadioGroup radioGroup;
    private TextView btnSync;
    private TextView textSyncRes;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Action 0 passes the screen title to the host.
        Bundle bundle = new Bundle();
        bundle.putInt("action", 0);
        bundle.putString("title", getString(R.string.sync));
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
        View v = inflater.inflate(R.layout.sync, container, false);

        editLogin = (EditText) v.findViewById(R.id.editLogin);
        editPasswd = (EditText) v.findViewById(R.id.editPasswd);

        // The fields are prefilled from the "SETTINGS" preferences; missing keys leave them empty.
        SharedPreferences preferences = getActivity().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        editLogin.setText(preferences.getString("sync_login", ""));
        editPasswd.setText(preferences.getString("sync_passwd", ""));

        radioGroup = (RadioGroup) v.findViewById(R.id.radioGroup);
        btnSync = (TextView) v.findViewById(R.id.btnSync);
        btnSync.setOnClickListener(buttonClick);
        textSyncRes = (TextView) v.findViewById(R.id.textSyncRes);

        v.findViewById(R.id.textRegHint).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // Tapping the hint sends action 16 to the host.
                bundle.putInt("action", 16);
                actionListener.OnAction(bundle);
            }
        });

        return v;
    }

    private View.OnClickListener buttonClick = new View.OnClickListener() {
        public void onClick(View v) {
            if (!Util.checkNetwork(getActivity())) {
                textSyncRes.setText(R.string.dialog_conn_fail);
                return;
            }
            // AsyncTask parameters are strings, so the checked id travels as text. With no button
            // checked the id is -1, which doInBackground treats as neither radio1 nor radio2, so
            // it runs the join path.
            new SyncTask(getActivity().getApplicationContext()).execute(
                    editLogin.getText().toString(),
                    editPasswd.getText().toString(),
                    String.valueOf(radioGroup.getCheckedRadioButtonId()));
        }
    };

    class SyncTask extends AsyncTask<String, Void, Integer> {
        private final Context context;
        /**
         * A new client per task; each sync makes one or two calls with it.
         */
        private final OkHttpClient client = new OkHttpClient();

        SyncTask(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            btnSync.setEnabled(false);
        }

        /**
         * Posts login and password, and the favourites when given; the answer holds "error" (empty
         * when all went well) and the favourites stored on the server.
         */
        private JSONObject post(String login, String passwd, String favorites) throws Exception {
            FormEncodingBuilder form = new FormEncodingBuilder()
                    .add("login", login)
                    .add("passwd", passwd);
            if (favorites != null)
                form.add("favorites", favorites);

            Request request = new Request.Builder()
                    .url(context.getString(R.string.url_sync))
                    .post(form.build())
                    .build();

            Response response = client.newCall(request).execute();
            // A non-2xx answer closes the body and throws, which doInBackground turns into
            // RESULT_ERROR. A body that is not JSON fails the same way.
            if (!response.isSuccessful()) {
                response.body().close();
                throw new Exception("HTTP " + response.code());
            }
            return new JSONObject(response.body().string());
        }

        protected Integer doInBackground(String... params) {
            // With radio1 the task goes straight to the single post that sends favourites. With
            // radio2 it posts without favourites, loads the server's list and returns without a
            // second post. Any other id posts, merges the server's list into the local one, then
            // posts the merged list.
            int mode = Integer.parseInt(params[2]);
            try {
                if (mode != R.id.radio1) {
                    JSONObject json = post(params[0], params[1], null);
                    // The first reply's "error" decides authentication; a missing "error" key
                    // throws and gives RESULT_ERROR instead.
                    if (json.getString("error").length() > 0)
                        return RESULT_AUTH;

                    if (mode == R.id.radio2) {
                        Fav.loadFavorites(context, json.getString("favorites"));
                        return RESULT_DONE;
                    }
                    Fav.joinFavorites(context, json.getString("favorites"));
                }

                // Sends the current favourites, which after a join already hold the merged list.
                JSONObject json = post(params[0], params[1], Fav.getFavoritesAsString());
                return json.getString("error").length() == 0 ? RESULT_DONE : RESULT_AUTH;
            } catch (Exception e) {
                return RESULT_ERROR;
            }
        }

        protected void onPostExecute(Integer result) {
            // The Integer is unboxed for each comparison, and any other value shows sync_error.
            // The button is enabled again whatever the result.
            if (result == RESULT_DONE)
                textSyncRes.setText(R.string.sync_done);
            else if (result == RESULT_AUTH)
                textSyncRes.setText(R.string.auth_error);
            else
                textSyncRes.setText(R.string.sync_error);
            btnSync.setEnabled(true);
        }
    }
}
